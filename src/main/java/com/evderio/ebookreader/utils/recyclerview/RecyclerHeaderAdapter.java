/*
 * Wraps another RecyclerView adapter and, when a header is present, adds one extra row at position
 * 0, which the subclass creates and binds through the header methods. Later positions are shifted
 * down by one before they reach the inner adapter. Lifecycle, recycling and data-observer calls go
 * straight to the inner adapter, so change notifications use the inner adapter's positions, which
 * do not count the header row. Whether a header is present depends only on getHeader(), which
 * subclasses can override.
 */
package com.evderio.ebookreader.utils.recyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.utils.R;

/**
 * Adapter with support for Header item.
 */
public abstract class RecyclerHeaderAdapter<VH extends RecyclerView.ViewHolder, VHH extends VH, H> extends RecyclerView.Adapter<VH> {
    /**
     * This view type is returned only for position 0 when a header is present, and
     * onCreateViewHolder sends it to onCreateHeaderViewHolder.
     */
    private final static int HEADER_VIEW_TYPE = R.id.recycler_item_header;

    private RecyclerView.Adapter<VH> innerAdapter;
    private H header = null;

    protected RecyclerHeaderAdapter(RecyclerView.Adapter<VH> innerAdapter) {
        this.innerAdapter = innerAdapter;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        innerAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (hasHeader())
        {
            if (isHeaderPosition(position))
            {
                // Unchecked cast: the holder for the header view type comes from
                // onCreateHeaderViewHolder, which returns VHH.
                onBindHeaderViewHolder((VHH)holder);
                return;
            }
            // Converts to the inner index: with a header, row 3 binds inner item 2.
            position--;
        }
        innerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER_VIEW_TYPE)
            return onCreateHeaderViewHolder(parent);

        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        innerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public boolean onFailedToRecycleView(VH holder) {
        return innerAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        innerAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        innerAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(VH holder) {
        innerAdapter.onViewRecycled(holder);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        innerAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        innerAdapter.unregisterAdapterDataObserver(observer);
    }

    public RecyclerView.Adapter<VH> getInnerAdapter() {
        return innerAdapter;
    }

    public H getHeader() { return header; }
    public boolean hasHeader() { return getHeader() != null; }

    /**
     * Without a header, no position counts as the header, including 0.
     */
    public boolean isHeaderPosition(int position) { return hasHeader() && position == 0; }

    // region Behaviour
    @Override
    public int getItemCount() {
        int count = innerAdapter.getItemCount();
        // With a header, 5 inner items give 6 rows, and an empty inner adapter still gives 1 row.
        if (hasHeader()) return count+1;
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports NO_ID, whatever ids the inner adapter has.
        return RecyclerView.NO_ID;
    }

    @Override
    public final int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return HEADER_VIEW_TYPE;
        // Uses the same one-row offset as onBindViewHolder, so the view type and the bound item
        // match.
        return innerAdapter.getItemViewType(hasHeader() ? position - 1 : position);
    }
    // endregion

    // region Override needed
    public abstract VHH onCreateHeaderViewHolder(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(VHH holder);
    // endregion
}
