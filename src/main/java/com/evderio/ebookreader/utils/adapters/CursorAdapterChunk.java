/*
 * Supplies a chunk's rows from an Android Cursor. The item count is the cursor's row count, and
 * binding moves the cursor to the chunk index before handing it to the subclass's bindCursor. View
 * type and span size are still left to subclasses.
 */
package com.evderio.ebookreader.utils.adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorAdapterChunk<VH extends RecyclerView.ViewHolder> implements AdapterChunk<VH> {
//----------------------------------------------------------------------------------------------------------------------

    private Cursor cursor = null;

    /**
     * The previous cursor is not closed here, so it stays owned by the caller. A null cursor makes
     * the chunk report zero items.
     */
    public void swapCursor(final Cursor cursor) {
        this.cursor = cursor;
    }

//----------------------------------------------------------------------------------------------------------------------

    public abstract void bindCursor(VH holder, Cursor cursor);

    @Override
    public void bindViewHolder(final VH viewHolder, final int index) {
        // Nothing is bound for a closed cursor, so the holder keeps whatever it showed before.
        if (!cursor.isClosed()) {
            cursor.moveToPosition(index);
            bindCursor(viewHolder, cursor);
        }
    }

    @Override
    public int getItemCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int index) {
        cursor.moveToPosition(index);
        final int id_idx = cursor.getColumnIndex("_id");
        // Gives -1 when the cursor has no _id column, for example when the projection leaves it
        // out.
        return (id_idx >= 0) ? cursor.getLong(id_idx) : -1;
    }

//----------------------------------------------------------------------------------------------------------------------

}
