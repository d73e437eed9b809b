package com.evderio.ebookreader.cloudmsg.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Relays a new FCM token broadcast to a TokenListener.
 */
public class LocalFCMTokenBroadcastReceiver extends BroadcastReceiver {

    private TokenListener tokenListener;

    /**
     * TokenListener will be notified each time when new FCM token will be received.
     */
    public LocalFCMTokenBroadcastReceiver(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    /**
     * This method is used by EBRFirebaseMessagingService to notify that new token is generated. Receiver will notify
     * tokenListener that new token is received.
     */
    public static void broadcastToken(Context context, String token) {
        // The action and extra key must match the filter used when registering this receiver and
        // the key read in onReceive.
        Intent intent = new Intent("action-token");
        intent.putExtra("field-token", token);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only intents carrying the token extra are forwarded. With a null listener the token is
        // dropped.
        if (intent.getExtras().containsKey("field-token")) {
            String token = intent.getExtras().getString("field-token");
            if (tokenListener != null) {
                tokenListener.onTokenReceived(token);
            }
        }
    }

    public interface TokenListener {
        void onTokenReceived(String token);
    }
}
