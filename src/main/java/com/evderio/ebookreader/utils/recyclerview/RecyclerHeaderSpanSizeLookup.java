package com.evderio.ebookreader.utils.recyclerview;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Use this class in {@link GridLayoutManager} to make {@link RecyclerHeaderAdapter}
 * span item from left to right.
 */
public class RecyclerHeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    RecyclerHeaderAdapter<?,?,?> adapter;
    GridLayoutManager layoutManager;

    @Override
    public int getSpanSize(int position) {
        // The header row takes layoutManager.getSpanCount() spans and every other row takes exactly one
        // span.
        return adapter.isHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
    }
}
