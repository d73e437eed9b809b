/*
 * A highlighted range between two SymbolNode positions, with an optional id, text and spine
 * percent, that can be serialized. Every constructor and set call runs reorder, which swaps the
 * ends when compareTo ranks end below start. getIntersection and merge let overlapping ranges be
 * combined. equals and hashCode compare only start and end, so two highlights with different ids
 * or text can be equal.
 */
package biz.valnonix.epub3reader.highlights;

import java.io.Serializable;

public class Highlight implements Serializable {

    /**
     * Id given by any constructor that takes no id, and so to copies and merge results.
     */
    private static final int NO_ID = -1;

    private static final long serialVersionUID = 860307427865114913L;

    private int mSpinePercent;
    private long id;
    private String text;
    private SymbolNode start;
    private SymbolNode end;

    public Highlight() {
        // The default highlight has every position at zero.
        this(NO_ID, 0, 0, 0, 0, 0);
    }

    public Highlight(long id, SymbolNode start, SymbolNode end) {
        this.id = id;
        this.start = start;
        this.end = end;
        reorder();
    }

    public Highlight(long id, int spineIndex, int startNodeNum, int startPos,
            int endNodeNum, int endPos) {
        // Both ends share one spine index.
        this(id, new SymbolNode(spineIndex, startNodeNum, startPos), new SymbolNode(spineIndex, endNodeNum, endPos));
    }

    public Highlight(SymbolNode start, SymbolNode end) {
        this(NO_ID, start, end);
    }

    public Highlight(int spineIndex, int startNodeNum, int startPos, int endNodeNum, int endPos) {
        this(NO_ID, spineIndex, startNodeNum, startPos, endNodeNum, endPos);
    }

    /**
     * The existing nodes are changed in place, so anyone holding getStart or getEnd sees the
     * change, and reorder may then swap which node is which.
     */
    public void set(int spineIndex, int startNodeNum, int startPos, int endNodeNum, int endPos) {
        start.setSpine(spineIndex);
        start.setNode(startNodeNum);
        start.setCharacter(startPos);
        end.setSpine(spineIndex);
        end.setNode(endNodeNum);
        end.setCharacter(endPos);
        reorder();
    }

    public SymbolNode getStart() {
        return start;
    }

    public SymbolNode getEnd() {
        return end;
    }

    public int getStartNodeNum() {
        return start.getNode();
    }

    public int getStartPos() {
        return start.getCharacter();
    }

    public int getEndNodeNum() {
        return end.getNode();
    }

    public int getEndPos() {
        return end.getCharacter();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        result = prime * result + ((start == null) ? 0 : start.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Highlight other = (Highlight) obj;
        if (end == null) {
            if (other.end != null)
                return false;
        } else if (!end.equals(other.end))
            return false;
        if (start == null) {
            if (other.start != null)
                return false;
        } else if (!start.equals(other.start))
            return false;
        return true;
    }

    /**
     * The test is inclusive, so touching ends count as overlapping: this [5,8] and that [1,5] give
     * a compareTo of 0 for start against that end, which returns INTERSECT.
     */
    public IntersectionType getIntersection(Highlight that) {
        if (this.start.compareTo(that.end) > 0)
            return IntersectionType.NO_INTERSECT_BEFORE;
        if (this.end.compareTo(that.start) < 0)
            return IntersectionType.NO_INTERSECT_AFTER;
        return IntersectionType.INTERSECT;
    }

    public boolean isNodeInside(SymbolNode node) {
        return (node.compareTo(start) >= 0 && node.compareTo(end) <= 0);
    }

    /**
     * Takes the outer ends of both ranges without checking that they overlap, keeps the smaller
     * spine percent, and drops the ids; the result has NO_ID.
     */
    public static Highlight merge(Highlight h1, Highlight h2) {
        SymbolNode start = SymbolNode.min(h1.getStart(), h2.getStart());
        SymbolNode end = SymbolNode.max(h1.getEnd(), h2.getEnd());
        int spinePercent = Math.min(h1.getSpinePercent(), h2.getSpinePercent());
        Highlight result = new Highlight(start, end);
        result.setSpinePercent(spinePercent);
        return result;
    }

    /**
     * The copy gets fresh nodes and NO_ID, and both ends take the spine index of the source's
     * start node.
     */
    public static Highlight newInstance(Highlight highlight) {
        Highlight newHL = new Highlight(highlight.start.getSpine(),
                highlight.start.getNode(), highlight.start.getCharacter(),
                highlight.end.getNode(), highlight.end.getCharacter());
        newHL.setText(highlight.getText());
        newHL.setSpinePercent(highlight.getSpinePercent());
        return newHL;
    }

    @Override
    public String toString() {
        return String.format("{%s,%s}", start.toString(), end.toString());
    }

    private void reorder() {
        // The swap happens only when compareTo returns exactly -1.
        if (end.compareTo(start) == -1) {
            SymbolNode temp = start;
            start = end;
            end = temp;
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSpinePercent() {
        return mSpinePercent;
    }

    public void setSpinePercent(int spinePagePercent) {
        mSpinePercent = spinePagePercent;
    }
}
