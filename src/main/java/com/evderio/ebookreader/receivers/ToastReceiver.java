/*
 * Shows toasts by broadcast: the static show methods pack a resource id or text plus a duration
 * into an ACTION_TOAST intent, and onReceive turns that intent back into one on-screen toast. The
 * toast lives in a static field, so each received broadcast cancels whatever toast was shown last
 * before it shows the next.
 */
package com.evderio.ebookreader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public final class ToastReceiver extends BroadcastReceiver {

    /**
     * Holds the last toast shown; it is shared by all receiver instances and is written only in
     * onReceive.
     */
    private static Toast mToast = null;
    
    public final static String ACTION_TOAST = "com.evderio.ebookreader.actions.INTENT_TOAST";
    
    public static final String KEY_TOAST_RESID = "TOAST_RESID";
    public static final String KEY_TOAST_TEXT = "TOAST_TEXT";
    public static final String KEY_TOAST_LENGTH = "TOAST_LENGTH";

    public final static void show(final Context context, final int resourceId) {
    	show(context, resourceId, Toast.LENGTH_SHORT);
    }
    
    public final static void show(final Context context, final String text) {
    	show(context, text, Toast.LENGTH_SHORT);
    }

    public final static void show(final Context context, final int resourceId, final int length) {
        Intent intent = new Intent(ACTION_TOAST);
        intent.putExtra(KEY_TOAST_RESID, resourceId);
        intent.putExtra(KEY_TOAST_LENGTH, length);
        context.sendBroadcast(intent);
    }

    public final static void show(final Context context, final String text, final int length) {
        Intent intent = new Intent(ACTION_TOAST);
        intent.putExtra(KEY_TOAST_TEXT, text);
        intent.putExtra(KEY_TOAST_LENGTH, length);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (ACTION_TOAST.equals(action)) {
            // A missing length reads as 0, which is the value of Toast.LENGTH_SHORT.
            final int length = intent.getIntExtra(KEY_TOAST_LENGTH, 0);
            final String text = intent.getStringExtra(KEY_TOAST_TEXT);
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
            // Text wins when both extras are present. Otherwise the resource id must be positive,
            // and a missing id reads as -1, so an intent carrying neither creates no toast but
            // still cancels the previous one.
            if (text != null) {
                mToast = Toast.makeText(context, text, length);
            } else {
                final int resId = intent.getIntExtra(KEY_TOAST_RESID, -1);
                if (resId > 0) {
                	mToast = Toast.makeText(context, resId, length);
                }
            }
            if (mToast != null) {
                mToast.show();
            }
        }

    }

}
