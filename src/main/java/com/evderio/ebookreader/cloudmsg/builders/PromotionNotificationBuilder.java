/*
 * Builds a notification for a promotional message. It uses the message title and body, and tapping
 * it opens the activity given by targetClass with the PROMOTION type and the message as extras.
 * configure sets public visibility and the content intent again and turns auto-cancel off.
 */
package com.evderio.ebookreader.cloudmsg.builders;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.models.Message;

public class PromotionNotificationBuilder extends BaseNotificationBuilder {
    private Message message;

//region Constructors

    public PromotionNotificationBuilder(Context context, Message message) {
        super(context);
        this.message = message;
    }

//endregion

//region Overridden methods

    @Override
    protected PendingIntent createContentIntent() {
        // targetClass must be set before build(); with an empty Optional, get() throws and no
        // notification is built.
        Intent intent = new Intent(context, targetClass.get());
        intent.putExtra("notification-type", UtilNotification.NotificationType.PROMOTION);
        intent.putExtra("notification-message", message);

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // The message's notification id is the request code, keeping each promotion's intent
        // distinct.
        return PendingIntent.getActivity(context, getNotificationId(), intent, flags);
    }

    @Override
    protected String getTitle() {
        return message.getTitle();
    }

    @Override
    protected String getText() {
        return message.getBody();
    }

    @Override
    protected void configure(NotificationCompat.Builder builder) {
        // createContentIntent runs a second time here, and with FLAG_UPDATE_CURRENT both calls
        // resolve to the same pending intent.
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
               .setContentIntent(createContentIntent())
               .setAutoCancel(false);

    }

//endregion

//region Getters / Setters

    protected int getNotificationId() {
        return message.baseData.notificationId;
    }

//endregion
}
