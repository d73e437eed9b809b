/*
 * Holds the app's bookmark and reading-position storage on top of the inherited SQLite books
 * database, as a process-wide singleton. The singleton is built either synchronously or on an
 * AsyncTask that notifies a listener when done. On open, migrate upgrades the schema to version
 * 18: it adds range-end columns, per-user logins, sync state and server revision fields. Every
 * bookmark query joins Bookmarks to Books and maps the same nineteen columns, in one fixed order,
 * into createMyBookmark. Each query is scoped to the current user's login from UsersContract, and
 * the ARUpdateState_ID column tracks each mark's sync state between the device and the server.
 */
package com.cyneren.ebooks.ebookreader.library;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.converter.EpubToolsConverter.NonConvertedEpubTool;
import com.evderio.ebookreader.library.Library;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.SQLiteBooksDatabase;
import org.geometerplus.android.util.SQLiteUtil;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.zlibrary.text.view.ZLTextFixedPosition;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;

public class EBookReaderSQLiteBooksDatabase extends SQLiteBooksDatabase
{
	/**
	 * Shared instance, null until one of the create methods has built it. It is volatile because
	 * the Creator task assigns it from a background thread.
	 */
	private volatile static EBookReaderSQLiteBooksDatabase ourInstance;
	/**
	 * Compiled on the first storePosition call and reused after that; it is tied to this
	 * instance's myDatabase.
	 */
	private SQLiteStatement mMyStorePositionStatement;
	/**
	 * Compiled on the first save of a new bookmark and reused. saveBookmark also compares the
	 * chosen statement against this field to decide between insert and update.
	 */
	private SQLiteStatement mMyInsertBookmarkStatement;
	/**
	 * Compiled on the first save of an existing bookmark and reused; it needs a twenty-second
	 * binding for the WHERE bookmark_id.
	 */
	private SQLiteStatement mMyUpdateBookmarkStatement;

	/**
	 * Returns null until create has run, or until the asynchronous Creator has finished.
	 */
	public static EBookReaderSQLiteBooksDatabase getInstance() {
		return ourInstance;
	}

	/**
	 * Builds the database on the calling thread, and only when no instance exists yet; later calls
	 * do nothing.
	 */
	public static void create(Context context) {
		if (ourInstance == null) {
			ourInstance = new EBookReaderSQLiteBooksDatabase(context);
		}
	}

	/**
	 * Builds the database off the caller's thread. In that case the listener fires from
	 * onPostExecute once ourInstance is set. If an instance already exists, the listener is called
	 * right away on the caller's thread.
	 */
	public static void create(
		Context context,
		EBookReaderSQLiteBooksDatabaseCreateListener listener) {
		if (ourInstance == null) {
			Creator task = new Creator(context, listener);
			//noinspection unchecked
			task.execute();
		} else {
			if (listener != null) {
				listener.onEndCreateMySQLiteBooksDatabase();
			}
		}
	}

	protected EBookReaderSQLiteBooksDatabase(Context context) {
		super(context);
	}

	/**
	 * Single place where every query turns row values into a bookmark, so subclasses can override
	 * it to return their own bookmark type.
	 */
	protected EBookReaderBookmark createMyBookmark(
		long bookmarkId,
		long bookId,
		BookType bookType,
		String bookTitle,
		String text,
		Date creationTimestamp,
		Date modificationTimestamp,
		Date accessTimestamp,
		int accessCounter,
		String modelId,
		int paragraphIndex,
		int elementIndex,
		int charIndex,
		boolean isVisible,
		char type,
		int endParagraphIndex,
		int endElementIndex,
		int endCharIndex,
		long ARID,
		int ARiRevisionVersion,
		IAnnotation.ARUpdateState ARiUpdateState) {

		return new EBookReaderBookmark(
			bookmarkId,
			bookId,
			bookType,
			bookTitle,
			text,
			creationTimestamp,
			modificationTimestamp,
			accessTimestamp,
			accessCounter,
			modelId,
			paragraphIndex,
			elementIndex,
			charIndex,
			isVisible,
			type,
			endParagraphIndex,
			endElementIndex,
			endCharIndex,
			ARID,
			ARiRevisionVersion,
			ARiUpdateState);
	}

	/**
	 * Runs the inherited upgrades first, then this class's own. Versions below 16 go through
	 * super.migrate and are then treated as 16. For example, version 15 runs super.migrate, then
	 * updateTables16 and updateTables17, and ends at 18; version 17 runs only updateTables17.
	 */
	@Override
	protected void migrate(Context context) {
		int version = myDatabase.getVersion();
		if (version < 18) {
			if (version < 16)  {
				super.migrate(context);
				version = 16;
			}
			myDatabase.beginTransaction();
			// The cases have no break on purpose: starting at 16 falls through into 17, so every
			// later step runs in order.
			switch (version) {
				case 16:
					updateTables16();
				case 17:
					updateTables17();
			}
			myDatabase.setTransactionSuccessful();
			myDatabase.endTransaction();
			// VACUUM runs after endTransaction because SQLite refuses to VACUUM inside an open
			// transaction.
			myDatabase.execSQL("VACUUM");
			myDatabase.setVersion(18);
		}
	}

