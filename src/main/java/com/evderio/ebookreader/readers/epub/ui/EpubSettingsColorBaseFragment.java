/*
 * Base settings screen that edits one EPUB color with a square picker. onCreateView inflates the
 * layout, seeds the picker from the subclass's getColor and shows its title. The toolbar's apply
 * item stores the picker's color through setColor and then refreshes the settings controller.
 * Subclasses decide which color is edited.
 */
package com.evderio.ebookreader.readers.epub.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.listeners.EpubSettingsListener;
import com.evderio.ebookreader.readers.ui.SettingsBaseFragment;
import com.evderio.ebookreader.views.SquareColorPicker;

public abstract class EpubSettingsColorBaseFragment extends SettingsBaseFragment {
    /**
     * Set in onCreateView and read by the apply handler, so it is usable only once the view
     * exists.
     */
    private SquareColorPicker colorPicker;

    private boolean handleApplyClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_apply) {
            setColor(colorPicker.getColor());
            getSettingsController().refresh();
            // True marks the apply click handled; any other menu item returns false.
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_settings_epub_color, container, false);
        colorPicker = view.findViewById(R.id.color_picker);
        // The stored color is applied right after inflation, so the picker opens on the current
        // value.
        colorPicker.applyColor(getColor());
        showSettingsMessage(getTitleRes());
        return view;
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

    public EpubSettingsListener getSettingsListener() {
        return (EpubSettingsListener) super.getPluginListener();
    }
}
