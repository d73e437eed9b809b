/*
 * Stand-in for com.bignerdranch.android.multiselector.MultiSelector (recyclerview-multiselect,
 * whose served 0.2 build is support-library based and unusable with androidx). Keeps the selected
 * adapter positions and whether selection mode is on, and shows both on the holders it has seen
 * bound (tracked weakly by the library's own WeakHolderTracker).
 */
package com.bignerdranch.android.multiselector;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class MultiSelector {
    private final SparseBooleanArray selections = new SparseBooleanArray();
    private final WeakHolderTracker tracker = new WeakHolderTracker();
    private boolean selectable;

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        refreshAllHolders();
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelected(int position, long id, boolean isSelected) {
        selections.put(position, isSelected);
        refreshHolder(tracker.b(position));
    }

    public boolean isSelected(int position, long id) {
        return selections.get(position);
    }

    /**
     * In selection mode a tap flips the position's selection and counts as handled; otherwise it
     * changes nothing.
     */
    public boolean tapSelection(int position, long itemId) {
        if (!selectable) {
            return false;
        }
        setSelected(position, itemId, !isSelected(position, itemId));
        return true;
    }

    public void clearSelections() {
        selections.clear();
        refreshAllHolders();
    }

    /** Selected positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < selections.size(); i++) {
            if (selections.valueAt(i)) {
                positions.add(selections.keyAt(i));
            }
        }
        return positions;
    }

    /** Called when the holder is bound to the position: it is tracked and shows that position's state. */
    public void bindHolder(SelectableHolder holder, int position, long id) {
        tracker.a(holder, position);
        refreshHolder(holder);
    }

    private void refreshAllHolders() {
        for (SelectableHolder holder : tracker.c()) {
            refreshHolder(holder);
        }
    }

    private void refreshHolder(SelectableHolder holder) {
        if (holder == null) {
            return;
        }
        holder.setSelectable(selectable);
        holder.setActivated(selections.get(holder.getAdapterPosition()));
    }
}
