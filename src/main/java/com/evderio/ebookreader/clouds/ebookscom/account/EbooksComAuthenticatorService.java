/*
 * Android bound service that hands out the account authenticator. onCreate builds one
 * EbooksComAuthenticator on this service, and onBind returns that authenticator's binder to
 * clients.
 */
package com.evderio.ebookreader.clouds.ebookscom.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class EbooksComAuthenticatorService extends Service {
    private EbooksComAuthenticator authenticator;

    @Nullable @Override public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    /**
     * Android runs onCreate before any onBind, so authenticator is already set when onBind reads
     * it.
     */
    @Override public void onCreate() {
        authenticator = new EbooksComAuthenticator(this);
    }
}
