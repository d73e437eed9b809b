/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.text.view.ZLTextPosition (FBReader is not
 * served): a place in a book's text as paragraph, element (word) and character.
 */
package org.geometerplus.zlibrary.text.view;

public abstract class ZLTextPosition {

    public abstract int getParagraphIndex();

    public abstract int getElementIndex();

    public abstract int getCharIndex();
}
