/*
 * Models a text position as a sequence of integer indices. Cursors order by length first, then
 * index by index. They turn into comma-separated text and parse back from it, and ranges and
 * annotations build their overlap and adjacency checks on these comparisons.
 */
package com.evderio.ebookreader.readers.models;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;

public class PositionTextCursor implements Serializable, Comparable<PositionTextCursor> {

    /**
     * Compiled once and shared by every parse call.
     */
    private static final Pattern separatorPattern = Pattern.compile(",");
    private int[] indices;

    public PositionTextCursor(int size) {
        this.indices = new int[size];
    }

    public PositionTextCursor(int[] indices) {
        // The array is copied, so later changes to the caller's array do not move this cursor.
        this.indices = Arrays.copyOf(indices, indices.length);
    }

    /**
     * Growing pads new slots with zeros and shrinking drops trailing indices; the leading indices
     * are kept.
     */
    private void resize(int size) {
        if (size != this.indices.length) {
            this.indices = Arrays.copyOf(this.indices, size);
        }
    }

    public static PositionTextCursor parse(String str) {
        if (str == null)
            return null;

        final String[] items = separatorPattern.split(str);
        // Splitting "" gives one empty item, so this check makes "" parse to a zero-length cursor;
        // "3,0,12" gives [3,0,12], and a non-numeric item throws NumberFormatException.
        final int[] indices = new int[TextUtils.isEmpty(items[0]) ? 0 : items.length];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = Integer.valueOf(items[i]);
        }

        return new PositionTextCursor(indices);
    }

    /**
     * When the two compare equal, b is returned; min below does the same.
     */
    public static <T extends PositionTextCursor> T max(T a, T b) {
        return a.compareTo(b) > 0 ? a : b;
    }

    public static <T extends PositionTextCursor> T min(T a, T b) {
        return a.compareTo(b) < 0 ? a : b;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != this.getClass())
            return false;

        final PositionTextCursor other = (PositionTextCursor)o;
        if (this.indices.length - other.indices.length != 0)
            return false;

        for (int i = 0; i < this.indices.length; ++i) {
            if (this.indices[i] != other.indices[i])
                return false;
        }

        return true;
    }

    /**
     * True only when both cursors have the same length, every index but the last matches, and the
     * last indices differ by exactly one in either direction: [2,5] and [2,6] qualify, while [2,5]
     * and [3,6] do not. Zero-length cursors give false.
     */
    public boolean isNextTo(PositionTextCursor other) {
        if (this.indices.length - other.indices.length != 0)
            return false;

        for (int i = 0; i < this.indices.length; ++i) {
            final int last = this.indices.length - 1;
            final int diff = this.indices[i] - other.indices[i];
            if (i != last && diff != 0)
                return false;

            if (i == last && Math.abs(diff) == 1)
                return true;
        }

        return false;
    }

    @Override
    public int compareTo(PositionTextCursor other) {
        // A shorter cursor sorts before a longer one whatever its values, so [9] comes before
        // [0,0].
        final int lengthDiff = this.indices.length - other.indices.length;
        if (lengthDiff != 0)
            return lengthDiff;

        for (int i = 0; i < this.indices.length; ++i) {
            final int diff = this.indices[i] - other.indices[i];
            if (diff != 0)
                return diff;
        }

        return 0;
    }

    public int getAt(int index) {
        return this.indices[index];
    }

    /**
     * The resize persists, so the cursor keeps the new length after this read.
     */
    public int getAtResized(int size, int index) {
        resize(size);
        return this.indices[index];
    }

    /**
     * Both bounds are inclusive.
     */
    public boolean isBetween(PositionTextCursor start, PositionTextCursor end) {
        return this.compareTo(start) >= 0 && this.compareTo(end)  <= 0;
    }

    /**
     * Resizes first, so an index that falls past the old length can be written.
     */
    public void setAt(int size, int index, int childIndex) {
        resize(size);
        this.indices[index] = childIndex;
    }

    public int size() {
        return this.indices.length;
    }

    @Override
    public String toString() {
        // Writes indices joined by commas, the form parse reads back; an empty cursor gives "".
        final StringBuilder str = new StringBuilder();
        boolean firstItem = true;
        for (int i : this.indices) {
            if (firstItem) {
                firstItem = false;
            } else {
                str.append(',');
            }

            str.append(i);
        }

        return str.toString();
    }
}
