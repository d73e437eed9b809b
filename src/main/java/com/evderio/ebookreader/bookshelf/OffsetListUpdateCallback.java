/*
 * Shifts the positions in list change reports before passing them to an adapter whose items start
 * after some leading rows. The adapter and offset fields have no constructor and must be assigned
 * before any callback arrives.
 */
package com.evderio.ebookreader.bookshelf;

import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

// Forwards list updates to the adapter with positions shifted by offset.
class OffsetListUpdateCallback implements ListUpdateCallback
{
    RecyclerView.Adapter adapter;
    int offset;

    @Override
    public void onInserted(int position, int count)
    {
        adapter.notifyItemRangeInserted(offsetPosition(position), count);
    }

    @Override
    public void onRemoved(int position, int count)
    {
        adapter.notifyItemRangeRemoved(offsetPosition(position), count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition)
    {
        adapter.notifyItemMoved(offsetPosition(fromPosition), offsetPosition(toPosition));
    }

    @Override
    public void onChanged(int position, int count, Object payload)
    {
        adapter.notifyItemRangeChanged(offsetPosition(position), count, payload);
    }

    /**
     * Counts pass through unchanged. For example, with offset 1, an insert of 3 items at position
     * 0 notifies rows 1 to 3.
     */
    int offsetPosition(int position)
    {
        return offset + position;
    }
}
