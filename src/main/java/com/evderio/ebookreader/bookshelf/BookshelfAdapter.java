/*
 * Shows the bookshelf in one RecyclerView as three sections, each a header chunk followed by a
 * content chunk: local books from a cursor, ebooks books, and suggestions. The public setters
 * replace a section's data and then update its header's enabled, progress and no-results flags.
 * After each change they refresh the whole list. The order of addChunk calls in the constructor
 * fixes the on-screen order of the sections. onCreateViewHolder chooses the view holder class from
 * the view type id, and grid layouts get their span sizes from the composite adapter.
 */
package com.evderio.ebookreader.bookshelf;

import android.app.Activity;
import android.database.Cursor;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewGroup;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.chunks.BookshelfEbooksChunk;
import com.evderio.ebookreader.bookshelf.chunks.BookshelfHeaderChunk;
import com.evderio.ebookreader.bookshelf.chunks.BookshelfLocalChunk;
import com.evderio.ebookreader.bookshelf.chunks.BookshelfSuggestionsChunk;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfHeaderViewHolder;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfNonSelectableViewHolder;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfSelectableViewHolder;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.evderio.ebookreader.utils.adapters.CompositeAdapter;

import java.util.List;

import rx.functions.Action1;

public class BookshelfAdapter extends CompositeAdapter<RecyclerView.ViewHolder> {
    /**
     * Each header chunk takes a title string resource and an empty-section message resource.
     */
    private BookshelfHeaderChunk mLocalHeaderChunk = new BookshelfHeaderChunk(
            R.string.bookshelf_list_header_local,
            R.string.bookshelf_list_empty_local);
    private BookshelfHeaderChunk mEbooksHeaderChunk = new BookshelfHeaderChunk(
            R.string.bookshelf_list_header_ebooks,
            R.string.bookshelf_list_empty_ebooks);
    private BookshelfEbooksChunk mEbooksChunk = new BookshelfEbooksChunk();
    private BookshelfHeaderChunk mSuggestionsHeaderChunk = new BookshelfHeaderChunk(
            R.string.bookshelf_list_header_suggestions,
            R.string.bookshelf_list_empty_suggestions);
    private BookshelfSuggestionsChunk mSuggestionsChunk = new BookshelfSuggestionsChunk();
    /**
     * Created in the constructor rather than at declaration because it needs the delete action.
     */
    private BookshelfLocalChunk mLocalChunk;
    private ActionModeManager mActionModeManager;

    public BookshelfAdapter(Activity activity,
                            ActionModeManager actionModeManager,
                            BookshelfFragment.Mode mode,
                            Action1<Long> deleteLocalAction) {
        super();
        mLocalChunk = new BookshelfLocalChunk(deleteLocalAction);
        mActionModeManager = actionModeManager;
        // Must follow the assignment of mLocalChunk, since setMode calls mLocalChunk.setMode and
        // would hit null earlier.
        setMode(mode);
        mLocalChunk.setActivity(activity);
        // Positions follow this order: local header, local books, ebooks header, ebooks books,
        // suggestions header, suggestions.
        addChunk(mLocalHeaderChunk);
        addChunk(mLocalChunk);
        addChunk(mEbooksHeaderChunk);
        addChunk(mEbooksChunk);
        addChunk(mSuggestionsHeaderChunk);
        addChunk(mSuggestionsChunk);

        // The ebooks section starts with no data and a disabled header.
        hideEbooksBook();
    }

    //region Public methods

    public void setMode(BookshelfFragment.Mode mode) {
        mLocalChunk.setMode(mode);
        mSuggestionsChunk.setMode(mode);
        mEbooksChunk.setMode(mode);
    }

    public void setLocalBooks(Cursor data) {
        if (mLocalChunk != null) {
            mLocalChunk.swapCursor(data);
            mLocalHeaderChunk.setEnabled(true);
            // isClosed is tested before getCount, so a null or closed cursor counts as empty
            // without being queried.
            boolean empty = data == null || data.isClosed() || data.getCount() == 0;
            mLocalHeaderChunk.setNoResults(empty);
            notifyDataSetChanged();
        }
    }

    public void showLocalTitle(boolean visible) {
        mLocalHeaderChunk.showTitle(visible);
    }

    public void hideSuggestions() {
        // Clearing the data and disabling the header removes the whole suggestions section.
        mSuggestionsChunk.setData(null);
        mSuggestionsHeaderChunk.setEnabled(false);
        notifyDataSetChanged();
    }

    public void showSuggestionsProgress() {
        mSuggestionsChunk.setData(null);
        mSuggestionsHeaderChunk.setEnabled(true);
        mSuggestionsHeaderChunk.setProgress(true);
        // The no-results flag is cleared while loading.
        mSuggestionsHeaderChunk.setNoResults(false);
        notifyDataSetChanged();
    }

    public void setSuggestions(List<BookshelfBook> data) {
        mSuggestionsChunk.setData(data);
        mSuggestionsHeaderChunk.setEnabled(true);
        mSuggestionsHeaderChunk.setProgress(false);
        // For example, an empty list leaves the header enabled with progress off and no-results
        // on.
        mSuggestionsHeaderChunk.setNoResults(data == null || data.isEmpty());
        notifyDataSetChanged();
    }

    public void setEbooksBook(List<BookshelfBook> data) {
        mEbooksChunk.setData(data);
        boolean empty = data == null || data.isEmpty();
        // A null or empty list leaves the ebooks header disabled; a non-empty one enables it.
        mEbooksHeaderChunk.setEnabled(!empty);
        mEbooksHeaderChunk.setProgress(empty);
        notifyDataSetChanged();
    }

    public void hideEbooksBook() {
        mEbooksChunk.setData(null);
        mEbooksHeaderChunk.setEnabled(false);
        notifyDataSetChanged();
    }

    public void showEbooksBookProgress() {
        mEbooksChunk.setData(null);
        mEbooksHeaderChunk.setEnabled(true);
        mEbooksHeaderChunk.setProgress(true);
        notifyDataSetChanged();
    }

    public void setEbooksBookState(EbooksComBook.Id bookId) {
        notifyDataSetChanged();
    }

    public Cursor getLocalBooksCursor() {
        return mLocalChunk.getCursor();
    }

    //endregion

    public int getPositionInChunk(int position) {
        // Converts an adapter-wide position into the index inside its own chunk through
        // CompositeAdapter.getChunkPosition.
        return getChunkPosition(position).position;
    }

    //region RecyclerView.Adapter methods

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        // View types are resource ids. Only selectable holders receive the action mode manager,
        // and any other id throws.
        if (viewType == R.id.viewholder_bookshelf_header) {
            holder = BookshelfHeaderViewHolder.create(parent);
        } else if (viewType == R.id.viewholder_bookshelf_sel_list
                || viewType == R.id.viewholder_bookshelf_sel_grid) {
            holder = BookshelfSelectableViewHolder.create(viewType, parent, mActionModeManager);
        } else if (viewType == R.id.viewholder_bookshelf_nonsel_list
                || viewType == R.id.viewholder_bookshelf_nonsel_grid) {
            holder = BookshelfNonSelectableViewHolder.create(viewType, parent);
        } else {
            throw new IllegalArgumentException("This adapter doesn't support passed view type.");
        }

        return holder;
    }

    //endregion

    public GridLayoutManager wrapGridLayoutManager(GridLayoutManager original, int columnCount) {
        // Installs the composite adapter's span lookup for the given column count and returns the
        // same manager so the call can be chained.
        original.setSpanSizeLookup(getGridSpanSizeLookup(columnCount));
        return original;
    }
}
