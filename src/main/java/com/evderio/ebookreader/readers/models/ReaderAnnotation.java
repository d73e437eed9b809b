/*
 * Serializable record of a bookmark, note or highlight. It holds a label, text, a position, a text
 * range and a creation time. Its proximity tests delegate to the range helpers, and overlaps
 * returns false when either range is null.
 */
package com.evderio.ebookreader.readers.models;

import java.io.Serializable;
import java.util.Date;

public class ReaderAnnotation implements Serializable {

    public enum Type {
        BOOKMARK,
        NOTE,
        HIGHLIGHT
    }

    public long id = -1;

    public Type type;
    public String label = null;
    public String text = null;

    public PositionTextCursor position = null;
    public RangeTextCursor range = null;
    public Date createdAt = null;

    public boolean isNear(ReaderAnnotation other) {
        return RangeTextCursor.isAdjacent(this.range, other.range);
    }

    public boolean overlaps(ReaderAnnotation other) {
        return RangeTextCursor.overlaps(this.range, other.range);
    }

    /**
     * Stamps the current system time.
     */
    public void markCreated() {
        this.createdAt = new Date();
    }
}
