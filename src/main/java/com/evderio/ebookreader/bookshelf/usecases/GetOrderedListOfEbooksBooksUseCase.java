/*
 * Builds one account's bookshelf list from its stored to-download books. Rows are filtered by a
 * case-insensitive search on title or author, sorted by the requested mode, then converted to
 * BookshelfBook. perform always wraps the list as a right value, and when nothing matches that
 * value is an empty list.
 */
package com.evderio.ebookreader.bookshelf.usecases;

import android.content.Context;
import android.text.TextUtils;

import com.evderio.ebookreader.bookshelf.BookshelfSortingMode;
import com.evderio.ebookreader.clouds.ebookscom.db.BooksToDownload;
import com.evderio.ebookreader.clouds.ebookscom.db.BooksToDownloadContract;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.usecases.BaseUseCase;
import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class GetOrderedListOfEbooksBooksUseCase extends BaseUseCase<GetOrderedListOfEbooksBooksUseCase.Request, List<BookshelfBook>> {

    private Context context;

    public GetOrderedListOfEbooksBooksUseCase(JobLifecycleBinder binder, Context context) {
        super(binder);

        this.context = context;
    }

    @Override
    protected Either<Failure, List<BookshelfBook>> perform(Request request) {
        // Loads the account's stored books, then filters and sorts them here in memory.
        final List<BooksToDownload> ebooksBooks = BooksToDownloadContract.getBooksForAccount(this.context, request.accountId);

        List<BookshelfBook> list = StreamSupport.stream(ebooksBooks)
                .filter(book -> matchesQuery(request, book))
                .sorted((left, right) -> compareBooks(request, left, right))
                .map(BooksToDownload::toBookshelfBook)
                .collect(Collectors.toList());

        return Either.right(list);
    }

    private static boolean matchesQuery(Request request, BooksToDownload book) {
        final String searchQuery = request.query;

        // A null or empty query keeps all books.
        if (TextUtils.isEmpty(searchQuery)) {
            return true;
        }

        final String lowerCaseQuery = searchQuery.toLowerCase();

        if (TextUtils.isEmpty(lowerCaseQuery)) {
            return true;
        }

        // Both sides are lowercased before a substring match. For example, the query "Tol" becomes
        // "tol" and keeps a book by "Leo Tolstoy". String.valueOf turns a null title or author
        // into the text "null".
        if (!String.valueOf(book.getTitle()).toLowerCase().contains(lowerCaseQuery) &&
                !String.valueOf(book.getAuthor()).toLowerCase().contains(lowerCaseQuery)) {
            return false;
        }

        return true;
    }

    private static int compareBooks(Request request, BooksToDownload left, BooksToDownload right) {
        // sortingMode must be non-null, since a switch on null throws NullPointerException.
        switch (request.sortingMode) {
            case BY_AUTHOR:
                return BooksToDownload.AUTHOR_COMPARATOR.compare(left, right);
            case BY_DATE_ADDED:
                return BooksToDownload.DATE_ADDED_COMPARATOR.compare(left, right);
            case BY_TITLE:
                return BooksToDownload.TITLE_COMPARATOR.compare(left, right);
        }

        // Any mode not listed above sorts by date added.
        return BooksToDownload.DATE_ADDED_COMPARATOR.compare(left, right);
    }

    /**
     * query may be null or empty to match every book.
     */
    public static class Request {
        private final long accountId;
        private final String query;
        private BookshelfSortingMode sortingMode;

        public Request(long accountId, String query, BookshelfSortingMode sortingMode) {
            this.accountId = accountId;
            this.query = query;
            this.sortingMode = sortingMode;
        }
    }
}
