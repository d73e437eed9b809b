/*
 * Wraps a bare page number as the only slot of a PositionTextCursor. The static helpers read and
 * write that slot and pass a slot count of one.
 */
package com.evderio.ebookreader.readers.pdf.models;

import com.evderio.ebookreader.readers.models.PositionTextCursor;

public class PdfPositionTextCursor {
    private static final int POSITIONS = 1;

    private static final int POS_PAGE = 0;

    private PdfPositionTextCursor() {}

    public static PositionTextCursor create(int page) {
        return new PositionTextCursor(new int[] { page });
    }

    public static int getPage(PositionTextCursor this_) {
        return this_.getAtResized(POSITIONS, POS_PAGE);
    }

    public static void setPage(PositionTextCursor this_, int page) {
        this_.setAt(POSITIONS, POS_PAGE, page);
    }
}
