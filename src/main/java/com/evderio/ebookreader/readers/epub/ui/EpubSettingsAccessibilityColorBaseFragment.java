/*
 * Base settings screen that edits one EPUB color with an accessibility color list. onCreateView
 * inflates the layout, keeps the picker and shows the subclass title. onViewCreated then seeds the
 * picker from getColor. The toolbar's apply item writes the picker's color back through setColor
 * and refreshes the settings controller. Subclasses decide which color is read and written.
 */
package com.evderio.ebookreader.readers.epub.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.listeners.EpubSettingsListener;
import com.evderio.ebookreader.readers.ui.SettingsBaseFragment;
import com.evderio.ebookreader.views.AccessibilityListColorPicker;

public abstract class EpubSettingsAccessibilityColorBaseFragment extends SettingsBaseFragment {
    /**
     * Assigned in onCreateView. onViewCreated and the apply handler both read it, so neither works
     * before the view is created.
     */
    private AccessibilityListColorPicker colorPicker;

    /**
     * Returns true only for the apply item, marking the click handled; any other menu item is left
     * unhandled with false.
     */
    private boolean handleApplyClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_apply) {
            setColor(colorPicker.getColor());
            // The refresh comes after the color is stored, so the controller sees the new value.
            getSettingsController().refresh();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_settings_epub_accessibility_color, container, false);
        colorPicker = view.findViewById(R.id.accessibility_color_list);
        showSettingsMessage(getTitleRes());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated, once the picker from onCreateView exists, so the list
        // opens on the stored color.
        int color = getColor();
        colorPicker.setColor(color);
    }

    @Override
    @Nullable
    public Toolbar.OnMenuItemClickListener getMenuItemClickListener() {
        return this::handleApplyClick;
    }

    @Override
    public int getMenuResId() {
        return R.menu.menu_settings_apply;
    }

    protected abstract int getColor();

    protected abstract void setColor(int color);

    @StringRes
    protected abstract int getTitleRes();

    /**
     * Casts the plugin listener to the EPUB listener type; the subclasses null-check the result
     * before use.
     */
    public EpubSettingsListener getSettingsListener() {
        return (EpubSettingsListener) super.getPluginListener();
    }
}
