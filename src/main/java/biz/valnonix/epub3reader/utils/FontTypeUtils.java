/*
 * Maps an index to a font family name from a fixed list.
 */
package biz.valnonix.epub3reader.utils;

public class FontTypeUtils {

    private static final String[] FONT_TYPES = { "serif", "sans", "monospace" };

    public static String getFontType(int state) {
        // Negative or too-large indexes fall back to serif.
        if (state >= FONT_TYPES.length || state < 0) state = 0;
        return FONT_TYPES[state];
    }

    public static String[] getFontTypes() {
        return FONT_TYPES;
    }
}
