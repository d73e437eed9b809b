/*
 * Builds remote cover-image urls from a numeric book ID, choosing a size suffix; both methods
 * return the same fallback url for a non-numeric or non-positive ID.
 */
package com.evderio.ebookreader.lazybitmap;

import android.content.res.Configuration;

import com.evderio.ebookreader.EBookReaderApplication;

import java.util.Locale;

public class Utils {

    public static String createBitmapUrl(String key) {

        String strFormatted = "http://covers.example/notfound-sml-1.gif"; // Formatting error

        String tmp;
        try {
            // The ID is zero-padded to nine digits and used as nested path segments: ID 1234
            // becomes 000001234, giving segments 000, 000001 and 000001234 and a file named
            // 000001234 plus the suffix.
            long keyInt = Long.valueOf(key);
            if (keyInt > 0) {
                tmp = String.format(Locale.ENGLISH, "%09d", Long.valueOf(keyInt));
                String sizeParam = "-sml-1.jpg";

                // 15 masks the screen-size bits of screenLayout; normal or larger screens get the
                // high-quality suffix, and smaller ones keep the small one.
                final int DISPLAY_SCREENLAYOUT_SIZE_MASK = 15;
                if ((EBookReaderApplication.getAppContext().getResources().getConfiguration().screenLayout & DISPLAY_SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                    sizeParam = "-hq-168-80.jpg";
                }
                String strURL = "http://covers.example/previews/%s/%s/%s/%s%s";
                strFormatted = String.format(strURL, tmp.substring(0, 3), tmp.substring(0, 6), tmp, tmp, sizeParam);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return strFormatted;
    }

    public static String createLargeBitmapUrl(String key) {

        String strFormatted = "http://covers.example/notfound-sml-1.gif"; // Formatting error

        String tmp;
        try {
            long keyInt = Long.valueOf(key);
            if (keyInt > 0) {
                tmp = String.format(Locale.ENGLISH, "%09d", Long.valueOf(keyInt));
                // Always uses the high-quality suffix, whatever the screen size.
                String sizeParam = "-hq-168-80.jpg";
                String strURL = "http://covers.example/previews/%s/%s/%s/%s%s";
                strFormatted = String.format(strURL, tmp.substring(0, 3), tmp.substring(0, 6), tmp, tmp, sizeParam);
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        return strFormatted;
    }

}
