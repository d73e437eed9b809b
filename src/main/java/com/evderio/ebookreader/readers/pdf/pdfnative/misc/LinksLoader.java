/*
 * Fetches the links of a MuPDF page through a native method.
 */
package com.evderio.ebookreader.readers.pdf.pdfnative.misc;

import com.artifex.mupdf.fitz.Page;
import com.evderio.ebookreader.readers.pdf.pdfnative.models.Link;

public class LinksLoader {

    public Link[] load(Page page) {
        return getLinks(page);
    }

    private native Link[] getLinks(Page page);
}
