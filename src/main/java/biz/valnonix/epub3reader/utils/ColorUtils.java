package biz.valnonix.epub3reader.utils;

public class ColorUtils {

    /**
     * Converts integer value of 32-bit color into a #A0A0A0A0 string
     *
     * @param color
     *          32bit integer color value
     * @return string color value
     */
    public static String toStringARGB(int color) {
        // Leading zeros are not padded: 0x0000FF00 gives "#ff00", not "#0000ff00".
        String colorStringValue = "#" + Integer.toHexString(color);
        return colorStringValue;
    }

    /**
     * Converts integer value of a color into a #RRGGBB string, dropping the alpha part
     *
     * @param color
     *          integer color value
     * @return string color value
     */
    public static String toStringRGB(int color) {
        // Forcing alpha to FF always yields 8 hex digits, so dropping 2 leaves RRGGBB: 0x1234
        // gives "#001234".
        String colorStringValue = "#" + Integer.toHexString(color | 0xFF000000).substring(2);
        return colorStringValue;
    }
}
