/*
 * Supplies the bookshelf rows for books from the online store as one segment of a chunked
 * RecyclerView adapter. Each bind builds a fresh popup menu for the row that either opens the
 * book's store page or queues a download. Queueing marks the model QUEUED, updates the shared
 * download state, rebinds the row and drops the download entry. The layout variant comes from the
 * mode set through setMode, and rows are never selectable.
 */
package com.evderio.ebookreader.bookshelf.chunks;

import android.content.Context;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.view.MenuInflater;

import com.evderio.ebookreader.BooksStateManager;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfNonSelectableViewHolder;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.db.models.DownloadingState;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.adapters.ListAdapterChunk;

import rx.Observable;
import rx.schedulers.Schedulers;

public class BookshelfEbooksChunk extends ListAdapterChunk<BookshelfBook, RecyclerView.ViewHolder> {
    /**
     * Layout mode; while it is still null before setMode is called, getItemViewType falls through
     * to the grid type.
     */
    private BookshelfFragment.Mode mMode;

    @Override
    public void onBindViewHolderItem(RecyclerView.ViewHolder holder, BookshelfBook model) {
        Context context = holder.itemView.getContext();

        BookshelfNonSelectableViewHolder castedHolder = (BookshelfNonSelectableViewHolder) holder;
        castedHolder.bind(model);

        // A new menu is built on every bind and anchored to the row's popup button, so its
        // listener closes over this bind's model and holder, and a recycled row gets its own menu.
        PopupMenu popup = new PopupMenu(context, castedHolder.base.popup);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_ebooks_book, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {

                case R.id.book_suggestion_details:
                    MainActivity.startStore(context, EbooksComUrls.storeBook(model.id));
                    popup.dismiss();
                    return true;

                case R.id.book_suggestion_download:

                    // Scheduling runs off the main thread on the computation scheduler, with the
                    // account id read from preferences at click time; the UI update below does not
                    // wait for it.
                    Observable.fromCallable(() -> {
                        GetBooksService.scheduleEbooksCom(context, model.id, EbookReaderPrefs.Accounts.getEbooksComAccountId());
                        return null;
                    })
                            .subscribeOn(Schedulers.computation())
                            .subscribe();

                    // The model and row switch to queued, and the shared download state switches
                    // to DOWNLOADING, right away rather than after the service call, so the row
                    // reflects the request immediately.
                    model.itemState = BookshelfBook.ItemState.QUEUED;
                    BooksStateManager.updateState(context, EbooksComBook.Id.fromString(model.uniqueId), DownloadingState.DOWNLOADING, null);
                    castedHolder.bind(model);

                    // Removes the download entry from this same menu object, so showing it again
                    // from this row offers only details.
                    hideDownloadItemIfNeeded(popup, model);

                    return true;

                default:
                    return false;
            }
        });

        // Applies the same rule at bind time, so a row bound with an already queued model never
        // shows download.
        hideDownloadItemIfNeeded(popup, model);

        // A tap on the row and a tap on its popup button both open the same menu instance.
        castedHolder.itemView.setOnClickListener(view -> {
            popup.show();
        });
        castedHolder.base.popup.setOnClickListener(view -> {
            popup.show();
        });
    }

    private void hideDownloadItemIfNeeded(PopupMenu popup, BookshelfBook model) {
        if (model.itemState == BookshelfBook.ItemState.QUEUED) {
            popup.getMenu().removeItem(R.id.book_suggestion_download);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Resource ids double as view types; for example LIST yields the non-selectable list
        // holder, while GRID or an unset mode yields the grid one.
        return mMode == BookshelfFragment.Mode.LIST
                ? R.id.viewholder_bookshelf_nonsel_list
                : R.id.viewholder_bookshelf_nonsel_grid;
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the book's own id, not its position, so it follows the book when the
        // list changes.
        return getItem(position).id;
    }

    @Override
    public int getGridSpanSize(int position, int maxSpanSize) {
        // Each book takes one grid cell.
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
