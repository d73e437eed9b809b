/*
 * Per-character data for one PDF page, held in parallel arrays indexed by character, with four box
 * coordinates per character.
 */
package com.jalvator.ebooks.ebookreader.model;

public class PdfPageChars {

    public static final int COORD_COUNT = 4;

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;
    
    private final float[] mPositions;
    private final int[] mWordIndexes;
    private final char[] mSymbols;
    private final int[] mLineIndex;

    public PdfPageChars(int charCount) {
        // Coordinates are flattened: character i's box starts at i * COORD_COUNT, so the TOP of
        // character 3 is at index 13.
        mPositions = new float[charCount * COORD_COUNT];
        mWordIndexes = new int[charCount];
        mSymbols = new char[charCount];
        mLineIndex = new int[charCount];
    }

	/**
	 * Returns the array itself, so callers fill it in place.
	 */
	public float[] getPositions() {
		return mPositions;
	}

	public int[] getWordIndexes() {
		return mWordIndexes;
	}

	public char[] getSymbols() {
		return mSymbols;
	}

	public int[] getLineIndex() {
		return mLineIndex;
	}

    
    
}
