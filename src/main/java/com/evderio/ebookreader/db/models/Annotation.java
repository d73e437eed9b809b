/*
 * Annotation holds one bookmark or highlight of a book: its positions, text, chapter, location and
 * creation time. Type converts between enum values and one-character codes. computeHash builds a
 * non-positive key from the content fields, while equals and hashCode also compare the stored id
 * and positions.
 */
package com.evderio.ebookreader.db.models;

import android.text.TextUtils;

import java.util.Date;

public class Annotation {
    public enum Type {BOOKMARK, HIGHLIGHT;

        public char toCode() {
            switch (this) {
                case BOOKMARK:
                    return 'B';
                case HIGHLIGHT:
                    return 'H';
            }
            return 0;//can't return here but ensures compiler that method returns
        }

        public String toCodeString() {
            return String.valueOf(toCode());
        }

        public static Type fromCode(char code) {
            switch (code) {
                case 'B':
                    return BOOKMARK;
                case 'H':
                    return HIGHLIGHT;
            }
            // Any code other than 'B' or 'H' gives null, so callers must handle an unknown code.
            return null;
        }

        public static Type fromCodeString(String code) {
            // Only the first character is read; an empty string throws
            // StringIndexOutOfBoundsException.
            return fromCode(code.charAt(0));
        }
    }

    public long bookId = -1;
    public Type type;
    public long startPosition = -1;
    public long endPosition = -1;
    public String note = null;
    public String selectedText = null;
    public String chapter = null;
    public String location = null;
    public Date created = new Date();

    /**
     * -1 until the annotation is stored. localId is the stored computeHash value (unique_attr).
     */
    public long id = -1;
    public long localId;

    public Annotation() {

    }

    /**
     * Two nulls count as equal; a null against a non-null string is unequal in either order.
     */
    private static boolean stringsEqual(String str1, String str2) {
        return (str1 == null && str2 == null) || (str1 != null && str1.equals(str2));
    }

    /**
     * Returns a hash of the annotation's content; the result is never positive.
     */
    public long computeHash() {
        // type must be set, or this throws a NullPointerException.
        long raw = (long) type.name().hashCode() * 31;
        // A non-empty note replaces the selected text in the hash, so selectedText counts only
        // when note is null or empty.
        if (!TextUtils.isEmpty(note)) {
            raw += note.hashCode();
        } else {
            raw += selectedText != null ? selectedText.hashCode() : 0;
        }
        raw *= 31;
        raw += chapter != null ? chapter.hashCode() : 0;
        raw *= 31;
        raw += location != null ? location.hashCode() : 0;
        // Positive sums are negated, e.g. 500 becomes -500, while 0 stays 0.
        return (raw >= 0) ? -raw : raw;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Annotation)) {
            return false;
        }
        Annotation anno = (Annotation) object;
        // id is compared too, so identical content stored in two rows is unequal.
        return startPosition == anno.startPosition && endPosition == anno.endPosition
                && type == anno.type && stringsEqual(note, anno.note)
                && stringsEqual(selectedText, anno.selectedText)
                && stringsEqual(chapter, anno.chapter)
                && stringsEqual(location, anno.location)
                && id == anno.id;
    }

    @Override
    public int hashCode() {
        // hashCode uses only fields that equals also compares, so equal annotations get equal
        // hashes.
        int h = (int) (id ^ (id >>> 32));
        h = 31 * h + (int) (startPosition ^ (startPosition >>> 32));
        h = 31 * h + (int) (endPosition ^ (endPosition >>> 32));
        h = 31 * h + (type != null ? type.hashCode() : 0);
        h = 31 * h + (location != null ? location.hashCode() : 0);
        return h;
    }
}
