package com.evderio.ebookreader.cloudmsg.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.cloudmsg.UtilNotification;

import java8.util.Optional;

/**
 * Template for one notification. Subclasses supply the content intent, title and text, and build()
 * calls configure() last so they can adjust the result.
 */
public abstract class BaseNotificationBuilder {
    protected Context context;
    protected Optional<Class> targetClass = Optional.a();
    protected Optional<Bitmap> largeIcon = Optional.a();
    protected Optional<Integer> smallIcon = Optional.a();
    protected Optional<UtilNotification.Group> group = Optional.a();
    protected Optional<String> channelId = Optional.a();

//region Lifecycle

    public BaseNotificationBuilder(Context context) {
        this.context = context;
    }

//endregion

//region Private methods

    private NotificationCompat.Builder createBuilder(String channelId) {
        return new NotificationCompat.Builder(context, channelId);
    }

    private static void applyGroup(NotificationCompat.Builder builder, UtilNotification.Group group) {
        builder.o(group.getGroupName());
    }

    protected abstract PendingIntent createContentIntent();

    protected abstract String getTitle();

    protected abstract String getText();

    /**
     * This method is called just before notification will be build, after all normal configuration.
     *
     * Used for notification state specific configuration
     */
    protected abstract void configure(NotificationCompat.Builder builder);

//endregion

//region Public methods

    public final Notification build() {
        // The fallback builder passed here is constructed on every call, even when a channel id is
        // set.
        NotificationCompat.Builder builder = channelId.h(this::createBuilder)
                                                      .l(new NotificationCompat.Builder(context));

        builder.E(1)
               .k(getText())
               .j(getTitle())
               .i(createContentIntent());

        smallIcon.e(builder::y);
        largeIcon.e(builder::q);
        group.e(g -> applyGroup(builder, g));

        // Runs after all shared settings above, so whatever a subclass sets here is applied last
        // and can replace them.
        configure(builder);

        return builder.c();
    }

//endregion

//region Accessors

    public BaseNotificationBuilder setChannelId(@Nullable String channelId) {
        // Accepts null; setGroup does too. Every setter returns this so calls can be chained.
        this.channelId = Optional.j(channelId);
        return this;
    }

    public BaseNotificationBuilder setGroup(@Nullable UtilNotification.Group group) {
        this.group = Optional.j(group);
        return this;
    }

    public BaseNotificationBuilder setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = Optional.i(largeIcon);
        return this;
    }

    public BaseNotificationBuilder setSmallIcon(int smallIcon) {
        this.smallIcon = Optional.i(smallIcon);
        return this;
    }

    /**
     * build() never reads targetClass itself; subclasses that open an activity depend on it being
     * set before build().
     */
    public BaseNotificationBuilder setTargetClass(Class targetClass) {
        this.targetClass = Optional.i(targetClass);
        return this;
    }

//endregion

}
