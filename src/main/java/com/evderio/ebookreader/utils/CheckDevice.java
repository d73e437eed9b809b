/*
 * Static checks of android.os.Build fields that identify RIM and Amazon devices, compared without
 * regard to case.
 */
package com.evderio.ebookreader.utils;

public final class CheckDevice {


    private CheckDevice() {

    }

    public static boolean isBlackBerry() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("RIM");
    }

    /**
     * The BlackBerry Android runtime has no immersive full-screen mode.
     */
    public static boolean isImmersiveUnsupported() {
        return isBlackBerry();
    }

    public static boolean isAmazon() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    /**
     * True only when both the manufacturer is Amazon and the model equals KFJWI; isAmazon checks
     * the manufacturer alone.
     */
    public static boolean isKindleFire() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("Amazon")
                && android.os.Build.MODEL.equalsIgnoreCase("KFJWI");
    }


}
