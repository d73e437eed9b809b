/*
 * Reads the version code and version name of the app's own package from the package manager; a
 * failed lookup is logged and turned into 0 or an empty string, so callers never see the
 * exception.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Version of the installed app package. An unknown package gives 0 and "".
 */
public final class UtilsPackage {

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            SLogBase.rootLog.errorThrowableMessage(e, "Cannot read package version code");
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            String name = getPackageInfo(context).versionName;
            // versionName can be null when the package declares none, and that case gets the empty
            // string too.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            SLogBase.rootLog.errorThrowableMessage(e, "Cannot read package version name");
            return "";
        }
    }

    private UtilsPackage() {
    }
}
