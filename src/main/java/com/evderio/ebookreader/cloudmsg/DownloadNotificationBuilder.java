/*
 * Builds the notification for one download, taking its title, text, id and state from the Download
 * model. build first checks the icons, then gets the tap intent and prepares a static
 * NotificationCompat.Builder. That builder is shared by every instance and kept while the download
 * id stays the same, so repeated updates for one download edit the same builder. After the common
 * fields are set, the download's state picks the tap target, progress bar, ongoing flag and action
 * button. Action buttons send the download to NotificationService.
 */
package com.evderio.ebookreader.cloudmsg;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.models.Download;
import com.evderio.ebookreader.utils.SLog;

public class DownloadNotificationBuilder extends BaseNotificationBuilder {

    private Download download;

    /**
     * Static, so this state is shared by all instances: the builder is reused across calls, and
     * lastNotificationId records which download it belongs to.
     */
    private static NotificationCompat.Builder notificationBuilder;
    private static int lastNotificationId = Integer.MIN_VALUE;

    public DownloadNotificationBuilder(Context context, Download download) {
        super(context);
        this.download = download;
    }

    @Nullable
    @Override
    public Notification build() {
        // A missing icon is only logged with a stack trace; building still goes on and leaves out
        // the absent icon.
        if (!optionalSmallIcon.isPresent() || !optionalBitmap.isPresent()) {
            Throwable throwable = new Throwable("Empty icons");
            SLog.ROOT.wl(throwable);
        }

        PendingIntent contentIntent = getContentIntent();
        // Callers must handle a null return. A missing target class never reaches this check,
        // because getContentIntent throws first.
        if (contentIntent == null) {
            return null;
        }

        // The return value is ignored, because the method fills the static notificationBuilder
        // field that the following lines configure.
        initNativeBuilder(download.getId());
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getTitle())
                .setContentText(getText())
                .setContentIntent(contentIntent)
                .setAutoCancel(false);
        optionalSmallIcon
                .ifPresent(smallIcon -> notificationBuilder.setSmallIcon(smallIcon));
        optionalBitmap
                .ifPresent(bitmap -> notificationBuilder.setLargeIcon(bitmap));
        optionalGroup
                .ifPresent(groupKey -> notificationBuilder.setGroup(groupKey.asString()));
        configureNotificationAccordingToState(notificationBuilder);
        return notificationBuilder.build();
    }

    @Override
    protected NotificationCompat.Builder initNativeBuilder(int notificationId) {
        // Ids 5 then 5 keep the builder; 5 then 7 discard it, so one download's leftover state
        // never reaches another's notification.
        if (lastNotificationId != notificationId) {
            notificationBuilder = null;
            lastNotificationId = notificationId;
        }
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        // Clears the progress bar and ongoing flag left by an earlier state. For example, a
        // builder last set to DOWNLOADING would otherwise still show progress after the download
        // completes.
        resetNotificationBuilder(notificationBuilder);
        return notificationBuilder;
    }

    private void resetNotificationBuilder(NotificationCompat.Builder builder) {
        builder.setProgress(0, 0, false)
                .setOngoing(false);
    }

    @Override
    protected PendingIntent getContentIntent() {
        if (!optionalTargetClass.isPresent()) {
            throw new RuntimeException("Cannot show notification without targetClass");
        }
        Intent intent = new Intent(context, optionalTargetClass.get());
        // The request code is the download id, and FLAG_UPDATE_CURRENT replaces the extras of a
        // matching pending intent, so it carries the latest Download.
        intent.putExtra("notification-type", UtilNotification.NotificationType.DOWNLOAD);
        intent.putExtra("notification-download", download);
        return PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected String getTitle() {
        return download.getTitle();
    }

    @Override
    protected String getText() {
        return download.getDescription();
    }

    @Override
    protected int getNotificationId() {
        return download.getId();
    }

    private NotificationCompat.Builder configureNotificationAccordingToState(NotificationCompat.Builder builder) {
        removeAllActionsFromNotification(builder);
        switch (download.getState()) {
            // A completed download replaces the activity tap intent set in build with a service
            // intent for OPEN_BOOK.
            case COMPLETED: {
                Intent intent = NotificationService.composeIntent(
                        builder.mContext,
                        NotificationService.Action.OPEN_BOOK,
                        download);
                PendingIntent pendingIntent =
                        PendingIntent.getService(
                                builder.mContext,
                                getNotificationId(),
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                return builder.setContentIntent(pendingIntent)
                        .setOngoing(false);
            }
            case DOWNLOADING: {
                // The maximum is 100, so the progress is shown as a percentage; a getProgress of
                // 40 fills 40 of 100.
                return builder.setProgress(100, download.getProgress(), false)
                        .setOngoing(true)
                        .addAction(createNativeAction(NotificationService.Action.CANCEL, context.getString(R.string.notification_action_cancel)));
            }
            case ERROR: {
                return builder.setOngoing(false)
                        .addAction(createNativeAction(NotificationService.Action.REDOWNLOAD, context.getString(R.string.notification_action_redownload)));
            }
            // Any other state makes build throw instead of returning a notification.
            default:
                throw new RuntimeException("Cannot configure notification");
        }
    }

    private void removeAllActionsFromNotification(NotificationCompat.Builder builder) {
        // Needed because the builder is reused: without this, a second DOWNLOADING update would
        // add a second Cancel button beside the first.
        builder.mActions.clear();
    }

    /**
     * Creates an action whose intent is handled by NotificationService.
     */
    private NotificationCompat.Action createNativeAction(NotificationService.Action action, String title) {
        // FLAG_CANCEL_CURRENT cancels any matching pending intent and creates a new one, so the
        // button carries the current action and download.
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                getNotificationId(),
                composeActionIntent(context, action, download),
                PendingIntent.FLAG_CANCEL_CURRENT);
        // With no small icon set, the action gets -1 as its icon.
        return new NotificationCompat.Action(
                optionalSmallIcon.orElse(-1),
                title,
                pendingIntent
        );
    }

    private Intent composeActionIntent(Context context, NotificationService.Action action, Download download) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("key_action", action);
        intent.putExtra("notification-download", download);
        return intent;
    }

}
