/*
 * Builds a promotion notification from a Message, whose title, text and id it uses. Icons and the
 * target activity come from the base setters. Each build starts a fresh NotificationCompat.Builder
 * on the promotions channel, so unlike the download builder it keeps no state between calls.
 * Tapping the notification opens the target activity with the message and a PROMOTION type extra.
 * The small icon, large bitmap and target class must all be set before build, or the Optional get
 * calls throw NoSuchElementException. The group may be left out.
 */
package com.evderio.ebookreader.cloudmsg;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.cloudmsg.models.Message;

public class PromotionNotificationBuilder extends BaseNotificationBuilder {

    private Message message;

    public PromotionNotificationBuilder(Context context, Message message) {
        super(context);
        this.message = message;
    }

    @Override
    public Notification build() {
        // The message id is passed on but not used by initNativeBuilder here; the id only matters
        // for the pending intent's request code.
        NotificationCompat.Builder builder = initNativeBuilder(message.getId())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getTitle())
                .setContentText(getText())
                .setSmallIcon(optionalSmallIcon.get())
                .setLargeIcon(optionalBitmap.get())
                .setContentIntent(getContentIntent())
                .setAutoCancel(false);
        optionalGroup
                .ifPresent(groupKey -> builder.setGroup(groupKey.asString()));
        return builder.build();
    }

    @Override
    protected NotificationCompat.Builder initNativeBuilder(int notificationId) {
        // A new builder is created on every call, so no state carries over between promotions.
        // The channel is the one that EbookReaderApp creates at start.
        return new NotificationCompat.Builder(context, UtilNotification.Channel.PROMOTIONS.channelId);
    }

    @Override
    protected PendingIntent getContentIntent() {
        Intent intent = new Intent(context, optionalTargetClass.get());
        intent.putExtra("notification-type", UtilNotification.NotificationType.PROMOTION);
        intent.putExtra("notification-message", message);
        // The message id is the request code, and FLAG_UPDATE_CURRENT is set. Two promotions with
        // the same id therefore share one pending intent, and the later message's extras replace
        // the earlier one's.
        return PendingIntent.getActivity(context, getNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected String getTitle() {
        return message.getTitle();
    }

    @Override
    protected String getText() {
        return message.getDescription();
    }

    @Override
    protected int getNotificationId() {
        return message.getId();
    }

}
