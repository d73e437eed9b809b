/*
 * Settings screen listing a fixed set of font choices: keep the book's font, or override it with
 * the serif, sans-serif or monospace system typeface. onCreateView reads the override flag and
 * current font index from the listener. It then builds rows drawn in their own typeface, with a
 * check mark on the active choice. A row click maps its ListItem to an index in
 * FontFace.getFonts() by comparing typefaces. It passes the override flag and that index to the
 * listener, then refreshes the settings controller.
 */
package com.evderio.ebookreader.readers.epub.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.listeners.EpubSettingsListener;
import com.evderio.ebookreader.readers.epub.utils.FontFace;
import com.evderio.ebookreader.readers.ui.SettingsBaseFragment;

import java.util.List;

public class EpubSettingsFontFragment extends SettingsBaseFragment {
    public EpubSettingsFontFragment() {
    }

    /**
     * Compares Typeface references, so a FontFace matches only if it holds the very same instance
     * as the enum constant.
     */
    private static boolean matchesItem(ListItem item, FontFace it) {
        return it.typeface == item.typeface;
    }

    private void onFontItemSelected(List<FontFace> fonts, int currentIndex, AdapterView parent, View view, int position, long id) {
        boolean override;
        FontFace face;
        int index;
        // The row position indexes ListItem.values() directly, which holds because the adapter is
        // built from that same array in the same order.
        ListItem item = ListItem.values()[position];
        override = item.overridesFont;
        // When no FontFace shares the item's typeface, the getDefaultFace fallback yields null,
        // and the branch below handles that.
        face = fonts.stream().filter((it) -> matchesItem(item, it)).findFirst().orElseGet(EpubSettingsFontFragment::getDefaultFace);
        if (face != null) {
            index = fonts.indexOf(face);
        } else {
            // Keeps the index that was current when the view was built. For example, with no
            // matching face the call becomes applyFontOverride(false, fontIndex) for
            // DONT_OVERRIDE.
            index = currentIndex;
        }
        getSettingsListener().applyFontOverride(override, index);
        getSettingsController().refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        Context context;
        List<FontFace> fonts;
        int fontIndex;
        FontFace currentFace;
        ListView listView;

        context = inflater.getContext();
        view = inflater.inflate(R.layout.layout_settings_epub_font, container, false);
        listView = view.findViewById(R.id.settings_font_list);
        // Captured once at inflation; every row's check state is computed from this snapshot.
        boolean overridesFont = getSettingsListener().isFontOverridden();

        fonts = FontFace.getFonts();
        fontIndex = getSettingsListener().getFontFamilyIndex();
        // fontIndex must be a valid position in fonts; currentFace supplies the typeface used to
        // pick the checked row.
        currentFace = fonts.get(fontIndex);

        listView.setAdapter(new ArrayAdapter<ListItem>(context, R.layout.item_font, ListItem.values()) {
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                boolean overrides;
                String name;

                // ArrayAdapter inflates item_font and fills it with the item's toString, so the
                // layout root must be a TextView for this cast.
                textView = (TextView) super.getView(position, convertView, parent);
                ListItem item = getItem(position);
                if (item == ListItem.DONT_OVERRIDE) {
                    // The keep-font row is checked exactly when no override is active.
                    overrides = !overridesFont;
                    name = getString(R.string.settings_font_dont_override);
                } else {
                    // get() requires that each overriding ListItem has a FontFace holding the same
                    // typeface instance.
                    FontFace face = fonts.stream().filter((it) -> matchesItem(item, it)).findFirst().get();
                    // For example, with override on and serif current, only the SERIF row is
                    // checked.
                    overrides = overridesFont && face.typeface == currentFace.typeface;
                    // Each override row previews its font by drawing its name in that typeface.
                    textView.setTypeface(face.typeface);
                    name = face.name;
                }
                textView.setText(name);
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // The check mark goes in the end slot. Unchecked rows pass null, clearing any mark
                // left on a recycled view.
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        overrides ? ContextCompat.getDrawable(parent.getContext(), R.drawable.ab_ic_check) : null,
                        null);
                // The checked row drops its click action for accessibility services and reports
                // itself selected, so screen readers announce the current choice.
                textView.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    public void onInitializeAccessibilityNodeInfo(@NonNull View v, @NonNull AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(v, info);
                        if (overrides) {
                            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                        }

                        info.setSelected(overrides);
                    }
                });
                return textView;
            }
        });
        // fonts and fontIndex from this inflation are captured and passed to every click.
        listView.setOnItemClickListener((parent, view1, position, id) -> onFontItemSelected(fonts,
                fontIndex,
                parent,
                view1,
                position,
                id));
        showSettingsMessage(R.string.title_settings_epub_font);
        return view;
    }

    public EpubSettingsListener getSettingsListener() {
        return (EpubSettingsListener) super.getPluginListener();
    }

    /**
     * Returns null, which onFontItemSelected treats as no match, keeping the current index.
     */
    private static FontFace getDefaultFace() {
        return null;
    }

    /**
     * Rows of the font list in display order. overridesFont is false only for DONT_OVERRIDE, whose
     * typeface is null.
     */
    private enum ListItem {
        DONT_OVERRIDE(false, null),
        SERIF(true, Typeface.SERIF),
        SANS_SERIF(true, Typeface.SANS_SERIF),
        MONOSPACE(true, Typeface.MONOSPACE);

        final boolean overridesFont;
        final Typeface typeface;

        ListItem(boolean overridesFont, Typeface typeface) {
            this.overridesFont = overridesFont;
            this.typeface = typeface;
        }
    }
}
