package com.evderio.ebookreader.utils.recyclerview;

import android.database.Cursor;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** Adapter Delegate designated to be a inner adapter in {@link RecyclerHeaderAdapter}.<br>
 * It simply map from {@link RecyclerCursorAdapter} to {@link RecyclerHeaderCursorAdapter}
 */
class RecyclerHeaderCursorAdapterDelegate extends RecyclerCursorAdapter {
    /**
     * Every callback is forwarded to this owner, so it must be assigned before the adapter is
     * used.
     */
    RecyclerHeaderCursorAdapter owner;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return owner.onCreateCursorViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Cursor cursor) {
        owner.onBindCursorViewHolder(viewHolder, position, cursor);
    }

    @Override
    public int getItemViewType(int position) {
        return owner.getCursorItemViewType(position);
    }

    protected RecyclerHeaderCursorAdapterDelegate() {
        // Passes null to the superclass, so no cursor is supplied at construction.
        super(null);
    }
}
