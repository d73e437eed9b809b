/*
 * Contents target pointing at one PDF page number; its string form is just that number, so page 12
 * prints as "12".
 */
package com.evderio.ebookreader.readers.pdf.models;

import com.evderio.ebookreader.readers.models.ReaderContentsTarget;

public class PdfContentsTarget implements ReaderContentsTarget {
    private static final long serialVersionUID = 2532424486328131700L;
    private int mPage;

    public PdfContentsTarget(int pageNumber) {
        mPage = pageNumber;
    }

    public int getPage() {
        return mPage;
    }

    @Override
    public String toString() {
        return String.valueOf(mPage);
    }
}
