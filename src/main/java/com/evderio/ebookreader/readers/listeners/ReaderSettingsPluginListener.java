package com.evderio.ebookreader.readers.listeners;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;

public interface ReaderSettingsPluginListener<Reader extends ReaderFragment> {
    /**
     * Reports a size change, separate from setTextSize, which applies a value.
     */
    void onTextSizeChanged(int newTextSize);
    void onDayNightModeChanged(DayNightMode mode);

    /**
     * Layout resource for the settings panel that createSettingsView inflates into the container.
     */
    int getLayoutId();
    void createSettingsView(LayoutInflater inflater, ViewGroup container);

    void setTextSize(int currentTextSize);
    int getTextSize();

    void setMargin(int currentMargin);
    int getMargin();

    void detachController();
}