	public SQLiteDatabase getDatabase() {
		return myDatabase;
	}

	/**
	 * Loads the current user's marks of one type and visibility for a book, leaving out marks
	 * whose state row is named 'deleted'. It also skips any row whose start or end paragraph or
	 * word is -1, so only marks with a complete range are returned.
	 */
	public List<EBookReaderBookmark> loadMarks(long bookId, char type, boolean visible) {
		final LinkedList<EBookReaderBookmark> marks = new LinkedList<EBookReaderBookmark>();
		// Every query here filters on this login, so marks saved under another user never show up.
		String login = UsersContract.getCurrentUserLogin();

		final Cursor cursor = myDatabase.rawQuery(
				"SELECT Bookmarks.bookmark_id, Bookmarks.book_id, Books.title, Bookmarks.bookmark_text, " +
				"Bookmarks.creation_time, Bookmarks.modification_time, Bookmarks.access_time, " +
				"Bookmarks.access_counter, Bookmarks.model_id, Bookmarks.paragraph, Bookmarks.word," +
				" Bookmarks.char, Bookmarks.type, Bookmarks.paragraph_end, " +
				"Bookmarks.word_end, Bookmarks.char_end, Bookmarks.AR_ID, Bookmarks.AR_RevisionVersion, Bookmarks.ARUpdateState_ID FROM " +
				"Books, Bookmarks" +
				", ARUpdateState " +
				" WHERE " +
				" Bookmarks.ARUpdateState_ID = ARUpdateState.ARUpdateState_ID AND" +
				" Books.book_id = Bookmarks.book_id AND ARUpdateState.state != 'deleted' AND " +
				"Bookmarks.book_id = ? AND Bookmarks.type = ? AND Bookmarks.visible = ?" +
				" AND Bookmarks.login = ? AND Bookmarks.paragraph != -1 AND Bookmarks.word != -1 " +
				"AND Bookmarks.paragraph_end != -1 AND Bookmarks.word_end != -1",
			new String[] {
				Long.toString(bookId),
				Long.toString(type),
				visible ? "1" : "0",
				login
			});
		while (cursor.moveToNext()) {
			marks.add(
				createMyBookmark(
					cursor.getLong(0),
					cursor.getLong(1),
					BookType.epub,
					cursor.getString(2),
					cursor.getString(3),
					SQLiteUtil.getDate(cursor, 4),
					SQLiteUtil.getDate(cursor, 5),
					SQLiteUtil.getDate(cursor, 6),
					cursor.getInt(7),
					cursor.getString(8),
					cursor.getInt(9),
					cursor.getInt(10),
					cursor.getInt(11),
					visible,
					(char) cursor.getLong(12),
					cursor.getInt(13),
					cursor.getInt(14),
					cursor.getInt(15),
					cursor.getLong(16),
					cursor.getInt(17),
					IAnnotation.ARUpdateState.getARStatebyID(cursor.getInt(18))
				)
			);
		}
		cursor.close();
		return marks;
	}

