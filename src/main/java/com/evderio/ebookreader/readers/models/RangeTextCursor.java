/*
 * Describes a span of text by its start and end cursors, written as "start-end". It provides
 * overlap, adjacency and containment tests, and it can merge two spans into one covering both when
 * they touch or overlap.
 */
package com.evderio.ebookreader.readers.models;

import java.io.Serializable;
import java.util.Locale;

public class RangeTextCursor implements Serializable {

    public PositionTextCursor start;
    public PositionTextCursor end;

    public RangeTextCursor(PositionTextCursor start, PositionTextCursor end) {
        this.start = start;
        this.end = end;
    }

    /**
     * True when either range's end lies one step from the other's start, in the sense of isNextTo.
     */
    public static boolean isAdjacent(RangeTextCursor a, RangeTextCursor b) {
        return a.end.isNextTo(b.start) || b.end.isNextTo(a.start);
    }

    public static boolean overlaps(RangeTextCursor a, RangeTextCursor b) {
        if (a == null || b == null)
            return false;

        // Holds when one range's start lies inside the other range, or when one range encloses the
        // other, with inclusive bounds: [1]-[3] and [3]-[5] overlap because b.start equals a.end.
        return (a.start.compareTo(b.start) < 0 && b.start.compareTo(a.end) < 1) ||
               (b.start.compareTo(a.start) < 0 && a.start.compareTo(b.end) < 1) ||
               (a.start.compareTo(b.start) < 1 && a.end.compareTo(b.end) > -1) ||
               (b.start.compareTo(a.start) < 1 && b.end.compareTo(a.end) > -1);
    }

    public boolean contains(PositionTextCursor cursor) {
        return cursor.isBetween(start, end);
    }

    public static <T extends PositionTextCursor> RangeTextCursor parse(String str) {
        if (str == null)
            return null;

        // Splits at the first '-', so "1,2-1,9" gives start [1,2] and end [1,9]; text without '-'
        // gives null.
        final int index = str.indexOf('-');
        if (index < 0)
            return null;

        final String startStr = str.substring(0, index);
        final String endStr = str.substring(index + 1);
        return new RangeTextCursor(PositionTextCursor.parse(startStr), PositionTextCursor.parse(endStr));
    }

    /**
     * The merged range runs from the smaller start to the larger end.
     */
    public static RangeTextCursor merge(RangeTextCursor a, RangeTextCursor b) {
        if (!overlaps(a, b) && !isAdjacent(a, b))
            return null;

        return new RangeTextCursor
                (PositionTextCursor.min(a.start, b.start),
                        PositionTextCursor.max(a.end, b.end));
    }

    /**
     * Swaps the bounds when start sorts after end, so that start is never greater than end.
     */
    public void normalize() {
        if (start.compareTo(end) > 0) {
            PositionTextCursor aux = start;
            start = end;
            end = aux;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s-%s", start, end);
    }
}
