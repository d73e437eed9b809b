/*
 * Holds the start and end coordinates of a highlight span. Nothing here checks that start precedes
 * end, so callers must pass them in order.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import com.evderio.ebookreader.readers.highlight.HighlightRange;

public class EpubHighlightRange implements HighlightRange<EpubHighlightCoordinate> {
    private final EpubHighlightCoordinate start;
    private final EpubHighlightCoordinate end;

    public EpubHighlightRange(EpubHighlightCoordinate start, EpubHighlightCoordinate end) {
        this.start = start;
        this.end = end;
    }

    public EpubHighlightCoordinate getEnd() {
        return end;
    }

    public EpubHighlightCoordinate getStart() {
        return start;
    }
}
