/*
 * Wraps a PDF book's table-of-contents entries as a ReaderBook; the list passed in is stored and
 * returned as the same object.
 */
package com.evderio.ebookreader.readers.pdf.models;

import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.plugins.ReaderBook;

import java.util.List;

public class PdfBook implements ReaderBook {
    private static final long serialVersionUID = -7642707167256408073L;
    private List<ContentsItem> content;

    public PdfBook(List<ContentsItem> contents) {
        this.content = contents;
    }

    public List<ContentsItem> getContents() {
        return content;
    }
}
