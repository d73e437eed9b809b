/*
 * Callbacks for the reader's top-bar bookmark, note and highlight buttons.
 */
package com.evderio.ebookreader.bookslider;

public interface ITopBarListener {
    void onClickBookMarkButton();

    void onClickNoteButton();

    boolean onClickHighlightButton();
}
