/*
 * Holds a back-navigation point for EPUB content. The superclass keeps left and top. The chapter
 * index and offset become a two-slot position cursor on request.
 */
package com.evderio.ebookreader.readers.epub.models;

import com.evderio.ebookreader.readers.models.BackActionModel;
import com.evderio.ebookreader.readers.models.PositionTextCursor;

public class EpubBackActionModel extends BackActionModel {
    private int chapterIndex, offset;

    public EpubBackActionModel(int left, int top, int chapterIndex, int offset) {
        super(left, top);
        this.chapterIndex = chapterIndex;
        this.offset = offset;
    }

    @Override
    public PositionTextCursor getPositionTextCursor() {
        // A new cursor is built on every call from the stored chapter and offset.
        return EpubPositionTextCursor.create(chapterIndex, offset);
    }
}
