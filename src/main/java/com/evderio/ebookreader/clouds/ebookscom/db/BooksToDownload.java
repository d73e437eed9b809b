/*
 * Row model for a store book queued for download, holding its ids, type, title, author and
 * download state. BooksToDownloadContract reads these rows. The three comparators sort them: the
 * title and author orders compare text, and the id order parses each row's unique id.
 * toBookshelfBook converts a row into the shelf model and folds the download state into a shelf
 * item state.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.db.models.DownloadModel;

import java.util.Comparator;

public class BooksToDownload {
    static public final Comparator<BooksToDownload> titleComparator = (l, r) -> compareByTitle(l, r);
    static public final Comparator<BooksToDownload> authorDisplayComparator = (l, r) -> compareByAuthorDisplay(l, r);
    // Orders by book id, descending
    static public final Comparator<BooksToDownload> bookIdComparator = new Comparator<BooksToDownload>() {
        public int compareLongs(long l, long r) {
            if (l < r)
                return -1;

            if (l == r)
                return 0;

            return 1;
        }

        @Override
        public int compare(BooksToDownload left, BooksToDownload right) {
            // Parsing the right row into lId and the left into rId reverses the order, giving
            // descending book ids. For left 7:Epub:100 and right 7:Epub:200, compareLongs(200,
            // 100) returns 1, so the 200 row sorts first. A unique id that does not parse makes
            // the comparison throw.
            final EbooksComBook.Id lId = EbooksComBook.Id.parse(right.getUniqueId());
            final EbooksComBook.Id rId = EbooksComBook.Id.parse(left.getUniqueId());

            final int result = compareLongs(lId.bookId, rId.bookId);

            return result;
        }
    };

    /**
     * The orders the bookshelf sorts store books by; newest purchase first for date added.
     */
    static public final Comparator<BooksToDownload> TITLE_COMPARATOR = titleComparator;
    static public final Comparator<BooksToDownload> AUTHOR_COMPARATOR = authorDisplayComparator;
    static public final Comparator<BooksToDownload> DATE_ADDED_COMPARATOR = bookIdComparator;

    private DownloadModel.DownloadingState state;
    private long id;
    private long accountId;
    /**
     * Text form of EbooksComBook.Id, accountId:type:bookId, which the id comparator and
     * toBookshelfBook parse.
     */
    private String uniqueId;
    private String type;
    private String title;
    private String author;
    private String authorDisplay;

    public BooksToDownload(long id, long accountId, String uniqueId, String type, String title, String author, String authorDisplay,
                           DownloadModel.DownloadingState state) {
        this.id = id;
        this.accountId = accountId;
        this.uniqueId = uniqueId;
        this.type = type;
        this.title = title;
        this.author = author;
        this.authorDisplay = authorDisplay;
        this.state = state;
    }

    /**
     * String.valueOf turns a null title into the text "null", so a null sorts as that word instead
     * of throwing; the author comparison below does the same.
     */
    private static int compareByTitle(BooksToDownload l, BooksToDownload r) {
        return String.valueOf(l.getTitle()).compareTo(String.valueOf(r.getTitle()));
    }

    private static int compareByAuthorDisplay(BooksToDownload l, BooksToDownload r) {
        return String.valueOf(l.getAuthorDisplay()).compareTo(String.valueOf(r.getAuthorDisplay()));
    }


    public String getAuthor() {
        return author;
    }

    public String getAuthorDisplay() {
        return authorDisplay;
    }

    public DownloadModel.DownloadingState getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * Builds a new BookshelfBook from this row; the unique id must parse as an EbooksComBook.Id,
     * or this throws.
     */
    public BookshelfBook toBookshelfBook() {
        BookshelfBook result = new BookshelfBook();

        // Both this id and the cover URL on the next line come from the accountId part of the
        // parsed unique id.
        result.id = EbooksComBook.Id.parse(getUniqueId()).accountId;
        result.isbn = EbooksComUrls.getCoverUrl(result.id);
        result.title = getTitle();
        result.publisher = getAuthor();
        result.language = getAuthorDisplay();
        result.sourceUrl = getUniqueId();

        // Queued and in-progress downloads both show as QUEUED on the shelf, and any state not
        // listed falls to NORMAL. A null state throws NullPointerException at this switch.
        switch (getState()) {
            case QUERIED:
            case DOWNLOADING:
                result.state = BookshelfBook.ItemState.QUEUED;
                break;
            case DOWNLOADED:
                result.state = BookshelfBook.ItemState.DOWNLOADED;
                break;
            case ERROR:
                result.state = BookshelfBook.ItemState.ERROR;
                break;
            default:
                result.state = BookshelfBook.ItemState.NORMAL;
                break;
        }

        return result;
    }
}
