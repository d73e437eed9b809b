package com.evderio.ebookreader.utils;

public class UtilsColor {
    // Converts an ARGB color to "#rrggbb"
    public static String toHexColor(int color) {
        // Forcing alpha to ff makes toHexString return all 8 digits, so dropping two leaves
        // rrggbb: 0x00123456 gives "ff123456", then "#123456".
        color = color | 0xff000000;
        String code = Integer.toHexString(color);
        return "#" + code.substring(2);
    }
}
