package com.evderio.ebookreader.readers.pdf.models;

import com.evderio.ebookreader.readers.models.BackActionModel;
import com.evderio.ebookreader.readers.models.PositionTextCursor;

/**
 * The position cursor holds only the page; the page count goes to the base model.
 */
public class PdfBackActionModel extends BackActionModel {
    public PdfBackActionModel(int currentPage, int totalPages) {
        super(currentPage, totalPages);
    }

    @Override
    public PositionTextCursor getPositionTextCursor() {
        return PdfPositionTextCursor.create(currentPage);
    }
}
