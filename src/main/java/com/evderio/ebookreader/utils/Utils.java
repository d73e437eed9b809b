package com.evderio.ebookreader.utils;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.Display;
import android.view.View;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;

import java.io.File;

/**
 * Helpers of the older screens.
 */
public class Utils {

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * True when the shared storage is mounted for writing.
     */
    public static boolean isSDCardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Logs why a file or folder could not be made.
     */
    public static void printFileException(File file) {
        SLogBase.rootLog.error("Cannot create " + file.getAbsolutePath());
    }

    public static void setViewBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static void showHelpDesk(Activity activity) {
        EbooksComCommands.openHelpDesk(activity);
    }
}
