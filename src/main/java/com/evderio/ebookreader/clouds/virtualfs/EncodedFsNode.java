/*
 * Wraps an encoded node id string, exposed both as the value and as the id. Instances compare
 * equal ignoring case, and hashCode folds case per code point through foldedHash, so equal
 * instances hash alike.
 */
package com.evderio.ebookreader.clouds.virtualfs;

public class EncodedFsNode {

    private final String value;

    public EncodedFsNode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncodedFsNode)) return false;
        EncodedFsNode other = (EncodedFsNode) o;
        return this.getValue().equalsIgnoreCase(other.getValue());
    }

    @Override
    public int hashCode() {
        return foldedHash(value);
    }

    /**
     * Folds case the same way equalsIgnoreCase does, so strings equal but for case hash alike.
     */
    static int foldedHash(String s) {
        int h = 0;
        // Steps by code point, so a surrogate pair is folded as one character. For example, "A"
        // and "a" both contribute 97, since upper-casing and then lower-casing each gives 'a'.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
