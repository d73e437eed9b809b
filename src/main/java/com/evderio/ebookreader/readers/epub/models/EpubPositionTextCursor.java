/*
 * Builds and reads two-slot position cursors, with the chapter index at slot 0 and the offset at
 * slot 1. Back actions and progress jumps produce these.
 */
package com.evderio.ebookreader.readers.epub.models;

import com.evderio.ebookreader.readers.models.PositionTextCursor;

public class EpubPositionTextCursor {
    private EpubPositionTextCursor() {
    }

    /**
     * Steps the offset forward by a fixed 10 within the same chapter. For example, {2, 40} becomes
     * {2, 50}.
     */
    public static PositionTextCursor advance(PositionTextCursor source) {
        return create(
                source.getAt(0),
                source.getAt(1) + 10
        );
    }

    public static PositionTextCursor fromProgress(int chapterIndex, float progress) {
        // Progress is scaled to a 10000 range and truncated. For example, chapter 3 at 0.25f gives
        // {3, 2500}, so this offset counts ten-thousandths of progress.
        int resolution = 10000;
        return create(chapterIndex, (int) (progress * resolution));
    }

    public static PositionTextCursor create(int chapterIndex, int offset) {
        return new PositionTextCursor(new int[]{chapterIndex, offset});
    }

    public static int getChapterIndex(PositionTextCursor positionTextCursor) {
        return positionTextCursor.getAtResized(2, 0);
    }

    public static int getOffset(PositionTextCursor positionTextCursor) {
        return positionTextCursor.getAtResized(2, 1);
    }
}
