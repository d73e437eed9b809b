/*
 * Stores a PDF page number and a character offset as the two slots of a generic
 * PositionTextCursor. Static helpers create the cursor and read or write each slot by its fixed
 * index, and every call also passes the expected slot count of two.
 */
package com.evderio.ebookreader.readers.pdf.models;

import com.evderio.ebookreader.readers.models.PositionTextCursor;

public class PdfElementTextCursor {
    private static final int POSITIONS = 2;

    private static final int POS_PAGE = 0;
    private static final int POS_CHARACTER = 1;

    private PdfElementTextCursor() {}

    /**
     * The array order must match the indexes: slot 0 is the page and slot 1 is the character.
     */
    public static PositionTextCursor create(int page, int character) {
        return new PositionTextCursor(new int[] { page, character });
    }

    public static int getCharacter(PositionTextCursor this_) {
        return this_.getAtResized(POSITIONS, POS_CHARACTER);
    }

    public static int getPage(PositionTextCursor this_) {
        return this_.getAtResized(POSITIONS, POS_PAGE);
    }

    public static void setCharacter(PositionTextCursor this_, int character) {
        this_.setAt(POSITIONS, POS_CHARACTER, character);
    }

    public static void setPage(PositionTextCursor this_, int page) {
        this_.setAt(POSITIONS, POS_PAGE, page);
    }
}
