package biz.valnonix.epubview.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * This class contains display helping methods
 *
 */
public class DisplayUtils {
	public static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getDisplaySize(Context context) {
        Point p = new Point();
        Display disp = getDisplay(context);
        // getSize exists only from Honeycomb MR2. Older releases use getWidth and getHeight
        // instead.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            disp.getSize(p);
        } else {
            p.x = disp.getWidth();
            p.y = disp.getHeight();
        }
        return p;
    }
	
	public static float getDisplayDensity(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getMetrics(metrics);
        return metrics.density;
    }
	
	public static float getDisplayDensityDpi(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        getDisplay(context).getMetrics(metrics);
        // densityDpi is an int, widened to float here.
        return metrics.densityDpi;
    }

    /**
     * Return the status bar height in pixel. Return 0 if the system resource
     * is missing or the device is ignored.
     * @param context - context
     * @return status bar height
     */
    public static int getStatusBarHeight(Context context) {
        // Stays 0 when the resource id is 0 (not found) or the device is in ignoreStatusBar.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0 && !ignoreStatusBar()) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
	
	/**
	 * For example, a 1280 px high display with a 50 px status bar gives 1230.
	 */
	public static int getUsefulDisplayHeight(Context context) {
        return getDisplaySize(context).y - getStatusBarHeight(context);
	}

    //devices whose status bar height is not taken into account
    private static boolean ignoreStatusBar() {
        // Exact, case-sensitive match on both manufacturer and model.
        return Build.MANUFACTURER.equals("asus") && Build.MODEL.equals("Transformer Prime TF201");
    }
}
