/*
 * Immutable page, line and offset point for highlight ranges, ordered by page, then line, then
 * offset.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.readers.highlight.HighlightCoordinate;

public class EpubHighlightCoordinate implements HighlightCoordinate, Comparable<EpubHighlightCoordinate> {
    public final int page;
    public final int line;
    public final int offset;

    public EpubHighlightCoordinate(int page, int line, int offset) {
        this.page = page;
        this.line = line;
        this.offset = offset;
    }

    /**
     * Returns the first nonzero field difference, so only the sign matters. Comparing (1,5,0) with
     * (1,3,9) gives 2, taken from the line field.
     */
    @Override
    public int compareTo(@NonNull EpubHighlightCoordinate right) {
        int pageDiff = page - right.page;
        int lineDiff = line - right.line;
        int offsetDiff = offset - right.offset;

        if (pageDiff != 0) return pageDiff;
        if (lineDiff != 0) return lineDiff;
        if (offsetDiff != 0) return offsetDiff;

        return 0;
    }
}
