/*
 * Shows suggested books as a non-selectable section that can show a loading or empty state, and
 * whose rows open a menu leading to the book's store page. The adapter sets its visibility and
 * state and hands books in through setSuggestionBooks. The mode picks a grid or list cell for item
 * views inflated later. Unlike the local section it provides a loading view, and each bound row
 * builds its own popup menu, shown from either a row tap or the popup button.
 */
package com.evderio.ebookreader.bookshelf.sections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfHeaderViewHolder;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfNonSelectableViewHolder;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.ui.MainActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsSection extends BaseSection {

    private List<BookshelfBook> books = new ArrayList<>();
    private BookshelfFragment.Mode mode = BookshelfFragment.Mode.GRID;

    /**
     * Null installs a new empty list rather than clearing the current one, leaving any list passed
     * in earlier untouched; a non-null list is kept by reference.
     */
    public void setSuggestionBooks(List<BookshelfBook> list) {
        if (list == null) {
            books = new ArrayList<>();
        } else {
            books = list;
        }
    }

    @Override
    protected List<BookshelfBook> getBooks() {
        return books;
    }

    /**
     * Declaring a loading view alongside the header, item and empty views lets the adapter show
     * this section in LOADING state.
     */
    public SuggestionsSection() {
        super(
                SectionParameters.builder()
                        .headerViewWillBeProvided()
                        .itemViewWillBeProvided()
                        .loadingViewWillBeProvided()
                        .emptyViewWillBeProvided()
                        .build()
        );
    }

    public void setMode(BookshelfFragment.Mode mode) {
        this.mode = mode;
    }

    @Override
    public int getContentItemsTotal() {
        return books.size();
    }

    @Override
    public View getEmptyView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bookshelf_section_empty, parent, false);
    }

    @Override
    public View getHeaderView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_bookshelf_header, parent, false);
    }

    @Override
    public View getItemView(ViewGroup parent) {
        int layoutId = (mode == BookshelfFragment.Mode.LIST) ? R.layout.item_book_list : R.layout.item_book_grid;
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    @Override
    public RecyclerView.ViewHolder getEmptyViewHolder(View view) {
        return new EmptyViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new BookshelfHeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new BookshelfNonSelectableViewHolder(0, view);
    }

    @Override
    public View getLoadingView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.bookshelf_item_view_progress, parent, false);
    }

    @Override
    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
        EmptyViewHolder localHolder = (EmptyViewHolder) holder;
        localHolder.setEmptyMessage(R.string.bookshelf_list_empty_suggestions);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        Context context = holder.itemView.getContext();
        BookshelfHeaderViewHolder itemHolder = (BookshelfHeaderViewHolder) holder;
        // The title string is resolved from the holder's context and passed as text rather than as
        // a resource id.
        itemHolder.setTitleText(context.getString(R.string.bookshelf_list_header_suggestions));
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        final BookshelfBook book = books.get(position);

        BookshelfNonSelectableViewHolder itemHolder = (BookshelfNonSelectableViewHolder) holder;
        itemHolder.bind(book);
        // A new menu is built on every bind and captured by both click listeners, so rebinding a
        // recycled holder replaces the menu with one for the new book.
        final PopupMenu popupMenu = new PopupMenu(context, itemHolder.content.popupButton);
        popupMenu.getMenuInflater().inflate(R.menu.popup_book_suggestion, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> onBookMenuItemClicked(context, book, popupMenu, item));
        // A row tap and a button tap both show the same menu; the view argument is not used.
        itemHolder.itemView.setOnClickListener(view -> showMenuOnRowClick(popupMenu, view));
        itemHolder.content.popupButton.setOnClickListener(view -> showMenuOnButtonClick(popupMenu, view));
    }


    private static void showMenuOnButtonClick(PopupMenu popupMenu, View view) {
        popupMenu.show();
    }

    private static void showMenuOnRowClick(PopupMenu popupMenu, View view) {
        popupMenu.show();
    }

    /**
     * Only the details entry is handled: it opens the store URL built from the book's id, title
     * and publisher, closes the menu and returns true; anything else returns false.
     */
    private static boolean onBookMenuItemClicked(Context context, BookshelfBook book, PopupMenu popupMenu, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.book_suggestion_details:
                MainActivity.openStoreUrl(context, EbooksComUrls.buildBookUrl(book.id, book.title, book.publisher));
                popupMenu.dismiss();
                return true;

            default:
                return false;
        }
    }

}
