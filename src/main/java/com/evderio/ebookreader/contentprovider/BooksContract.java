/*
 * Static helpers that read and write library books through the content resolver. Book data lives
 * in a general table of book-wide columns (title, path, cover, type) and a user-specific table
 * keyed by ebook_id and login that holds reading state. Imported books are stored under the login
 * "@imported", which every list query accepts beside the user's own login. getCursorLoader builds
 * the library list queries, the add, delete and update helpers keep the two tables in step, and
 * getNewImportedId issues negative ids for imported books from a counter kept in shared
 * preferences.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import androidx.loader.content.CursorLoader;
import android.text.TextUtils;

import com.evderio.ebookreader.activity.SortByInterface;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.SQLiteLibrary;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class BooksContract
{
    public static final String TABLE_BOOKS = "books";
    public static final String TABLE_BOOKS_USERS = "books_users";

    /**
     * Aliases of the access objects' URIs, so callers reach the book tables through this contract.
     */
    public static final Uri CONTENT_URI = BooksAccessObject.CONTENT_URI;
    public static final Uri CONTENT_URI_GENERAL = BooksGeneralAccessObject.CONTENT_URI;
    public static final Uri CONTENT_URI_USER_SPECIFIC = BooksUserSpecificAccessObject.CONTENT_URI;
    public static final Uri CONTENT_URI_FOR_COLLECTION =
            BooksForCollectionsAccessObject.CONTENT_URI;

    /**
     * Columns of the library list. ebook_id is qualified with ebooks_general because the joined
     * user-specific table has the same column, and it is renamed _id, the row id name from
     * BaseColumns.
     */
    private static final String[] PROJECTION =
            new String[] {"ebooks_general.ebook_id as " +
                    Columns._ID, Columns.TITLE, Columns.AUTHOR, "author_sort_by_string",
                    "publication_date", Columns.SUBJECT_ID, Columns.SUBJECT,
                    "total_book_page", "internal_book_id", Columns.ORDER_ID,
                    "expiry_date", "path", Columns.CURRENT_PAGE,
                    Columns.VISIBLE, Columns.ACCESS_TIME, "reads_number",
                    Columns.TIME_READING, "user_downloaded", Columns.BOOK_TYPE, "has_marks",
                    "newBook", "title_for_filter", "not_synced_after_download",
                    "sync_bm_version", "sync_nt_version",
                    "sync_hl_version", Columns.IMPORTED, "cover"};
    /**
     * Each order starts with user_downloaded desc, so downloaded books come before the rest, and
     * ends with title and author text to break ties.
     */
    private static String SORT_AUTHOR = "user_downloaded desc, author_sort_by_string, title_for_filter";
    private static String SORT_TITLE = "user_downloaded desc, title_for_filter, author_sort_by_string";
    private static String SORT_MOST_POPULAR =
            "user_downloaded desc, reads_number desc, title_for_filter, author_sort_by_string";
    private static String SORT_RECENT_READ =
            "user_downloaded desc, access_time desc, title_for_filter, author_sort_by_string";
    private static String SORT_BY_PURCHASE =
            "user_downloaded desc, order_id desc, title_for_filter, author_sort_by_string";
    public static final int DEFAULT_SORT = 104;

    /**
     * Starting point for imported ids when neither the preferences nor the general table give one;
     * later ids count down from it.
     */
    private static final long MAX_IMPORTED_ID = -100;
    /**
     * Preference file and key holding the last imported id handed out.
     */
    private static final String PREFS_BOOKS = "prefs_books";
    private static final String PREF_NEW_IMPORTED_ID = "new_imported_id";

    /**
     * Returns a loader for the user's library list, limited by user.collectionId. The ids -1, -2
     * and -3 select the whole library, books not imported and imported books; any other value is a
     * real collection. Edit mode lists hidden books too and, for a real collection, shows every
     * book with a marked column instead of only the linked ones.
     */
    public static CursorLoader getCursorLoader(Context context, UsersContract.User user, String filterText,
            SortByInterface.SortByType sortByType, boolean modeEdit) {

        // ?1 is the user's login and ?2 the login "@imported", so imported books appear for every
        // user.
        String where_selection = "(login=? OR login=?)";

        String sortOrder = getSort(sortByType);
        // Outside edit mode only rows with visible=1 are listed.
        if (!modeEdit) {
            where_selection += " AND " + Columns.VISIBLE + "=1 ";
        }
        // Null is treated as no filter, leaving TextUtils.isEmpty to decide below.
        if (filterText == null) {
            filterText = "";
        }

        CursorLoader loader;
        long collectionId = user.collectionId;
        // A search outside edit mode always covers the whole library and ignores the collection;
        // in edit mode only the three built-in lists search this way, while real collections apply
        // the filter in the else branch.
        if (!TextUtils.isEmpty(filterText) && (!modeEdit ||
                (collectionId == -1L ||
                        collectionId == -3L ||
                        collectionId == -2L))) {
            // ?3 is used three times. The format "%%%s%%" wraps the text in LIKE wildcards, e.g.
            // "tol" becomes "%tol%", so it matches anywhere in the title, title_for_filter or
            // author; Locale.US keeps the formatting independent of the device locale.
            loader = new CursorLoader(context, CONTENT_URI, PROJECTION, where_selection +
                    " AND (" + Columns.TITLE + " LIKE ?3 OR title_for_filter" +
                    " LIKE ?3 OR " + Columns.AUTHOR + " LIKE ?3) ", new String[] {user.login,
                        "@imported", String.format(Locale.US, "%%%s%%", filterText)},
                        sortOrder);
        } else if (collectionId == -1L) {
            // -1: all books of the user plus imported ones.
            loader = new CursorLoader(context, CONTENT_URI, PROJECTION, where_selection,
                    new String[] {user.login, "@imported" }, sortOrder);
        } else if (collectionId == -2L) {
            // -2: only books with imported=0.
            loader = new CursorLoader(context, CONTENT_URI, PROJECTION, where_selection + " AND " +
                    Columns.IMPORTED + "=0", new String[] {user.login, "@imported" }, sortOrder);
        } else if (collectionId == -3L) {
            // -3: only books with imported=1.
            loader = new CursorLoader(context, CONTENT_URI, PROJECTION, where_selection + " AND " +
                    Columns.IMPORTED + "=1", new String[] {user.login, "@imported" }, sortOrder);
        } else {
            // Real collection in edit mode: every book is listed with a marked column, which
            // BooksAccessObject.query turns into a count of the book's links to the collection.
            // That subquery's ? comes first in the SQL, so the collection id is the first
            // argument, the two logins shift to ?2 and ?3, and the filter becomes ?4.
            if (modeEdit) {
                String[] projection = Arrays.copyOf(PROJECTION, PROJECTION.length + 1);
                projection[PROJECTION.length] = Columns.MARKED;
                String[] where_selection_args;
                if (!TextUtils.isEmpty(filterText)) {
                    where_selection += " AND (" + Columns.TITLE + " LIKE ?4 OR title_for_filter" +
                            " LIKE ?4 OR " + Columns.AUTHOR + " LIKE ?4) ";
                    where_selection_args = new String[] {String.valueOf(user.collectionId),
                            user.login, "@imported", String.format(Locale.US, "%%%s%%", filterText)};
                } else {
                    where_selection_args = new String[] {String.valueOf(user.collectionId),
                            user.login, "@imported"};
                }
                // Sorting by marked desc puts books with a nonzero link count, those already in
                // the collection, above the rest.
                loader = new CursorLoader(context, CONTENT_URI, projection, where_selection,
                        where_selection_args, Columns.MARKED + " desc, " + sortOrder);
            } else {
                String[] projection = Arrays.copyOf(PROJECTION, PROJECTION.length + 1);
                projection[PROJECTION.length] = Columns.MARKED;
                // Real collection outside edit mode, where the filter is always empty: the
                // for-collections URI joins books_collections, and collection_id=? bound to the
                // third argument keeps only the books linked to it.
                loader = new CursorLoader(context, CONTENT_URI_FOR_COLLECTION, PROJECTION,
                        where_selection + " AND collection_id=?", new String[] {user.login,
                            "@imported", String.valueOf(user.collectionId)}, sortOrder);
            }
        }

        return loader;
    }

    /**
     * Maps a sort type to an ORDER BY clause; null or a type not listed here gives an empty
     * string.
     */
    private static String getSort(SortByInterface.SortByType sortByType) {
        String sort = "";
        if (sortByType != null) {
            switch (sortByType) {
                case BY_AUTHOR:
                    sort = SORT_AUTHOR;
                    break;
                case BY_TITLE:
                    sort = SORT_TITLE;
                    break;
                case RECENTLY_READ:
                    sort = SORT_RECENT_READ;
                    break;
                case MOST_POPULAR:
                    sort = SORT_MOST_POPULAR;
                    break;
                case BY_PURCHASE:
                    sort = SORT_BY_PURCHASE;
                    break;
            }
        }
        return sort;
    }

    /**
     * Adds the book-wide row only; the library list is an inner join, so the book shows up once
     * addBookUserSpecific has added a row for a login.
     */
    public static void addBookGeneral(Context context, EBook book) {
        ContentValues values = new ContentValues();
        values = prepareGeneralValues(values, book);
        context.getContentResolver().insert(BooksContract.CONTENT_URI_GENERAL, values);
    }

    public static void addBookUserSpecific(Context context, EBook book, String login) {
        ContentValues values = new ContentValues();
        values = prepareUserSpecificValues(values, book, login);
        context.getContentResolver().insert(BooksContract.CONTENT_URI_USER_SPECIFIC, values);
    }

    public static void deleteBook(Context context, long id_book, BookSourceType type) {
        deleteBook(context, id_book, type == BookSourceType.IMPORTED ? "@imported" :
                UsersContract.getCurrentUserLogin(), type);
    }

    /**
     * A purchased book keeps its rows: only user_downloaded is cleared for this login, so it stays
     * listed behind the downloaded books. For other types the login's row is deleted, and if no
     * login still has a row for the book, the cover file and the general row are deleted as well.
     */
    public static void deleteBook(Context context, long id_book, String login, BookSourceType type) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "ebook_id=?";
        String[] selectionArgs = new String[] { String.valueOf(id_book)};

        if (type == BookSourceType.PURCHASED) {
            selection += " AND login=?";
            selectionArgs = new String[] { String.valueOf(id_book), login};
            ContentValues values = new ContentValues();
            values.put("user_downloaded", false);
            resolver.update(BooksContract.CONTENT_URI_USER_SPECIFIC, values, selection, selectionArgs);
        }
        else {
            selection += " AND login=?";
            selectionArgs = new String[] { String.valueOf(id_book), login};
            resolver.delete(BooksContract.CONTENT_URI_USER_SPECIFIC, selection, selectionArgs);
            // Counts rows for the book under any login; the general row is shared, so it goes only
            // when none remain.
            Cursor c = resolver.query(BooksContract.CONTENT_URI_USER_SPECIFIC,
                    null, "ebook_id=?",
                    new String[]{String.valueOf(id_book)}, null);
            if (c != null && c.getCount() < 1) {
                Cursor b = resolver.query(BooksContract.CONTENT_URI_GENERAL,
                        new String[] {"cover"}, "ebook_id=?",
                        new String[]{String.valueOf(id_book)}, null);
                if (b != null && b.moveToFirst()) {
                    String path = b.getString(b.getColumnIndex("cover"));
                    if (path != null) {
                        File file = new File(path);
                        // The result of File.delete is not checked, so a missing cover file does
                        // not stop the row deletion.
                        file.delete();
                    }
                }
                if (b != null) {
                    b.close();
                }
                resolver.delete(BooksContract.CONTENT_URI_GENERAL,
                        "ebook_id=?", new String[] { String.valueOf(id_book)});
            }
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Records an opening of the book by this login: reads_number is read, then written back one
     * higher (e.g. 4 becomes 5), access_time is set to the current time in milliseconds and
     * newBook is cleared. Without a row for the book and login, nothing changes.
     */
    public static void increaseBookReadsCount(Context context, long id_book, String login) {
        ContentResolver resolver = context.getContentResolver();
        int access_count;
        String selection = "ebook_id=? AND login=?";
        String[] selectionArgs = new String[] { String.valueOf(id_book), login };
        Cursor cursor = resolver.query(BooksContract.CONTENT_URI_USER_SPECIFIC,
                new String[]{"reads_number"}, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            access_count = cursor.getInt(cursor.getColumnIndex("reads_number"));
            ContentValues values = new ContentValues();
            values.put("newBook", false);
            values.put(Columns.ACCESS_TIME, new Date().getTime());
            values.put("reads_number", access_count + 1);
            resolver.update(BooksContract.CONTENT_URI_USER_SPECIFIC, values, selection, selectionArgs);
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    /**
     * The page count is book-wide, so it is stored in the general table for all logins.
     */
    public static void updateBookTotalPages(Context context, long id_book, int pages_total) {
        ContentValues values = new ContentValues();
        values.put("total_book_page", pages_total);
        context.getContentResolver().update(BooksContract.CONTENT_URI_GENERAL, values,
                "ebook_id=?", new String[] { String.valueOf(id_book) });
    }

    public static void updateBookCurrentPage(Context context, long id_book, String login,
            String currentPage) {
        ContentValues values = new ContentValues();
        values.put(Columns.CURRENT_PAGE, currentPage);
        context.getContentResolver().update(BooksContract.CONTENT_URI_USER_SPECIFIC, values,
                "ebook_id=? AND (login=? OR login=?)",
                new String[] { String.valueOf(id_book), login, "@imported" });
    }

    /**
     * Issues the next id for an imported book, counting downward. The last id issued is kept in
     * preferences; when none is stored, the smallest ebook_id of the general table is read
     * instead. If that is positive or the table is empty, the first id is MAX_IMPORTED_ID (-100);
     * otherwise the result is one below the stored or smallest id, e.g. a stored -100 gives -101.
     */
    public static long getNewImportedId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_BOOKS, Context.MODE_PRIVATE);
        long id = prefs.getLong(PREF_NEW_IMPORTED_ID, -1);
        if (id == -1) {
            SQLiteLibrary sqLiteLibrary = SQLiteLibrary.create(context);
            Cursor cursor = sqLiteLibrary.getDatabase().query("ebooks_general",
                    new String[] { "ebook_id" }, "", null, null, null,
                    "ebook_id", "1");
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
                if (id > 0) {
                    id = -1;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        if (id == -1) {
            id = MAX_IMPORTED_ID;
        }
        else {
            id--;
        }
        // commit() writes synchronously, so the new id is saved before it is returned.
        prefs.edit().putLong(PREF_NEW_IMPORTED_ID, id).commit();
        return id;
    }

    /**
     * Returns the ebook_id of the first general row with this exact path, or -1 when there is
     * none.
     */
    public static long getBookIdByPath(Context context, String path) {
        long bookId = -1;

        Cursor cursor = context.getContentResolver().query(
                BooksContract.CONTENT_URI_GENERAL, 
                new String[] {"ebook_id"},
                "path=?",
                new String[] {path}, null);
        
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                bookId = cursor.getLong(cursor.getColumnIndex("ebook_id"));
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return bookId;
    }

    /**
     * book_type holds the BookType ordinal written by prepareGeneralValues, so the stored numbers
     * depend on the enum's constant order. A book that is not found gives epub.
     */
    public static BookType getBookType(Context context, long book_id) {

        BookType type = BookType.epub;

        Cursor cursor = context.getContentResolver().query(
                BooksContract.CONTENT_URI_GENERAL, 
                new String[] {BooksContract.Columns.BOOK_TYPE},
                "ebook_id=?",
                new String[] {String.valueOf(book_id)}, null);
        
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                int ordinal = cursor.getInt(cursor.getColumnIndex(BooksContract.Columns.BOOK_TYPE));
                type = BookType.values()[ordinal];
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        
        return type;
    }

    public static boolean isBookImported(Context context, long book_id) {
        Cursor cursor = context.getContentResolver().query(
                BooksContract.CONTENT_URI_GENERAL,
                new String[] {BooksContract.Columns.IMPORTED},
                "ebook_id=?",
                new String[] {String.valueOf(book_id)}, null);

        // A book missing from the general table counts as imported
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // imported is read as an integer; any positive value counts as imported.
                int imported = cursor.getInt(cursor.getColumnIndex(BooksContract.Columns.IMPORTED));
                cursor.close();
                return imported > 0;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return true;
    }

    public static boolean userHasBook(Context context, String login, long book_id) {
        Cursor cursor = context.getContentResolver().query(
                BooksContract.CONTENT_URI_USER_SPECIFIC,
                null,
                "ebook_id=? AND (login=? OR login=?)",
                new String[] {String.valueOf(book_id), login, "@imported"}, null);

        boolean exists = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return exists;
    }

    /**
     * An unknown path gives id -1, which is then looked up like any other id.
     */
    public static boolean userHasBook(Context context, String login, String bookPath) {
        long bookId = getBookIdByPath(context, bookPath);
        return userHasBook(context, login, bookId);
    }

    /**
     * Fills the general table's columns. expiry_date is stored as text through string
     * concatenation, and book_type as the ordinal that getBookType reads back.
     */
    private static ContentValues prepareGeneralValues(ContentValues values, EBook book) {
        values.put("ebook_id", book.getID());
        values.put(Columns.TITLE, book.getTitle());
        values.put(Columns.AUTHOR, book.getAuthor());
        values.put("author_sort_by_string", book.getAuthorSortByString());
        values.put("publication_date", book.getPublicationDate());
        values.put(Columns.SUBJECT_ID, book.getSubjectID());
        values.put(Columns.SUBJECT, book.getSubject());
        values.put("total_book_page", book.getTotalBookPage());
        values.put("internal_book_id", book.getInternalFBReaderBookID());
        values.put(Columns.ORDER_ID, book.getInvoiceID());
        values.put("expiry_date", "" + book.getExpiryDate());
        values.put("path", book.getPath());
        values.put(Columns.BOOK_TYPE, book.getBookType().ordinal());
        values.put("title_for_filter", book.getTitleForFilter());
        values.put("allow_sync", book.allowSync());
        values.put(Columns.IMPORTED, book.isImported());
        values.put("cover", book.getCover());
        return values;
    }

    /**
     * Fills one login's row; visible, user_downloaded and newBook here are what the list queries
     * and sorts read.
     */
    private static ContentValues prepareUserSpecificValues(ContentValues values, EBook book,
            String login) {
        values.put("ebook_id", book.getID());
        values.put("login", login);
        values.put(Columns.CURRENT_PAGE, book.getCurrentPage());
        values.put("current_symbol", book.getCurrentSymbol());
        values.put(Columns.VISIBLE, book.isVisible());
        values.put(Columns.ACCESS_TIME, book.getLastOpenTime());
        values.put("reads_number", book.getReadsNumber());
        values.put(Columns.TIME_READING, book.getTimeReading());
        values.put("user_downloaded", book.isDownloaded());
        values.put("has_marks", book.isExistBookmark());
        values.put("newBook", book.isNewBook());
        values.put("not_synced_after_download", book.isNotSyncedAfterDownload());
        return values;
    }
    
    /**
     * Merges both column sets so Columns.X names a column of either table.
     */
    public interface Columns extends General, UserSpecific {}

    public interface General extends BaseColumns {
        public static final String EBOOKSCOM_ID = "ebooks_com_id";
        public static final String TITLE = "title";
        public static final String AUTHOR = "author";
        public static final String PUBLICATION_TIME = "publication_time";
        public static final String SUBJECT_ID = "subject_id";
        public static final String SUBJECT = "subject";
        public static final String PAGES_TOTAL = "pages_total";
        public static final String ORDER_ID = "order_id";
        public static final String EXPIRATION_TIME = "expiration_time";
        public static final String BOOK_PATH = "book_path";
        public static final String COVER_PATH = "cover_path";
        public static final String BOOK_TYPE = "book_type";
        public static final String MARKED = "marked";
        public static final String IMPORTED = "imported";
    }

    public interface UserSpecific extends BaseColumns {
        public static final String USER_ID = "user_id";
        public static final String BOOK_ID = "book_id";
        public static final String CURRENT_PAGE = "current_page";
        public static final String VISIBLE = "visible";
        public static final String ACCESS_TIME = "access_time";
        public static final String ACCESS_COUNT = "access_count";
        public static final String TIME_READING = "time_reading";
        public static final String DOWNLOADED = "downloaded";
        public static final String READING_PLACE_WORD = "reading_place_word";
        public static final String READING_PLACE_PARAGRAPH = "reading_place_paragraph";
        public static final String READING_PLACE_CHARACTER = "reading_place_character";
        public static final String PURCHASE_DATE = "purchase_date";
        public static final String SYNC_VERSION_READING_PLACE = "sync_version_reading_place";
        public static final String SYNC_VERSION_BOOKMARKS = "sync_version_bookmarks";
        public static final String SYNC_VERSION_NOTES = "sync_version_notes";
        public static final String SYNC_VERSION_HIGHLIGHTS = "sync_version_highlites";
        public static final String SYNC_STATE_READING_PLACE = "sync_state_reading_place";
    }
    
    /**
     * deleteBook uses this to choose between clearing user_downloaded (PURCHASED) and deleting the
     * book's rows (the other two).
     */
    public enum BookSourceType {   
        PREINSTALLED,
        PURCHASED,
        IMPORTED
    }
}
