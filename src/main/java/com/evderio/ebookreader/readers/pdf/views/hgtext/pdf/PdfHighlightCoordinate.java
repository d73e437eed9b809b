package com.evderio.ebookreader.readers.pdf.views.hgtext.pdf;

import com.evderio.ebookreader.readers.highlight.HighlightCoordinate;

/**
 * Class contains full pdf information about specified truly unique position on the page.
 */
public class PdfHighlightCoordinate implements HighlightCoordinate {

    public final int page;
    public final int offset;


    /**
     * page is a page index and offset an index into that page's text, as later passed to the
     * PdfPage read methods.
     */
    public PdfHighlightCoordinate(int page, int offset) {
        this.page = page;
        this.offset = offset;
    }

}
