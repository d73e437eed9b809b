/*
 * Top bar button callbacks; the highlight one returns a boolean result to the caller.
 */
package com.belnevo.ebookreader.bookslider.listener;

public interface EpubTopBarListener {
    void onClickBookMarkButton();
    void onClickNoteButton();
    boolean onClickHighlightButton();
}
