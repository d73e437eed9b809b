/*
 * Builds the account's bookshelf list from the rows stored for download. Rows are filtered by the
 * search query, sorted by the chosen mode, and grouped into one list per key parsed from the
 * unique id. Groups whose rows are all downloaded are dropped, and each remaining group is merged
 * into one BookshelfBook carrying one typed info per row. The LinkedHashMap keeps groups in the
 * order their first row appears after sorting, so the sort decides the final order.
 */
package com.evderio.ebookreader.bookshelf.usecases;

import android.content.Context;
import android.text.TextUtils;

import com.evderio.ebookreader.bookshelf.BookshelfSortingMode;
import com.evderio.ebookreader.clouds.ebookscom.db.BooksToDownload;
import com.evderio.ebookreader.clouds.ebookscom.db.BooksToDownloadContract;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.usecases.BaseUseCase;
import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;

import java.util.LinkedHashMap;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class GetBookshelfBooksUseCase extends BaseUseCase<GetBookshelfBooksUseCase.Request, List<BookshelfBook>> {
  private Context context;

  public GetBookshelfBooksUseCase(BaseUseCase.JobLifecycleBinder lifecycle, final Context context) {
    super(lifecycle);
    this.context = context;
  }

  @Override
  protected Either<Failure, List<BookshelfBook>> perform(final Request params) {
    return Either.right(StreamSupport.stream(StreamSupport.stream(BooksToDownloadContract.getBooksToDownload(context, params.accountId))
      .filter(b -> matchesSearch(params, b))
      .sorted((left, right) -> compareBooks(params, left, right))
      .collect(Collectors.groupingBy(GetBookshelfBooksUseCase::getBookId, LinkedHashMap::new, Collectors.toList()))
      .values())
      .filter(this::hasNotDownloaded)
      .map(this::mergeBooks)
      .collect(Collectors.toList()));
  }

  private static boolean matchesSearch(final Request params, final BooksToDownload b) {
    // A null or empty query matches every row; otherwise the lower-cased query must be a substring
    // of the author or title, so "war" matches the title "War and Peace". String.valueOf turns a
    // null author or title into the text "null" instead of throwing.
    String query = params.query == null ? "" : params.query.toLowerCase();
    return TextUtils.isEmpty(query)
      || String.valueOf(b.getAuthor()).toLowerCase().contains(query)
      || String.valueOf(b.getTitle()).toLowerCase().contains(query);
  }

  private static int compareBooks(final Request params, final BooksToDownload left, final BooksToDownload right) {
    switch (params.sortingMode) {
      case BY_AUTHOR:
        return BooksToDownload.AUTHOR_COMPARATOR.compare(left, right);
      case BY_TITLE:
        return BooksToDownload.TITLE_COMPARATOR.compare(left, right);
      case BY_DATE_ADDED:
        return BooksToDownload.DATE_ADDED_COMPARATOR.compare(left, right);
      // Any other mode falls back to date added.
      default:
        return BooksToDownload.DATE_ADDED_COMPARATOR.compare(left, right);
    }
  }

  /**
   * Grouping key is the accountId field of the parsed unique id; rows sharing it, for example an
   * EPUB row and a PDF row, become one book.
   */
  private static Long getBookId(BooksToDownload b) {
    return EbooksComBook.Id.parse(b.getUniqueId()).accountId;
  }

  private boolean hasNotDownloaded(List<BooksToDownload> list) {
    return !allDownloaded(list);
  }

  private static BookshelfBook.TypedBookInfo toTypedBookInfo(BooksToDownload b) {
    // Each row becomes one typed info built from its unique id, file type and state, which the
    // presenter later filters by type and state.
    final Book.Type type = Book.Type.fromFileName(b.getType());
    final String uniqueId = b.getUniqueId();
    final BookshelfBook bookshelfBook = b.toBookshelfBook();
    return new BookshelfBook.TypedBookInfo(uniqueId, type, bookshelfBook.state);
  }

  private BookshelfBook mergeBooks(List<BooksToDownload> list) {
    List<BookshelfBook.TypedBookInfo> types =
      StreamSupport.stream(list)
        .map(GetBookshelfBooksUseCase::toTypedBookInfo)
        .collect(Collectors.toList());

    BookshelfBook book;
    // Only the first two rows' states are merged; a third row contributes only its typed info.
    if (list.size() > 1) {
      book = list.get(0).toBookshelfBook();
      BookshelfBook otherBook = list.get(1).toBookshelfBook();
      book.state = mergeItemState(book.state, otherBook.state);
    } else {
      book = list.get(0).toBookshelfBook();
    }

    book.setBookInfos(types);
    return book;
  }

  /**
   * Precedence is QUEUED, then ERROR, then NORMAL, then DOWNLOADED; for example ERROR with
   * DOWNLOADED gives ERROR, and NORMAL with QUEUED gives QUEUED.
   */
  private BookshelfBook.ItemState mergeItemState(BookshelfBook.ItemState lhs, BookshelfBook.ItemState rhs) {
    if (lhs == BookshelfBook.ItemState.QUEUED || rhs == BookshelfBook.ItemState.QUEUED) {
      return BookshelfBook.ItemState.QUEUED;
    } else if (lhs == BookshelfBook.ItemState.ERROR || rhs == BookshelfBook.ItemState.ERROR) {
      return BookshelfBook.ItemState.ERROR;
    } else if (lhs == BookshelfBook.ItemState.NORMAL || rhs == BookshelfBook.ItemState.NORMAL) {
      return BookshelfBook.ItemState.NORMAL;
    }

    return BookshelfBook.ItemState.DOWNLOADED;
  }

  /**
   * ANDs the rows' downloaded flags starting from TRUE, so an empty list would count as all
   * downloaded; groups from groupingBy always hold at least one row.
   */
  private boolean allDownloaded(List<BooksToDownload> list) {
    return StreamSupport.stream(list)
      .map(BooksToDownload::getState)
      .map(GetBookshelfBooksUseCase::isDownloaded)
      .reduce(Boolean.TRUE, GetBookshelfBooksUseCase::andBooleans);
  }

  private static Boolean isDownloaded(DownloadModel.DownloadingState s) {
    return s == DownloadModel.DownloadingState.DOWNLOADED;
  }

  private static Boolean andBooleans(Boolean lhs, Boolean rhs) {
    return lhs && rhs;
  }

  public static class Request {
    private final long accountId;
    private final String query;
    private BookshelfSortingMode sortingMode;

    public Request(final long accountId, final String query, final BookshelfSortingMode sortingMode) {
      this.accountId = accountId;
      this.query = query;
      this.sortingMode = sortingMode;
    }
  }
}
