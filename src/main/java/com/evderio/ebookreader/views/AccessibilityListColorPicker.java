/*
 * A ListView that offers a fixed five-color palette, with each row showing a swatch and a name,
 * and keeps the chosen color as a resolved color int rather than a resource id. setColor stores
 * the starting color and only then installs the adapter and click listener, so the list is empty
 * and ignores taps until it has been called once. A tap resolves the tapped entry's color, stores
 * it and asks the adapter to rebind. On each bind a row compares its own resolved color with the
 * stored one to pick its highlight and its accessibility state.
 */
package com.evderio.ebookreader.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;

import com.evderio.ebookreader.readers.base.R;

public class AccessibilityListColorPicker extends ListView {

    private final AccessibilityReaderColors[] colors;
    /**
     * Holds a resolved color value. If setColor was given a value that matches no palette entry,
     * no row is highlighted until the user taps one.
     */
    private int selectedColor;

    public AccessibilityListColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        colors = AccessibilityReaderColors.values();
    }

    private void onItemClicked(AdapterView parent, View view, int position, long id) {
        // position indexes the same enum-order array that the adapter draws from, so row n always
        // maps to colors[n]. notifyDataSetChanged re-runs getView so the highlight moves to the
        // tapped row.
        selectedColor = getResources().getColor(colors[position].colorRes, null);

        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public void setColor(int color) {
        selectedColor = color;

        // A fresh adapter is built on each call, and its rows read selectedColor at bind time.
        setAdapter(new ListAdapter());
        setOnItemClickListener(this::onItemClicked);
    }

    public int getColor() {
        return selectedColor;
    }

    /**
     * Declaration order here is the row order shown in the list.
     */
    private enum AccessibilityReaderColors {
        BLACK(R.color.accessibility_reader_color_black, R.string.accessibility_reader_color_black),
        DARK_BLUE(R.color.accessibility_reader_color_dark_blue, R.string.accessibility_reader_color_dark_blue),
        ORANGE(R.color.accessibility_reader_color_orange, R.string.accessibility_reader_color_orange),
        GREY(R.color.accessibility_reader_color_grey, R.string.accessibility_reader_color_grey),
        WHITE(R.color.accessibility_reader_color_white, R.string.accessibility_reader_color_white),
        ;

        @ColorRes
        final int colorRes;
        @StringRes
        final int nameRes;
        AccessibilityReaderColors(@ColorRes int colorRes, @StringRes int nameRes) {
            this.colorRes = colorRes;
            this.nameRes = nameRes;
        }

    }

    private class ListAdapter extends BaseAdapter {

        private final AccessibilityReaderColors[] colors;

        private ListAdapter() {
            this.colors = AccessibilityListColorPicker.this.colors;
        }

        private View.AccessibilityDelegate createAccessibilityDelegate(String description, boolean isSelected) {
            // Only the selected row gets an explicit description, which is its name plus the apply
            // hint. Unselected rows get null here.
            String contentDescription = isSelected ? description + "\n\nTap apply to confirm" : null;

            return new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setContentDescription(contentDescription);
                    info.setSelected(isSelected);

                    if (!isSelected) {
                        // Relabel the click action as "select" for unselected items
                        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "select"));
                    }
                }
            };
        }

        @Override
        public int getCount() {
            return colors.length;
        }

        @Override
        public Object getItem(int position) {
            return colors[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, so a reused view still carries the previous row's background
                // and delegate. For that reason every branch below sets both of them again.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_setting_accessibility_color_item, parent, false);
            }

            final Resources res = convertView.getResources();
            final AccessibilityReaderColors accessibilityReaderColor = colors[position];
            final String name = res.getString(accessibilityReaderColor.nameRes);
            final int color = res.getColor(accessibilityReaderColor.colorRes, null);

            TextView colorName = convertView.findViewById(R.id.color_name);
            colorName.setText(name);
            CardView colorView = convertView.findViewById(R.id.color_view);
            colorView.setCardBackgroundColor(color);
            // Compares resolved ints, so two palette entries that share a color value would both
            // show as selected.
            final boolean isSelected = selectedColor == color;

            if (isSelected) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            // The delegate is replaced on every bind so a recycled view never reports another
            // row's selection state.
            convertView.setAccessibilityDelegate(createAccessibilityDelegate(name, isSelected));

            return convertView;
        }
    }
}
