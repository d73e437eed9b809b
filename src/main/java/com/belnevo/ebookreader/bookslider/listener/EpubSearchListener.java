/*
 * Callbacks an implementer receives to start, step through, return from and close a search.
 */
package com.belnevo.ebookreader.bookslider.listener;

public interface EpubSearchListener {
    void onSearchStart();
    void onSearchNext();
    void onSearchPrevious();
    void onSearchReturn();
    void onSearchClose();
}
