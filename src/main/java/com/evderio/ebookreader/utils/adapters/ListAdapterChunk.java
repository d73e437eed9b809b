package com.evderio.ebookreader.utils.adapters;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A chunk whose rows are the items of a list, one row per item. Every item is selectable.
 */
public abstract class ListAdapterChunk<T, VH extends RecyclerView.ViewHolder> implements AdapterChunk<VH> {

    private List<T> items;

    public ListAdapterChunk(List<T> items) {
        this.items = items;
    }

    public abstract void bindViewHolder(VH holder, T item);

    @Override
    public void bindViewHolder(final VH viewHolder, final int index) {
        bindViewHolder(viewHolder, getItem(index));
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Replaces the list itself, so later changes to the given list show in this chunk.
     */
    public void setItems(List<T> items) {
        this.items = items;
    }

    public T getItem(int index) {
        return items.get(index);
    }

    public void insert(int index, T item) {
        items.add(index, item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public boolean isSelectable(int index) {
        return true;
    }

    @Override
    public int getSelectedCount() {
        return getItemCount();
    }
}
