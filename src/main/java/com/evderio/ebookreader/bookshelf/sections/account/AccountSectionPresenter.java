/*
 * Decides how a book from the account section is downloaded and queues it. With a type, download
 * queues the first info of that type and refreshes the view. Without one, it recurses with the
 * only format or asks the view for a choice, which comes back as another download call with a
 * type.
 */
package com.evderio.ebookreader.bookshelf.sections.account;

import android.content.Context;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.getbooks.GetBooksService;

import java.util.List;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

class AccountSectionPresenter implements AccountSectionContract.AccountSectionPresenter {
  private Context context;
  private AccountSectionContract.AccountSectionView view;

  public AccountSectionPresenter(final Context context, final AccountSectionContract.AccountSectionView view) {
    this.context = context;
    this.view = view;
  }

  /**
   * True when some info of this type is neither downloaded nor queued; these flags decide which
   * formats the dialog offers.
   */
  private boolean hasTypedBook(List<BookshelfBook.TypedBookInfo> bookInfos, Book.Type type) {
    return StreamSupport.stream(bookInfos)
      .filter(it -> it.type == type && it.state != BookshelfBook.ItemState.DOWNLOADED && it.state != BookshelfBook.ItemState.QUEUED)
      .findFirst()
      .isPresent();
  }

  private boolean hasMultipleTypes(final BookshelfBook b) {
    return b.bookInfos.size() > 1;
  }

  /**
   * Takes the first info of the type whatever its state; when none match, download queues nothing
   * but still refreshes.
   */
  private Optional<String> findDownloadableId(final List<BookshelfBook.TypedBookInfo> bookInfos, final Book.Type type) {
    return StreamSupport.stream(bookInfos)
      .filter(i -> i.type == type)
      .map(i -> i.path)
      .findFirst();
  }

  private void queueDownload(final BookshelfBook b, final String id) {
    GetBooksService.scheduleEbooksComImportByUniqueId(context, id, EbookReaderPrefs.Accounts.getCurrentAccountId());
    b.state = BookshelfBook.ItemState.QUEUED;
    // Only infos whose path equals the id are marked, so other formats keep their state.
    StreamSupport.stream(b.bookInfos).filter(i -> id.equals(i.path)).forEach(i -> i.state = BookshelfBook.ItemState.QUEUED);
    DownloadsContract.markQueued(context, id);
  }

  public void downloadDefault(BookshelfBook b) {
    download(b, null);
  }

  public void download(BookshelfBook b, Book.Type type) {
    if (type != null) {
      findDownloadableId(b.bookInfos, type).ifPresent(id -> {
        queueDownload(b, id);
      });

      view.refresh();
    } else if (!hasMultipleTypes(b)) {
      download(b, b.bookInfos.get(0).type);
    } else {
      view.showTypeDialog(
        EbookReaderPrefs.Accounts.getCurrentAccountId(),
        b,
        hasTypedBook(b.bookInfos, Book.Type.EPUB3),
        hasTypedBook(b.bookInfos, Book.Type.PDF));
    }
  }
}
