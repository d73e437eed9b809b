/*
 * Represents a stored highlight as an id, an ordered pair of mutable SymbolNode ends, its text and
 * a position value. Factory methods build one from a ReaderAnnotation, merge two into their
 * covering span, or deep-copy one. Every path goes through the private constructor, which swaps
 * the ends when end precedes start. Equality and hashing use only the two ends, so highlights with
 * different ids or text are equal when their bounds match. HighlightProcessor's list lookups rely
 * on that.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import com.evderio.ebookreader.readers.epub.models.EpubElementTextCursor;
import com.evderio.ebookreader.readers.epub.models.EpubPositionTextCursor;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;

import java.io.Serializable;

public class Highlight implements Serializable {

    /**
     * -1 marks a highlight with no saved annotation; merge, copy and the package constructor all
     * produce it.
     */
    private long id;

    private Bounds bounds;
    private String text;
    private int position;

    /**
     * Default editing highlight: id -1, both ends at [0,0,0], null text and position 0, so
     * isZeroLength holds for it.
     */
    Highlight() {
        this(-1, 0, 0, 0, 0, 0, null, 0);
    }

    /**
     * A missing range becomes two zero cursors, and both ends are built from them. A missing
     * position is passed on as null.
     */
    public static Highlight fromAnnotation(ReaderAnnotation annotation) {
        PositionTextCursor position = annotation.position != null
                ? annotation.position
                : null;
        RangeTextCursor range = annotation.range != null
                ? annotation.range
                : new RangeTextCursor(new PositionTextCursor(0), new PositionTextCursor(0));

        return new Highlight(
                annotation.id,
                new SymbolNode(EpubElementTextCursor.getChapterIndex(range.start),
                        EpubElementTextCursor.getIndex(range.start),
                        EpubElementTextCursor.getOffset(range.start)),
                new SymbolNode(EpubElementTextCursor.getChapterIndex(range.end),
                        EpubElementTextCursor.getIndex(range.end),
                        EpubElementTextCursor.getOffset(range.end)),
                annotation.label,
                EpubPositionTextCursor.getOffset(position));
    }

    /**
     * Earliest start, latest end and the lower position of the two, with only the first
     * highlight's text; applyHighlight refills the text afterwards. For example, [0,1,2]-[0,1,8]
     * merged with [0,1,5]-[0,2,0] gives [0,1,2]-[0,2,0].
     */
    public static Highlight merge(Highlight first, Highlight second) {
        return new Highlight(-1, SymbolNode.min(first.getStart(), second.getStart()),
                SymbolNode.max(first.getEnd(), second.getEnd()),
                first.text,
                Math.min(first.getPosition(), second.getPosition()));
    }

    /**
     * Builds new SymbolNode instances instead of sharing them, because updateBounds mutates nodes
     * in place. Shared nodes would let later edits to the editing highlight move a stored one.
     */
    public static Highlight copy(Highlight highlight) {
        return new Highlight(-1,
                new SymbolNode(highlight.bounds.start.getPage(), highlight.bounds.start.getLine(), highlight.bounds.start.getOffset()),
                new SymbolNode(highlight.bounds.end.getPage(), highlight.bounds.end.getLine(), highlight.bounds.end.getOffset()),
                highlight.text, highlight.position);
    }

    private Highlight(long id, SymbolNode start, SymbolNode end, String text, int position) {
        this.id = id;
        // Normalizing here keeps start never after end, which contains and overlaps depend on.
        this.bounds = new Bounds(start, end).ordered();
        this.text = text;
        this.position = position;
    }

    /**
     * Both ends share one page, so this form only describes a span within a single page.
     */
    private Highlight(long id, int page, int line0, int offset0, int line1, int offset1, String text, int position) {
        this(id, new SymbolNode(page, line0, offset0), new SymbolNode(page, line1, offset1), text, position);
    }

    public Bounds getBounds() {
        return bounds;
    }

    public SymbolNode getEnd() {
        return bounds.end;
    }

    public int getEndLine() {
        return bounds.end.getLine();
    }

    /**
     * Only the bounds are compared; id, text and position are ignored, as in hashCode.
     */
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
        Highlight other = (Highlight) obj;
        if (this.bounds.end == null) {
            if (other.bounds.end != null) {
                return false;
            }
        } else if (!this.bounds.end.equals(other.bounds.end)) {
            return false;
        }
        if (this.bounds.start == null) {
            if (other.bounds.start != null) {
                return false;
            }
        } else if (!this.bounds.start.equals(other.bounds.start)) {
            return false;
        }
        return true;
    }

    public int getEndOffset() {
        return bounds.end.getOffset();
    }

    public long getId() {
        return id;
    }

    /**
     * Pairs the start page with the stored position value, not with the start line or offset.
     */
    public PositionTextCursor getPositionCursor() {
        return EpubPositionTextCursor.create(bounds.start.getPage(), getPosition());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bounds.end == null) ? 0 : bounds.end.hashCode());
        result = prime * result + ((bounds.start == null) ? 0 : bounds.start.hashCode());
        return result;
    }

    public RangeTextCursor getRangeCursor() {
        return new RangeTextCursor(EpubElementTextCursor.create(bounds.start.getPage(), bounds.start.getLine(), bounds.start.getOffset()),
                EpubElementTextCursor.create(bounds.end.getPage(), bounds.end.getLine(), bounds.end.getOffset()));
    }

    public int getPosition() {
        return position;
    }

    public SymbolNode getStart() {
        return bounds.start;
    }

    public int getStartLine() {
        return bounds.start.getLine();
    }

    public int getStartOffset() {
        return bounds.start.getOffset();
    }

    public String getText() {
        return text;
    }

    /**
     * A zero-length highlight needs both equal ends and empty or missing text.
     */
    public boolean isZeroLength() {
        return bounds.start.equals(bounds.end)
                && (text == null || text.isEmpty());
    }

    /**
     * Inclusive at both ends: a node equal to start or end counts as inside.
     */
    public boolean contains(SymbolNode pivot) {
        return pivot.compareTo(bounds.start) >= 0
                && pivot.compareTo(bounds.end) <= 0;
    }

    /**
     * Strict comparisons: a span ending at [0,1,5] and one starting at [0,1,5] do not overlap, so
     * applyHighlight keeps them separate.
     */
    public boolean overlaps(Highlight another) {
        return bounds.start.compareTo(another.bounds.end) < 0
                && bounds.end.compareTo(another.bounds.start) > 0;
    }

    /**
     * Writes into the existing node objects, so any holder of those references sees the change,
     * and then re-orders them. After a swap, start and end refer to each other's former node. Both
     * ends get the same page.
     */
    public void updateBounds(int pageNumber, int line0, int offset0, int line1, int offset1) {
        bounds.start.setPage(pageNumber);
        bounds.start.setLine(line0);
        bounds.start.setOffset(offset0);

        bounds.end.setPage(pageNumber);
        bounds.end.setLine(line1);
        bounds.end.setOffset(offset1);

        bounds = bounds.ordered();
    }

    @Override
    public String toString() {
        return String.format("{%s,%s}", bounds.start.toString(), bounds.end.toString());
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }

    public static class Bounds implements Serializable {
        private SymbolNode start;
        private SymbolNode end;

        Bounds(SymbolNode start, SymbolNode end) {
            this.start = start;
            this.end = end;
        }

        /**
         * Returns a new Bounds with swapped ends only when end sorts before start; otherwise
         * returns this unchanged.
         */
        private Bounds ordered() {
            return end.compareTo(start) < 0 ? new Bounds(end, start) : this;
        }

        public int getEndOffset() {
            return end.getOffset();
        }

        public int getEndLine() {
            return end.getLine();
        }

        public int getStartOffset() {
            return start.getOffset();
        }

        public int getStartLine() {
            return start.getLine();
        }
    }
}
