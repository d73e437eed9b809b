package com.evderio.ebookreader.readers.listeners;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;

public interface ReaderSettingsPluginListener<Reader extends ReaderFragment> {
    /**
     * Stores the page padding and applies it to the reading view.
     */
    void setPadding(int padding);
    void onDayNightModeChanged(DayNightMode mode);

    /**
     * The stored page padding; 0 for a reader without that setting.
     */
    int getPadding();
    void createSettingsView(LayoutInflater inflater, ViewGroup container);

    void setLineSpacing(int lineSpacing);
    int getLineSpacing();

    void setFontSize(int fontSize);
    int getFontSize();

    void detachController();
}
