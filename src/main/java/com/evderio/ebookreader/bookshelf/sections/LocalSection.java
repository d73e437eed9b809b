/*
 * Shows the device's own books as a selectable section with a header, an empty message and one row
 * per book, laid out as grid or list cells according to the current mode. Books come in through
 * setBooks and are read by the base class for id lookup and removal. Item holders get the
 * ActionModeManager, so rows take part in action-mode selection. Each row's popup button opens a
 * menu whose delete and add-to-collections entries go to the Listener.
 */
package com.evderio.ebookreader.bookshelf.sections;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfHeaderViewHolder;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfSelectableViewHolder;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public class LocalSection extends BaseSection {

    /**
     * Adds the add-to-collections hook to the adapter's delete hook.
     */
    public interface Listener extends BookShelfSectionedAdapter.Listener {
        void onAddToCollections(long bookId);
    }

    private List<BookshelfBook> books = new ArrayList<>();
    private Activity activity;
    private Listener listener;
    /**
     * The mode starts as GRID, so getItemView uses the grid cell until setMode is called.
     */
    private BookshelfFragment.Mode mode = BookshelfFragment.Mode.GRID;
    private ActionModeManager actionModeManager;


    @Override
    protected List<BookshelfBook> getBooks() {
        return books;
    }

    /**
     * This turns on the base class selection object, so every local book counts as selected and
     * each position as selectable.
     */
    @Override
    protected boolean isSelectionEnabled() {
        return true;
    }

    public LocalSection(Activity activity, Listener listener, ActionModeManager actionModeManager) {
        super(
                SectionParameters.builder()
                        .headerViewWillBeProvided()
                        .itemViewWillBeProvided()
                        .emptyViewWillBeProvided()
                        .build()
        );

        this.actionModeManager = actionModeManager;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A non-null list is kept by reference, so later removals change the caller's list; null
     * clears whatever list was held until then, which may be one an earlier caller passed in.
     */
    public void setBooks(List<BookshelfBook> list) {
        if (list == null) {
            books.clear();
        } else {
            books = list;
        }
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
        // The mode is read on each inflation, so a mode change only affects item views created
        // afterwards.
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
        return new BookshelfSelectableViewHolder(0, view, actionModeManager);
    }

    @Override
    public void onBindEmptyViewHolder(RecyclerView.ViewHolder holder) {
        EmptyViewHolder localHolder = (EmptyViewHolder) holder;
        localHolder.setEmptyMessage(R.string.bookshelf_list_empty_local);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        BookshelfHeaderViewHolder itemHolder = (BookshelfHeaderViewHolder) holder;
        itemHolder.setTitleRes(R.string.bookshelf_list_header_local);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookshelfSelectableViewHolder itemHolder = (BookshelfSelectableViewHolder) holder;
        final BookshelfBook book = books.get(position);
        itemHolder.bind(book);
        // The click listener is reset on every bind, so a recycled holder opens the menu for the
        // book it now shows.
        itemHolder.content.popupButton.setOnClickListener(v -> showBookMenu(book, v));
    }

    private void showBookMenu(final BookshelfBook book, View anchor) {
        // A fresh menu is built on each tap, anchored to the tapped button.
        final PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(R.menu.popup_book, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> onBookMenuItemClicked(book, popup, item));
        popup.show();
    }

    /**
     * Returns true for the two handled entries after forwarding the book id and closing the menu;
     * any other entry returns false and is left unhandled.
     */
    private boolean onBookMenuItemClicked(BookshelfBook book, PopupMenu popupMenu, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.book_delete:
                listener.onDeleteRequested(book.id);
                popupMenu.dismiss();
                return true;

            case R.id.book_collections:
                listener.onAddToCollections(book.id);
                popupMenu.dismiss();
                return true;

            default:
                return false;
        }
    }
}
