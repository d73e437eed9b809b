/*
 * Holds a start and end TextCursor as a text range and can merge two overlapping ranges into one
 * span.
 */
package com.evderio.ebookreader.library;

import java.util.Locale;

class TextCursorPair {
    public TextCursor start;
    public TextCursor end;

    public TextCursorPair(TextCursor start, TextCursor end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Ranges that only touch count as disjoint and give null: (1..3) with (3..5) fails because
     * p1.end equals p2.start. Overlapping (1..5) and (3..8) merge to (1..8).
     */
    public static TextCursorPair merge(TextCursorPair p1, TextCursorPair p2) {
        if (p1.start.compareTo(p2.end) >= 0 || p1.end.compareTo(p2.start) <= 0) {
            return null;
        }

        return new TextCursorPair(TextCursor.min(p1.start, p2.start), TextCursor.max(p1.end, p2.end));
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "(%s - %s)", start, end);
    }
}
