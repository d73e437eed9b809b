/*
 * Position of one character, given as spine, node and character index. Nodes are ordered by spine,
 * then node, then character. They are serializable and compare and hash by value, so they can be
 * sorted, stored and used as keys.
 */
package biz.valnonix.epub3reader.highlights;

import java.io.Serializable;
import java.util.Locale;

public class SymbolNode implements Serializable, Comparable<SymbolNode> {

    /**
     * Fixed version id so serialized nodes stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 8676580405979814664L;

    private int mSpine;
    private int mNode;
    private int mCharacter;

    public SymbolNode() {
    }

    public SymbolNode(int spine) {
        this(spine, 0, 0);
    }

    public SymbolNode(int spine, int node) {
        this(spine, node, 0);
    }

    /**
     * The shorter constructors fill the missing parts with 0; the no-argument one leaves all three
     * at 0.
     */
    public SymbolNode(int spine, int node, int character) {
        mSpine = spine;
        mNode = node;
        mCharacter = character;
    }

    /**
     * Field-by-field copy, so edits to the copy leave the source unchanged.
     */
    public static SymbolNode newInstance(SymbolNode symbolNode) {
        return new SymbolNode(
                symbolNode.mSpine,
                symbolNode.mNode,
                symbolNode.mCharacter
        );
    }

    public int getSpine() {
        return mSpine;
    }

    public void setSpine(int spine) {
        mSpine = spine;
    }

    public int getNode() {
        return mNode;
    }

    public void setNode(int node) {
        mNode = node;
    }

    public int getCharacter() {
        return mCharacter;
    }

    public void setCharacter(int character) {
        mCharacter = character;
    }

    /**
     * Relies on compareTo returning exactly 1 or -1; when the two nodes are equal, both max and
     * min return n2.
     */
    public static SymbolNode max(SymbolNode n1, SymbolNode n2) {
        return n1.compareTo(n2) == 1 ? n1 : n2;
    }

    public static SymbolNode min(SymbolNode n1, SymbolNode n2) {
        return n1.compareTo(n2) == -1 ? n1 : n2;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same three fields as equals, so equal nodes hash alike.
        result = prime * result + mNode;
        result = prime * result + mSpine;
        result = prime * result + mCharacter;
        return result;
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
        if (mNode != other.mNode) {
            return false;
        }
        if (mSpine != other.mSpine) {
            return false;
        }
        if (mCharacter != other.mCharacter) {
            return false;
        }
        return true;
    }

    /**
     * Orders by spine, then node, then character, and returns only -1, 0 or 1. For example,
     * [1,2,5] against [1,3,0] gives -1 because the nodes differ first.
     */
    @Override
    public int compareTo(SymbolNode that) {
        if ((mSpine < that.mSpine) ||
                (mSpine == that.mSpine && mNode < that.mNode) ||
                (mSpine == that.mSpine && mNode == that.mNode && mCharacter < that.mCharacter)) {
            return -1;
        }
        return mSpine == that.mSpine && mNode == that.mNode && mCharacter == that.mCharacter ? 0 : 1;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%d,%d,%d]", mSpine, mNode, mCharacter);
    }
}
