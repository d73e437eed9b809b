/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.text.view.ZLTextFixedPosition: a
 * ZLTextPosition that does not move.
 */
package org.geometerplus.zlibrary.text.view;

/**
 * Positions with the same three indexes are not equal or comparable here, unlike FBReader, whose
 * ZLTextPosition compares them by these indexes.
 */
public class ZLTextFixedPosition extends ZLTextPosition {
    public final int ParagraphIndex;
    public final int ElementIndex;
    public final int CharIndex;

    public ZLTextFixedPosition(int paragraphIndex, int elementIndex, int charIndex) {
        ParagraphIndex = paragraphIndex;
        ElementIndex = elementIndex;
        CharIndex = charIndex;
    }

    @Override
    public int getParagraphIndex() {
        return ParagraphIndex;
    }

    @Override
    public int getElementIndex() {
        return ElementIndex;
    }

    @Override
    public int getCharIndex() {
        return CharIndex;
    }
}
