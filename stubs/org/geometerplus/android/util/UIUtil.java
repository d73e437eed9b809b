/*
 * Stand-in for FBReader's org.geometerplus.android.util.UIUtil: shows an error message, given by
 * the name of its string resource, as a toast.
 */
package org.geometerplus.android.util;

import android.app.Activity;
import android.widget.Toast;

public final class UIUtil {

    private UIUtil() {
    }

    public static void showErrorMessage(Activity activity, String resourceKey) {
        int id = activity.getResources().getIdentifier(resourceKey, "string", activity.getPackageName());
        Toast.makeText(activity, id != 0 ? activity.getString(id) : resourceKey, Toast.LENGTH_SHORT).show();
    }
}
