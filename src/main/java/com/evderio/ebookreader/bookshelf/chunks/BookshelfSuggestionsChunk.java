/*
 * Binds rows for suggested books as one segment of a chunked RecyclerView adapter, using the same
 * non-selectable holders as the store-book segment. Each bind builds a popup menu whose single
 * handled action opens the book's store page; tapping either the row or its popup button shows it.
 * Rows take one grid cell, are never selectable, and pick list or grid layout from the mode set
 * through setMode.
 */
package com.evderio.ebookreader.bookshelf.chunks;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.MenuInflater;
import android.widget.PopupMenu;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfNonSelectableViewHolder;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.adapters.ListAdapterChunk;

public class BookshelfSuggestionsChunk extends ListAdapterChunk<BookshelfBook, RecyclerView.ViewHolder> {
    private BookshelfFragment.Mode mMode;

    @Override
    public void onBindViewHolderItem(RecyclerView.ViewHolder holder, BookshelfBook model) {
        Context context = holder.itemView.getContext();

        BookshelfNonSelectableViewHolder castedHolder = (BookshelfNonSelectableViewHolder) holder;
        castedHolder.bind(model);

        // The menu is built per bind and anchored to the popup button, so each recycled row gets
        // one tied to its current model.
        PopupMenu popup = new PopupMenu(context, castedHolder.base.popup);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_book_suggestion, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.book_suggestion_details:
                    // The store address is derived from the model's numeric id.
                    MainActivity.startStore(context, EbooksComUrls.storeBook(model.id));
                    popup.dismiss();
                    return true;

                default:
                    return false;
            }
        });

        castedHolder.itemView.setOnClickListener(view -> {
            popup.show();
        });
        castedHolder.base.popup.setOnClickListener(view -> {
            popup.show();
        });
    }

    @Override
    public int getItemViewType(int position) {
        // These are the same view types as the store-book chunk, so both segments share holder
        // layouts; a null mode selects grid.
        return mMode == BookshelfFragment.Mode.LIST
                ? R.id.viewholder_bookshelf_nonsel_list
                : R.id.viewholder_bookshelf_nonsel_grid;
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the book id rather than the position.
        return getItem(position).id;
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
        return false;
    }

    @Override
    public int getSelectableItemsCount() {
        return 0;
    }
}
