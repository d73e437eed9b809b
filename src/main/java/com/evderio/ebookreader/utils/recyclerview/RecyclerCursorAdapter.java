package com.evderio.ebookreader.utils.recyclerview;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a Cursor. A null cursor shows no rows. The adapter never
 * closes a cursor: the loader that made it does.
 */
public abstract class RecyclerCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    public RecyclerCursorAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Called with the cursor already moved to the row of position.
     */
    public abstract void onBindViewHolder(VH holder, int position, Cursor cursor);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (cursor.moveToPosition(position)) {
            onBindViewHolder(holder, position, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    /**
     * The "_id" of the row at position, or -1 when the cursor has no such column.
     */
    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        int idIndex = cursor.getColumnIndex("_id");
        return (idIndex >= 0) ? cursor.getLong(idIndex) : -1;
    }

    /**
     * The row id at position, as getItemId.
     */
    public long getItem(int position) {
        return getItemId(position);
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Shows the rows of newCursor and returns the previous cursor, not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return oldCursor;
    }

    public void setCursor(Cursor newCursor) {
        swapCursor(newCursor);
    }
}
