/*
 * Stores PDF-specific viewing state on top of EBook: the last open page, zoom level, and
 * horizontal and vertical position as integer percentages. It is always created with BookType.pdf
 * and is Serializable, so these fields travel with the book when serialized.
 */
package com.evderio.ebookreader.library;

import com.evderio.ebookreader.constants.BookType;

import java.io.Serializable;

public class PdfBook extends EBook implements Serializable {
    private static final long serialVersionUID = 765507732453506217L;

    private int mLastOpenPage;

    private float mZoom;
    private int mPercentX;
    private int mPercentY;

    public PdfBook() {
        super(BookType.pdf);
    }

    public int getLastOpenPage() {
        return mLastOpenPage;
    }

    /**
     * Negative pages are clamped, so -3 is stored as 0; there is no upper bound check against the
     * page count.
     */
    public void setLastOpenPage(int lastOpenPage) {
        if (lastOpenPage < 0) {
            mLastOpenPage = 0;
        } else {
            mLastOpenPage = lastOpenPage;
        }
    }

    public float getZoom() {
        return mZoom;
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
    }

    public int getPercentX() {
        return mPercentX;
    }

    public void setPercentX(int percentX) {
        mPercentX = percentX;
    }

    public int getPercentY() {
        return mPercentY;
    }

    public void setPercentY(int percentY) {
        mPercentY = percentY;
    }
}
