/*
 * Packs and unpacks a three-slot cursor for an element inside a chapter: slot 0 chapter index,
 * slot 1 element index, slot 2 offset.
 */
package com.evderio.ebookreader.readers.epub.models;

import com.evderio.ebookreader.readers.models.PositionTextCursor;

public class EpubElementTextCursor {
    private EpubElementTextCursor() {
    }

    public static PositionTextCursor create(int chapterIndex, int index, int offset) {
        return new PositionTextCursor(new int[]{chapterIndex, index, offset});
    }

    public static int getOffset(PositionTextCursor elementTextCursor) {
        // Every getter passes size 3 to getAtResized, the same slot count that create builds with.
        return elementTextCursor.getAtResized(3, 2);
    }

    public static int getIndex(PositionTextCursor elementTextCursor) {
        return elementTextCursor.getAtResized(3, 1);
    }

    public static int getChapterIndex(PositionTextCursor elementTextCursor) {
        return elementTextCursor.getAtResized(3, 0);
    }
}
