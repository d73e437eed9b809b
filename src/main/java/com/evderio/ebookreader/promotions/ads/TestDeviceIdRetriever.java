package com.evderio.ebookreader.promotions.ads;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.Nullable;

import java.security.MessageDigest;

/**
 * Retrieves Test Device ID from the MD5 hash of ANDROID_ID.
 */
public class TestDeviceIdRetriever {

    private static String getHashedDeviceId(Context context) {
        String hashedId = md5Hex(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        // Null when hashing failed, for example when ANDROID_ID is null.
        return hashedId == null ? null : hashedId.toUpperCase();
    }

    /**
     * Two lowercase hex digits per byte. OR-ing with 0x100 forces three digits so a leading zero
     * survives: 0x0A gives "10a", then "0a". Any exception, including null input, yields null.
     */
    private static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                sb.append(Integer.toHexString(
                        (digest[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the test device ID based on the parameters.
     *
     * @param context Actual android context
     * @return Test Device Id fetched with raw Android Id-based MD5 hashing
     */
    @Nullable
    public static String getTestDeviceId(Context context) {
        return getHashedDeviceId(context);
    }

}
