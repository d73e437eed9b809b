/*
 * Turns an activity into a dimmed floating window when its theme sets the isFloatingWindow
 * attribute. setup and applyIfFloating both check that flag first. They then read the window's
 * width and height from theme dimension attributes, falling back to MATCH_PARENT. Both sizes are
 * written with a fixed dim amount into the window's layout parameters.
 */
package com.evderio.ebookreader.utils.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.evderio.ebookreader.utils.R;
import com.evderio.ebookreader.utils.UtilsDisplay;

public class FloatingActivity {

  private static int getFloatingHeight(final Activity activity, final DisplayMetrics metrics) {
    final Resources.Theme theme = activity.getTheme();
    final TypedValue typedValue = new TypedValue();
    // complexToDimensionPixelSize converts the theme dimension to pixels using the given display
    // metrics. A missing theme or attribute keeps the window full size.
    return (
        theme != null && theme.resolveAttribute(R.attr.floating_activity_height, typedValue, true)
    )
        ? TypedValue.complexToDimensionPixelSize(typedValue.data, metrics)
        : WindowManager.LayoutParams.MATCH_PARENT;
  }

  private static int getFloatingWidth(final Activity activity, final DisplayMetrics metrics) {
    final Resources.Theme theme = activity.getTheme();
    final TypedValue typedValue = new TypedValue();
    return (
        theme != null && theme.resolveAttribute(
            R.attr.floating_activity_width, typedValue, true
        )
    )
        ? TypedValue.complexToDimensionPixelSize(typedValue.data, metrics)
        : WindowManager.LayoutParams.MATCH_PARENT;
  }

  public static void applyIfFloating(final Activity activity) {
    if (isFloatingWindow(activity)) {
      applyFloatingLayout(activity);
    }
  }

  public static void setup(final Activity activity) {
    applyIfFloating(activity);
  }

  private static boolean isFloatingWindow(final Activity activity) {
    final Resources.Theme theme = activity.getTheme();
    final TypedValue typedValue = new TypedValue();
    // A boolean attribute resolves to nonzero data when true, so an absent or false attribute
    // leaves the window untouched.
    return (
        theme != null
            && theme.resolveAttribute(R.attr.isFloatingWindow, typedValue, true)
            && typedValue.data != 0
    );
  }

  private static void applyFloatingLayout(final Activity activity) {
    final DisplayMetrics displayMetrics = UtilsDisplay.getDisplayMetrics(activity);
    // The attributes are changed in place and then passed back through setAttributes, which
    // applies them to the window.
    final WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
    layoutParams.width = getFloatingWidth(activity, displayMetrics);
    layoutParams.height = getFloatingHeight(activity, displayMetrics);
    layoutParams.alpha = 1.0f;
    layoutParams.dimAmount = 0.4f;
    layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    activity.getWindow().setAttributes(layoutParams);
    // Touching the dimmed area outside the window does not finish the activity.
    activity.setFinishOnTouchOutside(false);
  }
}
