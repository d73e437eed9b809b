package com.evderio.ebookreader.readers.listeners;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.ui.ReaderController;

/**
 * Abstract base for search listeners that holds a nullable ReaderController, attached by
 * setController and cleared by clearController. Its next, previous and query-change handlers do
 * nothing unless overridden, while onSearch and onSearchClosed are left to subclasses.
 */
public abstract class BaseReaderSearchListener<Reader extends ReaderFragment> implements ReaderSearchListener<Reader> {

    @Nullable
    protected ReaderController<Reader> controller;

    public void onSearchNext() {

    }

    public void onSearchPrevious() {

    }

    public void onQueryChanged(String text){}

    public void clearController() {
        this.controller = null;
    }

    public void setController(ReaderController<Reader> controller) {
        this.controller = controller;
    }

}
