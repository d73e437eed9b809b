/*
 * Defines a template for building Android notifications. Subclasses supply the title, the text,
 * the content intent and a final configure hook, and callers set the optional icons, group,
 * channel and target class through chained setters. build() creates a NotificationCompat builder,
 * applies the common settings, then the optional icons and group, and calls configure last. So a
 * subclass can override anything set earlier. Channel and group setters accept null to clear a
 * value, while the icon and target-class setters wrap with Optional.of, which rejects null.
 */
package com.evderio.ebookreader.cloudmsg.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.cloudmsg.UtilNotification;

import java8.util.Optional;

public abstract class BaseNotificationBuilder {
    protected Context context;
    /**
     * build() never reads this; subclasses that open an activity take the activity class from here
     * when creating their content intent.
     */
    protected Optional<Class> targetClass = Optional.empty();
    protected Optional<Bitmap> largeIcon = Optional.empty();
    protected Optional<Integer> smallIcon = Optional.empty();
    protected Optional<UtilNotification.Group> group = Optional.empty();
    protected Optional<String> channelId = Optional.empty();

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
        builder.setGroup(group.getGroupName());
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
        // With a channel id the channel-aware constructor is used through createBuilder; with none
        // the channel-less constructor is used instead.
        NotificationCompat.Builder builder = channelId.map(this::createBuilder)
                                                      .orElse(new NotificationCompat.Builder(context));

        // Subclass hooks are called here, so getTitle, getText and createContentIntent must
        // already work using only state set before build().
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
               .setContentTitle(getTitle())
               .setContentText(getText())
               .setContentIntent(createContentIntent());

        smallIcon.ifPresent(builder::setSmallIcon);
        largeIcon.ifPresent(builder::setLargeIcon);
        group.ifPresent(g -> applyGroup(builder, g));

        // Runs after every common and optional setting, so whatever configure sets on the builder
        // wins over the values above.
        configure(builder);

        return builder.build();
    }

//endregion

//region Accessors

    public BaseNotificationBuilder setChannelId(@Nullable String channelId) {
        // Null stores an empty Optional, which makes build() fall back to the builder without a
        // channel.
        this.channelId = Optional.ofNullable(channelId);
        return this;
    }

    public BaseNotificationBuilder setGroup(@Nullable UtilNotification.Group group) {
        this.group = Optional.ofNullable(group);
        return this;
    }

    public BaseNotificationBuilder setLargeIcon(Bitmap largeIcon) {
        // Optional.of throws NullPointerException for a null bitmap, so there is no way to clear
        // an icon once set.
        this.largeIcon = Optional.of(largeIcon);
        return this;
    }

    public BaseNotificationBuilder setSmallIcon(int smallIcon) {
        this.smallIcon = Optional.of(smallIcon);
        return this;
    }

    public BaseNotificationBuilder setTargetClass(Class targetClass) {
        this.targetClass = Optional.of(targetClass);
        return this;
    }

//endregion

}
