/*
 * Builds the notification for one book download, with the title, text and notification id read
 * from the Download. configure first logs when an icon is missing, then switches on the download
 * state. DOWNLOADING shows progress and a cancel action, COMPLETED swaps the tap target to open
 * the book, and ERROR offers a redownload action. Action buttons and the COMPLETED tap send
 * service intents carrying the action and the download. The default tap opens targetClass, which
 * must be set before build().
 */
package com.evderio.ebookreader.cloudmsg.builders;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.cloudmsg.NotificationService;
import com.evderio.ebookreader.cloudmsg.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.models.Download;
import com.evderio.ebookreader.utils.SLogBase;

public class DownloadNotificationBuilder extends BaseNotificationBuilder {
    private final Download download;

//region Constructors

    public DownloadNotificationBuilder(Context context, Download download) {
        super(context);
        this.download = download;
    }

//endregion

//region Helper methods

    private Intent createServiceIntent(Context context, NotificationService.Action action, Download download) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("key_action", action);
        intent.putExtra("notification-download", download);
        return intent;
    }

    /**
     * Rebuilding the same builder for a new state relies on the action list being cleared first,
     * or a stale cancel button would remain after an error.
     */
    private NotificationCompat.Builder configureForState(NotificationCompat.Builder builder) {
        // Runs before the state branch adds anything, so only this state's additions remain in
        // builder.mActions.
        clearActions(builder);

        switch (download.getState()) {
            // Progress is on a 0–100 scale, so a download reporting 40 fills the bar to 40%;
            // ongoing keeps it from being swiped away.
            case DOWNLOADING: {
                builder.setProgress(100, download.getProgress(), false)
                       .setOngoing(true)
                       .addAction(createAction(NotificationService.Action.CANCEL, context.getString(R.string.notification_action_cancel)));
                break;
            }
            case COMPLETED: {
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;

                // Replaces the activity intent set by build() with a service intent that opens the
                // book, and lets the user dismiss the notification.
                builder.setContentIntent(PendingIntent.getService(context, getNotificationId(), NotificationService.createIntent(context, NotificationService.Action.OPEN_BOOK, download), flags)).setOngoing(false);
                break;
            }
            case ERROR: {
                builder.setOngoing(false).addAction(createAction(NotificationService.Action.REDOWNLOAD, context.getString(R.string.notification_action_redownload)));
                break;
            }
            // Any state other than these three makes build() fail with this exception.
            default:
                throw new RuntimeException("Cannot configure notification");
        }

        return builder;
    }

    private NotificationCompat.Action createAction(NotificationService.Action action, String text) {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_CANCEL_CURRENT;

        // The icon falls back to -1 when no small icon was set. FLAG_CANCEL_CURRENT discards any
        // earlier pending intent with the same request code and matching intent, so the extras
        // always hold the current download.
        return new NotificationCompat.Action(smallIcon.orElse(-1), text, PendingIntent.getService(context, getNotificationId(), createServiceIntent(context, action, download), flags));
    }

    private void clearActions(NotificationCompat.Builder builder) {
        builder.mActions.clear();
    }

//endregion

//region Overridden methods

    @Override
    protected PendingIntent createContentIntent() {
        // build() calls this hook, so a builder without setTargetClass fails at build time rather
        // than on tap.
        if (!targetClass.isPresent()) {
            throw new RuntimeException("Cannot show notification without targetClass");
        }

        Intent intent = new Intent(context, targetClass.get());
        intent.putExtra("notification-type", UtilNotification.NotificationType.DOWNLOAD);
        intent.putExtra("notification-download", download);
        intent.putExtra("key_action", NotificationService.Action.OPEN_DOWNLOADS);

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // The notification id is the request code, so each download gets its own activity intent.
        return PendingIntent.getActivity(context, getNotificationId(), intent, flags);
    }

    @Override
    protected String getTitle() {
        return download.baseData.title;
    }

    @Override
    protected String getText() {
        return download.baseData.description;
    }

    @Override
    protected void configure(NotificationCompat.Builder builder) {
        // Missing icons are only logged; building continues.
        if (!smallIcon.isPresent() || !largeIcon.isPresent()) {
            SLogBase.rootLog.logThrowable(new Throwable("Empty icons"));
        }

        builder.setAutoCancel(false);

        // Runs after auto-cancel is turned off, and COMPLETED then re-enables dismissal with
        // setOngoing(false).
        configureForState(builder);
    }

//endregion

//region Getters / Setters

    protected int getNotificationId() {
        return download.baseData.notificationId;
    }

//endregion
}
