/*
 * Identifies the running device from the manufacturer and model strings in Build, which are
 * matched without regard to case.
 */
package biz.valnonix.epub3reader.utils;

import android.os.Build;

public class CheckDevice {

    public static boolean isKindleFireHD() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") &&
                Build.MODEL.equalsIgnoreCase("KFJWI");
    }

    public static boolean isAsusTransformer() {
        return Build.MANUFACTURER.equalsIgnoreCase("asus") &&
                Build.MODEL.equalsIgnoreCase("Transformer Prime TF201");
    }

    /**
     * 	@return true if the device is made by Amazon and its sdk is above 7
     */
    public static boolean isKindleDevice() {
        // Both conditions must hold: an API level above ECLAIR_MR1 and the manufacturer match.
        return Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1 && Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    public static boolean isBlackberryDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("RIM");
    }
}
