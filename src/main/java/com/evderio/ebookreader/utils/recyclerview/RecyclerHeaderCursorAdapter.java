package com.evderio.ebookreader.utils.recyclerview;

import android.database.Cursor;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter with support for Header item. <br>
 * Header type {@code H} is set to constant {@link Cursor} type.
 */
public abstract class RecyclerHeaderCursorAdapter<VH extends RecyclerView.ViewHolder, VHH extends VH> extends RecyclerHeaderAdapter<VH, VHH, Cursor> {
    protected RecyclerHeaderCursorAdapter() {
        super(new RecyclerHeaderCursorAdapterDelegate());
        // The delegate maps every row callback to the cursor methods of this adapter.
        ((RecyclerHeaderCursorAdapterDelegate) getInnerAdapter()).owner = this;
    }

    // region Override needed
    public abstract VH onCreateCursorViewHolder(ViewGroup parent, int viewType);

    /**
     * Receives the cursor together with the row position being bound.
     */
    public abstract void onBindCursorViewHolder(VH viewHolder, int position, Cursor cursor);

    /**
     * These view types must differ from the header view type in RecyclerHeaderAdapter.
     */
    public abstract int getCursorItemViewType(int position);
    // endregion
}
