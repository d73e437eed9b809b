/*
 * Base for a one-row section header that holds a title, a count and a visibility flag.
 * getItemCount is 1 while the header is visible and 0 after hide(). show() and hide() only flip
 * the flag and do not notify anything. onBindViewHolder remembers the last holder it bound, so
 * setCount can push a new count into that view at once. Before the first bind, the count is only
 * stored and is applied at the next bind.
 */
package com.evderio.ebookreader.getbooks.models;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.getbooks.holders.DownloadsHeaderViewHolder;
import com.evderio.ebookreader.utils.adapters.AdapterChunk;

import java8.util.Optional;

public abstract class DownloadsHeaderChunk implements AdapterChunk<RecyclerView.ViewHolder> {

    private boolean visible = true;
    private String title = "";
    private int count = 0;
    private Optional<DownloadsHeaderViewHolder> viewHolder = Optional.empty();

    public DownloadsHeaderChunk(String title) {
        this.title = title;
    }

    @Override
    public int getSpanSize(int position, int maxSpanSize) {
        // Takes the full span so the header fills a whole grid row.
        return maxSpanSize;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DownloadsHeaderViewHolder vh = (DownloadsHeaderViewHolder) holder;

        viewHolder = Optional.of(vh);

        vh.setHeader(title);
        vh.setQuantity(count);
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public int getFooterCount() {
        return 0;
    }

    @Override
    public boolean isSticky(int position) {
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Subclasses return their own fixed id in place of this default.
        return 0;
    }

    public void hide() {
        visible = false;
    }

    public void setCount(int qty) {
        count = qty;

        viewHolder.ifPresent(vh -> applyCount(qty, vh));
    }

    private static void applyCount(int qty, DownloadsHeaderViewHolder vh) {
        vh.setQuantity(qty);
    }

    public void show() {
        visible = true;
    }
}
