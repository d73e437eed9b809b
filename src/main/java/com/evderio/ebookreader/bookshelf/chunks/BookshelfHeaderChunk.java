/*
 * Provides an optional single header row for a bookshelf section, showing a title, a progress
 * indicator and an empty-results message. The progress and no-results flags are stored so a later
 * bind restores them, and a change is also pushed straight to the last bound holder. The row
 * exists only while setEnabled(true) is in effect.
 */
package com.evderio.ebookreader.bookshelf.chunks;

import android.content.Context;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfHeaderViewHolder;
import com.evderio.ebookreader.utils.adapters.AdapterChunk;

public class BookshelfHeaderChunk implements AdapterChunk<RecyclerView.ViewHolder> {
    /**
     * Last holder this chunk was bound to; the setters update it directly, and it stays null until
     * the first bind.
     */
    private BookshelfHeaderViewHolder mHolder = null;
    private @StringRes int mTitle;
    private @StringRes int mEmptyResults;
    private boolean mEnabled = false;
    private boolean mProgress = false;
    private boolean mNoResults = false;

    public BookshelfHeaderChunk(@StringRes int title, @StringRes int emptyResults) {
        mTitle = title;
        mEmptyResults = emptyResults;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.viewholder_bookshelf_header;
    }

    @Override
    public long getItemId(int position) {
        // There is at most one header row, so a constant id is enough.
        return 0;
    }

    @Override
    public int getItemCount() {
        // Zero or one row: disabling removes the header from the count without discarding its
        // stored flags.
        return mEnabled ? 1 : 0;
    }

    @Override
    public boolean isSelectable(int position) {
        return false;
    }

    @Override
    public int getSelectableItemsCount() {
        return 0;
    }

    @Override
    public int getGridSpanSize(int position, int maxSpanSize) {
        // Spans the full row width in grid mode.
        return maxSpanSize;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The flags are reapplied on each bind because the holder may have been recycled while
        // they changed; title and message strings are resolved from the holder's context.
        mHolder = (BookshelfHeaderViewHolder) holder;
        mHolder.showProgress(mProgress);
        mHolder.showNoResults(mNoResults);
        if (mHolder != null) {
            Context context = mHolder.itemView.getContext();
            mHolder.setTitle(context.getString(mTitle));
            mHolder.setEmptyResults(context.getString(mEmptyResults));
        }
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setProgress(boolean enabled) {
        mProgress = enabled;
        if (mHolder != null) {
            mHolder.showProgress(enabled);
        }
    }

    public void setNoResults(boolean enabled) {
        mNoResults = enabled;
        if (mHolder != null) {
            mHolder.showNoResults(enabled);
        }
    }

    /**
     * Unlike the other setters this value is not stored, so it only affects the currently bound
     * holder and is not reapplied on a later bind.
     */
    public void showTitle(boolean show) {
        if (mHolder != null) {
            mHolder.showTitle(show);
        }
    }
}
