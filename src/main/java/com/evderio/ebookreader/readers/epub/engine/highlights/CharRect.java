/*
 * Pairs a character's screen rectangle with its character code and its page, line and offset
 * position. HighlightProcessor uses these to map touch points to text, and
 * EpubHighlightTextRetriever uses them to map highlight ranges to text.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

import android.graphics.Rect;

import com.evderio.ebookreader.utils.UtilsString;

public class CharRect {

    private int character;
    private SymbolNode node;
    private Rect bounds;

    /**
     * Symbol, line and offset arrive as decimal strings and are parsed with Integer.valueOf, so a
     * non-numeric value throws NumberFormatException. Symbol is a character code that getChar
     * narrows to char; for example, "65" gives 'A'.
     */
    public CharRect(Rect bounds, String symbol, String line, String offset, int page) {
        this.bounds = bounds;

        this.character = Integer.valueOf(symbol);
        this.node = new SymbolNode(page, Integer.valueOf(line), Integer.valueOf(offset));
    }

    public CharRect(int l, int t, int r, int b, String symbol, String line, String offset, int page) {
        this(new Rect(l, t, r, b), symbol, line, offset, page);
    }

    public int getLine() {
        return node.getLine();
    }

    public char getChar() {
        return (char) character;
    }

    public SymbolNode getNode() {
        return node;
    }

    public int getOffset() {
        return node.getOffset();
    }

    /**
     * Returns the squared distance to the rectangle's center, which ranks rects by nearness
     * without a square root. For bounds (0,0,10,20) and point (5,4), the center is (5,10) and the
     * result is 0 + 36 = 36.
     */
    public float centerDistanceSquared(float x, float y) {
        float centerX = (bounds.right + bounds.left) / 2;
        float centerY = (bounds.bottom + bounds.top) / 2;
        float dX = centerX - x;
        float dY = centerY - y;

        return dX * dX + dY * dY;
    }

    @Override
    public String toString() {
        return UtilsString.format("Rect: (%d, %d - %d, %d); char: %c, pos: %s", bounds.left, bounds.top, bounds.right, bounds.bottom, character, node);
    }
}
