/*
 * Mutable character position of page, line and offset, ordered by page first, then line, then
 * offset. equals and hashCode use the same three fields, so ordering and equality agree. The
 * setters let Highlight rewrite bounds in place.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import java.io.Serializable;
import java.util.Locale;

public class SymbolNode implements Serializable, Comparable<SymbolNode> {
    private int line, offset, page;

    public int getOffset() {
        return offset;
    }

    public int getLine() {
        return line;
    }

    public int getPage() {
        return page;
    }

    public SymbolNode(int page, int line, int offset) {
        this.page = page;
        this.line = line;
        this.offset = offset;
    }

    /**
     * compareTo returns only -1, 0 or 1, so the test is exact; on equal nodes the second argument
     * is returned.
     */
    public static SymbolNode max(SymbolNode n0, SymbolNode n1) {
        return n0.compareTo(n1) == 1 ? n0 : n1;
    }

    /**
     * On equal nodes the second argument is returned, as in max.
     */
    public static SymbolNode min(SymbolNode n0, SymbolNode n1) {
        return n0.compareTo(n1) == -1 ? n0 : n1;
    }

    /**
     * Creates a fresh instance, so later setter calls on the source do not affect it.
     */
    public static SymbolNode copyOf(SymbolNode other){
        return new SymbolNode(other.page, other.line, other.offset);
    }

    /**
     * All three fields start at 0.
     */
    public SymbolNode() {
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SymbolNode other = (SymbolNode) obj;
        if (line != other.line) {
            return false;
        }
        if (page != other.page) {
            return false;
        }
        if (offset != other.offset) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + line;
        result = prime * result + page;
        result = prime * result + offset;
        return result;
    }

    @Override
    public String toString() {
        // Prints page, line and offset in that order, for example [2,14,3], with the English
        // locale fixing the digit format.
        return String.format(Locale.ENGLISH, "[%d,%d,%d]", page, line, offset);
    }

    /**
     * Fields are compared one at a time, so [1,3,9] precedes [1,4,0] even though its offset is
     * larger.
     */
    @Override
    public int compareTo(SymbolNode another) {
        if (page < another.page) return -1;
        if (page > another.page) return 1;

        if (line < another.line) return -1;
        if (line > another.line) return 1;

        if (offset < another.offset) return -1;
        if (offset > another.offset) return 1;

        return 0;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
