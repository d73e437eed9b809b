/*
 * Marks a position in reflowable text by paragraph, word and character indices, plus a progress
 * value. Cursors are ordered lexicographically on those four fields in that order. The static min
 * and max helpers and TextCursorPair build on that ordering to compare and merge ranges.
 */
package com.evderio.ebookreader.library;

import java.io.Serializable;
import java.util.Locale;

public class TextCursor implements Serializable, Comparable<TextCursor> {
    private static final long serialVersionUID = 8211768082341807585L;

    public int paragraph;
    public int word;
    public int character;
    public int progress;

    /**
     * Constructors that omit progress set it to -1, so it sorts before any non-negative progress
     * at the same character.
     */
    public TextCursor() {
        this(0, 0, 0, -1);
    }

    public TextCursor(int paragraph) {
        this(paragraph, 0, 0, -1);
    }

    public TextCursor(int paragraph, int word) {
        this(paragraph, word, 0, -1);
    }

    public TextCursor(int paragraph, int word, int character) {
        this(paragraph, word, character, -1);
    }

    public TextCursor(int paragraph, int word, int character, int progress) {
        this.paragraph = paragraph;
        this.word = word;
        this.character = character;
        this.progress = progress;
    }

    /**
     * Two cursors are equal only when all four fields match; null is never equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null) {
            final TextCursor other = (TextCursor) object;
            result = paragraph == other.paragraph && word == other.word
                    && character == other.character && progress == other.progress;
        }

        return result;
    }

    /**
     * Returns 1 when this cursor comes later by paragraph, then word, then character, then
     * progress, otherwise -1. For example, [2, 3, 5] against [2, 3, 0] returns 1 because only the
     * character differs and it is larger.
     */
    @Override
    public int compareTo(TextCursor other) {
        if (equals(other)) {
            return 0;
        } else if (paragraph > other.paragraph ||
                paragraph == other.paragraph && word >= other.word &&
                        !(paragraph == other.paragraph && word == other.word &&
                                character < other.character) &&
                        !(paragraph == other.paragraph && word == other.word &&
                                character == other.character && progress < other.progress)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * On a tie this returns tc2.
     */
    public static TextCursor max(TextCursor tc1, TextCursor tc2) {
        return tc1.compareTo(tc2) <= 0 ? tc2 : tc1;
    }

    /**
     * On a tie this also returns tc2.
     */
    public static TextCursor min(TextCursor tc1, TextCursor tc2) {
        return tc1.compareTo(tc2) >= 0 ? tc2 : tc1;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "[%d, %d, %d] (%d)", paragraph, word, character, progress);
    }
}
