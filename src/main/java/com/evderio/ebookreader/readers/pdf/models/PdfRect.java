/*
 * A rectangle given by two PdfPoint corners, with a bracketed string form for logging.
 */
package com.evderio.ebookreader.readers.pdf.models;

import java.util.Locale;

public class PdfRect {
    public PdfPoint leftTop;
    public PdfPoint rightBottom;

    public PdfRect(PdfPoint leftTop, PdfPoint rightBottom) {
        this.leftTop = leftTop;
        this.rightBottom = rightBottom;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps the format independent of the device locale.
        return String.format(Locale.ENGLISH, "[%s, %s]", leftTop, rightBottom);
    }
}
