/*
 * Static helpers for the sharing dialog: checking whether the Google+ app is present, opening its
 * store listing, and picking the dialog layout for the device.
 */
package com.evderio.ebookreader.social;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import biz.valnonix.epub3reader.utils.CheckDevice;

import com.evderio.ebookreader.R;

public class SharingUtils {

    private static final String PACKAGE_GOOGLE_PLUS = "com.google.android.apps.plus";


    /*
        *  Method to check that the google plus app is installed and enabled to process sharing
        */
    public static boolean isGooglePlusAvailable(final Context context) {
        boolean enabled = false;
        final PackageManager packageManager = context.getPackageManager();
        try {
            // A missing package throws NameNotFoundException and leaves the result false; an app
            // that is installed but disabled also gives false.
            final ApplicationInfo appInfo = packageManager.getApplicationInfo(PACKAGE_GOOGLE_PLUS, 0);
            enabled = appInfo.enabled;
        } catch (final PackageManager.NameNotFoundException ignore) {
        }
        return enabled;
    }

    public static void installGooglePlusApp(final Context context) {
        // Opens the app's store listing through the market: URI scheme.
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_GOOGLE_PLUS));
        context.startActivity(marketIntent);
    }

    public static int getSharingDialogLayout() {
        int layout = R.layout.dialog_social_sharing;
        // The device checks run in order and the first match picks its layout; any other device
        // keeps the default layout.
        if (CheckDevice.isKindleDevice()) {
            layout = R.layout.dialog_social_sharing_kindle;
        } else if (CheckDevice.isBlackberryDevice()) {
            layout = R.layout.dialog_social_sharing_blackberry;
        }

        return layout;
    }
}
