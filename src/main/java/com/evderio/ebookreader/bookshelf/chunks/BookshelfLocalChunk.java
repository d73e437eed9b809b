/*
 * Binds rows for books stored on the device, read from a database cursor, as one segment of a
 * chunked RecyclerView adapter. Each bind maps the current cursor row into a book model and wires
 * the row's popup button to a menu. That menu either adds the book to collections or hands its id
 * to the delete action given at construction. Every row counts as selectable, and the layout
 * variant follows the mode set through setMode.
 */
package com.evderio.ebookreader.bookshelf.chunks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import androidx.recyclerview.widget.RecyclerView;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfSelectableViewHolder;
import com.evderio.ebookreader.collections.AddToCollectionsActivity;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.utils.UtilsCollections;
import com.evderio.ebookreader.utils.adapters.CursorAdapterChunk;

import rx.functions.Action1;

public class BookshelfLocalChunk extends CursorAdapterChunk<RecyclerView.ViewHolder> {
    private BookshelfFragment.Mode mMode;
    /**
     * Activity passed to the collections screen; it is null until setActivity is called, and the
     * menu passes whatever is stored at click time.
     */
    private Activity mActivity = null;
    /**
     * Callback receiving the id of the book to delete; it may be null, in which case delete only
     * closes the menu.
     */
    private Action1<Long> mDeleteLocalAction;

    public BookshelfLocalChunk(Action1<Long> deleteLocalAction) {
        super();
        mDeleteLocalAction = deleteLocalAction;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        Context context = holder.itemView.getContext();

        BookshelfSelectableViewHolder castedHolder = (BookshelfSelectableViewHolder) holder;
        // The model is built from the cursor's current row during bind, so the click handlers
        // below use this snapshot and never read the cursor.
        BookshelfBook model = BooksContract.mapBookshelfBookFromCursor(context, cursor);
        castedHolder.bind(model);

        castedHolder.base.popup.setOnClickListener(v -> {
            // Here the menu is created only when the button is clicked, a new one per click,
            // anchored to the clicked view.
            PopupMenu popup = new PopupMenu(context, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.popup_book, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {

                    case R.id.book_collections:
                        // The collections screen receives a one-element list holding this book's
                        // id.
                        AddToCollectionsActivity.start(mActivity,
                                UtilsCollections.arrayListOf(new Long[]{model.id})
                        );
                        popup.dismiss();
                        return true;

                    case R.id.book_delete:
                        if (mDeleteLocalAction != null) {
                            mDeleteLocalAction.call(model.id);
                        }
                        popup.dismiss();
                        return true;

                    default:
                        return false;
                }
            });

            popup.show();
        });
    }

    @Override
    public int getItemViewType(int position) {
        // An unset mode also falls back to the grid view type.
        return mMode == BookshelfFragment.Mode.LIST
                ? R.id.viewholder_bookshelf_sel_list
                : R.id.viewholder_bookshelf_sel_grid;
    }

    @Override
    public int getGridSpanSize(int position, int maxSpanSize) {
        return 1;
    }

    public void setMode(BookshelfFragment.Mode mode) {
        mMode = mode;
    }


    @Override
    public boolean isSelectable(int position) {
        return true;
    }

    @Override
    public int getSelectableItemsCount() {
        // Since every row is selectable, the selectable count equals the row count.
        return getItemCount();
    }
}
