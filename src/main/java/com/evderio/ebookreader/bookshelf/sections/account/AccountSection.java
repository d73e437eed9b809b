/*
 * Shows the current account's books as one section of a sectioned RecyclerView, with its header,
 * item and loading views all inflated here. Each bound row gets its own popup menu, and the menu's
 * download entry hands the book to the presenter. The presenter either queues a single format at
 * once or calls back showTypeDialog, and the user's choice returns through downloadBook. After
 * queueing, the presenter calls refresh, which redraws the whole adapter. The book list and the
 * grid/list mode are set from outside through setBooks and setMode.
 */
package com.evderio.ebookreader.bookshelf.sections.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.sections.BaseSection;
import com.evderio.ebookreader.bookshelf.sections.TypeDialog;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfHeaderViewHolder;
import com.evderio.ebookreader.bookshelf.viewholders.BookshelfNonSelectableViewHolder;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.BookshelfBook;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

public class AccountSection extends BaseSection implements AccountSectionContract.AccountSectionView {
  private AccountSectionPresenter presenter;
  private TypeDialog typeDialog;

  private List<BookshelfBook> books;
  /**
   * Adapter that holds this section; refresh notifies all of it, not only this section's rows.
   */
  private RecyclerView.Adapter adapter;
  /**
   * Read only when an item view is inflated, so setMode changes only rows created afterwards;
   * starts as GRID.
   */
  private BookshelfFragment.Mode mode;

  public AccountSection(final Context context, RecyclerView.Adapter adapter) {
    super(SectionParameters.builder()
      .headerViewWillBeProvided()
      .itemViewWillBeProvided()
      .loadingViewWillBeProvided()
      .build());

    this.adapter = adapter;
    this.presenter = new AccountSectionPresenter(context, this);
    this.typeDialog = new TypeDialog(context);

    books = new ArrayList<>();
    mode = BookshelfFragment.Mode.GRID;
  }

  /**
   * Removes the download entry when no format of the book is downloadable, meaning every info is
   * queued or downloaded; a book with no infos also loses the entry, since findFirst then finds
   * nothing.
   */
  private void hideSuggestionDownload(final PopupMenu popupMenu, final BookshelfBook b) {
    Optional<BookshelfBook.ItemState> downloadableState = StreamSupport.stream(b.bookInfos)
      .map(AccountSection::getItemState)
      .filter(AccountSection::isDownloadable)
      .findFirst();

    if (!downloadableState.isPresent()) {
      popupMenu.getMenu().removeItem(R.id.book_suggestion_download);
    }
  }

  private static BookshelfBook.ItemState getItemState(BookshelfBook.TypedBookInfo t) {
    return t.state;
  }

  /**
   * Any state other than QUEUED and DOWNLOADED counts, so a format in ERROR can be downloaded
   * again.
   */
  private static boolean isDownloadable(BookshelfBook.ItemState s) {
    return s != BookshelfBook.ItemState.QUEUED && s != BookshelfBook.ItemState.DOWNLOADED;
  }

  /**
   * Returns false for any other item so the click is not consumed; for the download entry the row
   * is rebound with b before the presenter picks a format.
   */
  private boolean handleDownloadMenuItem(final BookshelfNonSelectableViewHolder holder, final BookshelfBook b, final MenuItem item) {
    if (item.getItemId() != R.id.book_suggestion_download) {
      return false;
    }

    holder.bind(b);
    presenter.downloadDefault(b);
    return true;
  }

  private static void onItemViewClick(final PopupMenu popupMenu, final View view) {
    popupMenu.show();
  }

  private static void onAnchorClick(final PopupMenu popupMenu, final View view) {
    popupMenu.show();
  }

  private void downloadBook(final BookshelfBook b, final Book.Type type) {
    presenter.download(b, type);
  }

  @Override
  public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
    BookshelfHeaderViewHolder header = (BookshelfHeaderViewHolder) holder;
    header.setTitleRes(R.string.bookshelf_list_header_ebooks);
  }

  @Override
  public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    Context ctx = holder.itemView.getContext();
    BookshelfBook b = books.get(position);

    BookshelfNonSelectableViewHolder nonSelectableH = (BookshelfNonSelectableViewHolder) holder;
    nonSelectableH.bind(b);

    // A new menu is built on every bind and anchored to the row's popup button; it captures b, so
    // the listeners set below on a recycled holder are replaced with ones for the new book.
    PopupMenu menu = new PopupMenu(ctx, nonSelectableH.content.popupButton);
    menu.getMenuInflater().inflate(R.menu.popup_ebooks_book, menu.getMenu());

    menu.setOnMenuItemClickListener(item -> {
      return handleDownloadMenuItem(nonSelectableH, b, item);
    });

    // Runs after inflation because it removes an inflated item.
    hideSuggestionDownload(menu, b);

    nonSelectableH.itemView.setOnClickListener(view -> {
      onItemViewClick(menu, view);
    });

    nonSelectableH.content.popupButton.setOnClickListener(view -> {
      onAnchorClick(menu, view);
    });
  }

  @Override
  protected List<BookshelfBook> getBooks() {
    return books;
  }

  @Override
  public void showTypeDialog(final long accountId, final BookshelfBook b, final boolean isSaveAsEpub, final boolean isSaveAsPdf) {
    // The dialog offers only the formats flagged as downloadable; the chosen type goes through
    // downloadBook to the presenter, which then queues it without asking again.
    typeDialog.configure(
      (type) -> downloadBook(b, type),
      isSaveAsEpub, isSaveAsPdf);
    typeDialog.show();
  }

  @Override
  public void refresh() {
    adapter.notifyDataSetChanged();
  }

  @Override
  public int getContentItemsTotal() {
    return books.size();
  }

  @Override
  public View getHeaderView(ViewGroup parent) {
    return LayoutInflater.from(parent.getContext())
      .inflate(R.layout.holder_bookshelf_header, parent, false);
  }

  @Override
  public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
    return new BookshelfHeaderViewHolder(view);
  }

  /**
   * A null list empties the current list in place; any other list is kept by reference rather than
   * copied, so later changes to it show up in the section.
   */
  public void setBooks(final List<BookshelfBook> books) {
    if (books == null) {
      this.books.clear();
    } else {
      this.books = books;
    }
  }

  public void setMode(BookshelfFragment.Mode m) {
    mode = m;
  }

  @Override
  public View getItemView(ViewGroup parent) {

    // LIST picks the list layout; every other mode, including the default GRID, picks the grid
    // layout.
    int layout = mode == BookshelfFragment.Mode.LIST ? R.layout.item_book_list : R.layout.item_book_grid;

    return LayoutInflater.from(parent.getContext())
      .inflate(layout, parent, false);
  }

  @Override
  public RecyclerView.ViewHolder getItemViewHolder(View view) {
    // Both layouts use the same holder type.
    return new BookshelfNonSelectableViewHolder(R.id.viewholder_bookshelf_nonsel_list, view);
  }

  @Override
  public View getLoadingView(ViewGroup parent) {
    return LayoutInflater.from(parent.getContext())
      .inflate(R.layout.bookshelf_item_view_progress, parent, false);
  }
}
