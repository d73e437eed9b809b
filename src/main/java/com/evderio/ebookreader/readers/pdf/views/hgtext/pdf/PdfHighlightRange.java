/*
 * Describes a PDF highlight as a pair of page-and-offset coordinates. The getters return the same
 * start and end objects held in the public fields, and no ordering between the two is checked
 * here.
 */
package com.evderio.ebookreader.readers.pdf.views.hgtext.pdf;

import com.evderio.ebookreader.readers.highlight.HighlightRange;

/**
 * Class contains information about the range of highlight in PDF.
 */
public class PdfHighlightRange implements HighlightRange<PdfHighlightCoordinate> {

    public final PdfHighlightCoordinate start;
    public final PdfHighlightCoordinate end;


    public PdfHighlightRange(PdfHighlightCoordinate start, PdfHighlightCoordinate end) {
        this.start = start;
        this.end = end;
    }


    @Override
    public PdfHighlightCoordinate getEnd() {
        return end;
    }
    @Override
    public PdfHighlightCoordinate getStart() {
        return start;
    }
}
