/*
 * Small stand-alone helpers that read device and build state, adjust EditText input types, and
 * guard service and notification calls by API level. The methods share no state; applyInputExtras
 * builds on setNoSuggestions, and isGestureNavigation builds on getNavBarInteractionMode.
 */
package com.evderio.ebookreader.utils;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

public class UtilsMisc {
    /**
     * This is the release build (FeatureFlags' flavor androidProduction).
     */
    public static boolean isDebugBuild() {
        // Constant false, so every caller takes its non-debug branch.
        return false;
    }

    public static void setNoSuggestions(EditText editText) {
        // The flag is ORed into the current type, so the class and variation bits already set stay
        // as they are.
        int inputType = editText.getInputType();
        editText.setInputType(inputType | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    public static int getNavBarInteractionMode(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no such integer resource, so devices
        // without it report mode 0.
        int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
        if (resourceId > 0)
            return resources.getInteger(resourceId);
        return 0;
    }

    public static boolean isLaunchedFromHistory(@Nullable Intent intent) {
        if(intent == null) return false;
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * whether or not the app is in Gesture Navigation (also called Full screen gestures) mode
     *
     * @return boolean
     */
    public static boolean isGestureNavigation(Context context) {
        final int mode = getNavBarInteractionMode(context);
        // A missing resource gives 0 and so false; only values of 2 and up count as gesture mode.
        return mode >= 2;
    }

    public static boolean isSamsungSlookFeatureEnabled() {
        try {
            // The class is looked up by name so the app still runs where it is absent. Any failure
            // here falls to the catch and yields false: a missing class or method, or a null
            // result that cannot unbox.
            Class<?> slookClass = Class.forName("com.samsung.android.sdk.look.SlookImpl");
            Method isFeatureEnabled = slookClass.getDeclaredMethod("isFeatureEnabled", int.class);

            int SAMSUNG_SLOOK_SMARTSWITCH_FEATURE = 7;
            return (boolean) isFeatureEnabled.invoke(null, SAMSUNG_SLOOK_SMARTSWITCH_FEATURE);
        } catch (Exception ignore) {}

        return false;
    }

    public static void stopForegroundCompat(Service service, boolean removeNotification) {
        // Below API 26 nothing is called, so the service stays in the foreground and its
        // notification is untouched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.stopForeground(removeNotification);
        }
    }

    /**
     * Asks the keyboard for an e-mail field without suggestions.
     */
    public static void applyInputExtras(EditText editText) {
        // The whole input type is replaced, not merged, before the no-suggestions flag is added on
        // top.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        setNoSuggestions(editText);
    }

    public static void postNotificationSafely(Context context, NotificationManagerCompat notificationManager, Notification notification, int notificationId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification is posted only on API 26 and up, and only with the permission
            // granted; in every other case the method returns silently.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            notificationManager.notify(notificationId, notification);
        }
    }
}
