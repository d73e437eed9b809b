/*
 * Static helpers move book, reading-state and back-action records between model objects and
 * content-provider rows, and one path writes books straight into a SQLCipher database. Reads go
 * through IterableCursor queries, and cursorToBook, cursorToReadingState or cursorToBackAction
 * turn each row into a model. Writes are built by bookToValues and readingStateToValues. Books are
 * matched by file path when saved, so saving one twice reuses the stored id instead of inserting
 * again. Back actions are kept per account and book: addBackAction skips an entry whose text
 * cursor is already stored, then trims the list to the newest two. Reading states are keyed by
 * book and account, and deleteReadingStates also removes the book row once no state of any account
 * remains.
 */
package com.evderio.ebookreader.db.contracts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import com.evderio.ebookreader.db.R;
import com.evderio.ebookreader.db.accessobjects.BackActionsAccessObject;
import com.evderio.ebookreader.db.accessobjects.BookMetadatasAccessObject;
import com.evderio.ebookreader.db.accessobjects.BooksAccessObject;
import com.evderio.ebookreader.db.accessobjects.BookshelfBooksAccessObject;
import com.evderio.ebookreader.db.accessobjects.ExternalBookshelfAccessObject;
import com.evderio.ebookreader.db.accessobjects.ReadingStatesAccessObject;
import com.evderio.ebookreader.db.accessobjects.RecentBookAccessObject;
import com.evderio.ebookreader.db.models.BackAction;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.db.models.ReadingState;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.utils.UtilsContentProvider;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class BooksContract
{
	/**
	 * Each URI aliases the contentUri of its access object. CONTENT_URI is the bookshelf-books
	 * URI, not booksUri. Lookups such as getBookById and getBookByFilePath read through the
	 * bookshelf URI, while the file path, expiry date and redownloaded updates write through
	 * booksUri.
	 */
	public static final Uri booksUri                 = BooksAccessObject.contentUri;
	public static final Uri CONTENT_URI             = BookshelfBooksAccessObject.contentUri;
	public static final Uri recentBooksUri          = RecentBookAccessObject.contentUri;
	public static final Uri readingStatesUri        = ReadingStatesAccessObject.contentUri;
	public static final Uri backActionsUri          = BackActionsAccessObject.contentUri;

	/**
	 * Projection for bookshelf reads. Besides book columns it names reading-state columns such as
	 * current_page, total_pages, access_count and has_annotations, which cursorToBookshelfBookFull
	 * needs for its progress text. Unlike bookshelfColumns it includes expiration_date and omits
	 * account_id.
	 */
	public static final String[] PROJECTION_ALL = {
		Books._ID, "title", "title_sort", "author", "author_display",
		"file_path", "cover_path", "fsnode_provider", "fsnode_src", "type",
		"added_at", "expiration_date",
		"current_page", "total_pages", "access_time",
		"access_count", "has_annotations", "authorized"};

	/**
	 * Projection for the current-book loader. It carries account_id but not expiration_date, so
	 * cursorToBook leaves expiryDate untouched for rows read with it.
	 */
	public static final String[] bookshelfColumns = new String[] {
		Books._ID, "title", "title_sort", "author", "author_display",
		"file_path", "cover_path", "fsnode_provider", "fsnode_src", "type",
		"added_at", "current_page", "total_pages", "access_time",
		"access_count", "has_annotations", "authorized", "account_id"};

	/**
	 * Holds only the id and the two columns that parseBookIdForProvider reads.
	 */
	public static final String[] fsnodeColumns = {Books._ID, "fsnode_provider", "fsnode_src"};

	public static final String[] backActionColumns = {
		BackActions._ID, "book_id", "summary",
		"text_cursor", "created_at"};

	/**
	 * Writes the row unconditionally; addBackAction is the entry point that skips duplicates and
	 * trims old entries.
	 */
	public static void insertBackAction(Context context, BackAction backAction)
	{
		ContentValues cv = UtilsDb.valuesBuilder()
		    .putLong("account_id", backAction.getAccountId())
		    .putLong("book_id", backAction.getBookId())
		    .putString("text_cursor", backAction.getTextCursor())
		    .putString("summary", backAction.getSummary())
		    .putLong("created_at", backAction.getCreatedAt()).build();

		context.getContentResolver().insert(backActionsUri, cv);
	}

	/**
	 * Returns the number of rows removed, which is 0 when no back action has that id.
	 */
	public static int deleteBackAction(Context context, long id)
	{
		return context.getContentResolver().delete(backActionsUri, UtilsDb.idSelection(), UtilsDb.selectionArgs(id));
	}

	/**
	 * Returns null for a null or closed cursor. Any field whose column is absent from the
	 * projection keeps its default. account_id is never read, so results from getBackActions keep
	 * the model's default account id.
	 */
	public static BackAction cursorToBackAction(Cursor cursor)
	{
		BackAction res = new BackAction();

		if (cursor == null || cursor.isClosed())
			return null;

		int idIndex           = cursor.getColumnIndex(BackActions._ID);
		int bookIdIndex       = cursor.getColumnIndex("book_id");
		int textCursorIndex   = cursor.getColumnIndex("text_cursor");
		int summaryIndex      = cursor.getColumnIndex("summary");
		int createdAtIndex    = cursor.getColumnIndex("created_at");

		if (idIndex != -1)
			res.setId(cursor.getLong(idIndex));

		if (bookIdIndex != -1)
			res.setBookId(cursor.getLong(bookIdIndex));

		if (createdAtIndex != -1)
			res.setCreatedAt(cursor.getLong(createdAtIndex));

		if (summaryIndex != -1)
			res.setSummary(cursor.getString(summaryIndex));

		if (textCursorIndex != -1)
			res.setTextCursor(cursor.getString(textCursorIndex));

		return res;
	}

	/**
	 * Filters on both account and book with no sort order, so callers that need the entries in
	 * time order sort them themselves, as trimBackActions does.
	 */
	public static List<BackAction> getBackActions(Context context, long accountId, long bookId)
	{
		return IterableCursor.queryWhere(context.getContentResolver(), backActionsUri, backActionColumns,
            "account_id = ? AND book_id = ? ",
            new String[] {String.valueOf(accountId), String.valueOf(bookId)})
		  .streamCursors().map(BooksContract::cursorToBackAction).collect(Collectors.toList());
	}

	/**
	 * The insert must run before the trim so the trim counts the new entry. With two stored
	 * actions and a new third one, the action with the smallest created_at is deleted.
	 */
	public static void addBackAction(Context context, BackAction backAction)
	{
		insertBackActionIfNew(context, backAction);

		trimBackActions(context, backAction.getAccountId(), backAction.getBookId());
	}

	private static void insertBackActionIfNew(Context context, BackAction backAction)
	{
		// Loads every stored action for the same account and book, and returns without inserting
		// when any of them has the same text cursor, compared without regard to case.
		if (StreamSupport.stream(BooksContract.getBackActions(
		      context, backAction.getAccountId(), backAction.getBookId())).anyMatch(x -> isSameBackActionText(backAction, x)))
		  return;

		insertBackAction(context, backAction);
	}

	/**
	 * Only the text cursor is compared; summary and created_at play no part.
	 */
	private static boolean isSameBackActionText(BackAction action, BackAction other)
	{
		return other.getTextCursor().equalsIgnoreCase(action.getTextCursor());
	}

	// keeps only the two most recent back actions
	private static void trimBackActions(Context context, long accountId, long bookId)
	{
		// Sorted ascending by created_at, so the first size - 2 entries are the oldest. For
		// example, 5 stored actions delete the 3 oldest and keep the newest 2; with fewer than 3
		// there is nothing to delete.
		List<BackAction> actions = StreamSupport.stream(BooksContract.getBackActions(context, accountId, bookId))
		            .sorted((a1, a2) -> compareByCreatedAt(a1, a2)).collect(Collectors.toList());
		int size = actions.size();

		if (size < 3)
		  return;

		StreamSupport.stream(actions).limit(size - 2).forEach(ba -> deleteOldBackAction(context, ba));
	}

	/**
	 * Orders ascending by created_at, using Long comparison of the two timestamps.
	 */
	private static int compareByCreatedAt(BackAction o1, BackAction o2)
	{
		return Long.valueOf(o1.getCreatedAt()).compareTo(o2.getCreatedAt());
	}

	private static void deleteOldBackAction(Context context, BackAction backAction)
	{
		BooksContract.deleteBackAction(context, backAction.getId());
	}

	/**
	 * Looks the book up by file_path. When a row is found, only its id is copied into book and
	 * false is returned; otherwise the book is inserted and true is returned. An existing row is
	 * not updated with the new field values.
	 */
	public static boolean saveBook(Context context, Book book)
	{
		return BooksContract.getBookByFilePath(context, book.filePath)
		        .map(dbBook -> copyBookIdFromOther(book, dbBook)).orElseGet(() -> insertNewBook(book, context));
	}

	/**
	 * The same as saveBook: true when the book was new and has been inserted.
	 */
	public static boolean insert(Context context, Book book)
	{
		return saveBook(context, book);
	}

	/**
	 * addedAt must be set before bookToValues, which calls addedAt.getTime(). The new id is parsed
	 * from the URI the resolver returns for the inserted row.
	 */
	private static Boolean insertNewBook(Book book, Context context)
	{
		book.addedAt = new Date();
		book.id = ContentUris.parseId(context.getContentResolver().insert(booksUri, bookToValues(book)));

		return Boolean.TRUE;
	}

	private static Boolean copyBookIdFromOther(Book book, Book dbBook)
	{
		book.id = dbBook.id;

		return Boolean.FALSE;
	}

	/**
	 * Follows the same find-or-insert rule as saveBook, but works on a SQLiteDatabase handle and
	 * does not go through the content resolver, so observers are not notified by this call.
	 */
	public static boolean insertOrUpdateBookInDb(Book book, SQLiteDatabase db)
	{
		return findBookByFilePath(book.filePath, db)
		        .map(dbBook -> copyBookIdFrom(book, dbBook)).orElseGet(() -> insertBookIntoDb(book, db));
	}

	/**
	 * Inserts into table Books with CONFLICT_REPLACE, so a row that collides on a unique
	 * constraint is replaced. The returned row id becomes book.id.
	 */
	private static Boolean insertBookIntoDb(Book book, SQLiteDatabase db)
	{
		book.addedAt = new Date();

		book.id = db.insert("Books", SQLiteDatabase.CONFLICT_REPLACE,
			bookToValues(book));

		return Boolean.TRUE;
	}

	/**
	 * Notifies the four book-related URIs. The external bookshelf URI is notified only when the
	 * data cache feature flag is on.
	 */
	public static void notifyBooksChanged(ContentResolver contentResolver)
	{
		contentResolver.notifyChange(BooksAccessObject.contentUri,          null);
		contentResolver.notifyChange(BookMetadatasAccessObject.contentUri,  null);
		contentResolver.notifyChange(ReadingStatesAccessObject.contentUri,  null);
		contentResolver.notifyChange(BookshelfBooksAccessObject.contentUri, null);

		if (FeatureFlags.Data.cacheEnabled)
			contentResolver.notifyChange(ExternalBookshelfAccessObject.contentUri, null);
	}

	private static Boolean copyBookIdFrom(Book book, Book dbBook)
	{
		book.id = dbBook.id;

		return Boolean.FALSE;
	}

	/**
	 * Returns false when no book has that id, and otherwise the result of File.delete, which is
	 * false when the file could not be removed or did not exist. The database row is left in
	 * place.
	 */
	public static boolean deleteBookFile(Context context, long id)
	{
		return getBookById(context, id).map(BooksContract::deleteLocalFile).orElse(false);
	}

	private static Boolean deleteLocalFile(Book book)
	{
		return new File(book.filePath).delete();
	}

	/**
	 * Gives false both when the book row is missing and when its file is absent.
	 */
	public static boolean hasBookFile(Context context, long id)
	{
		return getBookById(context, id).map(BooksContract::fileExists).orElse(false);
	}

	private static Boolean fileExists(Book book)
	{
		return new File(book.filePath).exists();
	}

	/**
	 * True only when AccountsContract reports the BOUGHT source type for this book and account
	 * name.
	 */
	public static boolean isBookBought(Context context, long id, String accName)
	{
		return AccountsContract.getBookSourceType(context, id, accName) ==
																	 AccountsContract.BookSourceType.BOUGHT;
	}

	/**
	 * Reads every bookshelf row, then asks AccountsContract for the source type of each one. That
	 * is one extra lookup per book, and only the books this account bought are kept.
	 */
	public static List<Book> getBookshelfBooksForAccount(Context context, String accName)
	{
		return IterableCursor.queryAll(context, CONTENT_URI, PROJECTION_ALL).stream().
		        map(BooksContract::readShelfBook)
		         .filter(book -> isBoughtBy(context, accName, book))
		         .collect(Collectors.toList());
	}

	private static Book readShelfBook(IterableCursor cursor)
	{
		return BooksContract.cursorToBook(cursor.getCursor());
	}

	private static boolean isBoughtBy(Context context, String accName, Book book)
	{
		return AccountsContract.getBookSourceType(context, book.id, accName) ==
																	 AccountsContract.BookSourceType.BOUGHT;
	}

	/**
	 * Reads through booksUri rather than the bookshelf URI, with no explicit projection.
	 */
	public static List<Book> getAllBooks(Context context)
	{
		return IterableCursor.queryAll(context, booksUri).stream().map(BooksContract::readAllBooks).collect(Collectors.toList());
	}

	private static Book readAllBooks(IterableCursor cursor)
	{
		return BooksContract.cursorToBook(cursor.getCursor());
	}

	/**
	 * Filters the loader by account id and passes no sort order, so rows arrive in whatever order
	 * the recent-books URI returns.
	 */
	public static CursorLoader createCurrentBookLoader(Context context, long accountId)
	{
		return new CursorLoader(context, recentBooksUri, bookshelfColumns, "account_id = ? ",
		        UtilsDb.selectionArgs(accountId), null);
	}

	/**
	 * Stores the flag as 1 or 0, which is the form isRedownloaded matches with redownloaded=1.
	 */
	public static void setRedownloaded(Context context, long id, boolean redownloaded)
	{
		context.getContentResolver().update(booksUri, UtilsDb.valuesBuilder()
		           .putInt("redownloaded", redownloaded?1:0).build(),
		           UtilsDb.columnSelection(Books._ID), UtilsDb.selectionArgs(id));
	}

	public static boolean isRedownloaded(Context context, long id)
	{
		// returns false if there's no such book

		return IterableCursor.queryWhere(context, booksUri,
		        new String[]{"redownloaded"}, Books._ID + "=? AND " +
		                                          "redownloaded" + "=1",
		        UtilsDb.selectionArgs(id)).hasRows();
	}

	private static Book readBookById(IterableCursor cursor)
	{
		return BooksContract.cursorToBook(cursor.getCursor());
	}

	/**
	 * Reads through the bookshelf URI with PROJECTION_ALL and maps only the first matching row; an
	 * empty Optional means no row had that id.
	 */
	public static Optional<Book> getBookById(Context context, long bookId)
	{
		return IterableCursor
          .queryWhere(context, CONTENT_URI, PROJECTION_ALL, Books._ID + "=?", UtilsDb.selectionArgs(bookId))
          .mapFirst(BooksContract::readBookById);
	}

	/**
	 * A store book by its store id and format: see getBookByFsnode.
	 */
	public static Optional<Book> findEbooksComBook(Context context, String provider, long sourceNode, boolean epub)
	{
		return getBookByFsnode(context, provider, sourceNode, epub);
	}

	/**
	 * Builds a selection such as fsnode_provider=? AND fsnode_src LIKE '42:epub:%' for sourceNode
	 * 42 with epub true; the %% in the format yields the LIKE wildcard. Only the provider is bound
	 * as an argument, while the node and format are written into the text. The first match is
	 * returned.
	 */
	public static Optional<Book> getBookByFsnode(Context context, String provider, long sourceNode,
		boolean epub)
	{
		String fsnSelector = UtilsString.format("%s=? AND %s LIKE '%d:%s:%%'",
				 "fsnode_provider", "fsnode_src", sourceNode, epub?"epub":"pdf");

		return IterableCursor
          .queryWhere(context, CONTENT_URI, null, fsnSelector,
            new String[]{provider})
          .mapFirst(BooksContract::readBookByFsnode);
	}

	private static Book readBookByFsnode(IterableCursor cursor)
	{
		return BooksContract.cursorToBook(cursor.getCursor());
	}

	/**
	 * Looks up a bookshelf row whose id equals sourceNode, then takes the book id from that row's
	 * fsnode_src. The result is -1 when no row matches or parseBookIdForProvider rejects the row.
	 */
	public static long getBookIdByShelfSource(Context context, String provider, long sourceNode)
	{
		return IterableCursor.queryById(context, CONTENT_URI, fsnodeColumns, sourceNode).
		         flatMapFirst((cursor) -> parseBookIdForProvider(provider, cursor)).orElse(-1L);
	}

	private static Optional<Long> parseBookIdForProvider(String provider, IterableCursor cursor)
	{
		String       foundProvider = cursor.getString("fsnode_provider");
		String[] fsSrc = cursor.getString("fsnode_src").split(":");

		// At least three colon-separated parts are required, and the first one is the book id. For
		// example, "42:pdf:x" yields 42. The provider argument is compared with fsnode_provider.
		if (fsSrc.length < 3 || !foundProvider.equals(provider))
		{
			return Optional.empty();
		} else
		  return Optional.of(Long.parseLong(fsSrc[0]));
	}

	/**
	 * Matches provider and source exactly, unlike the LIKE prefix used by getBookByFsnode. The
	 * result is -1 when nothing matches.
	 */
	public static long findBookIdByProviderAndSrc(Context context, String provider, String src)
	{
		return IterableCursor.queryWhere(context, booksUri, UtilsDb.idColumns, "fsnode_provider" + "=? AND " +
          "fsnode_src" + "=?", new String[]{provider, src}).
          mapFirst(BooksContract::readIdColumn).orElse(-1L);
	}

	/**
	 * The same as findBookIdByProviderAndSrc.
	 */
	public static long findBookId(Context context, String provider, String src)
	{
		return findBookIdByProviderAndSrc(context, provider, src);
	}

	/**
	 * True when the book came through the given FSProvider (fsnode_provider).
	 */
	public static boolean isFromProvider(Context context, long bookId, String provider)
	{
		return getBookById(context, bookId).map(book -> provider.equals(book.fsProviderId)).orElse(false);
	}

	private static Long readIdColumn(IterableCursor cursor)
	{
		return cursor.getLong(BaseColumns._ID);
	}

	/**
	 * Returns -1 when getBookByFsnode finds no book.
	 */
	public static long getBookIdByFormat(Context context, String provider, long fsnode, boolean epub)
	{
		return getBookByFsnode(context, provider, fsnode, epub).map(BooksContract::getBookId).orElse(-1L);
	}

	private static Long getBookId(Book book)
	{
		return book.id;
	}

	/**
	 * Changes file_path only while the row still holds oldFilePath. The return value is the number
	 * of rows updated, so 0 means the id is unknown or the stored path already differs.
	 */
	public static int updateFilePathIfMatches(Context context, long bookId, String oldFilePath, String filePath)
	{
		ContentValues cv       = UtilsDb.valuesBuilder().putString("file_path", filePath).build();
		String        selection = Books._ID + "=?" + " AND " + "file_path" + "=?";
		String[]      selectionArgs = new String[]{String.valueOf(bookId), oldFilePath};

		return context.getContentResolver().update(booksUri, cv, selection, selectionArgs);
	}

	/**
	 * Writes only file_path, to the row with book.id, and returns the number of rows changed.
	 */
	public static int updateBookFilePath(Context context, Book book)
	{
		ContentValues cv = UtilsDb.valuesBuilder().putString("file_path", book.filePath).build();

		return context.getContentResolver().update(booksUri, cv, UtilsDb.columnSelection(Books._ID), UtilsDb.selectionArgs(book.id));
	}

	/**
	 * Runs the same update as updateBookFilePath, taking the id and path directly and discarding
	 * the row count.
	 */
	public static void updatePath(Context context, long bookId, String filePath)
	{
		ContentValues cv = UtilsDb.valuesBuilder().putString("file_path", filePath).build();

		context.getContentResolver().update(booksUri, cv, UtilsDb.columnSelection(Books._ID), UtilsDb.selectionArgs(bookId));
	}

	/**
	 * Adds no members and only gives each table access to BaseColumns._ID; every other column name
	 * appears as a string literal in this class.
	 */
	public interface Books
    extends BaseColumns
	{
	}

	public interface ReadingStates
    extends BaseColumns
	{
	}

	public interface BackActions
    extends BaseColumns
	{
	}

	public interface BookMetadatas
    extends BaseColumns
	{
	}

	/**
	 * Matches file_path exactly, which is what saveBook needs, and reads through the bookshelf
	 * URI.
	 */
	public static Optional<Book> getBookByFilePath(Context context, String filePath)
	{
		return IterableCursor.queryWhere(context, CONTENT_URI, PROJECTION_ALL, "file_path" + "=?",
          new String[]{filePath}).mapFirst(BooksContract::readBookByFilePath);
	}

	private static Book readBookByFilePath(IterableCursor cursor)
	{
		return BooksContract.cursorToBook(cursor.getCursor());
	}


	/**
	 * Queries table Books on the given database handle with all columns; the first row wins.
	 */
	public static Optional<Book> findBookByFilePath(String filePath, SQLiteDatabase db)
	{
		return IterableCursor.wrap(db.query("Books", null, "file_path" + "=?",
          new String[]{filePath}, null, null, null)).mapFirst(BooksContract::readBookByDbFilePath);
	}

	private static Book readBookByDbFilePath(IterableCursor cursor)
	{
		return BooksContract.cursorToBook(cursor.getCursor());
	}

	/**
	 * Sets the book's expiry date; null means it never expires. A store book loaded again brings
	 * its current date.
	 */
	public static void updateDate(Context context, long bookId, Date date)
	{
		ContentValues cv = UtilsDb.valuesBuilder().putLong("expiration_date",
		    (date == null)?null:date.getTime()).build();

		context.getContentResolver().update(booksUri, cv, UtilsDb.columnSelection(Books._ID), UtilsDb.selectionArgs(bookId));
	}

	/**
	 * Counts reading states of any account. deleteReadingStates relies on this to decide whether
	 * the book row can go.
	 */
	public static boolean hasReadingStates(Context context, long bookId)
	{
		return IterableCursor.queryWhere(context, readingStatesUri, UtilsDb.idColumns, "book_id" +
          "=?", UtilsDb.selectionArgs(bookId)).hasRows();
    }

	/**
	 * Removes this book's reading states for accountId and also those stored with account_id 1. It
	 * then deletes the book row only if no state of another account remains. For example, with
	 * states for accounts 5 and 7, deleting for 5 keeps the book because 7's state is still there.
	 */
	public static void deleteReadingStates(Context context, long bookId, long accountId)
	{
		ContentResolver cResolver = context.getContentResolver();
		String selection = "book_id" + "=? AND ("
					+ "account_id" + "=? OR " + "account_id" + "=?)";

    String[] selectionArgs = new String[]{String.valueOf(bookId), String.valueOf(accountId),
      String.valueOf(1L)};

    cResolver.delete(readingStatesUri, selection, selectionArgs);

		if (!hasReadingStates(context, bookId))
			cResolver.delete(booksUri, UtilsDb.idSelection(), UtilsDb.selectionArgs(bookId));
	}

	/**
	 * A newly created state is not stored; callers pass it to saveReadingState to persist it.
	 */
	public static ReadingState getOrCreateReadingState(Context context, long bookId, long accountId)
	{
		return findReadingState(context, bookId, accountId).orElseGet(() -> newReadingState(bookId, accountId));
	}

	private static ReadingState newReadingState(long bookId, long accountId)
	{
		ReadingState rs = new ReadingState();
		rs.bookId = bookId;
		rs.cloudUserId = accountId;

		return rs;
	}

	/**
	 * Matches both book and account, passes null as the sort order and maps the first row only.
	 */
	public static Optional<ReadingState> findReadingState(Context context, long bookId, long accountId)
	{
		String          selection  = "book_id" + "=? AND " + "account_id" + "=?";
		String[]        selectArgs = {Long.toString(bookId), Long.toString(accountId)};
		IterableCursor  cursor     = IterableCursor.queryWhereSorted(context, readingStatesUri, null, selection, selectArgs, null);

		return  cursor.mapFirst(BooksContract::cursorToReadingState);
	}

	/**
	 * Filters by book only, so when several accounts hold states the version comes from whichever
	 * row comes first. The result is 0 when the book has no reading state.
	 */
	public static int getReadingStateVersion(Context context, long bookId)
	{
		String selection = "book_id" + "=?";
		String[]  projection = new String[] {ReadingStates._ID, "version"};

		return IterableCursor.queryWhere(context, readingStatesUri, projection, selection,
                        UtilsDb.selectionArgs(bookId)).mapFirst(BooksContract::readVersion).orElse(0);
	}

	/**
	 * Loads or creates the state for this account, overwrites only the version and saves it
	 * through the update-or-insert path. The other fields of an existing state are written back as
	 * they were read.
	 */
	public static void updateReadingVersion(Context context, long accountId, long bookId, int version)
	{
		ReadingState rs = getOrCreateReadingState(context, bookId, accountId);
		rs.bookId = bookId;
		rs.version = version;
		rs.cloudUserId = accountId;

		saveReadingState(context, rs);
	}

	/**
	 * The same as saveReadingState, for the first state of a newly imported book.
	 */
	public static void insertReadingState(Context context, ReadingState rs)
	{
		saveReadingState(context, rs);
	}

	/**
	 * Selects the row by book and account, and stores the id returned by
	 * UtilsContentProvider.updateOrInsert into rs.id.
	 */
	public static void saveReadingState(Context context, ReadingState rs)
	{
		String selection = "book_id" + "=? AND " + "account_id" + "=?";
		String[] selectArgs = new String[] {Long.toString(rs.bookId), Long.toString(rs.cloudUserId)};

		rs.id = UtilsContentProvider.updateOrInsert(context, readingStatesUri, readingStateToValues(rs), selection, selectArgs);
	}

	/**
	 * Sets the flag on every reading state of the book, whatever its account.
	 */
	public static void setHasAnnotations(Context context, long bookId, boolean hasAnnotations)
	{
		context.getContentResolver().update(readingStatesUri, UtilsDb.valuesBuilder().putBoolean("has_annotations",
		        hasAnnotations).build(), UtilsDb.columnSelection("book_id"), UtilsDb.selectionArgs(bookId));
	}

	private static Integer readVersion(IterableCursor cursor)
	{
		return cursor.getInt("version");
	}

	/**
	 * Called when the book is read: counts the opening and stamps it with the current time.
	 */
	public static void updateLastOpened(Context context, long bookId)
	{
		ContentResolver cResolver = context.getContentResolver();
		String selection  = "book_id" + "=?";
		String[] selectArgs = new String[] {String.valueOf(bookId)};
		String[] projection = new String[] {ReadingStates._ID, "access_count"};

		// Bumps every reading state of the book, across all accounts, with one update per row.
		IterableCursor.queryWhereSorted(cResolver, readingStatesUri, projection, selection, selectArgs, null).
                   stream().forEach(cursor -> bumpAccessCount(cResolver, cursor));
	}

	/**
	 * Reads the row's count and writes count + 1 along with the current time, so a count of 4
	 * becomes 5. The row is addressed by its own _id.
	 */
	private static void bumpAccessCount(ContentResolver contentResolver, IterableCursor cursor)
	{
		int         count = cursor.getInt("access_count");
		ContentValues cv  = new ContentValues();

		cv.put("access_time", (new Date()).getTime());
		cv.put("access_count", ++count);
		contentResolver.update(readingStatesUri, cv, UtilsDb.idSelection(),
		        UtilsDb.selectionArgs(cursor.getLong(ReadingStates._ID)));
	}

	/**
	 * Leaves _ID and account_id out when they equal -1. Page columns are written only when
	 * totalPages is nonzero, so a state without a page count carries no page values. accessTime
	 * must be non-null, location is omitted when null, and has_annotations is stored as 1 or 0.
	 */
	public static ContentValues readingStateToValues(ReadingState rs)
	{
		ContentValues cv   = new ContentValues();

		if (rs.id     != -1L) cv.put(ReadingStates._ID, rs.id);
		cv.put("book_id", rs.bookId);
		if (rs.cloudUserId != -1L) cv.put("account_id", rs.cloudUserId);

		if (rs.totalPages != 0)
		{
			cv.put("total_pages", rs.totalPages);
			cv.put("current_page", rs.currentPage);
		}

		cv.put("access_time", rs.accessTime.getTime());
		cv.put("access_count", rs.accessCount);
		if (rs.location != null) cv.put("text_cursor", rs.location);
		cv.put("version", rs.version);
		cv.put("has_annotations", rs.hasAnnotations?1:0);

		return cv;
	}

	/**
	 * Reads every column by name, so the cursor must carry the full reading-state row, as the null
	 * projection of findReadingState gives. Any positive has_annotations counts as true.
	 */
	public static ReadingState cursorToReadingState(IterableCursor cursor)
	{
		ReadingState rs = new ReadingState();

		rs.id = cursor.getLong(ReadingStates._ID);
		rs.bookId              = cursor.getLong("book_id");
		rs.cloudUserId         = cursor.getLong("account_id");
		rs.totalPages         = cursor.getInt("total_pages");
		rs.currentPage        = cursor.getInt("current_page");
		rs.accessTime          = new Date(cursor.getLong("access_time"));
		rs.accessCount         = cursor.getInt("access_count");
		rs.location           = cursor.getString("text_cursor");
		rs.version               = cursor.getInt("version");
		rs.hasAnnotations                = cursor.getInt("has_annotations") > 0;

		return rs;
	}

	/**
	 * Includes _ID only when the book already has one, so a new book gets its id from the insert.
	 * The type is stored as its enum ordinal and read back by Book.Type.fromIndex, so reordering
	 * Book.Type changes what stored rows mean. addedAt must be set, and a null expiryDate is
	 * stored as NULL.
	 */
	public static ContentValues bookToValues(Book book)
	{
		ContentValues cv = new ContentValues();

		if (book.id != -1) cv.put(BaseColumns._ID, book.id);
		cv.put("sync_id", book.syncId);
		cv.put("unique_id", book.uniqueId);
		cv.put("title", book.title);
		cv.put("title_sort", book.originalTitle);
		cv.put("author", book.author);
		cv.put("author_display", book.authorSort);
		cv.put("file_path", book.filePath);
		cv.put("cover_path", book.coverPath);
		cv.put("fsnode_provider", book.fsProviderId);
		cv.put("fsnode_src", book.encodedNode);
		cv.put("expiration_date", book.expiryDate != null ? book.expiryDate.getTime() : null);
		cv.put("type", book.type.ordinal());
		cv.put("added_at", book.addedAt.getTime());
		cv.put("redownloaded", book.redownloaded);

		return cv;
	}

	/**
	 * Returns null for a null cursor or one without an _id column. Every other column is optional,
	 * and a field whose column is missing from the projection keeps its Book default.
	 */
	public static Book cursorToBook(Cursor cursor)
	{
		if (cursor == null)
			return null;

		Book book = new Book();

		int idIndex           = cursor.getColumnIndex(BaseColumns._ID);
		if (idIndex < 0) return null;

		int titleIndex        = cursor.getColumnIndex("title");
		int titleSortIndex    = cursor.getColumnIndex("title_sort");
		int authorIndex       = cursor.getColumnIndex("author");
		int authorDisplIndex  = cursor.getColumnIndex("author_display");
		int filePathIndex     = cursor.getColumnIndex("file_path");
		int coverImgIndex     = cursor.getColumnIndex("cover_path");
		int typeIndex         = cursor.getColumnIndex("type");
		int addedAtIndex      = cursor.getColumnIndex("added_at");
		int redownloadedIndex = cursor.getColumnIndex("redownloaded");
		int expirationIndex   = cursor.getColumnIndex("expiration_date");
		int fsnodeIndex       = cursor.getColumnIndex("fsnode_src");

		book.id = cursor.getLong(idIndex);
				if (titleIndex != -1)        book.title      = cursor.getString(titleIndex);
		if (titleSortIndex != -1)    book.originalTitle = cursor.getString(titleSortIndex);
		if (authorIndex != -1)       book.author = cursor.getString(authorIndex);
		if (authorDisplIndex != -1)  book.authorSort    = cursor.getString(authorDisplIndex);
		if (filePathIndex != -1)     book.filePath        = cursor.getString(filePathIndex);
		if (coverImgIndex != -1)     book.coverPath          = cursor.getString(coverImgIndex);

		book.fsProviderId = IterableCursor.getString(cursor, "fsnode_provider");
		book.encodedNode    = IterableCursor.getString(cursor, "fsnode_src");

		if (typeIndex != -1)         book.type = Book.Type.fromIndex(cursor.getInt(typeIndex));
		if (addedAtIndex != -1)      book.addedAt  = new Date(cursor.getLong(addedAtIndex));
		if (redownloadedIndex != -1) book.redownloaded          = cursor.getInt(redownloadedIndex);
		if (expirationIndex != -1)
		{
			long ex = cursor.getLong(expirationIndex);
			// A NULL or non-positive expiration leaves expiryDate unset.
			if (ex > 0) book.expiryDate = new Date(ex);
		}
		// encodedNode was already set through the helper above; this direct read replaces that
		// value whenever the column is present.
		if (fsnodeIndex != -1) book.encodedNode = cursor.getString(fsnodeIndex);

		return book;
	}

	/**
	 * Passes false so the cursor stays open; the caller keeps ownership and closes it.
	 */
	public static BookshelfBook readBookshelfBook(Context context, Cursor cursor)
	{
		return cursorToBookshelfBookFull(context, cursor, false);
	}

	/**
	 * The same as readBookshelfBook, for the cursor of the current-book header.
	 */
	public static BookshelfBook bookshelfBookFromCursor(Context context, Cursor cursor)
	{
		return readBookshelfBook(context, cursor);
	}

	/**
	 * Returns null for a null cursor or one with no _id column. has_annotations is read without an
	 * index check, so the projection must include it, as PROJECTION_ALL and bookshelfColumns do.
	 */
	public static BookshelfBook cursorToBookshelfBookFull(Context context,
              Cursor cursor, boolean finalizeCursor)
	{
		if (cursor == null)
			return null;

		int idIndex = cursor.getColumnIndex(Books._ID);
		if (idIndex < 0) return null;

		int accessCountIndex    = cursor.getColumnIndex("access_count");
		int currentPageIndex    = cursor.getColumnIndex("current_page");
		int totalPagesIndex     = cursor.getColumnIndex("total_pages");
		int hasAnnotationsIndex = cursor.getColumnIndex("has_annotations");

		Book book = cursorToBook(cursor);
		BookshelfBook bShelfBook = new BookshelfBook(book, cursor.getInt(hasAnnotationsIndex) > 0);

		// isBusy (a book never opened) is only set when access_count is in the projection; otherwise it keeps its
		// default.
		if (accessCountIndex != -1) bShelfBook.isBusy = cursor.getInt(accessCountIndex) == 0;

		// A missing page column counts as zero, which selects the unopened texts below.
		int currentPage = (currentPageIndex != -1)?cursor.getInt(currentPageIndex):0;
		int totalPages  = (totalPagesIndex != -1)?cursor.getInt(totalPagesIndex):0;

		if (totalPages == 0)
		{
			bShelfBook.progressText      = "0%";
			bShelfBook.pagesText  = context.getString(R.string.tap_to_open);
		} else {
			// current_page is zero-based, so one is added before dividing. Index 49 of 200 pages
			// gives 50*100/200 = 25, and index 0 of 3 gives 33.33, rounded to 33.
			int percent = Math.round((currentPage+1)*100f/totalPages);

			bShelfBook.progressText = String.format(Locale.getDefault(),
			                                             context.getString(R.string.format_book_progress), percent);
			bShelfBook.pagesText =
				String.format(Locale.getDefault(), context.getString(R.string.format_book_pages),
				                              currentPage + 1, totalPages);
		}

		// Closing only on request lets the same routine serve callers that hand the cursor over
		// and callers that keep iterating it.
		if (finalizeCursor) cursor.close();

		return bShelfBook;
	}
}
