package com.evderio.ebookreader.readers.listeners;

import com.evderio.ebookreader.readers.plugins.ReaderFragment;

public interface ReaderAnnotationsListener<Reader extends ReaderFragment> {

    void onAnnotationsShown();

    void onAnnotationsHidden();

    void onAnnotationSelected();

    void onAnnotationsCleared();

    /**
     * Drops the controller reference; the base listener sets it to null.
     */
    void detachController();
}
