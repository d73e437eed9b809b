/*
 * Maps the display's current rotation to a fixed ActivityInfo screen-orientation value and applies
 * it to an activity, so the screen can be pinned where it is and released later.
 * computeOrientation first decides whether the device is naturally wide or tall by comparing the
 * configuration's orientation with the rotation, then picks the matching constant, swapping the
 * two landscape values when CheckDevice.isKindleFire() is true. The lock paths, attach and
 * setOrientationLocked(true), apply that result. The unlock paths, detach and
 * setOrientationLocked(false), hand the choice back to the system. Each setter returns the value
 * it applied.
 */
package com.evderio.ebookreader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public final class ScreenOrientation {

    /*
     * Computes the requested orientation that matches the current display
     * rotation, taking the device's natural orientation into account.
     */
    public static int computeOrientation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int orientation = configuration.orientation;

        // Stays -1 only if the rotation matches none of the four Surface constants.
        int requestedOrientation = -1;
        // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means
        // the unrotated device is wide; for example a tablet reporting landscape at ROTATION_0
        // takes this branch.
        if ((orientation == Configuration.ORIENTATION_LANDSCAPE
                && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
            || (orientation == Configuration.ORIENTATION_PORTRAIT
                && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            // natural orientation is landscape
            switch (rotation) {
                case Surface.ROTATION_90:
                    // Example: a wide tablet turned to ROTATION_90 reports portrait, so it takes
                    // this branch and is pinned to REVERSE_PORTRAIT.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_0:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        } else {
            // natural orientation is portrait
            switch (rotation) {
                case Surface.ROTATION_90:
                    // Example: a phone at ROTATION_90 reports landscape, lands here and is pinned
                    // to LANDSCAPE, while ROTATION_270 gives REVERSE_LANDSCAPE.
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_0:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // Kindle devices swap landscape and reverse landscape.
        if (CheckDevice.isKindleFire()) {
            // Only the two landscape values are exchanged; portrait results pass through
            // unchanged.
            if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return requestedOrientation;
    }
    /**
     * The ActivityInfo.SCREEN_ORIENTATION_* value the activity is showing now.
     */
    public static int of(Activity activity) {
        return computeOrientation(activity);
    }
    public static int lockToCurrentOrientation(Activity activity) {
        int orientation = computeOrientation(activity);
        // A fixed requested orientation stops further device rotation from changing the activity's
        // layout.
        activity.setRequestedOrientation(orientation);
        return orientation;
    }
    public static int setOrientation(Activity activity, int orientation) {
        // The value is passed through unchecked, so any ActivityInfo.SCREEN_ORIENTATION_* constant
        // may be given, including sensor-based ones.
        activity.setRequestedOrientation(orientation);
        return orientation;
    }
    public static int setOrientationLocked(Activity activity, boolean locked) {
        if (locked) {
            return lockToCurrentOrientation(activity);
        } else {
            return unlockOrientation(activity);
        }
    }
    /**
     * Keeps the activity in its current orientation while it is shown; detach releases it.
     */
    public static int attach(Activity activity) {
        return lockToCurrentOrientation(activity);
    }

    public static int detach(Activity activity) {
        return unlockOrientation(activity);
    }

    public static int unlockOrientation(Activity activity) {
        // UNSPECIFIED lets the system choose the orientation again, undoing a previous lock.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
    public enum Mode {
        PORTRAIT,
        LANDSCAPE
    }

    private ScreenOrientation() {}
}
