/*
 * Reports whether touch exploration is active, returning false when the AccessibilityManager is
 * unavailable, accessibility is off, or touch exploration is off.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class UtilsAccessibility {

    public static boolean isAccessibilityTouchEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager != null
                && accessibilityManager.isEnabled()
                && accessibilityManager.isTouchExplorationEnabled();
    }

}
