/*
 * Packs a reading place into four int slots of a PositionTextCursor: page, horizontal progress,
 * vertical progress and zoom. Zoom is a float, so it is stored as an int scaled by ZOOM_FACTOR,
 * and the getter divides it back. The no-argument create gives a default place.
 */
package com.evderio.ebookreader.readers.pdf.models;

import com.evderio.ebookreader.readers.models.PositionTextCursor;

public class PdfReadingPlaceTextCursor {
    public static final int POSITIONS = 4;

    private static final int POS_PAGE = 0;
    private static final int POS_PROGRESS_X = 1;
    private static final int POS_PROGRESS_Y = 2;
    private static final int POS_ZOOM = 3;

    private static final float ZOOM_FACTOR = 1000.f;
    private static final int PROGRESS_MAX = 1000000;


    private PdfReadingPlaceTextCursor() {}

    public static PositionTextCursor create(int page, int progressX, int progressY, float zoom) {
        // The cast truncates: a zoom of 1.2345 is stored as 1234 and read back as 1.234. Any value
        // beyond the int range saturates at Integer.MAX_VALUE.
        return new PositionTextCursor(new int[] { page, progressX, progressY, (int) (zoom * ZOOM_FACTOR) });
    }

    public static int getPage(PositionTextCursor this_) {
        return this_.getAtResized(POSITIONS, POS_PAGE);
    }

    public static int getProgressX(PositionTextCursor this_) {
        return this_.getAtResized(POSITIONS, POS_PROGRESS_X);
    }

    public static int getProgressY(PositionTextCursor this_) {
        return this_.getAtResized(POSITIONS, POS_PROGRESS_Y);
    }

    public static float getZoom(PositionTextCursor this_) {
        return this_.getAtResized(POSITIONS, POS_ZOOM) / ZOOM_FACTOR;
    }

    public static void setPage(PositionTextCursor this_, int page) {
        this_.setAt(POSITIONS, POS_PAGE, page);
    }

    public static void setProgressX(PositionTextCursor this_, int progressX) {
        this_.setAt(POSITIONS, POS_PROGRESS_X, progressX);
    }

    public static void setProgressY(PositionTextCursor this_, int progressY) {
        this_.setAt(POSITIONS, POS_PROGRESS_Y, progressY);
    }

    public static void setZoom(PositionTextCursor this_, float zoom) {
        this_.setAt(POSITIONS, POS_ZOOM, (int) (zoom * ZOOM_FACTOR));
    }

    /**
     * Default place: page 0, progressX 0, progressY at PROGRESS_MAX (1000000), and zoom 1, which
     * is stored as 1000.
     */
    public static PositionTextCursor create() {
        return create(0, 0, PROGRESS_MAX, 1f);
    }
}
