/*
 * Shows one account's ebooks as a bookshelf section under a fixed header, inflating grid or list
 * rows according to the current mode. The owner supplies data through setBooks and setMode.
 * Binding gives each row its own popup menu, opened by tapping either the row or its menu button.
 * Choosing download starts an import off the main thread, marks the book queued and downloading,
 * rebinds the row and drops the download entry. Choosing details opens the book's web page.
 */
package com.evderio.ebookreader.bookshelf.sections;

import android.content.Context;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.ebookreader.BooksStateManager;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfHeaderViewHolder;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfNonSelectableViewHolder;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.db.models.DownloadingState;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.ui.MainActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

public class AccountSection extends BaseSection {

    /**
     * Rows in display order. bindItemViewHolder indexes this list by position, and getItemCount
     * reports its size, so the two stay in step.
     */
    private List<BookshelfBook> books;
    private BookshelfFragment.Mode mode;

    public AccountSection() {
        super(SectionParameters.a()
                .b()
                .a()
                .c()
                .e());

        books = new ArrayList<>();
        mode = BookshelfFragment.Mode.GRID;
    }

    public void setMode(BookshelfFragment.Mode mode) {
        this.mode = mode;
    }

    public void setBooks(List<BookshelfBook> books) {
        // A non-null list is kept by reference, not copied. Null instead empties the list held
        // now, which may be one an earlier caller passed in.
        if (books != null) {
            this.books = books;
        } else {
            this.books.clear();
        }
    }

    @Override
    protected List<BookshelfBook> getBooks() {
        return this.books;
    }

    @Override
    public int getItemCount() {
        return this.books.size();
    }

    @Override
    public View createHeaderView(ViewGroup parent) {
        final Context context = parent.getContext();
        return LayoutInflater.from(context)
                .inflate(R.layout.holder_bookshelf_header, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder createHeaderViewHolder(View view) {
        return new BookshelfHeaderViewHolder(view);
    }

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        ((BookshelfHeaderViewHolder) holder).setTitle(R.string.bookshelf_list_header_ebooks);
    }

    @Override
    public View createItemView(ViewGroup parent) {
        // LIST chooses the list row layout. GRID and any other mode fall back to the grid layout,
        // and the mode is read only when a view is inflated.
        final int layoutRes = this.mode == BookshelfFragment.Mode.LIST ? R.layout.item_book_list : R.layout.item_book_grid;
        final Context context = parent.getContext();

        return LayoutInflater.from(context)
                .inflate(layoutRes, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(View view) {
        return new BookshelfNonSelectableViewHolder(R.id.viewholder_bookshelf_nonsel_list, view);
    }

    @Override
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final BookshelfBook book = books.get(position);

        final BookshelfNonSelectableViewHolder bookshelfHolder = (BookshelfNonSelectableViewHolder) holder;;
        bookshelfHolder.bind(book);

        // Creating popup menu for item
        final PopupMenu popupMenu = new PopupMenu(context, bookshelfHolder.bookViews.menuButton);
        // A fresh menu is built on each bind, so an item that updateMenu removes is gone only from
        // this row's current menu.
        popupMenu.getMenuInflater().inflate(R.menu.popup_ebooks_book, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuItem -> handleMenuItem(context, book, bookshelfHolder, popupMenu, menuItem));
        
        // The new menu starts with every item inflated, so rebinding a queued book has to hide the
        // download entry again.
        updateMenu(popupMenu, book);

        // Tapping the row and tapping the menu button both open the same popup.
        bookshelfHolder.itemView.setOnClickListener(view -> onItemClick(popupMenu, view));
        bookshelfHolder.bookViews.menuButton.setOnClickListener(view -> onMenuButtonClick(popupMenu, view));
    }

    private boolean handleMenuItem(Context context, BookshelfBook book, BookshelfNonSelectableViewHolder holder,
                                   PopupMenu popupMenu, MenuItem menuItem) {
        // Returning true tells PopupMenu the click was handled. Any other id falls through to
        // false.
        switch (menuItem.getItemId()) {
            case R.id.book_suggestion_download:
                // Scheduling runs on the computation scheduler, off the UI thread, while the steps
                // below update the row at once without waiting for it.
                Observable.fromCallable(() -> downloadBook(context, book))
                        .subscribeOn(Schedulers.computation())
                        .subscribe();

                book.itemState = BookshelfBook.ItemState.QUEUED;
                // The shared state is set to DOWNLOADING under the id built from ebooksComId,
                // while the row itself is marked QUEUED.
                BooksStateManager.setBookState(context, EbooksComBook.Id.of(book.ebooksComId), DownloadingState.DOWNLOADING, null);
                // Rebinding and updating the menu make the row show the queued state and drop the
                // download entry without waiting for a fresh data load.
                holder.bind(book);
                updateMenu(popupMenu, book);
                return true;
            case R.id.book_suggestion_details:
                MainActivity.openUrl(context, EbooksComUrls.getBookDetailsUrl(book.id, book.title, book.author));
                popupMenu.dismiss();
                return true;
        }

        return false;
    }

    /**
     * Returns null only to fit the Callable that Observable.fromCallable takes. The real work is
     * the scheduling call.
     */
    private static Object downloadBook(Context context, BookshelfBook book) throws Exception {
        GetBooksService.scheduleEbooksComImport(context, book.id, EbookReaderPrefs.Accounts.getCurrentAccount());
        return null;
    }

    private static void onItemClick(PopupMenu popupMenu, View view) {
        popupMenu.show();
    }

    private static void onMenuButtonClick(PopupMenu popupMenu, View view) {
        popupMenu.show();
    }

    @Override
    public View createProgressView(ViewGroup parent) {
        final Context context = parent.getContext();

        return LayoutInflater.from(context)
                .inflate(R.layout.bookshelf_item_view_progress, parent, false);
    }

    private void updateMenu(PopupMenu menu, BookshelfBook book) {
        if (book.itemState == BookshelfBook.ItemState.QUEUED) {
            menu.getMenu().removeItem(R.id.book_suggestion_download);
        }
    }
}
