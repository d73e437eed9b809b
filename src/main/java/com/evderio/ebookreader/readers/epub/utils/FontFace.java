/*
 * Keeps a static list of three fonts, filled once in the static initializer. Each entry pairs a
 * display name, a CSS font-family keyword and an Android Typeface. getFontAt looks a font up by
 * its position, and getFonts returns the whole list.
 */
package com.evderio.ebookreader.readers.epub.utils;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public final class FontFace {
    
    private final static List<FontFace> fonts = new ArrayList<>();
    
    static {
        fonts.clear();
        fonts.add(new FontFace("Serif", "serif", Typeface.SERIF));
        fonts.add(new FontFace("Sans Serif", "sans-serif", Typeface.SANS_SERIF));
        fonts.add(new FontFace("Monospace", "monospace", Typeface.MONOSPACE));
    }
    
    public Typeface typeface;
    public String name;
    public String cssFamily;

    public FontFace(String name, String cssFamily, Typeface typeface) {
        this.name = name;
        this.cssFamily = cssFamily;
        this.typeface = typeface;
    }

    @Override
    public String toString() {
        // The display name is returned, so a list adapter that calls toString shows "Serif", "Sans
        // Serif" or "Monospace".
        return this.name;
    }

    public static Optional<FontFace> getFontAt(int index) {
        // Any index outside 0 to size-1 gives an empty Optional instead of an exception; with the
        // three built-in fonts, -1 and 3 are both empty.
        return index >= 0 && index < fonts.size() ? Optional.of(fonts.get(index)) : Optional.empty();
    }

    public static List<FontFace> getFonts() {
        // Returns the shared list itself, so any change a caller makes to it is also seen by later
        // getFontAt calls.
        return fonts;
    }
}
