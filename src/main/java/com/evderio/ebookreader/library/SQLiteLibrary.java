package com.evderio.ebookreader.library;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import androidx.loader.content.CursorLoader;
import android.text.TextUtils;

import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.v2.views.EpubView2;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.activity.SortByInterface;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.contentprovider.BooksGeneralAccessObject;
import com.evderio.ebookreader.contentprovider.BooksUserSpecificAccessObject;
import com.evderio.ebookreader.contentprovider.CurrentReadingBookAccessObject;
import com.evderio.ebookreader.contentprovider.SQLiteDatabaseHelper;
import com.evderio.ebookreader.contentprovider.UriUtils;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.library.Epub3SqlHelper.Epub3Bookmarks;
import com.cyneren.ebooks.ebookreader.library.EBookReaderBookmark;
import com.cyneren.ebooks.ebookreader.library.EBookReaderSQLiteBooksDatabase;
import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.jalvator.ebooks.ebookreader.model.PdfBookmark;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.geometerplus.android.util.SQLiteUtil;
import org.geometerplus.fbreader.library.Bookmark;

/**
 * The suppressed lint check concerns SimpleDateFormat built without a Locale; the only such
 * formatter here is in addBackAction and uses a fixed numeric pattern in UTC.
 */
@SuppressLint("SimpleDateFormat")
public class SQLiteLibrary {
	/**
	 * File name passed to openOrCreateDatabase, so the database lives in the app's private
	 * database directory under this name.
	 */
	public static final String DB = "eBooks.db";

	/**
	 * Target schema version: migrate runs only when the stored version is lower and writes this
	 * value when it finishes, so raising it needs a matching case in migrate's switch.
	 */
	private static final int CURRENT_E_BOOKS_DATABASE_VERSION = 10;

	/**
	 * Published either by create or by Creator.onPostExecute; volatile, so a thread calling
	 * getInstance sees the instance only after it has been fully built. It stays null until one of
	 * those paths completes.
	 */
	private static volatile SQLiteLibrary ourInstance;

	/**
	 * Opened once in the constructor and used for the whole life of the object; no method of this
	 * class closes it.
	 */
	protected final SQLiteDatabase myDatabase;

	/**
	 * Returns null until create has returned or the background Creator has finished, so code that
	 * can run at startup must handle null or wait for the listener of create(Context, listener).
	 */
	public static SQLiteLibrary getInstance() {
		return ourInstance;
	}

	/**
	 * Create SQLite library instance if it does not exist yet. Not synchronized.
	 */
	public static SQLiteLibrary create(Context context) {
		// The check and the construction both run on the caller's thread, including the whole
		// schema migration inside the constructor, which can take long on the first start after an
		// upgrade.
		if (ourInstance == null) {
			ourInstance = new SQLiteLibrary(context);
		}
		return ourInstance;
	}

	/**
	 * Create SQLite library instance in background if it does not exist yet. Not synchronized.
	 */
	public static void create(final Context context, SQLiteLibraryCreateListener listener) {
		// When no instance exists the work moves to an AsyncTask and the listener fires later from
		// onPostExecute; when one already exists the listener is called right away, before create
		// returns.
		if (ourInstance == null) {
			new Creator(context, listener).execute();
		} else if (listener != null) {
			listener.onEndCreateSQLiteLibrary();
		}
	}

	/**
	 * Callback fired once the singleton is available, whether it was just built in the background
	 * or already existed when create was called.
	 */
	public interface SQLiteLibraryCreateListener {
		void onEndCreateSQLiteLibrary();
	}


	/**
	 * Hands out the raw handle so other classes can run their own queries and transactions on the
	 * same connection this class uses.
	 */
	public SQLiteDatabase getDatabase() {
		return myDatabase;
	}

