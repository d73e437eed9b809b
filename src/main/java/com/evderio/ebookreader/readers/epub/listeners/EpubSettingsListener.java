/*
 * Backs the EPUB settings panel. Each getter reads EpubPreferences, and each setter stores its
 * value there and then updates the reading view. Padding, line height, font size and font family
 * go to the view directly, while colours go through applyPreferences. createSettingsView inflates
 * the panel, keeps the two colour swatch drawables, tints them and wires the font and colour rows
 * to sub-fragments. updateColorFilters, also run on a day/night change, needs those drawables, so
 * createSettingsView has to have run first.
 */
package com.evderio.ebookreader.readers.epub.listeners;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.epub.EpubPreferences;
import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.engine.fragments.Epub3Fragment;
import com.evderio.ebookreader.readers.epub.engine.views.EpubView2;
import com.evderio.ebookreader.readers.epub.ui.EpubSettingsAccessibilityColorBgFragment;
import com.evderio.ebookreader.readers.epub.ui.EpubSettingsAccessibilityColorFgFragment;
import com.evderio.ebookreader.readers.epub.ui.EpubSettingsColorBgFragment;
import com.evderio.ebookreader.readers.epub.ui.EpubSettingsColorFgFragment;
import com.evderio.ebookreader.readers.epub.ui.EpubSettingsFontFragment;
import com.evderio.ebookreader.readers.epub.utils.FontFace;
import com.evderio.ebookreader.readers.listeners.BaseReaderSettingsPluginListener;
import com.evderio.ebookreader.readers.ui.SettingsBaseFragment;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsAccessibility;

import java8.util.Optional;

public class EpubSettingsListener extends BaseReaderSettingsPluginListener<Epub3Fragment> {

    /**
     * Backgrounds of the swatch views, set only by createSettingsView.
     */
    private Drawable bgColorDrawable;
    private Drawable fgColorDrawable;

    /**
     * The fg swatch is tinted with the stored text colour and the bg swatch with the background
     * colour.
     */
    private void updateColorFilters() {
        fgColorDrawable.setColorFilter(getTextColor(), PorterDuff.Mode.MULTIPLY);
        bgColorDrawable.setColorFilter(getBackgroundColor(), PorterDuff.Mode.MULTIPLY);
    }

    private void openFontSettings(View view) {
        SettingsBaseFragment fragment = new EpubSettingsFontFragment();
        this.controller.settingsController.openSubFragment(fragment, this.controller.getActivity());
    }

    @Override
    public void setPadding(int padding) {
        EpubPreferences.setPadding(padding);
        controller.reader.getReadingView().setPadding(padding);
    }

    @Override
    public int getLineSpacing() {
        return EpubPreferences.getLineHeight();
    }

    @Override
    public void setLineSpacing(int lineSpacing) {
        EpubPreferences.setLineHeight(lineSpacing);
        controller.reader.getReadingView().setLineHeight(lineSpacing);
    }

    @Override
    public void setFontSize(int fontSize) {
        EpubPreferences.setFontSize(fontSize);
        controller.reader.getReadingView().setFontSize(fontSize);
    }

    @Override
    public int getFontSize() {
        return EpubPreferences.getFontSize();
    }

    public int getBackgroundColor() {
        return EpubPreferences.getBackgroundColor();
    }

    public int getFontFamilyIndex() {
        return EpubPreferences.getFontFamily();
    }

    public int getTextColor() {
        return EpubPreferences.getTextColor();
    }

    public boolean isFontOverridden() {
        return EpubPreferences.shouldOverrideFontFamily();
    }

    /**
     * Both preferences are stored even when the override is off, so the chosen index is kept. The
     * view gets an empty family when the override is off or the index has no font. Any exception
     * is logged and dropped, and preferences stored before it stay as set.
     */
    public void applyFontOverride(boolean isOverridden, int fontIndex) {
        try {
            EpubPreferences.setOverrideFontFamily(isOverridden);

            EpubPreferences.setFontFamily(fontIndex);

            EpubView2 epubView = controller.reader.getReadingView();
            Optional<FontFace> selectedFont = isOverridden ?
                    FontFace.getFontAt(fontIndex) :
                    Optional.empty();
            epubView.setFontFamily(selectedFont.map(font -> font.cssFamily));

        } catch (Exception ex) {
            SLogBase.rootLog.error(ex);
        }
    }

    @Override
    public void onDayNightModeChanged(DayNightMode nightMode) {
        // Preferences are reapplied first for the new mode, then the swatches are re-tinted from
        // the stored colours.
        controller.reader.applyPreferences();
        updateColorFilters();
    }

    @Override
    public int getPadding() {
        return EpubPreferences.getPadding();
    }

    @Override
    public void createSettingsView(LayoutInflater inflater, ViewGroup container) {
        // With attachToRoot true, inflate returns the root, so viewContainer is container itself
        // and lookups on either find the same views.
        View viewContainer = inflater.inflate(R.layout.layout_settings_epub, container, true); // attach to root
        fgColorDrawable = container.findViewById(R.id.settings_color_fg).getBackground();
        bgColorDrawable = container.findViewById(R.id.settings_color_bg).getBackground();
        updateColorFilters();
        TextView fontText = viewContainer.findViewById(R.id.settings_font);

        // With the override on, an index without a font leaves the row's text and typeface
        // unchanged; with it off, the row shows the "don't override" label.
        if (isFontOverridden()) {
            FontFace.getFontAt(getFontFamilyIndex())
                    .ifPresent(font -> {
                        fontText.setText(font.name);
                        fontText.setTypeface(font.typeface);
                    });
        } else
            fontText.setText(R.string.settings_font_dont_override);

        // Each row opens its own settings sub-fragment through the settings controller.
        viewContainer.findViewById(R.id.settings_font_container)
                .setOnClickListener(EpubSettingsListener.this::openFontSettings);
        viewContainer.findViewById(R.id.settings_color_fg_container)
                .setOnClickListener(EpubSettingsListener.this::openFgColorSettings);
        viewContainer.findViewById(R.id.settings_color_bg_container)
                .setOnClickListener(EpubSettingsListener.this::openBgColorSettings);
    }

    private void openFgColorSettings(View view) {
        SettingsBaseFragment fragment;
        // When accessibility touch is enabled, the accessibility variant of the picker is opened
        // instead; both are opened the same way.
        if (UtilsAccessibility.isAccessibilityTouchEnabled(view.getContext())) {
            fragment = new EpubSettingsAccessibilityColorFgFragment();
        } else {
            fragment = new EpubSettingsColorFgFragment();
        }
        this.controller.settingsController.openSubFragment(fragment, this.controller.getActivity());
    }

    private void openBgColorSettings(View view) {
        SettingsBaseFragment fragment;
        // Same choice as for the text colour, using the background pickers.
        if (UtilsAccessibility.isAccessibilityTouchEnabled(view.getContext())) {
            fragment = new EpubSettingsAccessibilityColorBgFragment();
        } else {
            fragment = new EpubSettingsColorBgFragment();
        }
        this.controller.settingsController.openSubFragment(fragment, this.controller.getActivity());
    }

    /**
     * Stores the background colour of the current day/night mode, then applies it through
     * applyPreferences rather than a view setter.
     */
    public void setBackgroundColor(int color) {
        EpubPreferences.setBackgroundColor(color);
        controller.reader.applyPreferences();
    }

    /**
     * Same for the text colour.
     */
    public void setTextColor(int color) {
        EpubPreferences.setTextColor(color);
        controller.reader.applyPreferences();
    }
}
