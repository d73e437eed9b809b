/*
 * Describes one contiguous block of items inside a CompositeAdapter, addressed by an index local
 * to the block, so the adapter can map its own positions onto indexes and delegate. Only item
 * count, id, view type and span size must be implemented, and selection defaults to none.
 */
package com.evderio.ebookreader.utils.adapters;

import androidx.recyclerview.widget.RecyclerView;

public interface AdapterChunk<VH extends RecyclerView.ViewHolder> {
    /**
     * Called by CompositeAdapter; by default it hands over to onBindViewHolder.
     */
    default void bindViewHolder(VH viewHolder, int index) {
        onBindViewHolder(viewHolder, index);
    }
    default void onBindViewHolder(VH viewHolder, int index) {
    }
    int getItemCount();
    long getItemId(final int index);
    int getItemViewType(final int index);
    default boolean isSelectable(final int index) {
        return false;
    }
    default int getSelectedCount() {
        return 0;
    }
    default int getFooterCount() {
        return 0;
    }
    default boolean isSticky(int index) {
        return false;
    }
    /**
     * Receives the chunk-local index and the grid's span count, and returns how many spans that
     * item covers.
     */
    int getSpanSize(int index, int spanCount);
}
