/*
 * Callback pair an implementer receives to cancel or save a highlight.
 */
package com.belnevo.ebookreader.bookslider.listener;

public interface EpubHighlightsButtonsListener {
    void cancelHighlight();
    void saveHighlight();
}
