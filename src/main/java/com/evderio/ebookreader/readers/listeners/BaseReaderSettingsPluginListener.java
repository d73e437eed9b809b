package com.evderio.ebookreader.readers.listeners;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.ui.ReaderController;

/**
 * Abstract base for settings plugin listeners that holds a nullable ReaderController.
 * setController attaches it and detachController clears it, so subclasses must check controller
 * for null before each use.
 */
public abstract class BaseReaderSettingsPluginListener<Reader extends ReaderFragment>
        implements ReaderSettingsPluginListener<Reader> {

    @Nullable
    protected ReaderController<Reader> controller;

    @Override
    public void detachController() {
        this.controller = null;
    }

    public void setController(ReaderController<Reader> controller) {
        this.controller = controller;
    }
}