	/**
	 * Inserts when the id is -1 and otherwise updates the row with that id, returning the row id
	 * either way. The parameter must be an EBookReaderBookmark, or the cast below throws
	 * ClassCastException.
	 */
	@Override
	public synchronized long saveBookmark(Bookmark bookmark) {
		final EBookReaderBookmark myBookmark = (EBookReaderBookmark)bookmark;
		String login = UsersContract.getCurrentUserLogin();

		final SQLiteStatement statement;
		if (myBookmark.getId() == -1) {
			if (mMyInsertBookmarkStatement == null) {
				mMyInsertBookmarkStatement =
					myDatabase.compileStatement(
						"INSERT OR IGNORE INTO Bookmarks (book_id,bookmark_text,creation_time,modification_time,access_time,access_counter," +
							"model_id,paragraph,word,char,visible,type,paragraph_end,word_end," +
							"char_end,login,startGlobalWordPosition,endGlobalWordPosition,AR_ID,AR_RevisionVersion,ARUpdateState_ID) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					);
			}
			statement = mMyInsertBookmarkStatement;
		} else {
			if (mMyUpdateBookmarkStatement == null) {
				mMyUpdateBookmarkStatement =
					myDatabase.compileStatement(
						"UPDATE Bookmarks SET " +
							" book_id = ?, bookmark_text = ?, creation_time =?, modification_time = ?, access_time = ?, access_counter = ?," +
							" model_id = ?, paragraph = ?, word = ?, char = ?, visible = ?, type = ?, paragraph_end = ?, word_end = ?, " +
							"char_end = ?, login = ?, startGlobalWordPosition = ?, endGlobalWordPosition = ?, AR_ID = ?," +
							" AR_RevisionVersion = ?, ARUpdateState_ID = ?" +
							" WHERE bookmark_id = ? "
					);
			}
			statement = mMyUpdateBookmarkStatement;
		}

		statement.bindLong(1, myBookmark.getBookId());
		String text = myBookmark.getText();
		// A null text is stored as an empty string so that bindString is never handed null.
		if (text == null) {
			text = "";
		}
		statement.bindString(2, text);
		SQLiteUtil.bindDate(statement, 3, myBookmark.getTime(0)); // creation
		SQLiteUtil.bindDate(statement, 4, myBookmark.getTime(1)); // modification
		SQLiteUtil.bindDate(statement, 5, myBookmark.getTime(2)); // access
		statement.bindLong(6, myBookmark.getAccessCount());
		SQLiteUtil.bindString(statement, 7, myBookmark.ModelId);
		statement.bindLong(8, myBookmark.ParagraphIndex);
		statement.bindLong(9, myBookmark.ElementIndex);
		statement.bindLong(10, myBookmark.CharIndex);
		statement.bindLong(11, myBookmark.IsVisible ? 1 : 0);
		statement.bindLong(12, myBookmark.getMarkType());

		statement.bindLong(13, myBookmark.endParagraphIndex);
		statement.bindLong(14, myBookmark.endElementIndex);
		statement.bindLong(15, myBookmark.endCharIndex);
		// The row is stamped with whoever is logged in now, so an update moves an existing mark to
		// the current login.
		statement.bindString(16, login);// Login
		// Both global word positions are always written as 0, on insert and on update alike.
		statement.bindLong(17, 0); // Start global word position
		statement.bindLong(18, 0); // End global word position
		statement.bindLong(19, myBookmark.getArId()); // AR_ID
		statement.bindLong(20, myBookmark.getArRevisionVersion()); // AR_RevisionVersion
		// The enum's ordinal is stored as the sync-state id, while reads map it back with
		// getARStatebyID. Reordering the enum's constants would therefore change which state a
		// stored number means.
		statement.bindLong(21, myBookmark.getArUpdateState().ordinal()); // ARUpdateState_ID
		final long id;
		// Reference comparison works here because the insert branch always assigns the cached
		// insert statement itself.
		if (statement == mMyInsertBookmarkStatement) {
			id = statement.executeInsert();
		} else {
			id = myBookmark.getId();	
			// The update statement's WHERE bookmark_id is its twenty-second parameter, bound only
			// on this path.
			statement.bindLong(22, id);
			statement.execute();
		}
		return id;
	}

	/**
	 * Returns all of the current user's visible, non-deleted marks for a book. State id 2 is the
	 * 'deleted' row seeded in updateTables17. Unlike loadMarks, it does not filter by type and
	 * keeps rows with -1 positions.
	 */
	protected List<EBookReaderBookmark> loadAllMarks(long bookId) {
		final LinkedList<EBookReaderBookmark> bookmarks = new LinkedList<EBookReaderBookmark>();

		String login = UsersContract.getCurrentUserLogin();

		// First removes bookmarks attached to book id -1 for every user, not only the current
		// login.
		myDatabase.execSQL("DELETE FROM Bookmarks WHERE book_id = -1");	
		final Cursor cursor = myDatabase.rawQuery(
				"SELECT " +
						" Bookmarks.bookmark_id, " +
						" Bookmarks.book_id, " +
						" Books.title, " +
						" Bookmarks.bookmark_text, " +
						" Bookmarks.creation_time, " +
						" Bookmarks.modification_time, " +
						" Bookmarks.access_time, " +
						" Bookmarks.access_counter, " +
						" Bookmarks.model_id, " +
						" Bookmarks.paragraph, " +
						" Bookmarks.word, " +
						" Bookmarks.char, " +
						" Bookmarks.type, " +
						" Bookmarks.paragraph_end, " +
						" Bookmarks.word_end, " +
						" Bookmarks.char_end, " +
						" Bookmarks.AR_ID, Bookmarks.AR_RevisionVersion, Bookmarks.ARUpdateState_ID " +
						"FROM Books, Bookmarks " +
						" WHERE " +
						" Books.book_id = Bookmarks.book_id AND " +
						" Bookmarks.ARUpdateState_ID != 2 AND " +
						" Bookmarks.book_id = ? AND " +
						" Bookmarks.visible = 1 AND " +
						" Bookmarks.login = ? ",
				new String[] { Long.toString(bookId), login }
				);

		while (cursor.moveToNext()) {
			bookmarks.add(
				createMyBookmark(
					cursor.getLong(0),
					cursor.getLong(1),
					BookType.epub,
					cursor.getString(2),
					cursor.getString(3),
					SQLiteUtil.getDate(cursor, 4),
					SQLiteUtil.getDate(cursor, 5),
					SQLiteUtil.getDate(cursor, 6),
					cursor.getInt(7),
					cursor.getString(8),
					cursor.getInt(9),
					cursor.getInt(10),
					cursor.getInt(11),
					true,
					(char) cursor.getLong(12),
					cursor.getInt(13),
					cursor.getInt(14),
					cursor.getInt(15),
					cursor.getLong(16),
					cursor.getInt(17),
					IAnnotation.ARUpdateState.getARStatebyID(cursor.getInt(18))
				)
			);
		}
		cursor.close();
		return bookmarks;
	}

	/**
	 * Collects the marks whose state id is 0 or 1, that is 'new' or 'edited' in the seeded
	 * ARUpdateState table. These are the local changes, filtered by numeric id rather than by
	 * joining on the state name.
	 */
	protected List<EBookReaderBookmark> getNewOrEditedMarks(long bookId) {
		final LinkedList<EBookReaderBookmark> bookmarks = new LinkedList<EBookReaderBookmark>();

		String login = UsersContract.getCurrentUserLogin();
		
		final Cursor cursor = myDatabase.rawQuery(
				"SELECT " +
						" Bookmarks.bookmark_id, " +
						" Bookmarks.book_id, " +
						" Books.title, " +
						" Bookmarks.bookmark_text, " +
						" Bookmarks.creation_time, " +
						" Bookmarks.modification_time, " +
						" Bookmarks.access_time, " +
						" Bookmarks.access_counter, " +
						" Bookmarks.model_id, " +
						" Bookmarks.paragraph, " +
						" Bookmarks.word, " +
						" Bookmarks.char, " +
						" Bookmarks.type, " +
						" Bookmarks.paragraph_end, " +
						" Bookmarks.word_end, " +
						" Bookmarks.char_end, " +
						" Bookmarks.AR_ID, Bookmarks.AR_RevisionVersion, Bookmarks.ARUpdateState_ID " +
						"FROM " +
						"Books, Bookmarks" +
						" WHERE " +
						" Books.book_id = Bookmarks.book_id AND" +
						" Bookmarks.book_id = ? AND " +
						" Bookmarks.visible = 1 AND " +
						" Bookmarks.login = ? " +
						" AND " +
						" (Bookmarks.ARUpdateState_ID = 0 OR Bookmarks.ARUpdateState_ID = 1) " +
						" ",
				new String[] { Long.toString(bookId), login }
				);

		while (cursor.moveToNext()) {
			bookmarks.add(
					createMyBookmark(
							cursor.getLong(0),
							cursor.getLong(1),
							BookType.epub,
							cursor.getString(2),
							cursor.getString(3),
							SQLiteUtil.getDate(cursor, 4),
							SQLiteUtil.getDate(cursor, 5),
							SQLiteUtil.getDate(cursor, 6),
							cursor.getInt(7),
							cursor.getString(8),
							cursor.getInt(9),
							cursor.getInt(10),
							cursor.getInt(11),
							true,
							(char) cursor.getLong(12),
							cursor.getInt(13),
							cursor.getInt(14),
							cursor.getInt(15),
							cursor.getLong(16),
							cursor.getInt(17),
							IAnnotation.ARUpdateState.getARStatebyID(cursor.getInt(18))
					)
			);
		}
		cursor.close();
		return bookmarks;
	}

	/**
	 * Collects the marks the server created or changed. It matches them by the state names
	 * 'newByServer' and 'editedByServer' through a join on ARUpdateState, not by numeric id.
	 */
	protected List<EBookReaderBookmark> getNewAndEditedByServerMarks(long bookId) {
		final LinkedList<EBookReaderBookmark> bookmarks = new LinkedList<EBookReaderBookmark>();

		String login = UsersContract.getCurrentUserLogin();
		
		final Cursor cursor = myDatabase.rawQuery(
				"SELECT " +
						" Bookmarks.bookmark_id, " +
						" Bookmarks.book_id, " +
						" Books.title, " +
						" Bookmarks.bookmark_text, " +
						" Bookmarks.creation_time, " +
						" Bookmarks.modification_time, " +
						" Bookmarks.access_time, " +
						" Bookmarks.access_counter, " +
						" Bookmarks.model_id, " +
						" Bookmarks.paragraph, " +
						" Bookmarks.word, " +
						" Bookmarks.char, " +
						" Bookmarks.type, " +
						" Bookmarks.paragraph_end, " +
						" Bookmarks.word_end, " +
						" Bookmarks.char_end, " +
						" Bookmarks.AR_ID, Bookmarks.AR_RevisionVersion, Bookmarks.ARUpdateState_ID " +
						"FROM Books, Bookmarks, ARUpdateState" +
						" WHERE " +
						" Bookmarks.ARUpdateState_ID = ARUpdateState.ARUpdateState_ID AND" +
						" Books.book_id = Bookmarks.book_id AND" +
						" Bookmarks.book_id = ? AND " +
						" Bookmarks.visible = 1 AND " +
						" Bookmarks.login = ? " +
						" AND " +
						" (ARUpdateState.state = 'newByServer' OR ARUpdateState.state = 'editedByServer') " +
						" ",
				new String[] { Long.toString(bookId), login }
				);

		while (cursor.moveToNext()) {
			bookmarks.add(
					createMyBookmark(
							cursor.getLong(0),
							cursor.getLong(1),
							BookType.epub,
							cursor.getString(2),
							cursor.getString(3),
							SQLiteUtil.getDate(cursor, 4),
							SQLiteUtil.getDate(cursor, 5),
							SQLiteUtil.getDate(cursor, 6),
							cursor.getInt(7),
							cursor.getString(8),
							cursor.getInt(9),
							cursor.getInt(10),
							cursor.getInt(11),
							true,
							(char) cursor.getLong(12),
							cursor.getInt(13),
							cursor.getInt(14),
							cursor.getInt(15),
							cursor.getLong(16),
							cursor.getInt(17),
							IAnnotation.ARUpdateState.getARStatebyID(cursor.getInt(18))
					)
			);
		}
		cursor.close();
		return bookmarks;
	}

	/**
	 * Finds one server-changed mark by its server id, type and book. It returns null when no row
	 * matches, and only the first row when several do.
	 */
	protected EBookReaderBookmark getMarkByARID(long ARMarkID, long internalBookId, char mode){
		EBookReaderBookmark bookm =null;
		String login = UsersContract.getCurrentUserLogin();
		final Cursor cursor = myDatabase.rawQuery(
				"SELECT " +
						" Bookmarks.bookmark_id, Bookmarks.book_id, Books.title, " +
						" Bookmarks.bookmark_text, Bookmarks.creation_time, " +
						" Bookmarks.modification_time, Bookmarks.access_time, " +
						" Bookmarks.access_counter, Bookmarks.model_id, Bookmarks.paragraph, Bookmarks.word," +
						" Bookmarks.char, Bookmarks.type, Bookmarks.paragraph_end, " +
						" Bookmarks.word_end, Bookmarks.char_end, Bookmarks.AR_ID, Bookmarks.AR_RevisionVersion, Bookmarks.ARUpdateState_ID " +
						"FROM Books, Bookmarks, ARUpdateState" +
						" WHERE " +
						" Bookmarks.ARUpdateState_ID = ARUpdateState.ARUpdateState_ID AND" +
						" Books.book_id = Bookmarks.book_id AND" +
						" Bookmarks.AR_ID = ? AND" +
						" Bookmarks.type = ? AND" +
						" Bookmarks.book_id = ? AND " +
						" Bookmarks.visible = 1 AND " +
						" Bookmarks.login = ? " +
						" AND " +
						" (ARUpdateState.state = 'newByServer' OR ARUpdateState.state = 'editedByServer') " +
						" ",
				new String[] { 
						Long.toString(ARMarkID),
						Long.toString(mode),
						Long.toString(internalBookId),
						login}
				);
		if (cursor.getCount()>0)
		{
			cursor.moveToNext();
			bookm = createMyBookmark(
					cursor.getLong(0), cursor.getLong(1), BookType.epub,
					cursor.getString(2),
					cursor.getString(3),
					SQLiteUtil.getDate(cursor, 4),
					SQLiteUtil.getDate(cursor, 5),
					SQLiteUtil.getDate(cursor, 6),
					cursor.getInt(7),
					cursor.getString(8),
					cursor.getInt(9), cursor.getInt(10), cursor.getInt(11),
					true,
					(char) cursor.getLong(12),
					cursor.getInt(13), cursor.getInt(14), cursor.getInt(15),
					cursor.getLong(16),
					cursor.getInt(17),
					IAnnotation.ARUpdateState.getARStatebyID(cursor.getInt(18)));
		}
		cursor.close();
		return bookm;
	}

	/**
	 * Reads the saved reading position for a book, or returns null when none was stored. It fails
	 * if the Library has no book with this id, because getBookByID's result is dereferenced
	 * directly.
	 */
	@Override
	public ZLTextPosition getStoredPosition(long bookId) {
		ZLTextPosition position = null;
		boolean imported = Library.getInstance(EBookReaderApplication.getAppContext())
			.getBookByID(String.valueOf(bookId)).isImported();
		// Imported books share the fixed login "@imported", so their position stays the same
		// whichever user is logged in. Other books keep one position per user.
		String login = imported
			? "@imported"
			: UsersContract.getCurrentUserLogin();
		Cursor cursor = myDatabase.rawQuery(
			"SELECT paragraph,word,char FROM BookState WHERE book_id = ? AND login = ?",
			new String[] {
				Long.toString(bookId),
				login
			});
		if (cursor.moveToNext()) {
			position = new ZLTextFixedPosition(
				cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
		}
		cursor.close();
		return position;
	}

	/**
	 * Splits the position into its three indexes and delegates to the public overload.
	 */
	@Override
	protected void storePosition(long bookId, ZLTextPosition position) {
		storePosition(
			bookId,
			position.getParagraphIndex(),
			position.getElementIndex(),
			position.getCharIndex());
	}

	/**
	 * INSERT OR REPLACE works against the (book_id, login) primary key built in updateTables17.
	 * The result is exactly one row per book and login, and each call overwrites the previous
	 * position.
	 */
	@Override
	public void storePosition(long bookId, int paragraphIndex, int elementIndex, int charIndex) {
		if (mMyStorePositionStatement == null) {
			mMyStorePositionStatement = myDatabase.compileStatement(
				"INSERT OR REPLACE INTO BookState (book_id,login,paragraph,word,char) VALUES (?,?,?,?,?)");
		}

		// Uses the same imported-book login rule as getStoredPosition, so a position written here
		// is the one read back there.
		boolean imported = Library.getInstance(EBookReaderApplication.getAppContext())
			.getBookByID(String.valueOf(bookId)).isImported();
		String login = imported
			? "@imported"
			: UsersContract.getCurrentUserLogin();
		mMyStorePositionStatement.bindLong(1, bookId);
		mMyStorePositionStatement.bindString(2, login);
		mMyStorePositionStatement.bindLong(3, paragraphIndex);
		mMyStorePositionStatement.bindLong(4, elementIndex);
		mMyStorePositionStatement.bindLong(5, charIndex);
		mMyStorePositionStatement.execute();
	}

	/**
	 * Adds the mark type, stored as the numeric code of 'B' (66) by default, plus the three
	 * end-of-range columns. Rows that already exist get NULL ends.
	 */
	private void updateTables16() {
		myDatabase.execSQL("ALTER TABLE Bookmarks ADD COLUMN type CHAR DEFAULT " + (int) 'B');
		myDatabase.execSQL("ALTER TABLE Bookmarks ADD COLUMN paragraph_end INTEGER");
		myDatabase.execSQL("ALTER TABLE Bookmarks ADD COLUMN word_end INTEGER");
		myDatabase.execSQL("ALTER TABLE Bookmarks ADD COLUMN char_end INTEGER");
	}
	/**
	 * Adds the per-user login, global word positions, server revision, sync state and server id
	 * (default -1) to Bookmarks. It then creates and seeds the ARUpdateState lookup table with ids
	 * 0 to 5. The queries above rely on these exact ids and names.
	 */
	private void updateTables17() {
		myDatabase.execSQL("ALTER TABLE " + OldDbBookmarks.TBL_NAME + " " +
			"ADD COLUMN " + OldDbBookmarks.COL_LOGIN + " " +
			"TEXT NOT NULL DEFAULT 'FreeUserLoginWithoutAccount'");
		myDatabase.execSQL("ALTER TABLE " + OldDbBookmarks.TBL_NAME + " " +
			"ADD COLUMN startGlobalWordPosition INTEGER NOT NULL DEFAULT 0");
		myDatabase.execSQL("ALTER TABLE " + OldDbBookmarks.TBL_NAME + " " +
			"ADD COLUMN endGlobalWordPosition INTEGER NOT NULL DEFAULT 0");
		myDatabase.execSQL("ALTER TABLE " + OldDbBookmarks.TBL_NAME + " " +
			"ADD COLUMN AR_RevisionVersion INTEGER NOT NULL DEFAULT 0");
		myDatabase.execSQL("ALTER TABLE " + OldDbBookmarks.TBL_NAME + " " +
			"ADD COLUMN ARUpdateState_ID INTEGER NOT NULL DEFAULT 0 " +
			"REFERENCES arupdatestate(ARUpdateState_ID)");
		myDatabase.execSQL("ALTER TABLE " + OldDbBookmarks.TBL_NAME + " " +
			"ADD COLUMN AR_ID LONG NOT NULL DEFAULT -1");
		// Lookup table joined by name in several queries and compared by numeric id in others, so
		// each id must keep its name.
		myDatabase.execSQL(
			"CREATE TABLE ARUpdateState(ARUpdateState_ID INTEGER NOT NULL PRIMARY KEY," +
				"State TEXT NOT NULL)");
		myDatabase.execSQL("INSERT INTO ARUpdateState(ARUpdateState_ID, State) " +
			"VALUES (0 ,'new')");
		myDatabase.execSQL("INSERT INTO ARUpdateState(ARUpdateState_ID, State) " +
			"VALUES (1 ,'edited')");
		myDatabase.execSQL("INSERT INTO ARUpdateState(ARUpdateState_ID, State) " +
			"VALUES (2 ,'deleted')");
		myDatabase.execSQL("INSERT INTO ARUpdateState(ARUpdateState_ID, State) " +
			"VALUES (3 ,'normal')");
		myDatabase.execSQL("INSERT INTO ARUpdateState(ARUpdateState_ID, State) " +
			"VALUES (4 ,'editedByServer')");
		myDatabase.execSQL("INSERT INTO ARUpdateState(ARUpdateState_ID, State) " +
			"VALUES (5 ,'newByServer')");
		// BookState is rebuilt with a login column in its primary key;
		// copied positions get the default login FreeUserLoginWithoutAccount
		myDatabase.execSQL("ALTER TABLE BookState RENAME TO BookState_Obsolete");
		myDatabase.execSQL("CREATE TABLE BookState(" +
			"book_id INTEGER NOT NULL REFERENCES Books(book_id)," +
			"login TEXT NOT NULL DEFAULT 'FreeUserLoginWithoutAccount'," +
			"paragraph INTEGER NOT NULL," +
			"word INTEGER NOT NULL," +
			"char INTEGER NOT NULL," +
			"PRIMARY KEY (book_id, login)" +
			")");
		myDatabase.execSQL("INSERT INTO BookState (book_id, paragraph, word, char) " +
			"SELECT book_id, paragraph, word, char FROM BookState_Obsolete");
		myDatabase.execSQL("DROP TABLE BookState_Obsolete");
	}

	/**
	 * Parses the string id and removes the book through the inherited deleteFromBookList. A
	 * non-numeric id, or any failure during deletion, is printed and then swallowed.
	 */
	public void removeEBook(String internalBookID)
	{
		try
		{
			deleteFromBookList(Long.valueOf(internalBookID));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the current user's mark of one type in one book that carries the given server id. It
	 * skips the deleted-state step and removes the row outright.
	 */
	protected void removeMarkfromDBbyARID(int ARID, char bmType, int bookID)
	{		
		final String currentUserLogin = UsersContract.getCurrentUserLogin();
		// The statement is compiled for each call and closed in the finally block, so it is
		// released even when binding or execution throws.
		final SQLiteStatement tmpStatement = myDatabase.compileStatement(
				"DELETE FROM Bookmarks WHERE " +
						"AR_ID = ? " +
						"AND type = ? " +
						"AND Bookmarks.book_id = ? " +
						"AND Bookmarks.login = ?");
		try {
			tmpStatement.bindLong(1, ARID);
			tmpStatement.bindLong(2, bmType);
			tmpStatement.bindLong(3, bookID);
			tmpStatement.bindString(4, currentUserLogin);
			tmpStatement.execute();
		} finally {
			tmpStatement.close();
		}
	}

	/**
	 * Purges the current user's marks in the 'deleted' state across all books, looking up the id
	 * by name.
	 */
	protected void removeMarksByStatusDeleted(){
		final String currentUserLogin = UsersContract.getCurrentUserLogin();
		myDatabase.execSQL("DELETE FROM Bookmarks WHERE Bookmarks.login = ? " +
				"AND Bookmarks.ARUpdateState_ID= " +
				"(SELECT ARUpdateState_ID FROM arupdatestate WHERE State = 'deleted')",
				new String[] { currentUserLogin });
	}
	
	/**
	 * Sets every mark of the current user, across all books, to the 'normal' state, which clears
	 * each pending new, edited or deleted flag.
	 */
	protected void CleanMarkChanges()
	{
		final String currentUserLogin = UsersContract.getCurrentUserLogin();
		myDatabase.execSQL("UPDATE Bookmarks SET " +
				"ARUpdateState_ID= " +
				"(SELECT ARUpdateState_ID FROM arupdatestate WHERE State = 'normal')" +
				"WHERE Bookmarks.login = ?", 
				new String[] { currentUserLogin });
	}
	/**
	 * Returns the highest server revision among the user's marks of one type in a book. When no
	 * mark matches, MAX yields NULL, which Android's cursor reads as 0. Any negative result is
	 * raised to 0.
	 */
	protected int getMaxVersion(long bookId, int type){
		String login = UsersContract.getCurrentUserLogin();
		int result = 0;
		final Cursor cursor = 
				myDatabase.rawQuery(
						" SELECT MAX(Bookmarks.AR_RevisionVersion) FROM Bookmarks, Books WHERE " +
								" Books.book_id = Bookmarks.book_id AND" +
		                        " Books.book_id = ? AND" +
							    " Bookmarks.type = ? AND "+
		                        " Bookmarks.login = ? ",
				new String[] { Long.toString(bookId), Long.toString(type),login }
				);
		cursor.moveToFirst();
		StringBuilder colNamesStr = new StringBuilder();
		DatabaseUtils.dumpCursor(cursor, colNamesStr);
		result = cursor.getInt(0);
		cursor.close();
		if (result<0) result = 0;

		return result;
	}
	
	/**
	 * Collects the marks in state 0, 1 or 2, that is new, edited or deleted. Deleted marks are
	 * included only when they already have a server id.
	 */
	public List<EBookReaderBookmark> getNewEditedDeletedMarks(long bookId) {
		final LinkedList<EBookReaderBookmark> bookmarks = new LinkedList<EBookReaderBookmark>();

		String login = UsersContract.getCurrentUserLogin();
		
		final Cursor cursor = myDatabase.rawQuery(
				"SELECT " +
						" Bookmarks.bookmark_id, " +
						" Bookmarks.book_id, " +
						" Books.title, " +
						" Bookmarks.bookmark_text, " +
						" Bookmarks.creation_time, " +
						" Bookmarks.modification_time, " +
						" Bookmarks.access_time, " +
						" Bookmarks.access_counter, " +
						" Bookmarks.model_id, " +
						" Bookmarks.paragraph, " +
						" Bookmarks.word, " +
						" Bookmarks.char, " +
						" Bookmarks.type, " +
						" Bookmarks.paragraph_end, " +
						" Bookmarks.word_end, " +
						" Bookmarks.char_end, " +
						" Bookmarks.AR_ID, Bookmarks.AR_RevisionVersion, Bookmarks.ARUpdateState_ID " +
						"FROM " +
						"Books, Bookmarks" +
						" WHERE " +
						" Books.book_id = Bookmarks.book_id AND" +
						" Bookmarks.book_id = ? AND " +
						" Bookmarks.visible = 1 AND " +
						" Bookmarks.login = ? " +
						" AND " +
						" (Bookmarks.ARUpdateState_ID = 0 OR Bookmarks.ARUpdateState_ID = 1 OR Bookmarks.ARUpdateState_ID = 2) AND " +
						" (NOT (Bookmarks.ARUpdateState_ID=2 AND Bookmarks.AR_ID=-1) )"+ // skip deleted marks that have no server id
						" ",
				new String[] { Long.toString(bookId), login }
				);

		while (cursor.moveToNext()) {
			bookmarks.add(
					createMyBookmark(
							cursor.getLong(0),
							cursor.getLong(1),
							BookType.epub,
							cursor.getString(2),
							cursor.getString(3),
							SQLiteUtil.getDate(cursor, 4),
							SQLiteUtil.getDate(cursor, 5),
							SQLiteUtil.getDate(cursor, 6),
							cursor.getInt(7),
							cursor.getString(8),
							cursor.getInt(9),
							cursor.getInt(10),
							cursor.getInt(11),
							true,
							(char) cursor.getLong(12),
							cursor.getInt(13),
							cursor.getInt(14),
							cursor.getInt(15),
							cursor.getLong(16),
							cursor.getInt(17),
							IAnnotation.ARUpdateState.getARStatebyID(cursor.getInt(18))
					)
			);
		}
		cursor.close();
		return bookmarks;
	}
	/**
	 * Counts non-deleted marks for the book across every login and visibility, so another user's
	 * marks also make it return true.
	 */
	public boolean hasRecords(long bookId) {
		String sql = "SELECT count(*) FROM Bookmarks WHERE book_id=? AND ARUpdateState_ID<>2";
		final Cursor marksCursor = myDatabase.rawQuery(sql, new String[] { String.valueOf(bookId) });
		try {
			if (marksCursor.moveToFirst()) {
				int count = marksCursor.getInt(0);
				if (count>0) return true;
			}
			return false;
		} finally {
			marksCursor.close();
		}
	}
	/**
	 * Reads the given user's visible, non-deleted marks from two book ids as NonConvertedEpubTool
	 * records, then deletes that user's rows for both ids.
	 */
	public List<NonConvertedEpubTool> loadTools(long newBookId, long oldBookId, String user) {
		List<NonConvertedEpubTool> records = new LinkedList<NonConvertedEpubTool>();
		String where = "(book_id=? OR book_id=?) AND login=?";
		String whereArgs[] = { Long.toString(newBookId), Long.toString(oldBookId), user };
		Cursor marksCursor = myDatabase.query (
			"Bookmarks",
			new String[] {
				"bookmark_text",
				"creation_time",
				"type",
				"paragraph",
				"word",
				"paragraph_end",
				"word_end"
			},
			where + " AND ARUpdateState_ID<>2 AND visible=1",
			whereArgs,
			null,
			null,
			null);
		// Columns are looked up by name, so the order of the projection above does not matter.
		int textIdx = marksCursor.getColumnIndex("bookmark_text");
		int creationTimeIdx = marksCursor.getColumnIndex("creation_time");
		int typeIdx = marksCursor.getColumnIndex("type");
		int paragraphIdx = marksCursor.getColumnIndex("paragraph");
		int wordIdx = marksCursor.getColumnIndex("word");
		int paragraphEndIdx = marksCursor.getColumnIndex("paragraph_end");
		int wordEndIdx = marksCursor.getColumnIndex("word_end");
		while (marksCursor.moveToNext()) {
			records.add(
				new NonConvertedEpubTool(
					(char) marksCursor.getInt(typeIdx),
					marksCursor.getString(textIdx),
					marksCursor.getLong(creationTimeIdx),
					marksCursor.getInt(paragraphIdx),
					marksCursor.getInt(wordIdx),
					marksCursor.getInt(paragraphEndIdx),
					marksCursor.getInt(wordEndIdx)));
		}
		// The delete runs only after the cursor is fully read. Its WHERE has no state or
		// visibility filter, so deleted and hidden rows are removed too even though they were
		// never returned.
		marksCursor.close();
		myDatabase.delete("Bookmarks", where, whereArgs);
		return records;
	}

	/**
	 * Builds the database in doInBackground and reports completion on the UI thread through
	 * onPostExecute.
	 */
	private static class Creator extends AsyncTask<Void, Void, Void> {
		private final EBookReaderSQLiteBooksDatabaseCreateListener listener;
		private final Context context;

		public Creator(
			Context context,
			EBookReaderSQLiteBooksDatabaseCreateListener listener) {
			this.listener = listener;
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Writes the shared singleton from the worker thread; ourInstance being volatile makes
			// the result visible to other threads.
			ourInstance = new EBookReaderSQLiteBooksDatabase(context);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (listener != null) {
				listener.onEndCreateMySQLiteBooksDatabase();
			}
		}
	}

	/**
	 * Column and table names of the Bookmarks table as this class migrates it. VAL_SYNC_DELETED is
	 * the text form of the 'deleted' state id.
	 */
	public static final class OldDbBookmarks {
		public static final String TBL_NAME = "Bookmarks";

		public static final String VAL_SYNC_DELETED = "2";

		public static final String COL_BOOK_ID = "book_id";
		public static final String COL_LOGIN = "login";
		public static final String COL_PARAGRAPH = "paragraph";
		public static final String COL_WORD = "word";
		public static final String COL_PARAGRAPH_END = "paragraph_end";
		public static final String COL_WORD_END = "word_end";
		public static final String COL_SYNC_STATE = "ARUpdateState_ID";
		public static final String COL_TEXT = "bookmark_text";
		public static final String COL_VISIBLE = "visible";
		public static final String COL_TYPE = "type";
		public static final String COL_TIME = "creation_time";
	}

	public static final class OldDbFiles {
		public static final String TBL_NAME = "Files";

		public static final String COL_FILE_ID = "file_id";
		public static final String COL_NAME = "name";
	}

	/**
	 * Called once the database is available, either from onPostExecute or at once when it already
	 * existed.
	 */
	public interface EBookReaderSQLiteBooksDatabaseCreateListener {
		void onEndCreateMySQLiteBooksDatabase();
	}
}
