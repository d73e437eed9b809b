/*
 * Mutable pair of a start and an end marker position. Both are null until set, and the setters
 * store the references as given, with no check that the start orders before the end.
 */
package com.jalvator.ebooks.ebookreader.model.hlmodel;

public class PdfHighlight {

    private PdfHighlightMarkerPosition mStartPosition;
    private PdfHighlightMarkerPosition mEndPosition;

    public PdfHighlightMarkerPosition getStartPosition() {
        return mStartPosition;
    }

    public void setStartPosition(PdfHighlightMarkerPosition startPosition) {
        mStartPosition = startPosition;
    }

    public PdfHighlightMarkerPosition getEndPosition() {
        return mEndPosition;
    }

    public void setEndPosition(PdfHighlightMarkerPosition endPosition) {
        mEndPosition = endPosition;
    }
}
