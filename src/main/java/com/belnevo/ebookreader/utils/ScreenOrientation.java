/*
 * Locks and unlocks an activity's screen orientation and reads the current one.
 * getCurrentOrientation combines the configuration orientation with the display rotation to pick a
 * concrete ActivityInfo constant. lock passes that constant to setRequestedOrientation so the
 * screen stays as it is, while lock with a mode requests a sensor-driven portrait or landscape.
 * getModeByOrientation folds any ActivityInfo constant into PORTRAIT or LANDSCAPE.
 */
package com.belnevo.ebookreader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import biz.valnonix.epub3reader.utils.CheckDevice;

public class ScreenOrientation {
    /**
     * Mode values used by lock(Activity, int), getDesirable and getModeByOrientation; they are not
     * ActivityInfo constants.
     */
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;

    /**
     * Returns the constant that was requested: the current orientation when locking,
     * SCREEN_ORIENTATION_UNSPECIFIED when unlocking.
     */
    public static int setLock(Activity activity, boolean lock) {
        return lock ? lock(activity) : unlock(activity);
    }

    public static int lock(Activity activity) {
        int orientation = getCurrentOrientation(activity);
        activity.setRequestedOrientation(orientation);
        return orientation;
    }

    /**
     * getDesirable treats any mode other than PORTRAIT as landscape.
     */
    public static int lock(Activity activity, int mode) {
        int desirable = getDesirable(activity, mode);
        activity.setRequestedOrientation(desirable);
        return desirable;
    }

    /**
     * Requesting UNSPECIFIED lets the system choose the orientation again.
     */
    public static int unlock(Activity activity) {
        int unspecified = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        activity.setRequestedOrientation(unspecified);

        return unspecified;
    }

    /**
     * Returns active screen orientation.
     */
    public static int getCurrentOrientation(Activity activity) {
        final WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        final Configuration config = activity.getResources().getConfiguration();
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        // Stays UNSPECIFIED if the rotation matches none of the four cases below.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // A landscape configuration at rotation 0 or 180, or a portrait one at 90 or 270, means
        // the display's natural orientation is landscape, so each rotation maps one step shifted;
        // for example, portrait at ROTATION_90 gives REVERSE_PORTRAIT.
        if ((((config.orientation == Configuration.ORIENTATION_LANDSCAPE) && ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)))
                ||
                ((config.orientation == Configuration.ORIENTATION_PORTRAIT) && ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))))) {

            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }

        } else {
            // Natural portrait display, also taken when the configuration is neither portrait nor
            // landscape; for example, ROTATION_90 gives LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        }
        //fix kindle fire hd
        if (CheckDevice.isKindleFireHD()) {
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE: {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                }
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE: {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                }
            }
        }
        return orientation;
    }

    /**
     * Only the four portrait variants give PORTRAIT; every other value, including UNSPECIFIED and
     * the sensor or user landscape constants, gives LANDSCAPE.
     */
    public static int getModeByOrientation(int orientation) {
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT

                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT

                )
            return PORTRAIT;
        else
            return LANDSCAPE;
    }

    public static int getCurrentMode(Activity activity) {
        int orientation = getCurrentOrientation(activity);
        return getModeByOrientation(orientation);
    }

    /**
     * Because isSupportedSensor is true, this returns SENSOR_PORTRAIT for PORTRAIT and
     * SENSOR_LANDSCAPE for any other mode, so the sensor can flip between the two directions of
     * that mode.
     */
    private static int getDesirable(Context context, int mode) {
        final boolean isSupportedSensor = true;
        if (mode == PORTRAIT)
            return isSupportedSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else
            return isSupportedSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
