/*
 * Passes FCM token updates around the app through LocalBroadcastManager. sendBroadcast puts the
 * token into an intent under a fixed action and extra key. A receiver instance registered for that
 * action reads the token and hands it to its TokenListener. Delivery reaches only receivers
 * registered with the same LocalBroadcastManager in this process.
 */
package com.evderio.ebookreader.cloudmsg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalFCMTokenBroadcastReceiver extends BroadcastReceiver {

    public interface TokenListener {
        void onTokenRefresh(String token);
    }

    private TokenListener tokenListener;

    public LocalFCMTokenBroadcastReceiver(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras must be non-null here. Intents from sendBroadcast always carry the token
        // extra, even when the token is null.
        if (intent.getExtras().containsKey(LocalFCMTokenBroadcastReceiver.ARG_FCM_TOKEN)) {
            String token =
                    intent.getExtras().getString(LocalFCMTokenBroadcastReceiver.ARG_FCM_TOKEN);
            // With no listener, the token is dropped silently.
            if (tokenListener != null) {
                tokenListener.onTokenRefresh(token);
            }
        }
    }

    public static void sendBroadcast(Context context, String token) {
        Intent intent = new Intent(LocalFCMTokenBroadcastReceiver.ACTION);
        intent.putExtra(LocalFCMTokenBroadcastReceiver.ARG_FCM_TOKEN, token);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static final String ACTION = "action-token";
    private static final String ARG_FCM_TOKEN = "field-token";
}
