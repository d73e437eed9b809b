/*
 * Callbacks for the steps of editing a highlight: start, save, delete and cancel. Also declares
 * detachController, which the base listener implements by clearing its controller.
 */
package com.evderio.ebookreader.readers.listeners;

import com.evderio.ebookreader.readers.plugins.ReaderFragment;

public interface ReaderAnnotationsListener<Reader extends ReaderFragment> {

    void onHighlightSave();

    void onHighlightDelete();

    void onHighlightCancel();

    void onHighlightStart();

    void detachController();
}