	/**
	 * Opening and migrating both happen before the constructor returns, so every instance that
	 * reaches ourInstance already has the current schema.
	 */
	protected SQLiteLibrary(Context context) {
		// MODE_PRIVATE keeps the file private to the app, and the null factory means the default
		// cursor type is used for every query.
		myDatabase = context.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null);
		migrate(context);
	}

	/**
	 * Upgrades the schema from the stored version to CURRENT_E_BOOKS_DATABASE_VERSION; when the
	 * stored version is already current nothing at all is executed.
	 */
	protected void migrate(Context context) {
		// getVersion reads SQLite's user_version, which is 0 for a newly created file, so a fresh
		// database enters the switch at case 0 and builds every table from scratch.
		final int version = myDatabase.getVersion();
		if (version < CURRENT_E_BOOKS_DATABASE_VERSION) {
			// updateToVersion6 ends by calling migrateOldEpubBooksToNewEngine, whose helper
			// dereferences EBookReaderSQLiteBooksDatabase.getInstance(), so that instance must
			// exist before any step runs.
			if (EBookReaderSQLiteBooksDatabase.getInstance() == null) {
				// old books database is needed to migrate epub books
				EBookReaderSQLiteBooksDatabase.create(context);
			}

			// All steps of one run share this transaction, so their schema changes become
			// permanent together when setTransactionSuccessful and endTransaction below are
			// reached.
			myDatabase.beginTransaction();
			// The cases have no break: execution starts at the stored version and falls through
			// every later step. A database at version 3 runs updateToVersion4, 5, 6 and 7 and then
			// updateToVersion10; a fresh one at version 0 starts with updateToVersion1.
			switch (version) {
				case 0:
					updateToVersion1();
				case 1:
					updateToVersion2();
				case 2:
					updateToVersion3();
				case 3:
					updateToVersion4();
				case 4:
					updateToVersion5();
				case 5:
					updateToVersion6();
				case 6:
					updateToVersion7();
				case 7:
				// Versions 7, 8 and 9 share one step. updateToVersion10 runs steps 6 and 7 again,
				// and each of them stops at its first failing statement inside its own catch-all,
				// so a repeated ALTER that fails ends that step without aborting migrate.
				case 8:
				case 9:
					updateToVersion10();
			}

			// Marking the transaction successful is what makes endTransaction commit; without this
			// call endTransaction would roll back every step of the run.
			myDatabase.setTransactionSuccessful();
			myDatabase.endTransaction();
			// SQLite does not allow VACUUM inside a transaction, so it runs after endTransaction;
			// it rebuilds the file to give back the space freed by dropped tables and rewritten
			// rows.
			myDatabase.execSQL("VACUUM");
			// The version is written last, so if the process dies before this line the next open
			// still sees the old version and runs the migration again.
			myDatabase.setVersion(CURRENT_E_BOOKS_DATABASE_VERSION);
		}
	}

	/**
	 * Reapplies steps 6 and 7 for databases at versions 7 to 9, and, through the fall-through in
	 * migrate, once more after step 7 for older databases.
	 */
	private void updateToVersion10() {
		updateToVersion6();
		updateToVersion7();
	}

	// added "imported" field in General EBook table
	// added "cover" field
	// added back actions table
	// added collections tables
	private void updateToVersion7() {
		// The collections table gets an integer primary key, a required title and a user_id that
		// references users.login; SQLiteDatabaseHelper.formCreateQuery turns these column
		// descriptions into the CREATE statement.
		final String createCollections = SQLiteDatabaseHelper.formCreateQuery(
				"collections",
				new SQLiteDatabaseHelper.Column[]{
						new SQLiteDatabaseHelper.Column("_id", " INTEGER",
								SQLiteDatabaseHelper.SqlRowConstraints.primaryKey(true)),
						new SQLiteDatabaseHelper.Column("title", " TEXT",
								SQLiteDatabaseHelper.SqlRowConstraints.notNull()),
						new SQLiteDatabaseHelper.Column("user_id", " TEXT",
								SQLiteDatabaseHelper.SqlRowConstraints.references(UsersTableInfo.TBL_NAME, UsersTableInfo.COL_LOGIN))
				}
		);

		// Join table between books and collections; the composite primary key (book_id,
		// collection_id) lets a book appear in one collection at most once, and each column
		// references its parent table.
		final String createBooksCollections = SQLiteDatabaseHelper.formCreateQuery(
				"books_collections",
				new SQLiteDatabaseHelper.Column[]{
						new SQLiteDatabaseHelper.Column("book_id", " INTEGER",
								SQLiteDatabaseHelper.SqlRowConstraints.references(EBooksGeneralTableInfo.TBL_NAME, EBooksGeneralTableInfo.COL_EBOOK_ID)),
						new SQLiteDatabaseHelper.Column("collection_id", " INTEGER",
								SQLiteDatabaseHelper.SqlRowConstraints.references("collections", "_id")),
				},
				new String[] {
						SQLiteDatabaseHelper.SqlTableConstraints.primaryKey(
								new String[]{
										"book_id",
										"collection_id",
								}
						)
				}
		);

		// Everything in this step runs under one catch-all, so the first failing statement, such
		// as adding a column that already exists on a repeated run, skips the rest of the step
		// while migrate continues.
		try {
			myDatabase.execSQL(BackActions.SCRIPT_CREATE);
			// Existing rows receive imported = 0 from the default; only the preinstalled ids are
			// switched to 1 by the update at the end of this step.
			myDatabase.execSQL("ALTER TABLE " + EBooksGeneralTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksGeneralTableInfo.COL_IMPORTED + " INTEGER DEFAULT " + 0);

			myDatabase.execSQL("ALTER TABLE " + EBooksGeneralTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksGeneralTableInfo.COL_COVER + " TEXT");

			// The tables of the earlier collection layout are dropped, and none of their rows are
			// copied into the new collections tables.
			myDatabase.execSQL("DROP TABLE IF EXISTS ecollections");
			myDatabase.execSQL("DROP TABLE IF EXISTS ebooks_in_ecollections");

			// collections is created before books_collections because the join table's
			// collection_id references it.
			myDatabase.execSQL(createCollections);
			myDatabase.execSQL(createBooksCollections);

			// set flag "imported" for preinstalled books
			boolean first = true;
			// Builds a literal IN list from EBook.sPreInstalledBooksId; for ids 5 and 9 the
			// finished text is " IN ('5','9')", and the INTEGER affinity of ebook_id makes the
			// quoted values compare as numbers.
			final StringBuilder in = new StringBuilder(" IN (");
			for (long bookId : EBook.sPreInstalledBooksId) {
				if (first) {
					first = false;
				} else {
					in.append(",");
				}
				// A comma precedes every id except the first, and each id is wrapped in single
				// quotes.
				in.append("'").append(bookId).append("'");
			}
			in.append(")");
			final ContentValues values = new ContentValues();
			values.put(EBooksGeneralTableInfo.COL_IMPORTED, 1);
			// Only rows whose id is in the list change; preinstalled ids that have no row in
			// ebooks_general yet are simply not matched.
			myDatabase.update(EBooksGeneralTableInfo.TBL_NAME, values, EBooksGeneralTableInfo.COL_EBOOK_ID + in.toString(), null);
		} catch (final Exception ignored) {}
	}

	// added "allow_sync" field to "ebooks_general" table
	// added "ar_id", "ar_revision_version", "ar_update_state_id" to "pdf_book_notes_bookmarks" table
	private void updateToVersion6() {
		// ar_id defaults to -1, the value getNewEditedDeletedMarks treats as a mark that was never
		// synced, so every existing PDF mark starts out unsynced.
		final String addFieldArIdToPdfBookNotesBookmarks = "ALTER TABLE " + PdfBookNotesAndBookMarks.TBL_NAME
				+ " ADD COLUMN " + PdfBookNotesAndBookMarks.COL_AR_ID
				+ " INTEGER DEFAULT " + -1;

		// State 0 is also what new rows get from addBookmark, addNote and addHighlight, which
		// leave this column unset; loadEBooksToUpdate treats 0, 1 and 2 as pending.
		final String addFieldArUpdateStateIdToPdfBookNotesBookmarks = "ALTER TABLE " + PdfBookNotesAndBookMarks.TBL_NAME
				+ " ADD COLUMN " + PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID
				+ " INTEGER DEFAULT " + 0;

		final String addFieldArRevisionVersionToPdfBookNotesBookmarks = "ALTER TABLE " + PdfBookNotesAndBookMarks.TBL_NAME
				+ " ADD COLUMN " + PdfBookNotesAndBookMarks.COL_AR_REVISION_VERSION
				+ " INTEGER DEFAULT " + 0;

		// Runs under a catch-all: the first failing statement skips everything after it, including
		// the EPUB engine migration at the end of the step.
		try {
			// Creates epub3_book_notes_bookmarks, the table the EPUB mark methods below address by
			// that literal name.
			myDatabase.execSQL(Epub3SqlHelper.createBookmarkTableScript());

			// allow_sync defaults to 1; loadEBooksToUpdate skips every book whose flag is 0, which
			// is the value migrateFromTemplateFreeBooks writes.
			myDatabase.execSQL("ALTER TABLE " + EBooksGeneralTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksGeneralTableInfo.COL_ALLOW_SYNC + " INTEGER DEFAULT " + 1);

			// SQLite's ALTER TABLE adds one column per statement, so the three ar_ columns are
			// added by three separate statements.
			myDatabase.execSQL(addFieldArIdToPdfBookNotesBookmarks);
			myDatabase.execSQL(addFieldArUpdateStateIdToPdfBookNotesBookmarks);
			myDatabase.execSQL(addFieldArRevisionVersionToPdfBookNotesBookmarks);

			// sync versions of records
			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_NOT_SYNCED_AFTER_DOWNLOAD
					+ " INTEGER DEFAULT " + 1);

			// The not_synced_after_download column added just before defaults to 1, so every
			// existing user row is picked up once by loadEBooksToUpdate until updateBookSyncData
			// clears it; the three version columns start at 0.
			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_BM_VERSION
					+ " INTEGER DEFAULT " + 0);
			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_NT_VERSION
					+ " INTEGER DEFAULT " + 0);
			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_HL_VERSION
					+ " INTEGER DEFAULT " + 0);

			// book position information
			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_READING_PLACE_PARAGRAPH
					+ " INTEGER DEFAULT " + 0);

			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_READING_PLACE_WORD
					+ " INTEGER DEFAULT " + 0);

			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_READING_PLACE_CHARACTER
					+ " INTEGER DEFAULT " + 0);

			// reading_place_state defaults to 3 for every existing row, while
			// getReadingPlaceStateForBookId returns 2 when a book has no user row at all.
			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_READING_PLACE_STATE
					+ " INTEGER DEFAULT " + 3);

			// reading_place_version starts at 0 in existing rows; getReadingPlaceVersionForBookId
			// returns -1 only when no row exists.
			myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
					+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_READING_PLACE_VERSION
					+ " INTEGER DEFAULT " + 0);

			// reset sync data of marks already stored on the device
			final ContentValues pdfMarkValues = new ContentValues();
			// Resets every PDF mark, across all books and logins, to ar_id -1, revision 0 and
			// state 0, so all of them count as new at the next sync.
			pdfMarkValues.put(PdfBookNotesAndBookMarks.COL_AR_ID, -1);
			pdfMarkValues.put(PdfBookNotesAndBookMarks.COL_AR_REVISION_VERSION, 0);
			pdfMarkValues.put(PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID, 0);
			myDatabase.update(PdfBookNotesAndBookMarks.TBL_NAME, pdfMarkValues, null, null);
			// Clearing is needed before reuse; otherwise the three PDF column names would go to
			// ebooks_general, which has no such columns, and that update would fail.
			pdfMarkValues.clear();
			pdfMarkValues.put(EBooksGeneralTableInfo.COL_ALLOW_SYNC, 1);
			// Turns allow_sync on for every book whose type differs from the epub ordinal; rows of
			// type epub keep their current value.
			myDatabase.update(EBooksGeneralTableInfo.TBL_NAME, pdfMarkValues, EBooksGeneralTableInfo.COL_TYPE + "<>?", new String[]{String.valueOf(BookType.epub.ordinal())});

			// migrate old epub2 books to new epub3 engine
			migrateOldEpubBooksToNewEngine();
		} catch (Exception ignored) {}
	}

	// added open page offsets to "pdf_book_settings" table
	private void updateToVersion5() {
		// The offsets default to 0 for existing settings rows; updateCurrentOpenPage always writes
		// them together with the page number.
		myDatabase.execSQL("ALTER TABLE " + PdfBookSettings.TBL_NAME
				+ " ADD COLUMN " + PdfBookSettings.COL_OPEN_PAGE_PERCENT_X
				+ " INTEGER DEFAULT " + 0);

		myDatabase.execSQL("ALTER TABLE " + PdfBookSettings.TBL_NAME
				+ " ADD COLUMN " + PdfBookSettings.COL_OPEN_PAGE_PERCENT_Y
				+ " INTEGER DEFAULT " + 0);
	}

	// added "start_char_index", "end_page_number", "end_char_index" to "pdf_book_notes_bookmarks" table
	private void updateToVersion4() {
		// Highlights keep their range here: page_number with start_char_index marks the start,
		// end_page_number with end_char_index the end; existing rows get 0 in all three new
		// columns.
		myDatabase.execSQL("ALTER TABLE " + PdfBookNotesAndBookMarks.TBL_NAME
				+ " ADD COLUMN " + PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX
				+ " INTEGER DEFAULT " + 0);


		myDatabase.execSQL("ALTER TABLE " + PdfBookNotesAndBookMarks.TBL_NAME
				+ " ADD COLUMN " + PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER
				+ " INTEGER DEFAULT " + 0);


		myDatabase.execSQL("ALTER TABLE " + PdfBookNotesAndBookMarks.TBL_NAME
				+ " ADD COLUMN " + PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX
				+ " INTEGER DEFAULT " + 0);
	}

	private void updateToVersion3() {
		// title_for_filter starts out NULL in both book tables; createEBook reads it back at
		// position 21 of prepareColumn's list.
		myDatabase.execSQL("ALTER TABLE " + EBooksTemplateTableInfo.TBL_NAME
				+ " ADD COLUMN " + EBooksTemplateTableInfo.COL_TITLE_FOR_FILTER
				+ " TEXT");
		myDatabase.execSQL("ALTER TABLE " + EBooksGeneralTableInfo.TBL_NAME
				+ " ADD COLUMN " + EBooksGeneralTableInfo.COL_TITLE_FOR_FILTER
				+ " TEXT");
		// has_marks defaults to 0 and newBook to 1, so every existing user row looks like a new
		// book without marks after this step.
		myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
				+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_HAS_MARKS
				+ " INTEGER DEFAULT " + 0);
		myDatabase.execSQL("ALTER TABLE " + EBooksUserSpecificTableInfo.TBL_NAME
				+ " ADD COLUMN " + EBooksUserSpecificTableInfo.COL_NEW_BOOK
				+ " INTEGER DEFAULT " + 1);
	}

	// added pdf settings and bookmarks tables
	private void updateToVersion2() {
		// SQLite only accepts ALTER TABLE for a NOT NULL column when it has a non-null default, so
		// the epub ordinal is the default and every existing template and general row becomes an
		// epub book.
		myDatabase.execSQL("ALTER TABLE " + EBooksTemplateTableInfo.TBL_NAME
				+ " ADD COLUMN " + EBooksTemplateTableInfo.COL_TYPE
				+ " INTEGER NOT NULL DEFAULT " + BookType.epub.ordinal());
		myDatabase.execSQL("ALTER TABLE " + EBooksGeneralTableInfo.TBL_NAME
				+ " ADD COLUMN " + EBooksGeneralTableInfo.COL_TYPE
				+ " INTEGER NOT NULL DEFAULT " + BookType.epub.ordinal());

		// One settings row per book and login: this composite primary key is what lets
		// updatePdfSettings try an update first and insert only when nothing matched.
		myDatabase.execSQL("CREATE TABLE " + PdfBookSettings.TBL_NAME
			+ "(" + PdfBookSettings.COL_ZOOM + " REAL DEFAULT 1,"
				+ PdfBookSettings.COL_OPEN_PAGE_NUMBER + " INTEGER DEFAULT 1,"
				+ PdfBookSettings.COL_EBOOK_ID + " INTEGER NOT NULL REFERENCES "
				+ EBooksGeneralTableInfo.TBL_NAME + "(" + EBooksGeneralTableInfo.COL_EBOOK_ID + "),"
				+ PdfBookSettings.COL_LOGIN + " TEXT NOT NULL REFERENCES "
				+ UsersTableInfo.TBL_NAME + " ( " + UsersTableInfo.COL_LOGIN + " ) , "
				+ "PRIMARY KEY " + "(" + PdfBookSettings.COL_EBOOK_ID + "," + PdfBookSettings.COL_LOGIN + ")"
				+ ")"
		);

		// AUTOINCREMENT keeps record ids of purged rows from being reused; record_type holds one
		// letter, 'B', 'H' or 'N' as written by addBookmark, addHighlight and addNote, and
		// defaults to N.
		myDatabase.execSQL("CREATE TABLE " + PdfBookNotesAndBookMarks.TBL_NAME
				+ "(" + PdfBookNotesAndBookMarks.COL_RECORD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ PdfBookNotesAndBookMarks.COL_EBOOK_ID + " INTEGER NOT NULL REFERENCES "
				+ EBooksGeneralTableInfo.TBL_NAME + "(" + EBooksGeneralTableInfo.COL_EBOOK_ID + "),"
				+ PdfBookNotesAndBookMarks.COL_LOGIN + " TEXT NOT NULL REFERENCES "
				+ UsersTableInfo.TBL_NAME + " ( " + UsersTableInfo.COL_LOGIN + " ) ,"
				+ PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + " INTEGER DEFAULT 1,"
				+ PdfBookNotesAndBookMarks.COL_RECORD_TYPE + " TEXT(1) DEFAULT N,"
				+ PdfBookNotesAndBookMarks.COL_TIME + " INTEGER ,"
				+ PdfBookNotesAndBookMarks.COL_TEXT + " TEXT NOT NULL"
				+ ")"
		);
	}

	/**
	 * Builds the base schema of a fresh database: shared book data, users, per-login book state
	 * and the template table that the migrateFromTemplate methods read later.
	 */
	private void updateToVersion1() {
		myDatabase.execSQL("PRAGMA foreign_keys = 1");

		final String createEBookGeneral =
				"CREATE TABLE " + EBooksGeneralTableInfo.TBL_NAME +
						"(" + EBooksGeneralTableInfo.COL_EBOOK_ID + " INTEGER PRIMARY KEY ,"
						+ EBooksGeneralTableInfo.COL_TITLE + " TEXT ,"
						+ EBooksGeneralTableInfo.COL_AUTHOR + " TEXT ,"
						+ EBooksGeneralTableInfo.COL_AUTHOR_SORT_BY_STRING + " TEXT ,"
						+ EBooksGeneralTableInfo.COL_PUBLICATION_DATE + " TEXT ,"
						+ EBooksGeneralTableInfo.COL_SUBJECT_ID + " TEXT ,"
						+ EBooksGeneralTableInfo.COL_SUBJECT + " TEXT ,"
						+ EBooksGeneralTableInfo.COL_TOTAL_BOOK_PAGE + " TEXT ,"
						+ EBooksGeneralTableInfo.COL_INTERNAL_BOOK_ID + " INTEGER ,"
						+ EBooksGeneralTableInfo.COL_INVOICE_ID + " INTEGER ,"
						+ EBooksGeneralTableInfo.COL_EXPIRY_DATE + " TEXT DEFAULT unlimited,"
						+ EBooksGeneralTableInfo.COL_PATH + " TEXT "
						+ ")";

		// login is UNIQUE and is the column every login foreign key refers to, which is why
		// addUser with an existing login inserts nothing.
		final String createUser =
				"CREATE TABLE " + UsersTableInfo.TBL_NAME +
						"(" + UsersTableInfo.COL_LOGIN + " TEXT NOT NULL UNIQUE ,"
						+ UsersTableInfo.COL_CURRENT_ECOLLECTION_ID + " INTEGER ,"
						+ UsersTableInfo.COL_CURRENT_EBOOK_ID + " INTEGER ,"
						+ UsersTableInfo.COL_USER_ID + " TEXT ,"
						+ UsersTableInfo.COL_AR_USER_ID + " TEXT ,"
						+ UsersTableInfo.COL_LAST_SORTING_STATE + " INTEGER "
						+ ")";

		// ebook_id references ebooks_general without a column list, which SQLite resolves to that
		// table's primary key; the composite primary key allows exactly one row per book and
		// login.
		final String createEBookUserSpecific =
				"CREATE TABLE " + EBooksUserSpecificTableInfo.TBL_NAME + "(" +
						EBooksUserSpecificTableInfo.COL_EBOOK_ID + " INTEGER NOT NULL REFERENCES " + EBooksGeneralTableInfo.TBL_NAME + "," +
						EBooksUserSpecificTableInfo.COL_LOGIN + " TEXT NOT NULL REFERENCES " +
						UsersTableInfo.TBL_NAME + " ( " + UsersTableInfo.COL_LOGIN + " ) ," +
						EBooksUserSpecificTableInfo.COL_CURRENT_PAGE + " TEXT ," +
						EBooksUserSpecificTableInfo.COL_CURRENT_SYMBOL + " TEXT ," +
						EBooksUserSpecificTableInfo.COL_VISIBLE + " INTEGER DEFAULT 1," +
						EBooksUserSpecificTableInfo.COL_ACCESS_TIME + " TEXT ," +
						EBooksUserSpecificTableInfo.COL_READS + " INTEGER ," +
						EBooksUserSpecificTableInfo.COL_TIME_READING + " INTEGER ," +
						EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED + " INTEGER ," +
						"PRIMARY KEY (" + EBooksUserSpecificTableInfo.COL_EBOOK_ID + ", " + EBooksUserSpecificTableInfo.COL_LOGIN + ")" +
						")";

		// Template rows mix shared fields with per-user ones such as current page, visibility and
		// downloaded flag, so one row can later be split into a general row and a user-specific
		// row.
		final String createEBooksTemplate = "CREATE TABLE " + EBooksTemplateTableInfo.TBL_NAME +
				"(" + EBooksTemplateTableInfo.COL_EBOOK_ID + " INTEGER PRIMARY KEY ,"
				+ EBooksTemplateTableInfo.COL_TITLE + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_AUTHOR + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_AUTHOR_SORT_BY_STRING + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_PUBLICATION_DATE + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_SUBJECT_ID + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_SUBJECT + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_TOTAL_BOOK_PAGE + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_CURRENT_PAGE + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_CURRENT_SYMBOL + " TEXT ,"
				+ EBooksTemplateTableInfo.COL_ORDER_ID + " INTEGER ,"
				+ EBooksTemplateTableInfo.COL_DOWNLOADED + " INTEGER ,"
				+ EBooksTemplateTableInfo.COL_VISIBLE + " INTEGER ,"
				+ EBooksTemplateTableInfo.COL_READS + " INTEGER ,"
				+ EBooksTemplateTableInfo.COL_PATH + " INTEGER "
				+ ")";

		myDatabase.execSQL(createEBookGeneral);
		myDatabase.execSQL(createUser);
		myDatabase.execSQL(createEBookUserSpecific);
		myDatabase.execSQL(createEBooksTemplate);
	}

	/**
	 * Maps an EBook onto every ebooks_general column for both the provider insert in addEBook and
	 * the direct update in updateEBookGeneral, so a column added here is written on both paths.
	 */
	private ContentValues prepareEBookGeneralValues(EBook book) {
		ContentValues values = new ContentValues();
		// Long.valueOf throws NumberFormatException for a non-numeric id; addEBook and updateEBook
		// catch and print it, so such a book is not written at all.
		values.put(EBooksGeneralTableInfo.COL_EBOOK_ID, Long.valueOf(book.getID()));
		values.put(EBooksGeneralTableInfo.COL_TITLE, book.getTitle());
		values.put(EBooksGeneralTableInfo.COL_AUTHOR, book.getAuthor());
		values.put(EBooksGeneralTableInfo.COL_AUTHOR_SORT_BY_STRING, book.getAuthorSortByString());
		values.put(EBooksGeneralTableInfo.COL_PUBLICATION_DATE, book.getPublicationDate());
		values.put(EBooksGeneralTableInfo.COL_SUBJECT_ID, book.getSubjectID());
		values.put(EBooksGeneralTableInfo.COL_SUBJECT, book.getSubject());
		values.put(EBooksGeneralTableInfo.COL_TOTAL_BOOK_PAGE, book.getTotalBookPage());
		values.put(EBooksGeneralTableInfo.COL_INTERNAL_BOOK_ID, book.getInternalFBReaderBookID());
		values.put(EBooksGeneralTableInfo.COL_INVOICE_ID, book.getInvoiceID());
		// Concatenating with an empty string stores the expiry date as text, matching the TEXT
		// column.
		values.put(EBooksGeneralTableInfo.COL_EXPIRY_DATE, book.getExpiryDate() + "");
		values.put(EBooksGeneralTableInfo.COL_PATH, book.getPath());
		values.put(EBooksGeneralTableInfo.COL_TYPE, book.getBookType().ordinal());
		values.put(EBooksGeneralTableInfo.COL_TITLE_FOR_FILTER, book.getTitleForFilter());
		// Boolean values placed in ContentValues are stored as 1 or 0, which createEBook and
		// createGeneralEBook read back with numeric tests.
		values.put(EBooksGeneralTableInfo.COL_ALLOW_SYNC, book.allowSync());
		values.put(EBooksGeneralTableInfo.COL_IMPORTED, book.isImported());
		values.put(EBooksGeneralTableInfo.COL_COVER, book.getCover());

		return values;
	}

	/**
	 * Builds the ebooks_user_specific row for one login; reading-place and sync-version columns
	 * are left out, so inserts get their defaults and updates leave them as they are.
	 */
	private ContentValues prepareEBooksUserSpecificValues(EBook book, String login) {
		ContentValues values = new ContentValues();
		values.put(EBooksUserSpecificTableInfo.COL_EBOOK_ID, Long.valueOf(book.getID()));
		values.put(EBooksUserSpecificTableInfo.COL_LOGIN, login);
		values.put(EBooksUserSpecificTableInfo.COL_CURRENT_PAGE, book.getCurrentPage());
		values.put(EBooksUserSpecificTableInfo.COL_CURRENT_SYMBOL, book.getCurrentSymbol());
		values.put(EBooksUserSpecificTableInfo.COL_VISIBLE, book.isVisible());
		values.put(EBooksUserSpecificTableInfo.COL_ACCESS_TIME, book.getLastOpenTime());
		values.put(EBooksUserSpecificTableInfo.COL_READS, book.getReadsNumber());
		values.put(EBooksUserSpecificTableInfo.COL_TIME_READING, book.getTimeReading());
		values.put(EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED, book.isDownloaded());
		values.put(EBooksUserSpecificTableInfo.COL_HAS_MARKS, book.isExistBookmark());
		values.put(EBooksUserSpecificTableInfo.COL_NEW_BOOK, book.isNewBook());
		values.put(EBooksUserSpecificTableInfo.COL_NOT_SYNCED_AFTER_DOWNLOAD, book.isNotSyncedAfterDownload());

		return values;
	}

	public synchronized void addEBook(Context context, EBook book) {
		addEBook(context, book, book.isImported() ? "@imported" : UsersContract.getCurrentUserLogin());
	}

	/**
	 * Writes the shared row only if ebooks_general lacks the id and the per-login row only if the
	 * user table lacks one; neither step overwrites existing data, apart from the path repair
	 * inside isAlreadyEBookGeneral.
	 */
	public synchronized void addEBook(Context context, EBook book, String login) {
		try {
			if(!isAlreadyEBookGeneral(context, book)){
				// The insert goes through the content provider rather than myDatabase, using the
				// same values prepareEBookGeneralValues builds for direct updates.
				context.getContentResolver().insert(BooksGeneralAccessObject.CONTENT_URI, prepareEBookGeneralValues(book));
			}
			// The existence check looks under the login that getLogin resolves for the book id,
			// not under the login argument used for the insert below.
			if (!isAlreadyEBookSpecific(book.getID())) {
				context.getContentResolver().insert(BooksUserSpecificAccessObject.CONTENT_URI, prepareEBooksUserSpecificValues(book, login));
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * Checks ebooks_general directly by id; as a side effect, when the stored path is empty or
	 * NULL it rewrites the book through updateEBook, which also stamps a new last-open time on it.
	 */
	public boolean isAlreadyEBookGeneral(Context context, EBook book) {
		boolean result = false;
		Cursor cursor = myDatabase.rawQuery(" SELECT " + EBooksGeneralTableInfo.COL_EBOOK_ID + "," +EBooksGeneralTableInfo.COL_PATH + " FROM " + EBooksGeneralTableInfo.TBL_NAME +
				" WHERE " + EBooksGeneralTableInfo.TBL_NAME + "." + EBooksGeneralTableInfo.COL_EBOOK_ID + " = ?", new String[]{book.getID()});
		// ebook_id is the primary key, so at most one row comes back and only that row's path is
		// inspected.
		if(cursor.moveToFirst()){
			String path =  cursor.getString(cursor.getColumnIndex(EBooksGeneralTableInfo.COL_PATH));
			if(TextUtils.isEmpty(path)) {
				updateEBook(context, book);
			}
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Purchased books with a stored path: order_id > 0, and path NOT LIKE '' drops empty paths,
	 * while a NULL path also fails because NOT LIKE on NULL yields NULL. The caller owns the
	 * cursor and must close it.
	 */
	public Cursor getCursorEBookGeneralForDownloadBook(Context context) {
		return context.getContentResolver().query(BooksGeneralAccessObject.CONTENT_URI,
				prepareGeneralProjection(),
				EBooksGeneralTableInfo.COL_INVOICE_ID + " > ? and " + EBooksGeneralTableInfo.COL_PATH + " not like ?",
				new String[]{"0", ""}, null);
	}

	/**
	 * Same filter for free books, order_id = 0; the bound "0" compares numerically because
	 * order_id has INTEGER affinity.
	 */
	public Cursor getCursorEBookGeneralForFree(Context context) {
		return context.getContentResolver().query(BooksGeneralAccessObject.CONTENT_URI,
				prepareGeneralProjection(),
				EBooksGeneralTableInfo.COL_INVOICE_ID + " = ? and " + EBooksGeneralTableInfo.COL_PATH + " not like ?",
				new String[]{"0", ""}, null);
	}

	/**
	 * Marks the book as not downloaded for every login that has it, clears has_marks and writes 0
	 * into the shared path; the rows themselves and the reading state are kept.
	 */
	public void updateSetUnDownLoadBook(Context context, String ebookID) {
		ContentResolver contentResolver = context.getContentResolver();

		ContentValues specificValue = new ContentValues();
		specificValue.put(EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED, 0);
		specificValue.put(EBooksUserSpecificTableInfo.COL_HAS_MARKS, 0);
		contentResolver.update(BooksUserSpecificAccessObject.CONTENT_URI, specificValue, EBooksUserSpecificTableInfo.COL_EBOOK_ID + " = ?", new String[]{ebookID});

		ContentValues generalValue = new ContentValues();
		generalValue.put(EBooksGeneralTableInfo.COL_PATH, 0);
		contentResolver.update(BooksGeneralAccessObject.CONTENT_URI, generalValue, EBooksGeneralTableInfo.COL_EBOOK_ID + " = ?", new String[]{ebookID});
	}

	/**
	 * Copies only the has-marks flag from the book into every user row with that id, whatever its
	 * login.
	 */
	public void updateSetBookmarksForFreeBook(Context context, EBook book) {
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues specificValue = new ContentValues();
		specificValue.put(EBooksUserSpecificTableInfo.COL_HAS_MARKS, book.isExistBookmark());
		contentResolver.update(BooksUserSpecificAccessObject.CONTENT_URI, specificValue, EBooksUserSpecificTableInfo.COL_EBOOK_ID + " = ?", new String[]{book.getID()});
	}

	/**
	 * Looks for a row of this id under the login getLogin resolves; any count above zero means it
	 * exists.
	 */
	public boolean isAlreadyEBookSpecific(String bookID) {
		String login = getLogin(bookID);
		boolean result = false;
		Cursor cursor = myDatabase.rawQuery(" SELECT " + EBooksUserSpecificTableInfo.COL_EBOOK_ID +
				" FROM " + EBooksUserSpecificTableInfo.TBL_NAME +
				" WHERE " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_EBOOK_ID + " = ?" +
				" AND " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + " =?", new String[]{bookID, login});
		if (cursor.getCount() == 0) {
			result = false;
			cursor.close();
		} else {
			result = true;
			cursor.close();
		}
		return result;
	}

	/**
	 * Removes the book for the login that getLogin resolves from the book id.
	 */
	public synchronized void removeEBook(Context context, EBook book) {
		removeEBook(context, book, getLogin(book.getID()));
	}

	/**
	 * Deletes this login's row first and then checks for rows of other logins, removing the shared
	 * row only when none remain; in the opposite order the check would still find the login's own
	 * row and the shared row would never go.
	 */
	public synchronized void removeEBook(Context context, EBook book, String login) {
		long ID = Long.valueOf(book.getID());
		myDatabase.beginTransaction();
		try {
			removeEBookUserSpecific(context, ID, login);
			if (!haveGotOtherUserEBook(ID)) {
				removeEBookGeneral(context, ID);
			}
			myDatabase.setTransactionSuccessful();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		myDatabase.endTransaction();
	}

	/**
	 * Looks for any user row of the id, whatever its login; ID is a long, so concatenating it into
	 * the SQL can only insert a number.
	 */
	public boolean haveGotOtherUserEBook(long ID) {
		boolean result = false;
		Cursor cursor = myDatabase.rawQuery(" SELECT " + EBooksUserSpecificTableInfo.COL_EBOOK_ID +
				" FROM " + EBooksUserSpecificTableInfo.TBL_NAME +
				" WHERE " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_EBOOK_ID + " = " + ID, null);
		if (cursor.getCount() == 0) {
			result = false;
			cursor.close();
		} else {
			result = true;
			cursor.close();
		}
		return result;
	}

	private void removeEBookGeneral(Context context, long ID) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(BooksGeneralAccessObject.CONTENT_URI, EBooksGeneralTableInfo.COL_EBOOK_ID + "= ?", new String[]{"" + ID});
	}

	/**
	 * Deletes only the row for this id and login, so rows of other logins are untouched.
	 */
	private void removeEBookUserSpecific(Context context, long ID, String login) {
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.delete(BooksUserSpecificAccessObject.CONTENT_URI, EBooksUserSpecificTableInfo.COL_EBOOK_ID + "= ? AND " +
						EBooksUserSpecificTableInfo.COL_LOGIN + " = ?",
				new String[]{"" + ID, login});
	}

	public synchronized void updateEBook(Context context, EBook book) {
		String login = book.isImported() ? "@imported" : UsersContract.getCurrentUserLogin();
		// The last-open time is stamped on the caller's book object before the writes, so the
		// caller sees the new time even if the writes fail.
		book.setLastOpenTime(new Date().getTime());
		myDatabase.beginTransaction();
		try {
			// The shared row is written directly on myDatabase and the per-login row through the
			// provider, in that order.
			updateEBookGeneral(book);
			updateEBookUserSpecific(context, book, login);
			myDatabase.setTransactionSuccessful();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		myDatabase.endTransaction();
	}

	/**
	 * Writes the book's whole per-login row, not only its visibility, using the login from
	 * getLogin rather than the imported flag that updateEBook uses.
	 */
	public void updateBookVisible(Context context, EBook book) {
		String login = getLogin(book.getID());
		try {
			updateEBookUserSpecific(context, book, login);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * Updates by id directly on the database; the id comes from Long.valueOf, so a non-numeric id
	 * throws before the query and the caller's catch skips the write.
	 */
	private void updateEBookGeneral(EBook book) throws Exception {
		ContentValues values = prepareEBookGeneralValues(book);
		myDatabase.update(EBooksGeneralTableInfo.TBL_NAME, values, EBooksGeneralTableInfo.COL_EBOOK_ID + "=" + Long.valueOf(book.getID()), null);
	}

	/**
	 * Goes through the provider with the id appended to the URI and also limits the selection to
	 * id and login, so only this login's row changes.
	 */
	private void updateEBookUserSpecific(Context context, EBook book, String login) throws Exception {
		ContentValues values = prepareEBooksUserSpecificValues(book, login);
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.update(UriUtils.withAppendedId(BooksUserSpecificAccessObject.CONTENT_URI, book.getID()), values,
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "=" + Long.valueOf(book.getID()) + " AND " +
						EBooksUserSpecificTableInfo.COL_LOGIN + "=?", new String[]{login});
	}

	/**
	 * Returns a loader over the current-book URI with prepareProjection's columns; the selection
	 * is null and login is passed as the only selection argument, left to the provider to use.
	 */
	public CursorLoader getCurrentBookLoader(Context context, String login) {
		return new CursorLoader(context, CurrentReadingBookAccessObject.CONTENT_URI, prepareProjection(), null, new String[]{login}, null);
	}

	public EBook getBookByID(String login, String ebookID) {
		final String QUERY = "SELECT " + prepareColumn() +
				" FROM " + EBooksGeneralTableInfo.TBL_NAME + " JOIN " + EBooksUserSpecificTableInfo.TBL_NAME +
				" USING( " + EBooksGeneralTableInfo.COL_EBOOK_ID + " ) " +
				" WHERE (" + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + " =?" +
				" OR " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + " =?" + ")" +
				" AND " + EBooksGeneralTableInfo.COL_EBOOK_ID + " = ?";

		Cursor cursor = myDatabase.rawQuery(QUERY, new String[]{login, "@imported", ebookID});
		EBook book = null;
		try {
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						book = createEBook(cursor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			cursor.close();
		}
		return book;
	}

	public synchronized Map<String, EBook> loadEBooks(String login) {
		Map<String, EBook> set = new HashMap<>();
		try {
			final String QUERY = "SELECT " + prepareColumn() +
					" FROM " + EBooksGeneralTableInfo.TBL_NAME + " JOIN " +
					EBooksUserSpecificTableInfo.TBL_NAME +
					" USING( " + EBooksGeneralTableInfo.COL_EBOOK_ID + " ) " +
					" WHERE " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + " =?" +
					" OR " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + "=?";
			final Cursor cursor = myDatabase.rawQuery(QUERY, new String[]{login, "@imported"});
			// With an empty result the loop is skipped and an empty map is returned; any exception
			// is printed and the map built so far is returned.
			if (cursor.getCount() != 0) {
				while (cursor.moveToNext()) {
					final EBook book = createEBook(cursor);
					// Column 0 is the _id alias from prepareColumn, the book id as text.
					set.put(cursor.getString(0), book);
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return set;
	}

	/**
	 * Stores the versions returned by a sync and clears not_synced_after_download, so step 1 of
	 * loadEBooksToUpdate stops selecting the book; the update matches the id for every login.
	 */
	public synchronized void updateBookSyncData(long bookId, int versionBookmarks, int versionNotes, int versionHighlights) {
		final ContentValues values = new ContentValues();
		values.put(EBooksUserSpecificTableInfo.COL_NOT_SYNCED_AFTER_DOWNLOAD, 0);
		values.put(EBooksUserSpecificTableInfo.COL_BM_VERSION, versionBookmarks);
		values.put(EBooksUserSpecificTableInfo.COL_NT_VERSION, versionNotes);
		values.put(EBooksUserSpecificTableInfo.COL_HL_VERSION, versionHighlights);
		myDatabase.update(EBooksUserSpecificTableInfo.TBL_NAME, values,
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + " = ?", new String[] {String.valueOf(bookId)});
	}

	/**
	 * A book is synced when it exists for the resolved login and is either not imported or
	 * preinstalled: an imported book that is not preinstalled gives false, and an unknown id gives
	 * false because getEBook returns null.
	 */
	public synchronized boolean shouldSyncBook(long bookId) {
		final EBook book = getEBook(bookId);
		return book != null && (!book.isImported() || book.isPreinstalled());
	}

	/**
	 * Writes the type ordinal; createEBook turns it back with BookType.values()[...], so stored
	 * values must stay valid ordinals.
	 */
	public void updateBookType(long bookId, BookType bookType) {
		final ContentValues values = new ContentValues();
		values.put(EBooksGeneralTableInfo.COL_TYPE, bookType.ordinal());
		myDatabase.update(EBooksGeneralTableInfo.TBL_NAME, values,
				EBooksGeneralTableInfo.COL_EBOOK_ID + "=?", new String[]{String.valueOf(bookId)});
	}

    /**
     * Collects books that need a sync, keyed by id string, from fresh downloads, pending PDF marks
     * and pending EPUB marks, after excluding books whose allow_sync is 0. The same id found by
     * several steps ends up as one entry, and its value is whatever getEBook returns, which is
     * null when the resolved login has no row.
     */
    public synchronized Map<String, EBook> loadEBooksToUpdate(String login) {
		final Map<String, EBook> set = new HashMap<>();
		final List<Long> booksToIgnore = new ArrayList<>();

		// 0) books with allow_sync flag cleared are skipped
		Cursor cursor = myDatabase.query(
				EBooksGeneralTableInfo.TBL_NAME,
				new String[]{
						EBooksGeneralTableInfo.COL_EBOOK_ID
				},
				EBooksGeneralTableInfo.COL_ALLOW_SYNC + "=0",
				null, null, null, null
		);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				// Only ids with allow_sync = 0 are gathered here, and each later step checks every
				// id against this list before adding it.
				booksToIgnore.add(cursor.getLong(cursor.getColumnIndex(EBooksGeneralTableInfo.COL_EBOOK_ID)));
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// 1) select downloaded and not synced after download books
		cursor = myDatabase.query(
				EBooksUserSpecificTableInfo.TBL_NAME
						+ " JOIN " + EBooksGeneralTableInfo.TBL_NAME + " ON "
						+ EBooksGeneralTableInfo.TBL_NAME + "." + EBooksGeneralTableInfo.COL_EBOOK_ID
						+ "=" + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_EBOOK_ID,
				new String[]{
						EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_EBOOK_ID
				},
				EBooksGeneralTableInfo.COL_IMPORTED + " = 0 AND " + EBooksUserSpecificTableInfo.COL_NOT_SYNCED_AFTER_DOWNLOAD + " = 1",
				null, null, null, null
		);
		// This step has no login filter: any non-imported book still flagged as not synced after
		// download is selected, whichever login owns the row.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				final long id = cursor.getLong(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_EBOOK_ID));
				if (!booksToIgnore.contains(id)) {
					// getEBook resolves its own login from the id, which may differ from the login
					// argument of this method.
					set.put(String.valueOf(id), getEBook(id));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// 2) select PDF books with pending record changes
		cursor = myDatabase.query(
				PdfBookNotesAndBookMarks.TBL_NAME,
				new String[]{
						PdfBookNotesAndBookMarks.COL_EBOOK_ID
				},
				"(" + PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "=0 OR "
						+ PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "=1 OR "
						+ PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "=2" + ") AND "
						+ PdfBookNotesAndBookMarks.COL_LOGIN + " = ?",
				new String[]{login},
				null, null, null
		);
		// States 0, 1 and 2 all mean a change waits for sync, so a single such record of this
		// login, even a removed one, puts the book in the result.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				final long id = cursor.getLong(cursor.getColumnIndex(
						PdfBookNotesAndBookMarks.COL_EBOOK_ID));
				if (!booksToIgnore.contains(id)) {
					set.put(String.valueOf(id), getEBook(id));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

		// 3) select Epub3 books with pending record changes
		cursor = myDatabase.query(
				"epub3_book_notes_bookmarks",
				new String[]{
						Epub3Bookmarks.ebook_id.name()
				},
				"(" + Epub3Bookmarks.ar_update_state_id.name() + "=0 OR "
						+ Epub3Bookmarks.ar_update_state_id.name() + "=1 OR "
						+ Epub3Bookmarks.ar_update_state_id.name() + "=2" + ") AND "
						+ Epub3Bookmarks.login.name() + " = ?",
				new String[]{login},
				null, null, null
		);
		// Same test on the EPUB mark table, which is addressed by its literal name.
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				final long id = cursor.getLong(cursor.getColumnIndex(
						Epub3Bookmarks.ebook_id.name()));
				if (!booksToIgnore.contains(id)) {
					set.put(String.valueOf(id), getEBook(id));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}

    	return set;
    }

	public synchronized EBook getEBook(long bookID) {
		return getEBook(bookID, getLogin(bookID));
	}

	public synchronized EBook getEBook(long bookID, String login) {
		Cursor cursor = null;
		EBook book = null;
		try {
			final String sql = "SELECT " + prepareColumn() +
					" FROM " + EBooksGeneralTableInfo.TBL_NAME + " JOIN " +
					EBooksUserSpecificTableInfo.TBL_NAME +
					" USING( " + EBooksGeneralTableInfo.COL_EBOOK_ID + " )" +
					" WHERE " + EBooksGeneralTableInfo.TBL_NAME + "." + EBooksGeneralTableInfo.COL_EBOOK_ID + "=?" +
					" AND (" + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + "=?" +
					" OR " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + "=?)";
			// The id is bound as text, and the INTEGER affinity of ebook_id turns it back into a
			// number for the comparison.
			cursor = myDatabase.rawQuery(sql, new String[]{String.valueOf(bookID), login, "@imported"});
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				book = createEBook(cursor);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return book;
	}

	// TODO: add implementation
	synchronized boolean isEBookExist(String login, String path) {
		boolean result = false;
		return result;
	}

	synchronized EBook GetEBookByPath(String login, String path) {
		final String QUERY = "SELECT " + prepareColumn() +
				" FROM " + EBooksGeneralTableInfo.TBL_NAME + " JOIN " +
				EBooksUserSpecificTableInfo.TBL_NAME +
				" USING( " + EBooksGeneralTableInfo.COL_EBOOK_ID + " )" +
				" WHERE " + EBooksGeneralTableInfo.TBL_NAME + "." + EBooksGeneralTableInfo.COL_PATH + "=?" +
				" AND (" + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + "=?" +
				" OR " + EBooksUserSpecificTableInfo.TBL_NAME + "." + EBooksUserSpecificTableInfo.COL_LOGIN + "=?)";
		Cursor cursor = null;
		EBook book = null;
		try {
			cursor = myDatabase.rawQuery(QUERY, new String[]{path, login, "@imported"});
			if (cursor.moveToFirst()) {
				book = createEBook(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return book;
	}

	/**
	 * Column list for the joined book queries. createEBook reads columns 0 to 21 by position: 0
	 * id, 1 to 11 shared fields up to path, 12 to 17 per-login state, 18 type, 19 has_marks, 20
	 * newBook, 21 title_for_filter; adding a column before position 22 shifts those indices.
	 * ebook_id is qualified because both joined tables have it, and _id is the alias cursor
	 * adapters expect.
	 */
	private String prepareColumn() {
		String result = " " + EBooksGeneralTableInfo.TBL_NAME + "." + EBooksGeneralTableInfo.COL_EBOOK_ID + " as _id" +
				"," + EBooksGeneralTableInfo.COL_TITLE +
				"," + EBooksGeneralTableInfo.COL_AUTHOR +
				"," + EBooksGeneralTableInfo.COL_AUTHOR_SORT_BY_STRING +
				"," + EBooksGeneralTableInfo.COL_PUBLICATION_DATE +
				"," + EBooksGeneralTableInfo.COL_SUBJECT_ID +
				"," + EBooksGeneralTableInfo.COL_SUBJECT +
				"," + EBooksGeneralTableInfo.COL_TOTAL_BOOK_PAGE +
				"," + EBooksGeneralTableInfo.COL_INTERNAL_BOOK_ID +
				"," + EBooksGeneralTableInfo.COL_INVOICE_ID +
				"," + EBooksGeneralTableInfo.COL_EXPIRY_DATE +
				"," + EBooksGeneralTableInfo.COL_PATH +
				"," + EBooksUserSpecificTableInfo.COL_CURRENT_PAGE +
				"," + EBooksUserSpecificTableInfo.COL_VISIBLE +
				"," + EBooksUserSpecificTableInfo.COL_ACCESS_TIME +
				"," + EBooksUserSpecificTableInfo.COL_READS +
				"," + EBooksUserSpecificTableInfo.COL_TIME_READING +
				"," + EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED +
				"," + EBooksGeneralTableInfo.COL_TYPE +
				"," + EBooksUserSpecificTableInfo.COL_HAS_MARKS +
				"," + EBooksUserSpecificTableInfo.COL_NEW_BOOK +
				"," + EBooksGeneralTableInfo.COL_TITLE_FOR_FILTER +
				"," + EBooksUserSpecificTableInfo.COL_NOT_SYNCED_AFTER_DOWNLOAD +
				"," + EBooksUserSpecificTableInfo.COL_BM_VERSION +
				"," + EBooksUserSpecificTableInfo.COL_NT_VERSION +
				"," + EBooksUserSpecificTableInfo.COL_HL_VERSION +
				"," + EBooksGeneralTableInfo.COL_IMPORTED +
				"," + EBooksGeneralTableInfo.COL_COVER;
		return result;
	}

	/**
	 * Projection for provider queries on ebooks_general alone: type sits at index 12 and imported
	 * at 13, matching createGeneralEBook. Cover is absent, so books mapped from it get a null
	 * cover.
	 */
	private String[] prepareGeneralProjection() {

		String[] projection = {EBooksGeneralTableInfo.TBL_NAME + "." + EBooksGeneralTableInfo.COL_EBOOK_ID + " as _id",
				EBooksGeneralTableInfo.COL_TITLE,
				EBooksGeneralTableInfo.COL_AUTHOR,
				EBooksGeneralTableInfo.COL_AUTHOR_SORT_BY_STRING,
				EBooksGeneralTableInfo.COL_PUBLICATION_DATE,
				EBooksGeneralTableInfo.COL_SUBJECT_ID,
				EBooksGeneralTableInfo.COL_SUBJECT,
				EBooksGeneralTableInfo.COL_TOTAL_BOOK_PAGE,
				EBooksGeneralTableInfo.COL_INTERNAL_BOOK_ID,
				EBooksGeneralTableInfo.COL_INVOICE_ID,
				EBooksGeneralTableInfo.COL_EXPIRY_DATE,
				EBooksGeneralTableInfo.COL_PATH,
				EBooksGeneralTableInfo.COL_TYPE,
				EBooksGeneralTableInfo.COL_IMPORTED};
		return projection;
	}

	/**
	 * Projection for getCurrentBookLoader: the same order as prepareColumn without the cover
	 * column, so createEBook maps its rows by position and leaves the cover null.
	 */
	private String[] prepareProjection() {

		String[] projection = {EBooksGeneralTableInfo.TBL_NAME + "." + EBooksGeneralTableInfo.COL_EBOOK_ID + " as _id",
				EBooksGeneralTableInfo.COL_TITLE,
				EBooksGeneralTableInfo.COL_AUTHOR,
				EBooksGeneralTableInfo.COL_AUTHOR_SORT_BY_STRING,
				EBooksGeneralTableInfo.COL_PUBLICATION_DATE,
				EBooksGeneralTableInfo.COL_SUBJECT_ID,
				EBooksGeneralTableInfo.COL_SUBJECT,
				EBooksGeneralTableInfo.COL_TOTAL_BOOK_PAGE,
				EBooksGeneralTableInfo.COL_INTERNAL_BOOK_ID,
				EBooksGeneralTableInfo.COL_INVOICE_ID,
				EBooksGeneralTableInfo.COL_EXPIRY_DATE,
				EBooksGeneralTableInfo.COL_PATH,
				EBooksUserSpecificTableInfo.COL_CURRENT_PAGE,
				EBooksUserSpecificTableInfo.COL_VISIBLE,
				EBooksUserSpecificTableInfo.COL_ACCESS_TIME,
				EBooksUserSpecificTableInfo.COL_READS,
				EBooksUserSpecificTableInfo.COL_TIME_READING,
				EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED,
				EBooksGeneralTableInfo.COL_TYPE,
				EBooksUserSpecificTableInfo.COL_HAS_MARKS,
				EBooksUserSpecificTableInfo.COL_NEW_BOOK,
				EBooksGeneralTableInfo.COL_TITLE_FOR_FILTER,
				EBooksUserSpecificTableInfo.COL_NOT_SYNCED_AFTER_DOWNLOAD,
				EBooksUserSpecificTableInfo.COL_BM_VERSION,
				EBooksUserSpecificTableInfo.COL_NT_VERSION,
				EBooksUserSpecificTableInfo.COL_HL_VERSION,
				EBooksGeneralTableInfo.COL_IMPORTED
		};
		return projection;
	}

	/**
	 * Maps a cursor shaped by prepareGeneralProjection; the title is passed a second time as
	 * titleForFilter because that projection has no title_for_filter column, and the cover is read
	 * only if the cursor carries it.
	 */
	public static EBook createGeneralEBook(Cursor cursor) {
		final int coverColIndex = cursor.getColumnIndex(EBooksGeneralTableInfo.COL_COVER);
		// The type at index 12 picks the EBook subclass and is stored on it again below; a value
		// outside the BookType ordinals throws ArrayIndexOutOfBoundsException.
		final EBook book = EBook.createEmptyBookFromBookType(BookType.values()[cursor.getInt(12)]);
		setEBookGeneralPart(book, cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
				cursor.getString(8), cursor.getInt(9), cursor.getString(10), cursor.getString(11),
				BookType.values()[cursor.getInt(12)], cursor.getString(1),
				cursor.getInt(cursor.getColumnIndex(EBooksGeneralTableInfo.COL_IMPORTED)) > 0,
				coverColIndex < 0 ? null : cursor.getString(coverColIndex));
		return book;
	}

	/**
	 * Maps a cursor shaped by prepareColumn or prepareProjection: positions 0 to 21 are read by
	 * index, later columns by name. The optional "marked" column is in neither list, so marked is
	 * true only for cursors that add it with a value above 0.
	 */
	public static EBook createEBook(Cursor cursor) {
		final int markedColIndex = cursor.getColumnIndex("marked");
		final int coverColIndex = cursor.getColumnIndex(EBooksGeneralTableInfo.COL_COVER);
		final EBook book = EBook.createEmptyBookFromBookType(BookType.values()[cursor.getInt(18)]);
		// internal_book_id at index 8 is read as an int and turned into text, while
		// title_for_filter comes from index 21.
		setEBookGeneralPart(book, cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
				cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getInt(8) + "",
				cursor.getInt(9), cursor.getString(10), cursor.getString(11), BookType.values()[cursor.getInt(18)], cursor.getString(21),
				cursor.getInt(cursor.getColumnIndex(EBooksGeneralTableInfo.COL_IMPORTED)) > 0,
				coverColIndex < 0 ? null : cursor.getString(coverColIndex));
		// Index 14 (access_time) and 16 (time_reading) are read as longs, and 19 and 20 carry the
		// has-marks and new-book flags.
		setEBookUserSpecificPart(book, cursor.getString(12), cursor.getInt(13), cursor.getLong(14), cursor.getInt(15),
				cursor.getLong(16), cursor.getInt(17), cursor.getInt(19), cursor.getInt(20),
				cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_BM_VERSION)),
				cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_NT_VERSION)),
				cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_HL_VERSION)),
				markedColIndex >= 0 && cursor.getInt(markedColIndex) > 0
		);
		return book;
	}

	/**
	 * Copies the shared fields onto the book; title and titleForFilter are separate arguments so
	 * callers without a filter column can pass the title twice.
	 */
	private static void setEBookGeneralPart(EBook book, String bookID, String title, String author,
											String author_sort_by_string, String publication_date,
											String subject_id, String subject, String total_book_page,
											String internal_book_id, int invoice_id, String exp_date,
											String path, BookType bookType,
											String titleForFilter,
											boolean imported,
											String cover) {
		book.setID(bookID);
		book.setTitle(title);
		book.setAuthor(author);
		book.setAuthorSortByString(author_sort_by_string);
		book.setPublicationDate(publication_date);
		book.setSubjectID(subject_id);
		book.setSubject(subject);
		book.setTotalBookPage(total_book_page);
		book.setInternalFBReaderBookID(internal_book_id);
		book.setInvoiceID(invoice_id);
		book.setExpiryDate(exp_date);
		book.setPath(path);
		book.setBookType(bookType);
		book.setTitleForFilter(titleForFilter);
		book.setImported(imported);
		book.setCover(cover);
	}

	/**
	 * Integer flags become booleans by comparison with 1, so any stored value other than 1 reads
	 * as false.
	 */
	private static void setEBookUserSpecificPart(EBook book, String page, int visible, long last_open_time,
												 int reads_number, long time_reading, int user_downloaded, int existBookmark,
												 int isNewBook, int bmVersion, int ntVersion, int hlVersion, boolean marked) {
		book.setCurrentPage(page);
		book.setVisibility(visible == 1);
		book.setDownloaded(user_downloaded == 1);
		book.setLastOpenTime(last_open_time);
		book.setReadsNumber(reads_number);
		book.setTimeReading(time_reading);
		book.setExistBookmark(existBookmark == 1);
		book.setNewBook(isNewBook == 1);
		book.setBookmarkVersion(bmVersion);
		book.setNoteVersion(ntVersion);
		book.setHighlightVersion(hlVersion);
		book.setMarked(marked);
	}


	/**
	 * Creates a users row with no current collection (-1) and title sorting; login is UNIQUE, and
	 * SQLiteDatabase.insert reports the constraint failure by returning -1 rather than throwing,
	 * so an existing login is left as it was.
	 */
	public void addUser(String login, String userID) {
		final ContentValues values = new ContentValues();
		values.put(UsersTableInfo.COL_LOGIN, login);
		values.put(UsersTableInfo.COL_USER_ID, userID);
		values.put(UsersTableInfo.COL_CURRENT_ECOLLECTION_ID, -1L);
		values.put(UsersTableInfo.COL_LAST_SORTING_STATE, SortByInterface.SortByType.BY_TITLE.getID());
		myDatabase.beginTransaction();
		try {
			myDatabase.insert(UsersTableInfo.TBL_NAME, null, values);
			myDatabase.setTransactionSuccessful();
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		myDatabase.endTransaction();
	}

	/**
	 * Both values are bound rather than concatenated; when login has no users row the update
	 * changes nothing.
	 */
	public void setARUserID(String login, String amigoReaderUserID) {
		String updateQuery = "UPDATE " + UsersTableInfo.TBL_NAME + " SET " +
				UsersTableInfo.COL_AR_USER_ID + "=?" +
				" WHERE " + UsersTableInfo.COL_LOGIN + "=?";
		myDatabase.execSQL(updateQuery, new Object[]{amigoReaderUserID, login});
	}

	/**
	 * True when users holds at least one row for login.
	 */
	public boolean isUser(String login) {
		Cursor cursor = myDatabase.rawQuery(" SELECT " + UsersTableInfo.COL_LOGIN +
				" FROM " + UsersTableInfo.TBL_NAME +
				" WHERE " + UsersTableInfo.TBL_NAME + "." + UsersTableInfo.COL_LOGIN + "=?", new String[]{login});
		boolean result = (cursor.getCount() > 0);
		cursor.close();
		return result;
	}

	/**
	 * ID is a long, so it is concatenated into the SQL as a number while the login is bound; an
	 * unknown login changes nothing.
	 */
	public void setCurrentEBookID(long ID, String login) {
		String updateQuery = " UPDATE " + UsersTableInfo.TBL_NAME + " SET " +
				UsersTableInfo.COL_CURRENT_EBOOK_ID + "=" + ID +
				" WHERE " + UsersTableInfo.COL_LOGIN + "=?";
		myDatabase.execSQL(updateQuery, new String[]{login});
	}

	/**
	 * Returns the current book id stored for login, or -1 when the users row is missing or the
	 * query throws.
	 */
	public long getCurrentEBookID(String login) {
		long result = -1;
		try {
			String[] column = {UsersTableInfo.COL_CURRENT_EBOOK_ID};
			Cursor cursor = myDatabase.query(UsersTableInfo.TBL_NAME, column, UsersTableInfo.COL_LOGIN + "=?", new String[]{login}, null, null, null);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				// Index 0 is the only selected column, current_ebook_id.
				result = cursor.getLong(0);
				cursor.close();
				return result;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Copies every per-login book row of srcLogin to dstLogin in one INSERT ... SELECT, with
	 * dstLogin bound as the login value. Columns not listed, such as has_marks, newBook, the sync
	 * versions and the reading place, take their defaults in the new rows.
	 */
	public void copyEBooks(String dstLogin, String srcLogin) {
		String query = " INSERT INTO " + EBooksUserSpecificTableInfo.TBL_NAME
				+ " ( " + EBooksUserSpecificTableInfo.COL_EBOOK_ID
				+ "," + EBooksUserSpecificTableInfo.COL_LOGIN
				+ "," + EBooksUserSpecificTableInfo.COL_CURRENT_PAGE
				+ "," + EBooksUserSpecificTableInfo.COL_CURRENT_SYMBOL
				+ "," + EBooksUserSpecificTableInfo.COL_VISIBLE
				+ "," + EBooksUserSpecificTableInfo.COL_READS
				+ "," + EBooksUserSpecificTableInfo.COL_TIME_READING
				+ "," + EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED
				+ " ) "
				+ " SELECT " + EBooksUserSpecificTableInfo.COL_EBOOK_ID
				+ "," + "?"
				+ "," + EBooksUserSpecificTableInfo.COL_CURRENT_PAGE
				+ "," + EBooksUserSpecificTableInfo.COL_CURRENT_SYMBOL
				+ "," + EBooksUserSpecificTableInfo.COL_VISIBLE
				+ "," + EBooksUserSpecificTableInfo.COL_READS
				+ "," + EBooksUserSpecificTableInfo.COL_TIME_READING
				+ "," + EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED
				+ " FROM " + EBooksUserSpecificTableInfo.TBL_NAME
				+ " WHERE " + EBooksUserSpecificTableInfo.COL_LOGIN + "=?";
		// If dstLogin already has a row for any copied book, the (ebook_id, login) primary key
		// makes the whole statement fail and insert nothing; the exception is printed and the
		// transaction is still ended as successful.
		myDatabase.beginTransaction();
		try {
			myDatabase.execSQL(query, new String[]{dstLogin, srcLogin});
		} catch (Exception e) {
			e.printStackTrace();
		}
		myDatabase.setTransactionSuccessful();
		myDatabase.endTransaction();
	}

	/**
	 * Inserts all books into ebooks_template in one transaction. A thrown exception, such as a
	 * non-numeric id in prepareEBookTemplateValues, leaves the transaction unmarked, so every
	 * insert of the call is rolled back, while a duplicate id only makes insert return -1 and the
	 * loop goes on.
	 */
	public void migrateFromXmlToTemplateBooks(List<EBook> books) {
		myDatabase.beginTransaction();
		try {
			for (EBook book : books) {
				ContentValues values = prepareEBookTemplateValues(book);
				myDatabase.insert(EBooksTemplateTableInfo.TBL_NAME, null, values);
			}
			myDatabase.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		myDatabase.endTransaction();
	}

	/**
	 * Template rows hold shared and per-user fields together; the invoice id goes into order_id,
	 * the same column name ebooks_general uses for COL_INVOICE_ID.
	 */
	private ContentValues prepareEBookTemplateValues(EBook book) {
		ContentValues values = new ContentValues();

		values.put(EBooksTemplateTableInfo.COL_EBOOK_ID, Long.valueOf(book.getID()));
		values.put(EBooksTemplateTableInfo.COL_TITLE, book.getTitle());
		values.put(EBooksTemplateTableInfo.COL_AUTHOR, book.getAuthor());
		values.put(EBooksTemplateTableInfo.COL_AUTHOR_SORT_BY_STRING, book.getAuthorSortByString());
		values.put(EBooksTemplateTableInfo.COL_PUBLICATION_DATE, book.getPublicationDate());
		values.put(EBooksTemplateTableInfo.COL_SUBJECT_ID, book.getSubjectID());
		values.put(EBooksTemplateTableInfo.COL_SUBJECT, book.getSubject());
		values.put(EBooksTemplateTableInfo.COL_TOTAL_BOOK_PAGE, book.getTotalBookPage());
		values.put(EBooksTemplateTableInfo.COL_CURRENT_PAGE, book.getCurrentPage());
		// Appending an empty string turns the current symbol into text for the TEXT column.
		values.put(EBooksTemplateTableInfo.COL_CURRENT_SYMBOL, book.getCurrentSymbol() + "");
		values.put(EBooksTemplateTableInfo.COL_ORDER_ID, book.getInvoiceID());
		values.put(EBooksTemplateTableInfo.COL_DOWNLOADED, book.isDownloaded());
		values.put(EBooksTemplateTableInfo.COL_VISIBLE, book.isVisible());
		values.put(EBooksTemplateTableInfo.COL_READS, book.getReadsNumber());
		values.put(EBooksTemplateTableInfo.COL_PATH, book.getPath());
		values.put(EBooksTemplateTableInfo.COL_TYPE, book.getBookType().ordinal());
		values.put(EBooksTemplateTableInfo.COL_TITLE_FOR_FILTER, book.getTitleForFilter());

		return values;
	}

	/**
	 * Moves the given books into the general and per-login tables for login: books absent from the
	 * template go through addEBook, books present are copied from their template row with INSERT
	 * ... SELECT.
	 */
	public void migrateFromTemplateUserAccountBooks(Context context, String login, ArrayList<EBook> eBooks_saved_authorised) {
		ELog.v(100500, "migrateFromTemplateUserAccountBooks");
		Cursor cursor = null;
		myDatabase.beginTransaction();
		try {
			for (EBook book : eBooks_saved_authorised) {
				// Only the number of rows matters, so selecting the id column is enough.
				cursor = myDatabase.rawQuery("SELECT " + EBooksTemplateTableInfo.COL_EBOOK_ID +
						" FROM " + EBooksTemplateTableInfo.TBL_NAME +
						" WHERE " + EBooksTemplateTableInfo.COL_EBOOK_ID + " = ?", new String[]{book.getID()});
				// A book missing from the template is added from the object itself under the same
				// login.
				if (cursor.getCount() == 0) {
					addEBook(context, book, login);
				} else {
					// author_sort_by_string comes from the book object, escaped into a SQL literal
					// by DatabaseUtils.sqlEscapeString, while every other field is copied from the
					// template row; columns not listed, such as title_for_filter, imported,
					// allow_sync and cover, get their defaults or NULL.
					String request1 = "INSERT INTO " + EBooksGeneralTableInfo.TBL_NAME + " ( " + EBooksGeneralTableInfo.COL_EBOOK_ID
							+ "," + EBooksGeneralTableInfo.COL_TITLE
							+ "," + EBooksGeneralTableInfo.COL_AUTHOR
							+ "," + EBooksGeneralTableInfo.COL_AUTHOR_SORT_BY_STRING
							+ "," + EBooksGeneralTableInfo.COL_PUBLICATION_DATE
							+ "," + EBooksGeneralTableInfo.COL_SUBJECT_ID
							+ "," + EBooksGeneralTableInfo.COL_SUBJECT
							+ "," + EBooksGeneralTableInfo.COL_TOTAL_BOOK_PAGE
							+ "," + EBooksGeneralTableInfo.COL_INVOICE_ID
							+ "," + EBooksGeneralTableInfo.COL_PATH
							+ "," + EBooksGeneralTableInfo.COL_TYPE + ")" +
							" SELECT " + EBooksTemplateTableInfo.COL_EBOOK_ID +
							", " + EBooksTemplateTableInfo.COL_TITLE +
							", " + EBooksTemplateTableInfo.COL_AUTHOR +
							", " + DatabaseUtils.sqlEscapeString(book.getAuthorSortByString()) +
							", " + EBooksTemplateTableInfo.COL_PUBLICATION_DATE +
							", " + EBooksTemplateTableInfo.COL_SUBJECT_ID +
							", " + EBooksTemplateTableInfo.COL_SUBJECT +
							", " + EBooksTemplateTableInfo.COL_TOTAL_BOOK_PAGE +
							", " + EBooksTemplateTableInfo.COL_ORDER_ID +
							", " + EBooksTemplateTableInfo.COL_PATH +
							", " + EBooksTemplateTableInfo.COL_TYPE +
							" FROM " + EBooksTemplateTableInfo.TBL_NAME +
							" WHERE " + EBooksTemplateTableInfo.COL_EBOOK_ID + " = " + DatabaseUtils.sqlEscapeString(book.getID());

					// Per-login row for login, inlined as an escaped literal; time_reading,
					// access_time and the later sync columns are not copied and take their
					// defaults.
					String request2 = "INSERT INTO " + EBooksUserSpecificTableInfo.TBL_NAME + " ( " + EBooksUserSpecificTableInfo.COL_EBOOK_ID
							+ "," + EBooksUserSpecificTableInfo.COL_LOGIN
							+ "," + EBooksUserSpecificTableInfo.COL_CURRENT_PAGE
							+ "," + EBooksUserSpecificTableInfo.COL_CURRENT_SYMBOL
							+ "," + EBooksUserSpecificTableInfo.COL_VISIBLE
							+ "," + EBooksUserSpecificTableInfo.COL_READS
							+ "," + EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED + ")" +
							" SELECT " + EBooksTemplateTableInfo.COL_EBOOK_ID +
							", " + DatabaseUtils.sqlEscapeString(login) +
							", " + EBooksTemplateTableInfo.COL_CURRENT_PAGE +
							", " + EBooksTemplateTableInfo.COL_CURRENT_SYMBOL +
							", " + EBooksTemplateTableInfo.COL_VISIBLE +
							", " + EBooksTemplateTableInfo.COL_READS +
							", " + EBooksTemplateTableInfo.COL_DOWNLOADED +
							" FROM " + EBooksTemplateTableInfo.TBL_NAME +
							" WHERE " + EBooksTemplateTableInfo.COL_EBOOK_ID + " = " + DatabaseUtils.sqlEscapeString(book.getID());
					// Each insert has its own catch, so a failing general insert, for example a
					// primary-key clash when the book already exists, does not prevent the
					// per-login insert.
					try {
						myDatabase.execSQL(request1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						myDatabase.execSQL(request2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(cursor != null) {
				cursor.close();
			}
		}
		// The transaction is marked successful after the loop even when the outer catch ran, so
		// rows written before a failure are kept.
		myDatabase.setTransactionSuccessful();
		myDatabase.endTransaction();
	}

	/**
	 * Copies free (order_id = 0) downloaded template books into both tables for login, writing '0'
	 * for allow_sync and imported. INSERT OR REPLACE deletes an existing row with the same key
	 * before inserting, so unlisted columns such as cover or expiry_date fall back to their
	 * defaults.
	 */
	public void migrateFromTemplateFreeBooks(String login) {
		String request1 = " INSERT OR REPLACE INTO " + EBooksGeneralTableInfo.TBL_NAME + "( " +
				EBooksGeneralTableInfo.COL_EBOOK_ID + "," +
				EBooksGeneralTableInfo.COL_TITLE + "," +
				EBooksGeneralTableInfo.COL_AUTHOR + "," +
				EBooksGeneralTableInfo.COL_AUTHOR_SORT_BY_STRING + "," +
				EBooksGeneralTableInfo.COL_PUBLICATION_DATE + "," +
				EBooksGeneralTableInfo.COL_SUBJECT_ID + "," +
				EBooksGeneralTableInfo.COL_SUBJECT + "," +
				EBooksGeneralTableInfo.COL_TOTAL_BOOK_PAGE + "," +
				EBooksGeneralTableInfo.COL_INVOICE_ID + "," +
				EBooksGeneralTableInfo.COL_PATH + "," +
				EBooksGeneralTableInfo.COL_TYPE + "," +
				EBooksGeneralTableInfo.COL_TITLE_FOR_FILTER + "," +
				EBooksGeneralTableInfo.COL_ALLOW_SYNC + "," +
				EBooksGeneralTableInfo.COL_IMPORTED + ")" +
				" SELECT " +
				EBooksTemplateTableInfo.COL_EBOOK_ID + ", " +
				EBooksTemplateTableInfo.COL_TITLE + ", " +
				EBooksTemplateTableInfo.COL_AUTHOR + ", " +
				EBooksTemplateTableInfo.COL_AUTHOR_SORT_BY_STRING + ", " +
				EBooksTemplateTableInfo.COL_PUBLICATION_DATE + ", " +
				EBooksTemplateTableInfo.COL_SUBJECT_ID + ", " +
				EBooksTemplateTableInfo.COL_SUBJECT + ", " +
				EBooksTemplateTableInfo.COL_TOTAL_BOOK_PAGE + ", " +
				EBooksTemplateTableInfo.COL_ORDER_ID + ", " +
				EBooksTemplateTableInfo.COL_PATH + ", " +
				EBooksTemplateTableInfo.COL_TYPE + ", " +
				EBooksTemplateTableInfo.COL_TITLE_FOR_FILTER + ", " +
				"'0'" + ", " +
				"'0'" +
				" FROM " + EBooksTemplateTableInfo.TBL_NAME +
				" WHERE " + EBooksTemplateTableInfo.COL_ORDER_ID + " = 0 AND " + EBooksTemplateTableInfo.COL_DOWNLOADED + " = 1";
		// Per-login rows are keyed by (ebook_id, login), so only this login's rows are replaced
		// and rows of other logins stay.
		String request2 = "INSERT OR REPLACE INTO " + EBooksUserSpecificTableInfo.TBL_NAME + " ( " +
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "," +
				EBooksUserSpecificTableInfo.COL_LOGIN + "," +
				EBooksUserSpecificTableInfo.COL_CURRENT_PAGE + "," +
				EBooksUserSpecificTableInfo.COL_CURRENT_SYMBOL + "," +
				EBooksUserSpecificTableInfo.COL_VISIBLE + "," +
				EBooksUserSpecificTableInfo.COL_READS + "," +
				EBooksUserSpecificTableInfo.COL_USER_DOWNLOADED + ")" +
				" SELECT " + EBooksTemplateTableInfo.COL_EBOOK_ID +
				", " + DatabaseUtils.sqlEscapeString(login) +
				", " + EBooksTemplateTableInfo.COL_CURRENT_PAGE +
				", " + EBooksTemplateTableInfo.COL_CURRENT_SYMBOL +
				", " + EBooksTemplateTableInfo.COL_VISIBLE +
				", " + EBooksTemplateTableInfo.COL_READS +
				", " + EBooksTemplateTableInfo.COL_DOWNLOADED +
				" FROM " + EBooksTemplateTableInfo.TBL_NAME +
				" WHERE " + EBooksTemplateTableInfo.COL_ORDER_ID + " = 0 AND " + EBooksTemplateTableInfo.COL_DOWNLOADED + " = 1";
		// The transaction is marked successful even if a statement throws, so when the second
		// statement fails the rows of the first are kept.
		myDatabase.beginTransaction();
		try {
			myDatabase.execSQL(request1);
			myDatabase.execSQL(request2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		myDatabase.setTransactionSuccessful();
		myDatabase.endTransaction();
	}

	/**
	 * Checks each book of epub type and converts it to epub3 when the older engine database holds
	 * no records for its internal_book_id.
	 */
	public void migrateOldEpubBooksToNewEngine() {
		final String[] columnsId = new String[] {EBooksGeneralTableInfo.COL_EBOOK_ID, EBooksGeneralTableInfo.COL_INTERNAL_BOOK_ID};
		// The two column names are kept by role: ebook_id in this database and internal_book_id
		// pointing into the older engine's database.
		final String colWithIdInNewDb = columnsId[0];
		final String colWithIdInOldDb = columnsId[1];
		final Cursor cursor = myDatabase.query(EBooksGeneralTableInfo.TBL_NAME,
				columnsId,
				EBooksGeneralTableInfo.COL_TYPE + "=?",
				new String[]{String.valueOf(BookType.epub.ordinal())},
				null, null, null
				);

		ELog.v(20911, "Migrating books (count to check: %d)", cursor.getCount());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final long colWithIdInNewDbVal = cursor.getLong(cursor.getColumnIndex(colWithIdInNewDb));
				final long colWithIdInOldDbVal = cursor.getLong(cursor.getColumnIndex(colWithIdInOldDb));
				// internal book id links the book to the old engine database
				updateEpubBookToEpub3IfNeeded(colWithIdInNewDbVal, colWithIdInOldDbVal);
			}
			cursor.close();
		}
	}

	/**
	 * Returns true after converting the book and false when the older database still has records
	 * for linkedBookId, in which case nothing is written.
	 * EBookReaderSQLiteBooksDatabase.getInstance() must be non-null here, which migrate ensures
	 * before its steps run.
	 */
	public boolean updateEpubBookToEpub3IfNeeded(long bookId, long linkedBookId) {
		boolean result = true;
		// when the old engine has no records for the book:
		// a) set book type to epub3
		// b) reset internal book id to 0
		// c) remove the book from the old engine database
		final ContentValues values = new ContentValues();
		values.put(EBooksGeneralTableInfo.COL_TYPE, BookType.epub3.ordinal());
		values.put(EBooksGeneralTableInfo.COL_INTERNAL_BOOK_ID, 0L);
		final EBookReaderSQLiteBooksDatabase olddb = EBookReaderSQLiteBooksDatabase.getInstance();
		if (!olddb.hasRecords(linkedBookId)) {
			// This database is updated before the old record is removed, and only the row with
			// bookId changes.
			myDatabase.update(EBooksGeneralTableInfo.TBL_NAME, values, EBooksGeneralTableInfo.COL_EBOOK_ID + "=?", new String[]{String.valueOf(bookId)});
			olddb.removeEBook(String.valueOf(linkedBookId));
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Soft-deletes every mark of the book in both mark tables and for every login by setting state
	 * 2; the rows stay, are hidden from queries that exclude state 2 and are still picked up as
	 * pending by loadEBooksToUpdate.
	 */
	public void removeAllBookRecords(long bookId) {
		final ContentValues values = new ContentValues();
		values.put(PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID, 2);
		myDatabase.update(PdfBookNotesAndBookMarks.TBL_NAME, values, PdfBookNotesAndBookMarks.COL_EBOOK_ID + " = ?", new String[]{
				Long.toString(bookId)
		});
		// The EPUB table has the same ar_update_state_id column, so one ContentValues serves both
		// updates.
		myDatabase.update("epub3_book_notes_bookmarks", values, Epub3Bookmarks.ebook_id.name() + " = ?", new String[]{
				Long.toString(bookId)
		});
	}

	/**
	 * Returns the marks of one book that wait for sync under the resolved login: states 0, 1 and
	 * 2, except removed ones whose ar_id is still -1. A removed mark with ar_id 17 is returned, a
	 * removed mark with ar_id -1 is not.
	 */
	public List<EBookReaderBookmark> getNewEditedDeletedMarks(long bookId, BookType fileType) {
		final LinkedList<EBookReaderBookmark> result = new LinkedList<EBookReaderBookmark>();
		final String mLogin = getLogin(bookId);
		final String COL_AR_ID = PdfBookNotesAndBookMarks.COL_AR_ID;
		final String COL_AR_UPDATE_STATE_ID = PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID;
		final String selection = PdfBookNotesAndBookMarks.COL_EBOOK_ID + " = ? AND "
				+ PdfBookNotesAndBookMarks.COL_LOGIN + " = ? AND ("
				+ COL_AR_UPDATE_STATE_ID + " = 0 OR "
				+ COL_AR_UPDATE_STATE_ID + " = 1 OR "
				+ COL_AR_UPDATE_STATE_ID + " = 2) AND (NOT ("
				+ COL_AR_UPDATE_STATE_ID + " = 2 AND "
				+ COL_AR_ID + " = -1))"; // skip deleted marks that were never synced
		final String[] selectionArgs = new String[]{Long.toString(bookId), mLogin};
		String tableName = null;
		// Both branches alias their columns to the UnionBookmarks names so one reading loop serves
		// either table; record_id, ebook_id, note_text, time, record_type and the ar_ columns
		// already share names, which is why the loop reads them with PdfBookNotesAndBookMarks
		// constants. Types other than epub, epub3 and pdf leave tableName null and yield an empty
		// list.
		String[] columns = new String[]{};
		switch (fileType) {
			case epub:
			case epub3:
				tableName = "epub3_book_notes_bookmarks";
				// EPUB rows store a single spin_number, so it is aliased as both paragraph start
				// and paragraph end.
				columns = new String[]{
						Epub3Bookmarks.record_id.name(),
						Epub3Bookmarks.ebook_id.name(),
						Epub3Bookmarks.note_text.name(),
						Epub3Bookmarks.time.name(),
						Epub3Bookmarks.record_type.name(),
						Epub3Bookmarks.book_progress.name() + " AS " + UnionBookmarks.COL_BOOK_PROGRESS,
						Epub3Bookmarks.spin_number.name() + " AS " + UnionBookmarks.COL_PARAGRAPH_START,
						Epub3Bookmarks.start_node_number.name() + " AS " + UnionBookmarks.COL_WORD_START,
						Epub3Bookmarks.start_char_index.name() + " AS " + UnionBookmarks.COL_CHARACTER_START,
						Epub3Bookmarks.spin_number.name() + " AS " + UnionBookmarks.COL_PARAGRAPH_END,
						Epub3Bookmarks.end_node_number.name() + " AS " + UnionBookmarks.COL_WORD_END,
						Epub3Bookmarks.end_char_index.name() + " AS " + UnionBookmarks.COL_CHARACTER_END,
						Epub3Bookmarks.ar_id.name(),
						Epub3Bookmarks.ar_revision_version.name(),
						Epub3Bookmarks.ar_update_state_id.name()
				};
				break;
			case pdf:
				tableName = PdfBookNotesAndBookMarks.TBL_NAME;
				// PDF rows have no progress or character offsets, so those slots are the constant
				// 0; pages fill the paragraph slots and char indexes the word slots.
				columns = new String[]{
						PdfBookNotesAndBookMarks.COL_RECORD_ID,
						PdfBookNotesAndBookMarks.COL_EBOOK_ID,
						PdfBookNotesAndBookMarks.COL_TEXT,
						PdfBookNotesAndBookMarks.COL_TIME,
						PdfBookNotesAndBookMarks.COL_RECORD_TYPE,
						"0 AS " + UnionBookmarks.COL_BOOK_PROGRESS,
						PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + " AS " + UnionBookmarks.COL_PARAGRAPH_START,
						PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX + " AS " + UnionBookmarks.COL_WORD_START,
						"0 AS " + UnionBookmarks.COL_CHARACTER_START,
						PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER + " AS " + UnionBookmarks.COL_PARAGRAPH_END,
						PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX + " AS " + UnionBookmarks.COL_WORD_END,
						"0 AS " + UnionBookmarks.COL_CHARACTER_END,
						PdfBookNotesAndBookMarks.COL_AR_ID,
						PdfBookNotesAndBookMarks.COL_AR_REVISION_VERSION,
						PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID
				};
				break;
		}
		if (tableName != null) {
			final Cursor cursor = myDatabase.query(tableName,
					columns, selection, selectionArgs,
					null, null, null);
			while (cursor.moveToNext()) {
				// Example of the word-start fallback: an EPUB row with start_node_number 0 and
				// book_progress 4500 passes 4500 as the start word, while PDF rows have progress 0
				// and keep their own value.
				final int wordStart = cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_WORD_START));
				final int bookProgress = cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_BOOK_PROGRESS));
				// Each row becomes one EBookReaderBookmark tagged with fileType, so rows read for
				// an epub book keep the epub type even though they come from the EPUB3 table.
				result.add(new EBookReaderBookmark(
						cursor.getLong(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_RECORD_ID)),
						cursor.getLong(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_EBOOK_ID)),
						fileType,
						cursor.getString(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_TEXT)),
						SQLiteUtil.getDate(cursor, cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_TIME)),
						cursor.getString(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_RECORD_TYPE)).charAt(0),
						cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_PARAGRAPH_START)),
						wordStart <= 0 ? bookProgress : wordStart, // fall back to book progress when word start is missing
						cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_CHARACTER_START)),
						cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_PARAGRAPH_END)),
						cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_WORD_END)),
						cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_CHARACTER_END)),
						cursor.getInt(cursor.getColumnIndex(UnionBookmarks.COL_BOOK_PROGRESS)),
						cursor.getInt(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_AR_ID)),
						cursor.getInt(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_AR_REVISION_VERSION)),
						IAnnotation.ARUpdateState.getARStatebyID(cursor.getInt(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID)))
				));
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Zoom is stored per book and login through the same upsert as the page position.
	 */
	public void updateZoom(String ebook_id, float zoom) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(PdfBookSettings.COL_ZOOM, zoom);
		updatePdfSettings(ebook_id, contentValues);
	}

	/**
	 * The page number and its two percentage offsets are written in one call so they always
	 * describe the same position.
	 */
	public void updateCurrentOpenPage(String ebook_id, int currentOpenPage, int OpenPageXPercent, int OpenPageYPercent) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(PdfBookSettings.COL_OPEN_PAGE_NUMBER, currentOpenPage);
		contentValues.put(PdfBookSettings.COL_OPEN_PAGE_PERCENT_X, OpenPageXPercent);
		contentValues.put(PdfBookSettings.COL_OPEN_PAGE_PERCENT_Y, OpenPageYPercent);
		updatePdfSettings(ebook_id, contentValues);
	}

	/**
	 * Returns at most one row because of the (ebook_id, login) primary key; the caller must close
	 * the cursor.
	 */
	public Cursor queryPdfSettings(String ebook_id) {
		String table = PdfBookSettings.TBL_NAME;
		String[] columns = {
				PdfBookSettings.COL_ZOOM,
				PdfBookSettings.COL_OPEN_PAGE_NUMBER,
				PdfBookSettings.COL_OPEN_PAGE_PERCENT_X,
				PdfBookSettings.COL_OPEN_PAGE_PERCENT_Y};
		String selection = PdfBookSettings.COL_EBOOK_ID + "=? AND " +
				PdfBookSettings.COL_LOGIN + "=? ";
		String login = getLogin(ebook_id);
		String[] selectionArgs = {ebook_id, login};
		Cursor cursor = myDatabase.query(table, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}

	/**
	 * Update-then-insert upsert; id and login are added to the values so the insert branch creates
	 * a complete row. For a first zoom change on book 42 the update matches 0 rows and the insert
	 * creates the row with the other columns at their defaults: open page 1, offsets 0.
	 * Integer.valueOf throws NumberFormatException for a non-numeric id before anything is
	 * written.
	 */
	private void updatePdfSettings(String ebook_id, ContentValues contentValues) {
		String login = getLogin(ebook_id);

		contentValues.put(PdfBookSettings.COL_EBOOK_ID, Integer.valueOf(ebook_id));
		contentValues.put(PdfBookSettings.COL_LOGIN, login);
		int rows = myDatabase.update(PdfBookSettings.TBL_NAME, contentValues,
				PdfBookSettings.COL_LOGIN + "=? AND " +
						PdfBookSettings.COL_EBOOK_ID + "=? ",
				new String[]{login, ebook_id});
		// update returns the number of changed rows, so 0 means no settings row exists yet for
		// this book and login.
		if (rows == 0) {
			myDatabase.insert(PdfBookSettings.TBL_NAME, null, contentValues);
		}
	}

	/**
	 * Counts live bookmark rows ('B', state not 2) on one page for the resolved login.
	 */
	public boolean isPageBookMarked(String ebook_id, int pageNumber) {
		String login = getLogin(ebook_id);
		String table = PdfBookNotesAndBookMarks.TBL_NAME;
		String[] columns = {PdfBookNotesAndBookMarks.COL_RECORD_ID};
		String selection =
				PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
						PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
						PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + "=? AND " +
						PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? AND " +
						PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "<>? ";
		// All values are bound as strings; the INTEGER affinity of ebook_id, page_number and
		// ar_update_state_id makes those comparisons numeric.
		String[] selectionArgs = {login, ebook_id, String.valueOf(pageNumber), String.valueOf('B'), String.valueOf(2)};
		Cursor cursor = myDatabase.query(table, columns,
				selection,
				selectionArgs, null, null, null);
		boolean bookMarked = (cursor.getCount() != 0);
		cursor.close();
		return bookMarked;
	}

	/**
	 * Returns the first live bookmark of the page, or null; PdfBookmark.createFromCursor receives
	 * the cursor with its five columns in the order listed.
	 */
	public PdfBookmark getPageBookMark(String ebook_id, int pageNumber) {
		PdfBookmark bookMark = null;
		String login = getLogin(ebook_id);
		String table = PdfBookNotesAndBookMarks.TBL_NAME;
		final String COL_AR_UPDATE_STATE_ID = PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID;
		String[] columns = {PdfBookNotesAndBookMarks.COL_EBOOK_ID,
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_TEXT,
				PdfBookNotesAndBookMarks.COL_TIME,
				PdfBookNotesAndBookMarks.COL_RECORD_ID};
		String selection = PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
				PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + "=? AND " +
				PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? AND " +
				COL_AR_UPDATE_STATE_ID + "<>? ";
		String[] selectionArgs = {login, ebook_id, String.valueOf(pageNumber), String.valueOf('B'), String.valueOf(2)};
		Cursor cursor = myDatabase.query(table, columns, selection, selectionArgs, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				bookMark = PdfBookmark.createFromCursor(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return bookMark;
	}

	/**
	 * Keeps one bookmark per page: when a live one exists the page's 'B' rows are rewritten with
	 * the new text and time, otherwise a row is inserted whose state and ar_id come from the
	 * column defaults, 0 and -1. The rewrite leaves ar_update_state_id unchanged.
	 */
	public void addBookmark(String ebook_id, int pageNumber, String bookmarkText, long time) {
		String login = getLogin(ebook_id);
		Log.POINT();
		ContentValues contentValues = new ContentValues();
		contentValues.put(PdfBookNotesAndBookMarks.COL_LOGIN, login);
		contentValues.put(PdfBookNotesAndBookMarks.COL_EBOOK_ID, ebook_id);
		contentValues.put(PdfBookNotesAndBookMarks.COL_PAGE_NUMBER, pageNumber);
		contentValues.put(PdfBookNotesAndBookMarks.COL_RECORD_TYPE, String.valueOf('B'));
		contentValues.put(PdfBookNotesAndBookMarks.COL_TEXT, bookmarkText);
		contentValues.put(PdfBookNotesAndBookMarks.COL_TIME, time);
		if (isPageBookMarked(ebook_id, pageNumber)) {
			myDatabase.update(PdfBookNotesAndBookMarks.TBL_NAME,
					contentValues,
					PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
							PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
							PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + "=? AND " +
							PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? ",
					new String[]{login, ebook_id, String.valueOf(pageNumber), String.valueOf('B')}
			);
		}
		else {
			myDatabase.insert(PdfBookNotesAndBookMarks.TBL_NAME, null, contentValues);
		}
	}

	/**
	 * Looks up a local record id by ar_id, first among PDF marks and then among EPUB marks,
	 * returning -1 when neither has it; if both tables held the ar_id, the PDF record wins.
	 */
	public long getRecordIdByArId(long ar_id) {
		long result = -1L;
		// find in pdf DB
		Cursor cursor = myDatabase.query(
				PdfBookNotesAndBookMarks.TBL_NAME,
				new String[]{
						PdfBookNotesAndBookMarks.COL_RECORD_ID
				},
				PdfBookNotesAndBookMarks.COL_AR_ID + " = ?",
				new String[]{String.valueOf(ar_id)},
				null, null, null
		);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				result = cursor.getLong(cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_RECORD_ID));
			}
		} else {
			// if not found, find in epub3 DB
			if (cursor != null) {
				cursor.close();
			}
			cursor = myDatabase.query(
					"epub3_book_notes_bookmarks",
					new String[]{
							Epub3Bookmarks.record_id.name()
					},
					Epub3Bookmarks.ar_id.name() + " = ?",
					new String[]{String.valueOf(ar_id)},
					null, null, null
			);
			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					result = cursor.getLong(cursor.getColumnIndex(Epub3Bookmarks.record_id.name()));
				}
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Live PDF bookmarks of the book for the resolved login; the caller closes the cursor.
	 */
	public Cursor queryBookmarksByBookId(String ebook_id) {
		Cursor cursor;
		String login = getLogin(ebook_id);
		String table = PdfBookNotesAndBookMarks.TBL_NAME;
		String[] columns = {PdfBookNotesAndBookMarks.COL_EBOOK_ID,
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_TEXT,
				PdfBookNotesAndBookMarks.COL_TIME,
				PdfBookNotesAndBookMarks.COL_RECORD_ID};
		String selection = PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
				PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
				PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? AND " +
				PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "<>? ";
		String[] selectionArgs = {login, ebook_id, String.valueOf('B'), String.valueOf(2)};
		cursor = myDatabase.query(table, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}

	/**
	 * Same as queryBookmarksByBookId limited to one page; the arguments follow the placeholders:
	 * login, id, 'B', page, 2.
	 */
	public Cursor queryBookmarksByBookIdAndPageNumber(String ebook_id, int pageNumber) {
		Cursor cursor;
		String login = getLogin(ebook_id);
		String table = PdfBookNotesAndBookMarks.TBL_NAME;
		String[] columns = {PdfBookNotesAndBookMarks.COL_EBOOK_ID,
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_TEXT,
				PdfBookNotesAndBookMarks.COL_TIME,
				PdfBookNotesAndBookMarks.COL_RECORD_ID};
		String selection = PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
				PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
				PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? AND " +
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + "=? AND " +
				PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "<>? ";
		String[] selectionArgs = {login, ebook_id, String.valueOf('B'), String.valueOf(pageNumber), String.valueOf(2)};
		cursor = myDatabase.query(table, columns, selection, selectionArgs, null, null, null);
		return cursor;
	}

	/**
	 * Inserts a PDF highlight with its start page, start char, end page and end char and returns
	 * the new record_id, or -1 when the insert fails; the text is stored as given, without the cut
	 * that updateHighlightItem applies.
	 */
	public long addHighlight(String ebook_id, int currentPageNumber, int start_char_index,
			int end_page_number, int end_char_index, String text, long time) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(PdfBookNotesAndBookMarks.COL_LOGIN, getLogin(ebook_id));
		contentValues.put(PdfBookNotesAndBookMarks.COL_EBOOK_ID, ebook_id);
		contentValues.put(PdfBookNotesAndBookMarks.COL_PAGE_NUMBER, currentPageNumber);
		contentValues.put(PdfBookNotesAndBookMarks.COL_RECORD_TYPE, String.valueOf('H'));
		contentValues.put(PdfBookNotesAndBookMarks.COL_TEXT, text);
		contentValues.put(PdfBookNotesAndBookMarks.COL_TIME, time);
		contentValues.put(PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX, start_char_index);
		contentValues.put(PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER, end_page_number);
		contentValues.put(PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX, end_char_index);

		return myDatabase.insert(PdfBookNotesAndBookMarks.TBL_NAME, null, contentValues);
	}

	/**
	 * Rewrites a highlight by record id and sets state 1, even for a record that was never synced.
	 */
	public void updateHighlightItem(long idItem, String ebook_id, int pageNumber, int start_char_index, int end_page_number, int end_char_index, String text, long time) {
		ContentValues contentValues = new ContentValues();

		// stored text is limited to 300 characters
		if (text.length() > 300) {
			// A 450-character text is stored as its first 300 characters; shorter text passes
			// unchanged.
			text = text.substring(0, 300);
		}

		contentValues.put(PdfBookNotesAndBookMarks.COL_TEXT, text);
		contentValues.put(PdfBookNotesAndBookMarks.COL_EBOOK_ID, ebook_id);
		contentValues.put(PdfBookNotesAndBookMarks.COL_TIME, time);
		contentValues.put(PdfBookNotesAndBookMarks.COL_PAGE_NUMBER, pageNumber);
		contentValues.put(PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX, start_char_index);
		contentValues.put(PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER, end_page_number);
		contentValues.put(PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX, end_char_index);

		// mark record as edited for sync
		contentValues.put(PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID, 1);

		myDatabase.update(PdfBookNotesAndBookMarks.TBL_NAME,
				contentValues,
				PdfBookNotesAndBookMarks.COL_RECORD_ID + "=? ",
				new String[]{String.valueOf(idItem)}
		);
	}

	/**
	 * Live highlights ('H', state not 2) of the book for the resolved login, with their full range
	 * columns; the caller closes the cursor.
	 */
	public Cursor queryHighlightsByBookId(String ebook_id) {
		String login = getLogin(ebook_id);
		String[] columns = {
				PdfBookNotesAndBookMarks.COL_EBOOK_ID,
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_TEXT,
				PdfBookNotesAndBookMarks.COL_TIME,
				PdfBookNotesAndBookMarks.COL_RECORD_ID,
				PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX,
				PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX
		};
		String selection = PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
				PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
				PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? AND " +
				PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "<>? ";
		String[] selectionArgs = {login, ebook_id, String.valueOf('H'), String.valueOf(2)};

		return myDatabase.query(PdfBookNotesAndBookMarks.TBL_NAME, columns, selection, selectionArgs, null, null, null);
	}

	/**
	 * Inserts a PDF note ('N'); state and ar_id come from the column defaults, so it counts as new
	 * for sync, and no id is returned.
	 */
	public void addNote(String ebook_id, int pageNumber, String noteText, long time) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(PdfBookNotesAndBookMarks.COL_LOGIN, getLogin(ebook_id));
		contentValues.put(PdfBookNotesAndBookMarks.COL_EBOOK_ID, ebook_id);
		contentValues.put(PdfBookNotesAndBookMarks.COL_PAGE_NUMBER, pageNumber);
		contentValues.put(PdfBookNotesAndBookMarks.COL_RECORD_TYPE, String.valueOf('N'));
		contentValues.put(PdfBookNotesAndBookMarks.COL_TEXT, noteText);
		contentValues.put(PdfBookNotesAndBookMarks.COL_TIME, time);

		myDatabase.insert(PdfBookNotesAndBookMarks.TBL_NAME, null, contentValues);
	}

	/**
	 * Changes text and time of a record selected by id alone, whatever its type, and flags it as
	 * edited for sync.
	 */
	public void updateNote(long idItem, String noteText, long time) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(PdfBookNotesAndBookMarks.COL_TEXT, noteText);
		contentValues.put(PdfBookNotesAndBookMarks.COL_TIME, time);

		// mark record as edited for sync
		contentValues.put(PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID, 1);

		myDatabase.update(PdfBookNotesAndBookMarks.TBL_NAME,
				contentValues,
				PdfBookNotesAndBookMarks.COL_RECORD_ID + "=? ",
				new String[]{String.valueOf(idItem)}
		);
	}

	/**
	 * Live notes of one page; the login is resolved while the argument array is built.
	 */
	public Cursor queryNotesByBookIdAndPageNumber(String ebook_id, int pageNumber) {
		String[] columns = {
				PdfBookNotesAndBookMarks.COL_EBOOK_ID,
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_TEXT,
				PdfBookNotesAndBookMarks.COL_TIME,
				PdfBookNotesAndBookMarks.COL_RECORD_ID,
		};
		String selection = PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
				PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
				PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? AND " +
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + "=? AND " +
				PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "<>? ";
		String[] selectionArgs = {getLogin(ebook_id), ebook_id, String.valueOf('N'), String.valueOf(pageNumber), String.valueOf(2)};

		return myDatabase.query(PdfBookNotesAndBookMarks.TBL_NAME, columns, selection, selectionArgs, null, null, null);
	}

	/**
	 * Skips marks whose book id is -1; otherwise the table is chosen from the type stored in
	 * ebooks_general for that book.
	 */
	public void deleteMark(IAnnotation bookmark) {
		if (bookmark.getBookId() != -1) {
			deleteMark(bookmark.getId(), getBookType(bookmark.getBookId()));
		}
	}

	/**
	 * Soft delete: sets state 2 on the record in the table for bookType. The row stays so the
	 * deletion can be synced, and getNewEditedDeletedMarks drops it if its ar_id is still -1;
	 * other book types change nothing.
	 */
	public void deleteMark(long id, BookType bookType) {
		ELog.v(1928, "delete mark: %d", id);
		final ContentValues values = new ContentValues();
		values.put(PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID, 2);

		switch (bookType) {
			case pdf:
				myDatabase.update(PdfBookNotesAndBookMarks.TBL_NAME,
						values,
						PdfBookNotesAndBookMarks.COL_RECORD_ID + "=?",
						new String[] {String.valueOf(id)}
				);
				break;
			case epub3:
			case epub:
				myDatabase.update("epub3_book_notes_bookmarks",
						values,
						Epub3Bookmarks.record_id.name() + "=?",
						new String[] {String.valueOf(id)}
				);
				break;
		}
	}

	/**
	 * Removes the row outright, unlike deleteMark; the book type comes from the bookmark's book
	 * id.
	 */
	public void purgeMark(Bookmark bookmark) {
		purgeMark(bookmark.getId(), getBookType(bookmark.getBookId()));
	}

	/**
	 * Hard delete by record id in the table matching bookType; a type outside the cases deletes
	 * nothing.
	 */
	public void purgeMark(long id, BookType bookType) {
		switch (bookType) {
			case pdf:
				myDatabase.delete(PdfBookNotesAndBookMarks.TBL_NAME,
						PdfBookNotesAndBookMarks.COL_RECORD_ID + " = ?",
						new String[] {String.valueOf(id)}
				);
				break;
			case epub3:
			case epub:
				myDatabase.delete("epub3_book_notes_bookmarks",
						Epub3Bookmarks.record_id.name() + " = ?",
						new String[]{String.valueOf(id)}
				);
				break;
		}
	}

	/**
	 * Saves a mark; a highlight is merged with overlapping highlights of the same book.
	 * @param bookmark bookmark to save in data base
	 * @return record id, or -1 when the mark is not visible
	 */
	public long saveMark(Bookmark bookmark) {
		// The cast requires every mark passed in to be an EBookReaderBookmark; bookmark and
		// epub3Bookmark are the same object.
		EBookReaderBookmark epub3Bookmark = (EBookReaderBookmark) bookmark;
		// try extend highlighted area
		TextCursorPair pos = new TextCursorPair(
				new TextCursor(epub3Bookmark.ParagraphIndex, epub3Bookmark.ElementIndex,
						epub3Bookmark.CharIndex, epub3Bookmark.bookProgress),
				new TextCursor(epub3Bookmark.endParagraphIndex, epub3Bookmark.endElementIndex,
						epub3Bookmark.endCharIndex));
		// Only visible highlights are merged; bookmarks, notes and hidden marks go to
		// saveMarkInternal with pos exactly as built above.
		if (bookmark.IsVisible) {
			final char bmtype = epub3Bookmark.getMarkType();
			if (bmtype == 'H') {
				final long bookID = epub3Bookmark.getBookId();
				final BookType bookType = epub3Bookmark.getBookType();
				// Column indexes stay -1 when the table has no such column, and the reading loop
				// treats -1 as 0, which is how PDF candidates, lacking character offsets, get 0
				// there.
				int idCol = -1, sparCol = -1, swoCol = -1, schCol = -1, eparCol = -1, ewoCol = -1,
						echCol = -1;
				Cursor cursor = null;
				switch (bookType) {
					case epub3:
					case epub:
						final String[] epub3Columns = {
								Epub3Bookmarks.record_id.name(),
								Epub3Bookmarks.spin_number.name(),
								Epub3Bookmarks.start_node_number.name(),
								Epub3Bookmarks.start_char_index.name(),
								Epub3Bookmarks.end_node_number.name(),
								Epub3Bookmarks.end_char_index.name()
						};
						// query all not removed highlights of the book for the user
						final String epub3Selection = Epub3Bookmarks.login.name() + "=? AND " +
								Epub3Bookmarks.ebook_id.name() + "=? AND " +
								Epub3Bookmarks.record_type.name() + "=? AND " +
								Epub3Bookmarks.ar_update_state_id.name() + "<>2";
						// Every non-removed highlight of the book for the resolved login is a
						// merge candidate.
						final String[] epub3SelectionArgs = {getLogin(bookID), String.valueOf(bookID), String.valueOf('H')};
						// EPUB rows keep one spin_number, so the same column serves as start and
						// end paragraph when the candidates are read.
						cursor = myDatabase.query("epub3_book_notes_bookmarks", epub3Columns,
								epub3Selection,
								epub3SelectionArgs, null, null, null);
						idCol = cursor.getColumnIndex(Epub3Bookmarks.record_id.name());
						sparCol = cursor.getColumnIndex(Epub3Bookmarks.spin_number.name());
						swoCol = cursor.getColumnIndex(Epub3Bookmarks.start_node_number.name());
						schCol = cursor.getColumnIndex(Epub3Bookmarks.start_char_index.name());
						// eparCol reads spin_number again because EPUB marks have no separate end
						// paragraph.
						eparCol = cursor.getColumnIndex(Epub3Bookmarks.spin_number.name());
						ewoCol = cursor.getColumnIndex(Epub3Bookmarks.end_node_number.name());
						echCol = cursor.getColumnIndex(Epub3Bookmarks.end_char_index.name());
						break;
					case pdf:
						final String[] mdaBNBMColumns = {
								PdfBookNotesAndBookMarks.COL_RECORD_ID,
								PdfBookNotesAndBookMarks.COL_PAGE_NUMBER,
								PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX,
								PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER,
								PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX
						};
						// query all not removed highlights of the book for the user
						final String BNBMSelection = PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
								PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
								PdfBookNotesAndBookMarks.COL_RECORD_TYPE + "=? AND " +
								PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "<>2";
						// The arguments are the resolved login, the book id and 'H'; the state
						// test is written straight into the selection.
						final String[] BNBMSelectionArgs = {getLogin(bookID), String.valueOf(bookID), String.valueOf('H')};
						cursor = myDatabase.query(PdfBookNotesAndBookMarks.TBL_NAME, mdaBNBMColumns,
								BNBMSelection,
								BNBMSelectionArgs, null, null, null);
						idCol = cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_RECORD_ID);
						sparCol = cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_PAGE_NUMBER);
						swoCol = cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX);
						eparCol = cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER);
						ewoCol = cursor.getColumnIndex(PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX);
						break;
				}
				// Single pass over the candidates: each one that merges with the current range is
				// soft-deleted and absorbed, and the merged range replaces pos, so later
				// candidates are compared with the enlarged range.
				while (cursor.moveToNext()) {
					long id = cursor.getLong(idCol);
					// The mark's own stored row is skipped, so saving an existing highlight again
					// never merges it with itself.
					if (id != epub3Bookmark.getId()) {
						final TextCursorPair otherPos = new TextCursorPair(
								new TextCursor(
										sparCol < 0 ? 0 : cursor.getInt(sparCol),
										swoCol < 0 ? 0 : cursor.getInt(swoCol),
										schCol < 0 ? 0 : cursor.getInt(schCol)
								),
								new TextCursor(
										eparCol < 0 ? 0 : cursor.getInt(eparCol),
										ewoCol < 0 ? 0 : cursor.getInt(ewoCol),
										echCol < 0 ? 0 : cursor.getInt(echCol)
								)
						);
						final TextCursorPair merged = TextCursorPair.merge(pos, otherPos);
						// A null result means the two ranges were not combined, and the stored
						// highlight stays as it is.
						if (merged != null) {
							// delete this highlight, and continue, because highlights from bd
							// can be extended by each other
							deleteMark(id, bookType);
							pos = merged;
							// The state is set on the caller's object, so getArUpdateState reports
							// EDITED when the merged record is written below.
							bookmark.setArUpdateState(IAnnotation.ARUpdateState.EDITED);
						}
					}
				}
				cursor.close();
			}
		}
		// A new EBookReaderBookmark carries the possibly enlarged range from pos, plus the start
		// progress, into saveMarkInternal, which inserts or updates it.
		return saveMarkInternal(
				new EBookReaderBookmark(
						epub3Bookmark.getId(),
						epub3Bookmark.getBookId(),
						epub3Bookmark.getBookType(),
						epub3Bookmark.getText(),
						epub3Bookmark.getTime(1),
						epub3Bookmark.getMarkType(),
						pos.start.paragraph,
						pos.start.word,
						pos.start.character,
						pos.end.paragraph,
						pos.end.word,
						pos.end.character,
						pos.start.progress,
						epub3Bookmark.getArId(),
						epub3Bookmark.getArRevisionVersion(),
						epub3Bookmark.getArUpdateState()
				)
		);
	}

	/**
	 * Writes one mark and returns its record id: hidden marks are soft-deleted and -1 is returned,
	 * visible marks with id -1 are inserted, others updated in place. Insert and update bind the
	 * same first eight values, so only the position block and the trailing record id differ by
	 * type.
	 */
	public long saveMarkInternal(EBookReaderBookmark epub3Bookmark) {
		long bookmarkId = epub3Bookmark.getId();
		ELog.v(1928, "save mark: %d", bookmarkId);
		BookType bookType = epub3Bookmark.getBookType();
		if (!epub3Bookmark.IsVisible) {
			final ContentValues values = new ContentValues();
			values.put(PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID, 2);
			switch (bookType) {
				case pdf:
					myDatabase.update(PdfBookNotesAndBookMarks.TBL_NAME,
							values,
							PdfBookNotesAndBookMarks.COL_RECORD_ID + "=?",
							new String[]{String.valueOf(bookmarkId)}
					);
					break;
				case epub3:
				case epub:
					myDatabase.update("epub3_book_notes_bookmarks",
							values,
							Epub3Bookmarks.record_id.name() + "=?",
							new String[]{String.valueOf(bookmarkId)}
					);
					break;
			}
			// -1 tells the caller the mark no longer has a live record.
			bookmarkId = -1;
		} else {
			int recordIdColNumber = -1;
			String compiledStatement = null;
			// An id of -1 means the mark has no row yet.
			if (bookmarkId == -1) {
				// INSERT OR IGNORE makes a conflicting insert do nothing, and executeInsert then
				// returns -1 instead of throwing.
				switch (bookType) {
					case pdf:
						// insert
						compiledStatement = "INSERT OR IGNORE INTO " + PdfBookNotesAndBookMarks.TBL_NAME + " ( "
								+ PdfBookNotesAndBookMarks.COL_EBOOK_ID
								+ ", " + PdfBookNotesAndBookMarks.COL_LOGIN
								+ ", " + PdfBookNotesAndBookMarks.COL_RECORD_TYPE
								+ ", " + PdfBookNotesAndBookMarks.COL_TEXT
								+ ", " + PdfBookNotesAndBookMarks.COL_TIME
								+ ", " + PdfBookNotesAndBookMarks.COL_AR_ID
								+ ", " + PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID
								+ ", " + PdfBookNotesAndBookMarks.COL_AR_REVISION_VERSION
								+ ", " + PdfBookNotesAndBookMarks.COL_PAGE_NUMBER // paragraph start
								+ ", " + PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX // word start
								+ ", " + PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER // paragraph end
								+ ", " + PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX // word end
								+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
						break;
					case epub:
					case epub3:
						// insert
						compiledStatement = "INSERT OR IGNORE INTO epub3_book_notes_bookmarks ("
								+ Epub3Bookmarks.ebook_id.name()
								+ ", " + Epub3Bookmarks.login.name()
								+ ", " + Epub3Bookmarks.record_type.name()
								+ ", " + Epub3Bookmarks.note_text.name()
								+ ", " + Epub3Bookmarks.time.name()
								+ ", " + Epub3Bookmarks.ar_id.name()
								+ ", " + Epub3Bookmarks.ar_update_state_id.name()
								+ ", " + Epub3Bookmarks.ar_revision_version.name()
								+ ", " + Epub3Bookmarks.spin_number.name()
								+ ", " + Epub3Bookmarks.start_node_number.name()
								+ ", " + Epub3Bookmarks.start_char_index.name()
								+ ", " + Epub3Bookmarks.end_node_number.name()
								+ ", " + Epub3Bookmarks.end_char_index.name()
								+ ", " + Epub3Bookmarks.book_progress.name()
								+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
						break;
				}
			} else {
				// The UPDATE lists the same columns in the same order as the INSERT and adds the
				// record id as its last placeholder.
				switch (bookType) {
					case pdf:
						// update
						compiledStatement = "UPDATE " + PdfBookNotesAndBookMarks.TBL_NAME + " SET "
								+ PdfBookNotesAndBookMarks.COL_EBOOK_ID + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_LOGIN + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_RECORD_TYPE + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_TEXT + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_TIME + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_AR_ID + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_AR_REVISION_VERSION + " = ?"
								+ ", " + PdfBookNotesAndBookMarks.COL_PAGE_NUMBER + " = ?" // paragraph start
								+ ", " + PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX + " = ?" // word start
								+ ", " + PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER + " = ?" // paragraph end
								+ ", " + PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX + " = ? " // word end
								+ " WHERE " + PdfBookNotesAndBookMarks.COL_RECORD_ID + " = ?";
						break;
					case epub:
					case epub3:
						// update
						compiledStatement = "UPDATE epub3_book_notes_bookmarks SET "
								+ Epub3Bookmarks.ebook_id.name() + " = ?"
								+ ", " + Epub3Bookmarks.login.name() + " = ?"
								+ ", " + Epub3Bookmarks.record_type.name() + " = ?"
								+ ", " + Epub3Bookmarks.note_text.name() + " = ?"
								+ ", " + Epub3Bookmarks.time.name() + " = ?"
								+ ", " + Epub3Bookmarks.ar_id.name() + " = ?"
								+ ", " + Epub3Bookmarks.ar_update_state_id.name() + " = ?"
								+ ", " + Epub3Bookmarks.ar_revision_version.name() + " = ?"
								+ ", " + Epub3Bookmarks.spin_number.name() + " = ?"
								+ ", " + Epub3Bookmarks.start_node_number.name() + " = ?"
								+ ", " + Epub3Bookmarks.start_char_index.name() + " = ?"
								+ ", " + Epub3Bookmarks.end_node_number.name() + " = ?"
								+ ", " + Epub3Bookmarks.end_char_index.name() + " = ?"
								+ ", " + Epub3Bookmarks.book_progress.name() + " = ? "
								+ " WHERE " + Epub3Bookmarks.record_id.name() + " = ?";
						break;
				}
			}
			// Placeholders are numbered from 1; the switch below fills 9 to 12 for PDF and 9 to 14
			// for EPUB, leaving the record id at 13 or 15.
			final SQLiteStatement statement = myDatabase.compileStatement(compiledStatement);
			// values shared by insert and update
			String bookmarkText = epub3Bookmark.getText();
			// note_text is NOT NULL in the PDF table, so a null text is replaced before binding.
			if (bookmarkText == null) {
				bookmarkText = "";
			}
			statement.bindLong(1, epub3Bookmark.getBookId());
			// The login is resolved from the book id rather than taken from the mark, so imported
			// books are written under "@imported".
			statement.bindString(2, getLogin(epub3Bookmark.getBookId()));
			statement.bindString(3, String.valueOf(epub3Bookmark.getMarkType()));
			SQLiteUtil.bindString(statement, 4, bookmarkText);
			SQLiteUtil.bindDate(statement, 5, epub3Bookmark.getTime(1));
			statement.bindLong(6, epub3Bookmark.getArId());
			// The update state's id field is stored, and getNewEditedDeletedMarks turns it back
			// through getARStatebyID.
			statement.bindLong(7, epub3Bookmark.getArUpdateState().id);
			statement.bindLong(8, epub3Bookmark.getArRevisionVersion());
			// position columns depend on book type; record id is bound last for update
			switch (bookType) {
				case pdf:
					// PDF: the start paragraph is the page and the element the start char index,
					// the end paragraph and end element give end page and end char; the mark's
					// CharIndex and endCharIndex are not stored.
					statement.bindLong(9, epub3Bookmark.ParagraphIndex);
					statement.bindLong(10, epub3Bookmark.ElementIndex);
					statement.bindLong(11, epub3Bookmark.endParagraphIndex);
					statement.bindLong(12, epub3Bookmark.endElementIndex);
					recordIdColNumber = 13;
					break;
				case epub:
				case epub3:
					// EPUB: one spin number stands for both ends, so endParagraphIndex is not
					// stored, and progress is bound last before the record id.
					statement.bindLong(9, epub3Bookmark.ParagraphIndex);
					statement.bindLong(10, epub3Bookmark.ElementIndex);
					statement.bindLong(11, epub3Bookmark.CharIndex);
					statement.bindLong(12, epub3Bookmark.endElementIndex);
					statement.bindLong(13, epub3Bookmark.endCharIndex);
					statement.bindLong(14, epub3Bookmark.bookProgress);
					recordIdColNumber = 15;
					break;
			}
			// insert new record or update existing one
			if (bookmarkId == -1) {
				// executeInsert returns the new record_id, or -1 when nothing was inserted.
				bookmarkId = statement.executeInsert();
			} else {
				// For updates the id goes into the final placeholder, and the existing id is
				// returned.
				bookmarkId = epub3Bookmark.getId();
				statement.bindLong(recordIdColNumber, bookmarkId);
				statement.execute();
			}
		}
		return bookmarkId;
	}

	/**
	 * Reads the three sync versions from the first user row of the book, whatever its login, and
	 * returns null when the book has no user row.
	 */
	public SyncVersions getSyncRecordVersions(long bookID) {
		SyncVersions versions = null;
		Cursor cursor = myDatabase.query(
				EBooksUserSpecificTableInfo.TBL_NAME,
				new String[] {
						EBooksUserSpecificTableInfo.COL_BM_VERSION,
						EBooksUserSpecificTableInfo.COL_NT_VERSION,
						EBooksUserSpecificTableInfo.COL_HL_VERSION
				},
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "=?",
				new String[]{String.valueOf(bookID)},
				null, null, null
		);
		if (cursor != null && cursor.moveToFirst()) {
			versions = new SyncVersions(
					cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_BM_VERSION)),
					cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_NT_VERSION)),
					cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_HL_VERSION))
			);
		}
		if (cursor != null) {
			cursor.close();
		}
		return versions;
	}

	/**
	 * Stores the position in every user row of the book; the numbers are passed as strings, and
	 * INTEGER affinity stores them as integers.
	 */
	public void setReadingPlaceForBookId(long bookID, TextCursor position) {
		final ContentValues values = new ContentValues();
		values.put(EBooksUserSpecificTableInfo.COL_READING_PLACE_PARAGRAPH, String.valueOf(position.paragraph));
		values.put(EBooksUserSpecificTableInfo.COL_READING_PLACE_WORD, String.valueOf(position.word));
		values.put(EBooksUserSpecificTableInfo.COL_READING_PLACE_CHARACTER, String.valueOf(position.character));
		myDatabase.update(EBooksUserSpecificTableInfo.TBL_NAME, values,
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "=?", new String[]{String.valueOf(bookID)});
	}

	/**
	 * Same per-book update, for the reading-place version.
	 */
	public void setReadingPlaceVersionForBookId(long bookID, int version) {
		final ContentValues values = new ContentValues();
		values.put(EBooksUserSpecificTableInfo.COL_READING_PLACE_VERSION, String.valueOf(version));
		myDatabase.update(EBooksUserSpecificTableInfo.TBL_NAME, values,
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "=?", new String[]{String.valueOf(bookID)});
	}

	/**
	 * Same per-book update, for the reading-place state.
	 */
	public void setReadingPlaceStateForBookId(long bookID, int state) {
		final ContentValues values = new ContentValues();
		values.put(EBooksUserSpecificTableInfo.COL_READING_PLACE_STATE, String.valueOf(state));
		myDatabase.update(EBooksUserSpecificTableInfo.TBL_NAME, values,
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "=?", new String[]{String.valueOf(bookID)});
	}

	/**
	 * Returns the stored position of the first user row of the book, or null when there is none.
	 */
	public TextCursor getReadingPlaceForBookId(long bookID) {
		TextCursor cursor = null;
		Cursor dbCursor = myDatabase.query(
				EBooksUserSpecificTableInfo.TBL_NAME,
				new String[]{
						EBooksUserSpecificTableInfo.COL_READING_PLACE_PARAGRAPH,
						EBooksUserSpecificTableInfo.COL_READING_PLACE_WORD,
						EBooksUserSpecificTableInfo.COL_READING_PLACE_CHARACTER
				},
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "=?",
				new String[]{String.valueOf(bookID)},
				null, null, null
		);
		if (dbCursor != null && dbCursor.moveToFirst()) {
			cursor = new TextCursor(
					dbCursor.getInt(dbCursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_READING_PLACE_PARAGRAPH)),
					dbCursor.getInt(dbCursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_READING_PLACE_WORD)),
					dbCursor.getInt(dbCursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_READING_PLACE_CHARACTER))
			);
		}
		if (dbCursor != null) {
			dbCursor.close();
		}
		return cursor;
	}

	/**
	 * Returns the stored state, or 2 when the book has no user row; rows added by the migration
	 * default to 3.
	 */
	public int getReadingPlaceStateForBookId(long bookID) {
		int result = 2;
		Cursor cursor = myDatabase.query(
				EBooksUserSpecificTableInfo.TBL_NAME,
				new String[]{
						EBooksUserSpecificTableInfo.COL_READING_PLACE_STATE
				},
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + "=?",
				new String[]{String.valueOf(bookID)},
				null, null, null
		);
		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_READING_PLACE_STATE));
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Returns the stored version, or -1 when no row exists; existing rows start at 0.
	 */
	public int getReadingPlaceVersionForBookId(long bookID) {
		int result = -1;
		Cursor cursor = myDatabase.query(
				EBooksUserSpecificTableInfo.TBL_NAME,
				new String[]{
						EBooksUserSpecificTableInfo.COL_READING_PLACE_VERSION
				},
				EBooksUserSpecificTableInfo.COL_EBOOK_ID + " = ?",
				new String[]{String.valueOf(bookID)},
				null, null, null
		);
		if (cursor != null && cursor.moveToFirst()) {
			result = cursor.getInt(cursor.getColumnIndex(EBooksUserSpecificTableInfo.COL_READING_PLACE_VERSION));
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * All live PDF records of the book, bookmarks, notes and highlights alike, with record_type so
	 * the caller can tell them apart; the state test is inlined while login and id are bound.
	 */
	public Cursor queryAllRecordsByBookId(String ebook_id) {
		String[] columns = {
				PdfBookNotesAndBookMarks.COL_EBOOK_ID,
				PdfBookNotesAndBookMarks.COL_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_TEXT,
				PdfBookNotesAndBookMarks.COL_TIME,
				PdfBookNotesAndBookMarks.COL_RECORD_TYPE,
				PdfBookNotesAndBookMarks.COL_RECORD_ID,
				PdfBookNotesAndBookMarks.COL_START_CHAR_INDEX,
				PdfBookNotesAndBookMarks.COL_END_PAGE_NUMBER,
				PdfBookNotesAndBookMarks.COL_END_CHAR_INDEX,
		};
		String selection = PdfBookNotesAndBookMarks.COL_LOGIN + "=? AND " +
				PdfBookNotesAndBookMarks.COL_EBOOK_ID + "=? AND " +
				PdfBookNotesAndBookMarks.COL_AR_UPDATE_STATE_ID + "<>" + String.valueOf(2);
		String[] selectionArgs = {getLogin(ebook_id), ebook_id};

		return myDatabase.query(PdfBookNotesAndBookMarks.TBL_NAME, columns, selection, selectionArgs, null, null, null);
	}

	/**
	 * Maps the stored integer by hand: 0 epub, 1 pdf, 2 epub3; any other value, or a missing book,
	 * yields null. ebook_id is the primary key, so moveToLast lands on the only row.
	 */
	public BookType getBookType(long bookID) {
		BookType result = null;
		final Cursor cursor = myDatabase.query(EBooksGeneralTableInfo.TBL_NAME,
				new String[]{EBooksGeneralTableInfo.COL_TYPE},
				EBooksGeneralTableInfo.COL_EBOOK_ID + "=?",
				new String[]{String.valueOf(bookID)},
				null, null, null
		);
		if (cursor != null && cursor.moveToLast()) {
			final int bookType = cursor.getInt(0);
			switch (bookType) {
				case 1:
					result = BookType.pdf;
					break;
				case 2:
					result = BookType.epub3;
					break;
				case 0:
					result = BookType.epub;
					break;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Column names of ebooks_template, the table filled by migrateFromXmlToTemplateBooks and read
	 * by the migrateFromTemplate methods.
	 */
	public static final class EBooksTemplateTableInfo {
		public static final String TBL_NAME = "ebooks_template";
		public static final String COL_EBOOK_ID = "ebook_id";
		public static final String COL_TITLE = "title";
		public static final String COL_AUTHOR = "author";
		public static final String COL_AUTHOR_SORT_BY_STRING = "author_sort_by_string";
		public static final String COL_PUBLICATION_DATE = "publication_date";
		public static final String COL_SUBJECT_ID = "subject_id";
		public static final String COL_SUBJECT = "subject";
		public static final String COL_TOTAL_BOOK_PAGE = "total_book_page";
		public static final String COL_CURRENT_PAGE = "current_page";
		public static final String COL_CURRENT_SYMBOL = "current_symbol";
		public static final String COL_ORDER_ID = "order_id";
		public static final String COL_PATH = "path";
		public static final String COL_VISIBLE = "visible";
		public static final String COL_DOWNLOADED = "downloaded";
		public static final String COL_READS = "reads_number";
		public static final String COL_TYPE = "book_type";
		public static final String COL_TITLE_FOR_FILTER = "title_for_filter";
	}

	/**
	 * Column names of ebooks_user_specific, one row per book and login with reading state, sync
	 * flags and versions, and the reading place.
	 */
	public static final class EBooksUserSpecificTableInfo {
		public static final String TBL_NAME = "ebooks_user_specific";
		public static final String COL_EBOOK_ID = "ebook_id";
		public static final String COL_LOGIN = "login";
		public static final String COL_CURRENT_PAGE = "current_page";
		public static final String COL_CURRENT_SYMBOL = "current_symbol";
		public static final String COL_VISIBLE = "visible";
		public static final String COL_USER_DOWNLOADED = "user_downloaded";
		public static final String COL_ACCESS_TIME = "access_time";
		public static final String COL_READS = "reads_number";
		public static final String COL_TIME_READING = "time_reading";
		public static final String COL_HAS_MARKS = "has_marks";
		public static final String COL_NEW_BOOK = "newBook";
		public static final String COL_NOT_SYNCED_AFTER_DOWNLOAD = "not_synced_after_download";
		public static final String COL_BM_VERSION = "sync_bm_version";
		public static final String COL_NT_VERSION = "sync_nt_version";
		public static final String COL_HL_VERSION = "sync_hl_version";

		public static final String COL_READING_PLACE_PARAGRAPH = "reading_place_paragraph";
		public static final String COL_READING_PLACE_WORD = "reading_place_word";
		public static final String COL_READING_PLACE_CHARACTER = "reading_place_character";
		public static final String COL_READING_PLACE_STATE = "reading_place_state";
		public static final String COL_READING_PLACE_VERSION = "reading_place_version";
	}

	/**
	 * Column names of ebooks_general, one row per book shared by every login.
	 */
	public static final class EBooksGeneralTableInfo {
		public static final String TBL_NAME = "ebooks_general";
		public static final String COL_EBOOK_ID = "ebook_id";
		public static final String COL_TITLE = "title";
		public static final String COL_AUTHOR = "author";
		public static final String COL_AUTHOR_SORT_BY_STRING = "author_sort_by_string";
		public static final String COL_PUBLICATION_DATE = "publication_date";
		public static final String COL_SUBJECT_ID = "subject_id";
		public static final String COL_SUBJECT = "subject";
		public static final String COL_TOTAL_BOOK_PAGE = "total_book_page";
		public static final String COL_INTERNAL_BOOK_ID = "internal_book_id";
		/**
		 * COL_INVOICE_ID names the physical column order_id, the same name as the template's
		 * COL_ORDER_ID, which the template copy statements rely on.
		 */
		public static final String COL_INVOICE_ID = "order_id";
		public static final String COL_PATH = "path";
		public static final String COL_EXPIRY_DATE = "expiry_date";
		public static final String COL_TYPE = "book_type";
		public static final String COL_TITLE_FOR_FILTER = "title_for_filter";
		public static final String COL_ALLOW_SYNC = "allow_sync";
		public static final String COL_IMPORTED = "imported";
		public static final String COL_COVER = "cover";
	}

	/**
	 * Column names of users; login is the key the other tables reference.
	 */
	public static final class UsersTableInfo {
		public static final String TBL_NAME = "users";
		public static final String COL_LOGIN = "login";
		public static final String COL_CURRENT_ECOLLECTION_ID = "current_ecollection_id";
		public static final String COL_CURRENT_EBOOK_ID = "current_ebook_id";
		public static final String COL_USER_ID = "ebooks_com_user_id";
		public static final String COL_AR_USER_ID = "amigo_reader_user_id";
		public static final String COL_LAST_SORTING_STATE = "last_sorting_state";
	}

	/**
	 * Column names of pdf_book_settings, whose primary key is ebook_id with login.
	 */
	public static final class PdfBookSettings {
		public static final String TBL_NAME = "pdf_book_settings";
		public static final String COL_ZOOM = "zoom";
		public static final String COL_EBOOK_ID = "ebook_id";
		public static final String COL_OPEN_PAGE_NUMBER = "open_page_number";
		public static final String COL_OPEN_PAGE_PERCENT_X = "open_page_percent_x";
		public static final String COL_OPEN_PAGE_PERCENT_Y = "open_page_percent_y";
		public static final String COL_LOGIN = "login";
	}

	/**
	 * Column names of pdf_book_notes_bookmarks, which holds bookmarks ('B'), highlights ('H') and
	 * notes ('N'); several names, such as record_id, note_text and the ar_ columns, equal the EPUB
	 * mark table's, so one set of constants reads either table.
	 */
	public static final class PdfBookNotesAndBookMarks {
		public static final String TBL_NAME = "pdf_book_notes_bookmarks";
		public static final String COL_EBOOK_ID = "ebook_id";
		public static final String COL_LOGIN = "login";
		public static final String COL_PAGE_NUMBER = "page_number";
		public static final String COL_RECORD_TYPE = "record_type";
		public static final String COL_TEXT = "note_text";
		public static final String COL_TIME = "time";
		public static final String COL_RECORD_ID = "record_id";
		public static final String COL_START_CHAR_INDEX = "start_char_index";
		public static final String COL_END_PAGE_NUMBER = "end_page_number";
		public static final String COL_END_CHAR_INDEX = "end_char_index";
		public static final String COL_AR_ID = "ar_id";
		/**
		 * Values 0, 1 and 2 all count as pending for sync: 0 is the default for new records, 1 is
		 * set on edits and 2 on soft deletes, which the visible-mark queries exclude.
		 */
		public static final String COL_AR_UPDATE_STATE_ID = "ar_update_state_id";
		public static final String COL_AR_REVISION_VERSION = "ar_revision_version";
	}

	// column names which should be UNION in SQL queries on different tables
	// only to used at selection statements to explicit form names
	public static final class UnionBookmarks {
		public static final String COL_PARAGRAPH_START = "paragraph_start";
		/**
		 * Equal to the EPUB column name, so the EPUB alias in getNewEditedDeletedMarks renames
		 * nothing, while the PDF query supplies a constant 0 under this name.
		 */
		public static final String COL_BOOK_PROGRESS = Epub3Bookmarks.book_progress.name();
		public static final String COL_WORD_START ="word_start";
		public static final String COL_CHARACTER_START = "character_start";
		public static final String COL_PARAGRAPH_END = "paragraph_end";
		public static final String COL_WORD_END = "word_end";
		public static final String COL_CHARACTER_END = "character_end";
	}

	/**
	 * Schema for back_actions, a per-book, per-login history of reading positions that
	 * addBackAction keeps at three rows or fewer.
	 */
	public static final class BackActions {
		public static final String TBL_NAME = "back_actions";
		public enum Fields {
			_id, ebook_id, login, created_at, reading_place_paragraph, reading_place_word, reading_place_char, progress, summary
		}

		/**
		 * created_at defaults to CURRENT_TIMESTAMP, SQLite's UTC text in yyyy-MM-dd HH:mm:ss form,
		 * so ordering by it as text is chronological; progress holds a fraction scaled by 10000.
		 */
		public static final String SCRIPT_CREATE = "CREATE TABLE " + TBL_NAME + "("
				+ Fields._id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Fields.ebook_id + " INTEGER NOT NULL REFERENCES " + EBooksGeneralTableInfo.TBL_NAME + "(" + EBooksGeneralTableInfo.COL_EBOOK_ID + "),"
				+ Fields.login + " TEXT NOT NULL REFERENCES " + UsersTableInfo.TBL_NAME + " ( " + UsersTableInfo.COL_LOGIN + " ) ,"
				+ Fields.created_at + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
				+ Fields.reading_place_paragraph + " INTEGER DEFAULT 0,"
				+ Fields.reading_place_word + " INTEGER DEFAULT 0,"
				+ Fields.reading_place_char + " INTEGER DEFAULT 0,"
				+ Fields.progress + " INTEGER NOT NULL,"
				+ Fields.summary + " TEXT NOT NULL"
				+ ")";
	}

	/**
	 * In-memory copy of one back_actions row; the shorter constructor resolves the login through
	 * getLogin.
	 */
	public static class BackAction {
		public long bookId;
		public String login;
		public TextCursor position;
		public int progress;
		public String summary;

		public BackAction(long bookId, TextCursor position, int progress, String summary) {
			this(bookId, getLogin(bookId), position, progress, summary);
		}

		public BackAction(long bookId, String login, TextCursor position, int progress, String summary) {
			this.bookId = bookId;
			this.login = login;
			this.position = position;
			this.progress = progress;
			this.summary = summary;
		}
	}

	/**
	 * Holder for the three version values read by getSyncRecordVersions; the no-argument
	 * constructor leaves all three at 0.
	 */
	public static class SyncVersions{
		public int bm = 0;
		public int nt = 0;
		public int hl = 0;
		public SyncVersions(){}
		public SyncVersions(int bm, int nt, int hl){
			this.bm = bm;
			this.nt = nt;
			this.hl = hl;
		}
	}

	/**
	 * Maps the book's back actions for login, oldest first by created_at; bookId and login come
	 * from the arguments, not from the rows.
	 */
	public List<BackAction> getBackActions(long bookId, String login) {
		final Cursor cursor = getBackActionsCursor(bookId, login);
		final List<BackAction> result = new ArrayList<BackAction>();
		while (cursor.moveToNext()) {
			// The position is filled field by field from the three reading-place columns.
			final TextCursor position = new TextCursor();
			position.paragraph = cursor.getInt(cursor.getColumnIndex(BackActions.Fields.reading_place_paragraph.name()));
			position.word = cursor.getInt(cursor.getColumnIndex(BackActions.Fields.reading_place_word.name()));
			position.character = cursor.getInt(cursor.getColumnIndex(BackActions.Fields.reading_place_char.name()));
			final int progress = cursor.getInt(cursor.getColumnIndex(BackActions.Fields.progress.name()));
			final String summary = cursor.getString(cursor.getColumnIndex(BackActions.Fields.summary.name()));
			result.add(new BackAction(bookId, login, position, progress, summary));
		}
		cursor.close();
		return result;
	}

	/**
	 * Recomputes stored back action summaries from their progress for the given page count.
	 */
	public void updateBackActionProgress(long bookId, String login, int totalPages) {
		final String tbl = BackActions.TBL_NAME;
		final Cursor cursor = getBackActionsCursor(bookId, login);
		final ContentValues values = new ContentValues();
		while (cursor.moveToNext()) {
			final long id = cursor.getLong(cursor.getColumnIndex(BackActions.Fields._id.name()));
			final int progressScaled = cursor.getInt(cursor.getColumnIndex(BackActions.Fields.progress.name()));
			// A stored 2500 gives 0.25, so with totalPages 200 the page is (int)(200 * 0.25) = 50
			// and the percentage passed on is 25.0.
			final double progress = progressScaled / 10000.0;
			final int currentPage = (int)(totalPages * progress);
			// EpubView2.formatProgressString builds the summary text from page, total pages and
			// percentage.
			final String summary = EpubView2.formatProgressString(currentPage, totalPages, 100.0 * progress);
			// The ContentValues is reused for every row, so it is cleared before each update.
			values.clear();
			values.put(BackActions.Fields.summary.name(), summary);
			myDatabase.update(tbl, values, BackActions.Fields._id.name() + "=?", new String[]{String.valueOf(id)});
		}
		cursor.close();
	}

	/**
	 * Records a position as a back action. With updateLast the history holds one entry: it is
	 * inserted when none exists, otherwise the newest row is overwritten. Without it up to three
	 * entries are inserted, and once three or more exist the oldest is overwritten; an overwritten
	 * row gets a fresh created_at, so it sorts as the newest.
	 */
	public void addBackAction(long bookId, String login, TextCursor position, int progress,
			String summary, boolean updateLast) {
		final String tbl = BackActions.TBL_NAME;
		final Cursor cursor = getBackActionsCursor(bookId, login);
		final ContentValues values = new ContentValues();
		values.put(BackActions.Fields.ebook_id.name(), String.valueOf(bookId));
		values.put(BackActions.Fields.login.name(), login);
		values.put(BackActions.Fields.reading_place_paragraph.name(), String.valueOf(position.paragraph));
		values.put(BackActions.Fields.reading_place_word.name(), String.valueOf(position.word));
		values.put(BackActions.Fields.reading_place_char.name(), String.valueOf(position.character));
		values.put(BackActions.Fields.progress.name(), progress);
		values.put(BackActions.Fields.summary.name(), summary);
		final int count = cursor.getCount();
		// Example without updateLast: rows created at 10:00, 10:05 and 10:10 give count 3, so the
		// 10:00 row is overwritten and stamped with the current time, leaving the order 10:05,
		// 10:10, now.
		if ((updateLast && count < 1) || (!updateLast && count < 3)) {
			myDatabase.insert(tbl, null, values);
		} else {
			if (updateLast) {
				// The cursor is sorted ascending by created_at, so moveToLast picks the newest row
				// and moveToFirst the oldest.
				cursor.moveToLast();
			} else {
				cursor.moveToFirst();
			}
			final long actionToReplace = cursor.getLong(cursor.getColumnIndex(BackActions.Fields._id.name()));
			// The time is formatted in UTC in the same shape as CURRENT_TIMESTAMP, so overwritten
			// and freshly inserted rows compare correctly as text.
			final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Only the overwrite branch sets created_at; inserted rows get it from the column
			// default.
			values.put(BackActions.Fields.created_at.name(), dateFormat.format(new Date()));
			myDatabase.update(tbl, values, BackActions.Fields._id.name() + "=?",
					new String[]{String.valueOf(actionToReplace)});
		}
		cursor.close();
	}

	/**
	 * Rows of one book and login, sorted ascending by created_at, so the first row is the oldest
	 * and the last the newest; callers close the cursor.
	 */
	private Cursor getBackActionsCursor(long bookId, String login) {
		final String[] columns;
		columns = new String[]{
				BackActions.Fields._id.name(),
				BackActions.Fields.ebook_id.name(),
				BackActions.Fields.login.name(),
				BackActions.Fields.created_at.name(),
				BackActions.Fields.reading_place_paragraph.name(),
				BackActions.Fields.reading_place_word.name(),
				BackActions.Fields.reading_place_char.name(),
				BackActions.Fields.progress.name(),
				BackActions.Fields.summary.name()
		};
		final String selection = BackActions.Fields.ebook_id.name() + "=? AND " + BackActions.Fields.login.name() + "=?";
		final String[] selectionArgs = new String[]{String.valueOf(bookId), login};
		final String orderBy = BackActions.Fields.created_at.name();
		final String table = BackActions.TBL_NAME;
		return myDatabase.query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	public static String getLogin(long bookId) {
		return getLogin(String.valueOf(bookId));
	}

	/**
	 * Looks the book up through the Library singleton, using the application context.
	 */
	private static String getLogin(String bookId) {
		return getLogin(
				Library.getInstance(EBookReaderApplication.getAppContext()).getBookByID(bookId));
	}

	private static String getLogin(EBook book) {
		// When the library returns null for the id, the book counts as imported and the shared
		// login is used.
		final boolean imported = book == null || book.isImported();
		return imported ? "@imported" : UsersContract.getCurrentUserLogin();
	}

	/**
	 * Builds the library off the main thread, since the constructor opens the file and runs the
	 * migration.
	 */
	private static class Creator extends AsyncTask<Void, Void, SQLiteLibrary> {
		private final SQLiteLibraryCreateListener listener;
		private final Context context;

		public Creator(Context context, SQLiteLibraryCreateListener listener) {
			this.listener = listener;
			this.context = context;
		}

		@Override
		protected SQLiteLibrary doInBackground(Void... params) {
			// Opening and migrating run here, on the background thread.
			return new SQLiteLibrary(context);
		}

		@Override
		protected void onPostExecute(SQLiteLibrary result) {
			// The singleton is published on the main thread before the listener runs, so the
			// listener can call getInstance.
			ourInstance = result;
			// A null listener is allowed; the instance is published either way.
			if (listener != null) {
				listener.onEndCreateSQLiteLibrary();
			}
		}
	}
}
