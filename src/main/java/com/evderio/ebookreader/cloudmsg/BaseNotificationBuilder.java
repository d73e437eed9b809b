/*
 * Holds the settings shared by the notification builders: a context, and optional values for the
 * target activity class, large bitmap, small icon and group. Each is set through a chainable
 * setter that returns the same instance. Subclasses produce the notification in build, drawing on
 * their own native builder, content intent, title, text and id. Setters must run before build,
 * because subclasses read these optionals only when building.
 */
package com.evderio.ebookreader.cloudmsg;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evderio.ebookreader.cloudmsg.models.Group;

import java8.util.Optional;

public abstract class BaseNotificationBuilder {

    protected Context context;

    protected Optional<Class> optionalTargetClass = Optional.empty();
    protected Optional<Bitmap> optionalBitmap = Optional.empty();
    protected Optional<Integer> optionalSmallIcon = Optional.empty();
    protected Optional<Group> optionalGroup = Optional.empty();

    public BaseNotificationBuilder(Context context) {
        this.context = context;
    }

    /**
     * Optional.of throws NullPointerException on a null argument, so this setter and the next two
     * reject null.
     */
    public BaseNotificationBuilder setTargetClass(Class targetClass) {
        optionalTargetClass = Optional.of(targetClass);
        return this;
    }

    public BaseNotificationBuilder setLargeBitmap(Bitmap bitmap) {
        optionalBitmap = Optional.of(bitmap);
        return this;
    }

    public BaseNotificationBuilder setSmallIcon(int smallIcon) {
        optionalSmallIcon = Optional.of(smallIcon);
        return this;
    }

    /**
     * Unlike the other setters, null is accepted here and clears any group set earlier, leaving
     * the optional empty.
     */
    public BaseNotificationBuilder setGroup(@Nullable Group group) {
        optionalGroup = Optional.ofNullable(group);
        return this;
    }

    public abstract Notification build();

    protected abstract NotificationCompat.Builder initNativeBuilder(int notificationId);

    protected abstract PendingIntent getContentIntent();

    protected abstract String getTitle();

    protected abstract String getText();

    protected abstract int getNotificationId();

}
