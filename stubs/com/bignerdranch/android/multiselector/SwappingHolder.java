/*
 * Stand-in for com.bignerdranch.android.multiselector.SwappingHolder (recyclerview-multiselect,
 * whose served 0.2 build is support-library based and unusable with androidx). In selection mode
 * the row's background is swapped for one that shows the activated (selected) state in the
 * theme's accent colour; outside it the row's own background comes back.
 */
package com.bignerdranch.android.multiselector;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SwappingHolder extends RecyclerView.ViewHolder implements SelectableHolder {
    private Drawable defaultModeBackgroundDrawable;
    private boolean selectable;

    public SwappingHolder(View itemView, MultiSelector multiSelector) {
        super(itemView);
    }

    @Override
    public void setSelectable(boolean selectable) {
        if (selectable == this.selectable) {
            return;
        }
        this.selectable = selectable;
        if (selectable) {
            defaultModeBackgroundDrawable = itemView.getBackground();
            itemView.setBackground(createSelectionModeBackground(itemView.getContext()));
        } else {
            itemView.setBackground(defaultModeBackgroundDrawable);
        }
    }

    @Override
    public void setActivated(boolean activated) {
        itemView.setActivated(activated);
    }

    private static Drawable createSelectionModeBackground(Context context) {
        TypedValue value = new TypedValue();
        int accent = context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                ? value.data : Color.LTGRAY;
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_activated},
                new ColorDrawable(Color.argb(0x60, Color.red(accent), Color.green(accent), Color.blue(accent))));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return drawable;
    }
}
