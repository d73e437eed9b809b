/*
 * Holds the screen rectangle of one character, its character code, and its place in the book as a
 * SymbolNode made of spine index, node number and character offset. Every value except the
 * rectangle and spine index is parsed from strings. The squared distance from the rectangle's
 * centre lets callers compare how close a point is to different characters without taking square
 * roots.
 */
package biz.valnonix.epub3reader.highlights;

import android.graphics.PointF;
import android.graphics.Rect;

public class CharRect {
    private Rect mRect;
    private int mCharCode;
    private SymbolNode node;

    /**
     * The strings are parsed with Integer.valueOf, so non-numeric text throws
     * NumberFormatException; targetNode becomes the node number and symbolPos the character
     * offset.
     */
    public CharRect(int l, int t, int r, int b, String charCode, String targetNode,
                    String symbolPos, int spinePosition) {
        mRect = new Rect(l, t, r, b);
        mCharCode = Integer.valueOf(charCode);
        node = new SymbolNode(spinePosition, Integer.valueOf(targetNode),
                Integer.valueOf(symbolPos));
    }

    public Rect getRect() {
        return mRect;
    }

    public int getCharCode() {
        return mCharCode;
    }

    /**
     * The cast keeps only the low 16 bits of the code.
     */
    public char getSymbol() {
        return (char) mCharCode;
    }

    public int getNodeNumber() {
        return node.getNode();
    }

    public int getSymbolPosition() {
        return node.getCharacter();
    }

    public SymbolNode getSymbolNode() {
        return node;
    }

    public float getSquaredDistance(PointF point) {
        return getSquaredDistance(point.x, point.y);
    }

    public float getSquaredDistance(float x, float y) {
        // Integer division runs before conversion to float, so the centre is truncated: left 3 and
        // right 8 give 5, not 5.5.
        float xc = (mRect.right + mRect.left) / 2;
        float yc = (mRect.bottom + mRect.top) / 2;
        return (xc - x) * (xc - x) + (yc - y) * (yc - y);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Rect: [").append(mRect.left)
                .append(",").append(mRect.top)
                .append(",").append(mRect.right)
                .append(",").append(mRect.bottom).append("];");
        sb.append("Char: ").append((char) mCharCode).append(";");
        sb.append("Node Number: ").append(getNodeNumber()).append(";");
        sb.append("Char Pos: ").append(getSymbolPosition()).append(";");
        return sb.toString();
    }
}
