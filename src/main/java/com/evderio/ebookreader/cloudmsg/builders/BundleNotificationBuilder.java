/*
 * Builds the summary notification for a notification group. The group comes from the constructor,
 * and configure marks the notification as the group summary with a fixed app icon and fixed title
 * and text. Tapping it starts NotificationService with the OPEN_DOWNLOADS action.
 */
package com.evderio.ebookreader.cloudmsg.builders;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.cloudmsg.NotificationService;
import com.evderio.ebookreader.cloudmsg.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;

public class BundleNotificationBuilder extends BaseNotificationBuilder {

//region Constructors

    /**
     * @param channel Used only when notification channels are supported
     */
    public BundleNotificationBuilder(Context context, @NonNull UtilNotification.Group group, @Nullable UtilNotification.Channel channel) {
        super(context);

        setGroup(group);

        // The channel id is stored only when the platform supports channels and a channel is
        // given; otherwise build() uses the channel-less builder.
        if (UtilNotification.supportsChannels() && channel != null) {
            setChannelId(channel.channelId);
        }

    }

//endregion

//region Helper methods

    private UtilNotification.Group getGroup() {
        // Unwraps without a check, so the group must stay set; the constructor sets it from a
        // non-null argument, but a later setGroup(null) would make this throw.
        return group.get();
    }

//endregion

//region Overridden methods

    @Override
    protected PendingIntent createContentIntent() {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;

        // The group's notification id is the request code, so each group keeps its own pending
        // intent, and FLAG_UPDATE_CURRENT refreshes its extras on rebuild.
        return PendingIntent.getService(context, getGroup().getNotificationId(), NotificationService.createIntent(context, NotificationService.Action.OPEN_DOWNLOADS, null), flags);
    }

    @Override
    protected String getTitle() {
        return "Ebook Reader";
    }

    @Override
    protected String getText() {
        return "storefront.example's";
    }

    @Override
    protected void configure(NotificationCompat.Builder builder) {
        // Overrides any small icon set through setSmallIcon, and sets the group again alongside
        // the summary flag.
        builder.setAutoCancel(false)
               .setGroupSummary(true)
               .setGroup(getGroup().getGroupName())
               .setSmallIcon(R.drawable.statusbar_ic_app_logo);
    }

//endregion

}
