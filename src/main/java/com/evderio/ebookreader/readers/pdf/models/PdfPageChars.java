/*
 * Holds per-character data for one page in parallel arrays, one entry per character. The getters
 * return the arrays themselves, so the caller fills and reads them in place.
 */
package com.evderio.ebookreader.readers.pdf.models;

public class PdfPageChars {
    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;
    public static final int COORD_COUNT = 4;

    private final int[] mWordIndexes;
    private final float[] mPositions;
    private final char[] mSymbols;
    private final int[] mLineIndex;

    public PdfPageChars(int charsCount) {
        // Each character takes COORD_COUNT floats; for example, the BOTTOM of character 2 sits at
        // 2*4+3 = 11. A negative count throws NegativeArraySizeException.
        mPositions = new float[charsCount * COORD_COUNT];
        mWordIndexes = new int[charsCount];
        mSymbols = new char[charsCount];
        mLineIndex = new int[charsCount];
    }

    public int[] getLineIndex() {
        return mLineIndex;
    }

    public float[] getPositions() {
        return mPositions;
    }

    public char[] getSymbols() {
        return mSymbols;
    }

    public int[] getWordIndexes() {
        return mWordIndexes;
    }
}
