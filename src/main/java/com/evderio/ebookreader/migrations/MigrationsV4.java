/*
 * Copies a user's data from a read-only legacy SQLite database, eBooks.db, and several legacy
 * SharedPreferences files into the app's current content providers and preferences, then deletes
 * books.db. migrate() runs the import steps in a fixed order because each later step looks up ids
 * that earlier steps stored in three maps: accountsByLogin, booksById and collectionsById. Each
 * map is keyed by legacy values and holds the new row ids. The legacy database is opened lazily by
 * hasLegacyDatabase(), which also reads the last login that decides which account is current.
 * Progress goes to LaunchReceiver, and the migration key is marked processed in the
 * MigrationsStateManager whether or not anything was imported.
 */
package com.evderio.ebookreader.migrations;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.Migration;
import com.evderio.ebookreader.db.MigrationsStateManager;
import com.evderio.ebookreader.db.contracts.AccountsContract;
import com.evderio.ebookreader.db.contracts.AnnotationsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Account;
import com.evderio.ebookreader.db.models.Annotation;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.Cloud;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.db.models.ReadingState;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.epub.EpubPreferences;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.startup.LaunchReceiver;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsContentProvider;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.collections.UniqueValueHashMap;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import rx.functions.Action0;
import rx.functions.Action1;

public class MigrationsV4 implements Migration
{
	/**
	 * Single key under which the state manager records this migration; getMigrationKey returns it,
	 * so the check in isMigrationProcessed and the mark in migrate use the same value.
	 */
	private static final String HAS_ALL_MIGRATIONS_BEEN_PROCESSED = "migrations-processed";
	// number of characters in front of the page number in the "current_page" column
	private static final int prefixLength = 5;

	private Context context;
	private File databaseFile;
	/**
	 * Opened read-only by openDatabase and closed in the finally block of migrate; it stays null
	 * when eBooks.db does not exist, and in that case shouldMigrate is false, so migrate never
	 * touches it.
	 */
	private SQLiteDatabase database;
	private Action0 onComplete;
	private ContentResolver contentResolver;
	private MigrationsStateManager stateManager;

	/**
	 * Legacy login to the new account row id and cloud user id; importAccounts fills it, and every
	 * later step that has a login column reads it.
	 */
	private Map<String, AccountData> accountsByLogin = new HashMap<>();
	/**
	 * Legacy ebook_id to BookData; books without a path still get an entry here, with bookId -1.
	 */
	private LongSparseArray<BookData> booksById = new LongSparseArray<>();
	/**
	 * Legacy collection _id to the new collection row id; importCollections fills it and
	 * importBookCollections reads it.
	 */
	private Map<Long, CollectionData> collectionsById = new UniqueValueHashMap<>();

	/**
	 * databaseOpened becomes true only after a successful read-only open. databaseChecked stops
	 * hasLegacyDatabase from opening the file again.
	 */
	private boolean databaseOpened = false;
	private boolean databaseChecked = false;

	/**
	 * Login stored under PREFS_LOGIN in the "Already Run" preferences. It is read in openDatabase,
	 * before importPreferences clears that file, and may be null.
	 */
	private String currentLogin;

	public MigrationsV4(Context _context, MigrationsStateManager _stateManager, Action0 _onComplete)
	{
		// The application context is stored, not the context that was passed in, because the
		// instance keeps it for the whole migration.
		context = _context.getApplicationContext();
		contentResolver = EbookReaderAppBase.contentResolver();
		onComplete = _onComplete;
		stateManager = _stateManager;
	}

	//region importing from V4
	private void importCollections()
	{
		// Reads every legacy collection and creates or updates a collection row matched by name,
		// with serverId -1. The legacy _id is mapped to the new row id, so this must run before
		// importBookCollections.
		IterableCursor cursor = IterableCursor.queryAll(database, TableCollections.NAME);

		if (cursor.hasRows())
		{
			int idColumn = cursor.columnIndex(TableCollections.ID);
			int titleColumn = cursor.columnIndex(TableCollections.TITLE);

			for (IterableCursor row : cursor)
			{
				Collection model = new Collection();
				long id = row.longAt(idColumn);
				model.name = row.stringAt(titleColumn);
				model.serverId = -1L;

				ContentValues values = CollectionsContract.toValues(model);
				// Matching on name=? means two legacy collections with the same title resolve to
				// one new row. For example, legacy ids 3 and 7, both titled "Favorites", map to
				// the same collection id.
				Uri insertUri = UtilsContentProvider.insertOrUpdate(contentResolver, CollectionsContract.CONTENT_URI
						, values
						, "name=?"
						, new String[]
								{ model.name });
				model.id = ContentUris.parseId(insertUri);

				collectionsById.put(id, new CollectionData(model.id, model.name));
			}
		}

		// The cursor is released on both paths, with or without rows.
		cursor.release();
	}

	/**
	 * Hands the named SharedPreferences file to the callback and then removes every key in it.
	 * apply() writes the clear asynchronously after the callback has returned, so a callback must
	 * read all it needs before returning.
	 */
	private void withPreferences(String name, Action1<SharedPreferences> callback)
	{
		SharedPreferences preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		callback.call(preferences);

		preferences.edit().clear().apply();
	}

	private void importPreferences()
	{
		// The "Already Run" file is cleared here. That is why currentLogin was already read in
		// openDatabase instead.
		withPreferences(PrefsAlreadyRun.NAME, preferences -> importSyncPreferences(preferences));
		withPreferences(PrefsEpub.NAME, preferences -> importEpubPreferences(preferences));

		//region these preferences are only cleared
		withPreferences(PrefsDefault.NAME, preferences -> skipDefaultPreferences(preferences));
		withPreferences(PrefsPdf.NAME, preferences -> skipPdfPreferences(preferences));
		withPreferences(PrefsFilePicker.NAME, preferences -> skipFilePickerPreferences(preferences));
		withPreferences(PrefsBooks.NAME, preferences -> skipBooksPreferences(preferences));
		//endregion

		AccountData data = accountsByLogin.get(currentLogin);
		// The lookup uses the map filled by importAccounts, so this must follow it. A session is
		// saved only when the last login matches a known account. For the two built-in pseudo
		// logins, cloudUserId is null and the account id is 1.
		if (data != null)
		{
			Session.save(context, new Session.SessionInfo(currentLogin, data.cloudUserId, null, data.accountId));
		}
	}

	/**
	 * Converts each row of the EPUB annotations table into an Annotation. The account and book
	 * come from the row's login and ebook_id, so importAccounts and importBooks must have run
	 * first.
	 */
	private void importEpubNotes()
	{
		IterableCursor cursor = IterableCursor.queryAll(database, TableEpubAnnotations.NAME);

		if (cursor.hasRows())
		{
			int colEBookId = cursor.columnIndex(TableEpubAnnotations.EBOOK_ID);
			int colLogin = cursor.columnIndex(TableEpubAnnotations.LOGIN);
			int colRecordType = cursor.columnIndex(TableEpubAnnotations.RECORD_TYPE);
			int colTime = cursor.columnIndex(TableEpubAnnotations.TIME);
			int colNoteText = cursor.columnIndex(TableEpubAnnotations.NOTE_TEXT);
			int colBookProgress = cursor.columnIndex(TableEpubAnnotations.BOOK_PROGRESS);
			int colSpinNumber = cursor.columnIndex(TableEpubAnnotations.SPIN_NUMBER);
			int colStartNode = cursor.columnIndex(TableEpubAnnotations.START_NODE_NUMBER);
			int colStartCharIndex = cursor.columnIndex(TableEpubAnnotations.START_CHAR_INDEX);
			int colEndNode = cursor.columnIndex(TableEpubAnnotations.END_NODE_NUMBER);
			int colEndCharIndex = cursor.columnIndex(TableEpubAnnotations.END_CHAR_INDEX);

			for (IterableCursor row : cursor)
			{
				AccountData account = accountsByLogin.get(row.stringAt(colLogin));
				BookData book = booksById.get(row.longAt(colEBookId));

				// Only the first character of record_type chooses the kind: 'H' is a highlight
				// with text, 'N' is a bookmark carrying a note and 'B' is a bookmark carrying
				// text. An empty value makes charAt(0) throw, which ends the whole try block in
				// migrate.
				char recordType = row.stringAt(colRecordType).charAt(0);
				String text = row.stringAt(colNoteText);

				Annotation annotation = new Annotation();
				annotation.bookId = book.bookId;
				annotation.accountId = account.accountId;
				// The legacy time column is taken as milliseconds since the epoch. Back actions
				// differ: their created_at is text that parseDate turns into seconds.
				annotation.time = new Date(row.longAt(colTime));

				switch (recordType)
				{
					case 'H':
						annotation.type = Annotation.Type.HIGHLIGHT;
						annotation.text = text;
						// The position cursor pairs spin_number with book_progress. Each range end
						// holds three ints: spin number, node number and char index, both in the
						// same spin. For example, {4, 12, 30} to {4, 13, 5}.
						annotation.textCursor = PositionTextCursor.create(row.intAt(colSpinNumber),
								row.intAt(colBookProgress));
						int[] from = { row.intAt(colSpinNumber), row.intAt(colStartNode)
								, row.intAt(colStartCharIndex) };
						int[] to = { row.intAt(colSpinNumber), row.intAt(colEndNode)
								, row.intAt(colEndCharIndex) };
						annotation.rangeCursor = RangeTextCursor.create(from, to);
						break;
					case 'N':
						annotation.type = Annotation.Type.BOOKMARK;
						annotation.note = text;
						annotation.textCursor = PositionTextCursor.create(row.intAt(colSpinNumber),
								row.intAt(colBookProgress));
						break;
					case 'B':
						annotation.type = Annotation.Type.BOOKMARK;
						annotation.text = text;
						annotation.textCursor = PositionTextCursor.create(row.intAt(colSpinNumber),
								row.intAt(colBookProgress));
						break;
				}

				// A record type other than H, N or B reaches this insert with none of the fields
				// the switch sets.
				contentResolver.insert(AnnotationsContract.CONTENT_URI, AnnotationsContract.toValues(annotation));
			}
		}

		cursor.release();
	}

	/**
	 * Performs the same conversion as importEpubNotes, but for the PDF annotations table, with
	 * page-based cursors instead of spin and node ones.
	 */
	private void importPdfNotes()
	{
		IterableCursor cursor = IterableCursor.queryAll(database, TablePdfAnnotations.NAME);

		if (cursor.hasRows())
		{
			int colEBookId = cursor.columnIndex(TablePdfAnnotations.EBOOK_ID);
			int colLogin = cursor.columnIndex(TablePdfAnnotations.LOGIN);
			int colRecordType = cursor.columnIndex(TablePdfAnnotations.RECORD_TYPE);
			int colTime = cursor.columnIndex(TablePdfAnnotations.TIME);
			int colNoteText = cursor.columnIndex(TablePdfAnnotations.NOTE_TEXT);
			int colPageNumber = cursor.columnIndex(TablePdfAnnotations.PAGE_NUMBER);
			int colStartCharIndex = cursor.columnIndex(TablePdfAnnotations.START_CHAR_INDEX);
			int colEndPageNumber = cursor.columnIndex(TablePdfAnnotations.END_PAGE_NUMBER);
			int colEndCharIndex = cursor.columnIndex(TablePdfAnnotations.END_CHAR_INDEX);

			for (IterableCursor row : cursor)
			{
				AccountData account = accountsByLogin.get(row.stringAt(colLogin));
				BookData book = booksById.get(row.longAt(colEBookId));

				char recordType = row.stringAt(colRecordType).charAt(0);
				String text = row.stringAt(colNoteText);

				Annotation annotation = new Annotation();
				annotation.bookId = book.bookId;
				annotation.accountId = account.accountId;
				annotation.time = new Date(row.longAt(colTime));

				switch (recordType)
				{
					case 'H':
						annotation.type = Annotation.Type.HIGHLIGHT;
						annotation.text = text;
						annotation.textCursor = PositionTextCursor.create(row.intAt(colPageNumber));
						// A PDF range end is two ints, page and char index, and the end may sit on
						// a later page, for example {10, 200} to {11, 15}. The position cursor
						// holds only the start page.
						int[] from = { row.intAt(colPageNumber), row.intAt(colStartCharIndex) };
						int[] to = { row.intAt(colEndPageNumber), row.intAt(colEndCharIndex) };
						annotation.rangeCursor = RangeTextCursor.create(from, to);
						break;
					case 'N':
						annotation.type = Annotation.Type.BOOKMARK;
						annotation.note = text;
						annotation.textCursor = PositionTextCursor.create(row.intAt(colPageNumber));
						break;
					case 'B':
						annotation.type = Annotation.Type.BOOKMARK;
						annotation.text = text;
						annotation.textCursor = PositionTextCursor.create(row.intAt(colPageNumber));
						break;
				}

				contentResolver.insert(AnnotationsContract.CONTENT_URI, AnnotationsContract.toValues(annotation));
			}
		}

		cursor.release();
	}

	/**
	 * Registers the two built-in pseudo logins under account id 1 with no cloud user id. It then
	 * inserts an eBooks.com account row for each other legacy user and maps that login to its new
	 * row id. currentLogin must already be read, because it sets each entry's current flag.
	 */
	private void importAccounts()
	{
		String notViaAccountLogin = "FreeUserLoginWithoutAccount";
		String importedLogin = "@imported";

		accountsByLogin.put(notViaAccountLogin, new AccountData(1, null
				, notViaAccountLogin.equals(currentLogin)));
		accountsByLogin.put(importedLogin, new AccountData(1, null
				, importedLogin.equals(currentLogin)));

		Account model;
		IterableCursor cursor = IterableCursor.queryAll(database, TableUsers.NAME);

		if (cursor.hasRows())
		{
			int idColumn = cursor.columnIndex(TableUsers.EBOOKS_COM_USER_ID);
			int loginColumn = cursor.columnIndex(TableUsers.LOGIN);
			int cloudIdColumn = cursor.columnIndex(TableUsers.EBOOKS_COM_USER_ID);

			for (IterableCursor row : cursor)
			{
				String login = row.stringAt(loginColumn);

				// Legacy rows with a pseudo login are skipped, so these logins stay on account 1
				// and are never inserted as accounts.
				if (login.equals(notViaAccountLogin) || login.equals(importedLogin))
				{
					continue;
				}

				model = new Account(-1L, Cloud.eBooksCom.ordinal(), row.stringAt(idColumn), login
						, login.equals(currentLogin));

				// The new row id is parsed from the returned Uri and kept for the lookups in later
				// steps.
				Uri uri = contentResolver.insert(AccountsContract.CONTENT_URI, AccountsContract.toValues(model));

				model.id = ContentUris.parseId(uri);
				accountsByLogin.put(login
						, new AccountData(model.id, cursor.longOrDefault(cloudIdColumn, -1L), login
								.equals(currentLogin)));
			}
		}

		cursor.release();
	}

	/**
	 * Moves the book file and cover into the app folders and rewrites book.coverPath, and book.path
	 * when its move succeeds, to the destinations. The file name comes from book.sourceId.
	 */
	private void moveBookFiles(Book book, long cloudId)
	{
		String name = UtilsString.toFileName(book.sourceId);
		File source;
		File destination;

		// Only cloud books, whose legacy id is positive, have their book file handled here; local
		// books keep their original path. book.path changes only when the call throws no
		// IOException.
		if (cloudId > 0)
		{
			source = new File(book.path);
			File folderBooks = EbookReaderPaths.booksDir(context);
			destination = new File(folderBooks, name);

			try
			{
				FileUtils.m(source, destination);
				book.path = destination.getAbsolutePath();
			}
			catch (IOException ignored)
			{
				Logs.general.warn(ignored, "Unable to move book file");
			}
		}

		// When no cover path is stored, the source is the default cover file derived from the
		// cloud id.
		if (book.coverPath == null)
		{
			String oldCoverPath = defaultCoverFile(cloudId).getAbsolutePath();
			source = new File(oldCoverPath);
		}
		else
		{
			source = new File(book.coverPath);
		}

		File folderCovers = EbookReaderPaths.coversDir(context);
		destination = new File(folderCovers, name + ".png");
		try
		{
			FileUtils.m(source, destination);
		}
		catch (IOException ignored)
		{
			Logs.general.warn(ignored, "Unable to move cover file");
		}

		// coverPath is set to the destination even when the cover call threw. The inserted book
		// therefore always points into the covers folder, at the sourceId-derived name plus
		// ".png".
		book.coverPath = destination.getAbsolutePath();
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone and returns whole seconds
	 * since the epoch, dropping milliseconds; unparseable text gives 0. Two values one minute
	 * apart yield results that differ by 60.
	 */
	private static long parseDate(String text)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

		try
		{
			return format.parse(text).getTime() / 1000;
		}
		catch (ParseException e)
		{
			return 0;
		}
	}

	/**
	 * Rebuilds the file name under which a cover was kept: the decimal hashCode of the cover URL
	 * for the cloud id, inside the .Reader folder. The URL depends on whether the screen size
	 * class is normal or larger.
	 */
	private File defaultCoverFile(long cloudId)
	{
		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size class. Small
		// screens fall below SCREENLAYOUT_SIZE_NORMAL and give false.
		boolean normalOrLargerScreen =
				(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
		String coverUrl = EbooksComUrls.coverUrl(cloudId, normalOrLargerScreen);
		// hashCode can be negative, so the file name may begin with '-'.
		String coverFileName = String.valueOf(coverUrl.hashCode());

		return new File(readerDirectory(), coverFileName);
	}

	/**
	 * Reads the last login straight from the "Already Run" file; it returns null when the key is
	 * absent.
	 */
	private static String readLastLogin(Context context)
	{
		SharedPreferences preferences = context.getApplicationContext()
				.getSharedPreferences(PrefsAlreadyRun.NAME, Context.MODE_PRIVATE);
		return preferences.getString(PrefsAlreadyRun.KEY_LAST_LOGIN, null);
	}

	/**
	 * Opens eBooks.db read-only and reads currentLogin. If the file is missing, the method returns
	 * before databaseChecked is set, so a later hasLegacyDatabase call checks again. An
	 * SQLiteException is reported, leaves databaseOpened false and still marks the check done.
	 */
	private void openDatabase()
	{
		try
		{
			databaseFile = context.getDatabasePath("eBooks.db");

			if (!databaseFile.exists())
			{
				return;
			}

			database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null
					, SQLiteDatabase.OPEN_READONLY);
			currentLogin = readLastLogin(context);
			databaseOpened = true;
		}
		catch (SQLiteException e)
		{
			SLogBase
					.reportError(new Throwable("no database found", e));
		}

		databaseChecked = true;
	}

	//region preferences
	//region preferences skip
	private static void skipDefaultPreferences(SharedPreferences preferences)
	{

	}

	private static void skipPdfPreferences(SharedPreferences preferences)
	{

	}

	private static void skipFilePickerPreferences(SharedPreferences preferences)
	{

	}

	private static void skipBooksPreferences(SharedPreferences preferences)
	{

	}
	//endregion

	private static void importSyncPreferences(SharedPreferences preferences)
	{
		// Copies the sync, unique-time and brightness settings. Keys missing from the legacy file
		// fall back to these values: sync on, Wi-Fi only on, unique time 0, automatic brightness
		// on and brightness 0.5.
		EbookReaderPrefs.Sync.setSyncEnabled(preferences.getBoolean(PrefsAlreadyRun.KEY_SYNC_ENABLED, true));
		EbookReaderPrefs.Sync.setSyncOnWifiOnly(preferences.getBoolean(PrefsAlreadyRun.KEY_SYNC_ON_WIFI_ONLY, true));
		EbookReaderPrefs.General.setUniqueTime(preferences.getLong(PrefsAlreadyRun.KEY_LAST_UNIQUE_TIME, 0));
		ReaderPreferences.setBrightnessAuto(preferences.getBoolean(PrefsAlreadyRun.KEY_SCREEN_BRIGHTNESS_AUTO
				, true));
		ReaderPreferences.setBrightness(preferences.getFloat(PrefsAlreadyRun.KEY_SCREEN_BRIGHTNESS
				, 0.5f));
	}

	private static void importEpubPreferences(SharedPreferences preferences)
	{
		// Copies the reader settings. Missing keys give volume-button scrolling on, black text on
		// white, white text on black at night, size 100, font 0 and style override on.
		ReaderPreferences.setVolumeButtonsScroll(
				preferences.getBoolean(PrefsEpub.KEY_VOLUME_BUTTON_SCROLL, true));
		EpubPreferences.setTextColor(preferences.getInt(PrefsEpub.KEY_TEXT_COLOR, Color.BLACK));
		EpubPreferences.setBackgroundColor(
				preferences.getInt(PrefsEpub.KEY_BACKGROUND_COLOR, Color.WHITE));
		EpubPreferences.setNightTextColor(
				preferences.getInt(PrefsEpub.KEY_NIGHT_TEXT_COLOR, Color.WHITE));
		EpubPreferences.setNightBackgroundColor(
				preferences.getInt(PrefsEpub.KEY_NIGHT_BACKGROUND_COLOR, Color.BLACK));
		EpubPreferences.setFontSize(preferences.getInt(PrefsEpub.KEY_TEXT_SIZE, 100));
		EpubPreferences.setFontType(preferences.getInt(PrefsEpub.KEY_TEXT_FONT, 0));
		EpubPreferences.setFontOverride(preferences.getBoolean(PrefsEpub.KEY_OVERRIDE_STYLES, true));
		// The legacy boolean night flag maps to DayNightMode.NIGHT when true and DAY otherwise, so
		// a missing key means DAY.
		DayNightMode mode = preferences.getBoolean(PrefsEpub.KEY_NIGHT_MODE
				, false) ? DayNightMode.NIGHT : DayNightMode.DAY;
		ReaderPreferences.setDayNightMode(mode);
	}
	//endregion

	private void importReadingStates()
	{
		// Imports per-user reading states. A row is inserted only when its user_downloaded value
		// is positive and it passes the cloud-order filter below.
		IterableCursor cursor = IterableCursor.queryAll(database, TableEBooksUserSpecific.NAME);

		if (cursor.hasRows())
		{
			int colBookId = cursor.columnIndex(TableEBooksUserSpecific.EBOOK_ID);
			int colLogin = cursor.columnIndex(TableEBooksUserSpecific.LOGIN);
			int colPageText = cursor.columnIndex(TableEBooksUserSpecific.CURRENT_PAGE);
			int colAccessTime = cursor.columnIndex(TableEBooksUserSpecific.ACCESS_TIME);
			int colReadsNumber = cursor.columnIndex(TableEBooksUserSpecific.READS_NUMBER);
			int colValues = cursor.columnIndex(TableEBooksUserSpecific.USER_DOWNLOADED);
			int colHasNotes = cursor.columnIndex(TableEBooksUserSpecific.HAS_MARKS);
			cursor.columnIndex(TableEBooksUserSpecific.SYNC_BOOKMARKS_VERSION);
			cursor.columnIndex(TableEBooksUserSpecific.SYNC_NOTES_VERSION);
			cursor.columnIndex(TableEBooksUserSpecific.SYNC_HIGHLIGHTS_VERSION);
			int colParagraph = cursor.columnIndex(TableEBooksUserSpecific.READING_PLACE_PARAGRAPH);
			int colWord = cursor.columnIndex(TableEBooksUserSpecific.READING_PLACE_WORD);
			cursor.columnIndex(TableEBooksUserSpecific.READING_PLACE_VERSION);

			for (IterableCursor row : cursor)
			{
				AccountData account = accountsByLogin.get(row.stringAt(colLogin));
				BookData book = booksById.get(row.intAt(colBookId));

				// cloud books without an order are only kept for the shared account
				if (book.legacyId > 0 && book.orderId < 0 && account.accountId != 1)
				{
					continue;
				}

				// user_downloaded is read as an int; any positive value counts as downloaded.
				boolean userDownloaded = row.intAt(colValues) > 0;
				String text = row.stringAt(colPageText);

				int page;
				// The page number follows the first prefixLength characters and ends at the next
				// space. For "Page 12 of 300", substring(5) gives "12 of 300" and the space is at
				// index 2, so page is 12. Null text, text shorter than five characters, or no
				// space after the prefix all throw and leave page 0.
				try
				{
					text = text.substring(prefixLength);
					page = Integer.parseInt(text.substring(0, text.indexOf(' ')));
				}
				catch (NullPointerException ignored)
				{
					page = 0;
				}
				catch (IndexOutOfBoundsException ignored)
				{
					page = 0;
				}

				String place;
				// PDF places are built from the paragraph column alone; other types also use the
				// word column.
				if (book.type == Book.Type.PDF)
				{
					place = PositionTextCursor.create(row.intAt(colParagraph));
				}
				else
				{
					place = PositionTextCursor.create(row.intAt(colParagraph), row.intAt(colWord));
				}


				if (userDownloaded)
				{
					ReadingState model = new ReadingState();
					model.bookId = book.bookId;
					model.accountId = account.accountId;
					// pageCount comes from the legacy total_book_page stored in BookData by
					// importBooks, not from this row.
					model.pageCount = book.pageCount;
					model.currentPage = page;
					model.accessTime = new Date(row.longAt(colAccessTime));
					model.readsCount = row.intAt(colReadsNumber);
					model.textCursor = place;
					model.hasMarks = row.intAt(colHasNotes) > 0;

					contentResolver.insert(BooksContract.READING_STATES_URI, BooksContract.readingStateToValues(model));
				}
			}
		}

		cursor.release();
	}

	/**
	 * Imports back-action history only for the two pseudo logins and the current login. When
	 * currentLogin is null, the third argument repeats the free-user login, so all three
	 * placeholders still get a value.
	 */
	private void importBackActions()
	{
		IterableCursor cursor = IterableCursor.queryWhere(database, TableBackActions.NAME, null
				, TableBackActions.LOGIN + "=? OR " + TableBackActions.LOGIN + "=? OR "
						+ TableBackActions.LOGIN + "=?", new String[]{ "FreeUserLoginWithoutAccount"
				, "@imported", currentLogin != null ? currentLogin : "FreeUserLoginWithoutAccount" });

		if (cursor.hasRows())
		{
			int colEbookId = cursor.columnIndex(TableBackActions.EBOOK_ID);
			int colCreatedAt = cursor.columnIndex(TableBackActions.CREATED_AT);
			int colParagraph = cursor.columnIndex(TableBackActions.READING_PLACE_PARAGRAPH);
			int colProgress = cursor.columnIndex(TableBackActions.PROGRESS);
			int colSummary = cursor.columnIndex(TableBackActions.SUMMARY);

			for (IterableCursor row : cursor)
			{
				BookData book = booksById.get(row.longAt(colEbookId));

				// The place pairs the reading paragraph with the progress column, the same two-int
				// form that EPUB positions use.
				String place = PositionTextCursor.create(row.intAt(colParagraph)
						, row.intAt(colProgress));

				// created_at is stored as seconds from parseDate, or 0 when the legacy text does
				// not parse.
				ContentValues values = UtilsDb.values().putLong("book_id", book.bookId)
						.putString("text_cursor", place)
						.putString("summary", row.stringAt(colSummary))
						.putLong("created_at",
								parseDate(row.stringAt(colCreatedAt))).build();

				contentResolver.insert(BooksContract.BACK_ACTIONS_URI, values);
			}
		}

		cursor.release();
	}

	/**
	 * Imports every legacy book but inserts rows only for books with a path. Each legacy id is
	 * recorded in booksById either way, so later steps can look it up.
	 */
	private void importBooks()
	{
		IterableCursor cursor = IterableCursor.queryAll(database, TableEbooksGeneral.NAME);

		if (cursor.hasRows())
		{
			int idColumn = cursor.columnIndex(TableEbooksGeneral.EBOOK_ID);
			int titleColumn = cursor.columnIndex(TableEbooksGeneral.TITLE);
			int authorColumn = cursor.columnIndex(TableEbooksGeneral.AUTHOR);
			int authorForFilterColumn = cursor.columnIndex(TableEbooksGeneral.AUTHOR_FOR_FILTER);
			int pageCountColumn = cursor.columnIndex(TableEbooksGeneral.TOTAL_BOOK_PAGE);
			int typeColumn = cursor.columnIndex(TableEbooksGeneral.BOOK_TYPE);
			int orderIdColumn = cursor.columnIndex(TableEbooksGeneral.ORDER_ID);
			int pathColumn = cursor.columnIndex(TableEbooksGeneral.PATH);
			int titleForFilterColumn = cursor.columnIndex(TableEbooksGeneral.TITLE_FOR_FILTER);
			int coverColumn = cursor.columnIndex(TableEbooksGeneral.COVER);

			for (IterableCursor row : cursor)
			{
				long id = row.longAt(idColumn);
				int type = row.intAt(typeColumn);
				Book.Type bookType = Book.Type.fromValue(type);
				// Legacy EPUB books are stored as EPUB3.
				if (bookType == Book.Type.EPUB)
				{
					bookType = Book.Type.EPUB3;
				}

				String path = row.stringAt(pathColumn);
				long orderId = row.longAt(orderIdColumn);
				// An order id of 0 becomes -1, which is the value importReadingStates tests with
				// orderId < 0.
				if (orderId == 0)
				{
					orderId = -1;
				}

				Book model;
				long modelId = -1;

				if (!TextUtils.isEmpty(path))
				{
					model = new Book();
					// A positive legacy id marks an eBooks.com book, and its cloudId is
					// "<id>-<type ordinal>". For example, id 42 with a type whose ordinal is 3
					// gives "42-3". Otherwise the book is local: its source is "android" and its
					// path is the sourceId.
					if (id > 0)
					{
						model.cloudId = UtilsString.format("%d-%d", id, bookType.ordinal());
						model.source = "ebookscom";
						model.sourceId = EbooksComBook.Id
								.format(orderId, id, bookType == Book.Type.PDF ? EbooksComBook.Type.Pdf
										: EbooksComBook.Type.Epub);
					}
					else
					{
						model.cloudId = null;
						model.source = "android";
						model.sourceId = path;
					}

					model.title = row.stringAt(titleColumn);
					model.titleForFilter = row.stringAt(titleForFilterColumn);
					model.author = row.stringAt(authorColumn);
					model.authorForFilter = row.stringAt(authorForFilterColumn);
					model.path = path;
					model.coverPath = row.stringAt(coverColumn);
					model.type = bookType;
					model.date = new Date(0);

					// This must run before the insert, so the row stores the paths moveBookFiles
					// rewrote. sourceId must already be set, because it names the destination
					// files.
					moveBookFiles(model, id);

					Uri uri = contentResolver.insert(BooksContract.CONTENT_URI, BooksContract.bookToValues(model));
					modelId = ContentUris.parseId(uri);
					model.id = modelId;
				}

				// Books without a path keep modelId -1, so later lookups of their legacy id give
				// bookId -1.
				booksById.put(id, new BookData(modelId, id, bookType
						, row.intAt(pageCountColumn), orderId));
			}
		}

		cursor.release();
	}

	/**
	 * Recreates book-to-collection links by translating both legacy ids through booksById and
	 * collectionsById, so it must follow importBooks and importCollections.
	 */
	private void importBookCollections()
	{
		IterableCursor cursor = IterableCursor.queryAll(database, TableBooksCollections.NAME);

		if (cursor.hasRows())
		{
			int idColumn = cursor.columnIndex(TableBooksCollections.COLLECTION_ID);
			int idBookColumn = cursor.columnIndex(TableBooksCollections.EBOOK_ID);

			for (IterableCursor row : cursor)
			{
				long collectionId = row.longAt(idColumn);
				long bookId = row.longAt(idBookColumn);

				BookData book = booksById.get(bookId);
				CollectionData collection = collectionsById.get(collectionId);
				ContentValues values = UtilsDb.values()
						.putLong("collection_id", collection.collectionId)
						.putLong("book_id", book.bookId).build();

				contentResolver.insert(CollectionsContract.BOOKS_COLLECTIONS_URI, values);
			}
		}

		cursor.release();
	}
	//endregion

	@Override
	public void migrate()
	{
		// The step order matters. Accounts come first because every later step maps logins. Books
		// come before anything keyed by ebook_id, and collections come before their links.
		// Progress runs from 1 to 8 out of a maximum of 9.
		if (shouldMigrate())
		{
			// Only the book and collection maps are emptied before the steps run; accountsByLogin
			// is filled by importAccounts.
			booksById.clear();
			collectionsById.clear();

			try
			{
				LaunchReceiver.setProgressMax(9);
				importAccounts();
				LaunchReceiver.setProgress(1);
				importBooks();
				LaunchReceiver.setProgress(2);
				importReadingStates();
				LaunchReceiver.setProgress(3);
				importCollections();
				LaunchReceiver.setProgress(4);
				importBookCollections();
				LaunchReceiver.setProgress(5);
				importPdfNotes();
				LaunchReceiver.setProgress(6);
				importEpubNotes();
				LaunchReceiver.setProgress(7);
				importBackActions();
				LaunchReceiver.setProgress(8);
				importPreferences();

				// books.db is a different file from eBooks.db, which is only read and then closed
				// in the finally block.
				File booksDatabase = context.getDatabasePath("books.db");
				UtilsDb.deleteDatabase(booksDatabase);

				// onComplete and the deletion of books.db only run when every step
				// above finished without an exception.
				onComplete.call();
			}
			catch (Exception ignored)
			{
			}
			finally
			{
				// The finally block runs whether the steps finished or threw. database is non-null
				// here because shouldMigrate returns true only after a successful open.
				database.close();
			}
		}

		// This line runs on every call. It marks the key processed even when shouldMigrate was
		// false or a step threw.
		stateManager.setProcessed(getMigrationKey());
	}

	/**
	 * Opens the legacy database on the first call and then returns the cached result. While
	 * eBooks.db is missing, the check repeats on each call.
	 */
	public boolean hasLegacyDatabase()
	{
		if (!databaseChecked)
		{
			openDatabase();
		}

		return databaseOpened;
	}

	@Override
	public String getMigrationKey()
	{
		return HAS_ALL_MIGRATIONS_BEEN_PROCESSED;
	}

	@Override
	public boolean isMigrationProcessed()
	{
		return stateManager.isProcessed(getMigrationKey());
	}

	/**
	 * isMigrationProcessed is tested first, so once the key is marked, the legacy database is
	 * never opened.
	 */
	private boolean shouldMigrate()
	{
		return !isMigrationProcessed() && hasLegacyDatabase();
	}

	/**
	 * The ".Reader" folder inside the app's external files directory, where defaultCoverFile looks
	 * for legacy covers.
	 */
	private File readerDirectory()
	{
		return new File(context.getExternalFilesDir(null), ".Reader");
	}

	//region DTO
	private static class AccountData
	{
		/**
		 * The new account row id, or 1 for both pseudo logins.
		 */
		public long accountId;
		/**
		 * Null for the pseudo logins. Otherwise it holds the users row's cloud user id, or -1 when
		 * the cursor has no value.
		 */
		public Long cloudUserId;
		public boolean current;

		public AccountData(long _accountId, Long _cloudUserId, boolean _current)
		{
			accountId = _accountId;
			cloudUserId = _cloudUserId;
			current = _current;
		}
	}

	private static class BookData
	{
		/**
		 * bookId is the new row id, or -1 when the book was not inserted. legacyId is the
		 * ebook_id, positive for cloud books.
		 */
		public long bookId;
		public long legacyId;
		public Book.Type type;
		public int pageCount;
		/**
		 * -1 when the legacy order_id was 0.
		 */
		public long orderId;

		public BookData(long _bookId, long _legacyId, Book.Type _type, int _pageCount, long _orderId)
		{
			bookId = _bookId;
			legacyId = _legacyId;
			type = _type;
			pageCount = _pageCount;
			orderId = _orderId;
		}
	}

	private static class CollectionData
	{
		/**
		 * The new collection row id returned by insertOrUpdate.
		 */
		public long collectionId;
		@NonNull
		public String title;

		public CollectionData(long _collectionId, @NonNull String _title)
		{
			collectionId = _collectionId;
			title = _title;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}

			CollectionData that = (CollectionData) o;

			return title.equals(that.title);
		}

		@Override
		public int hashCode()
		{
			return title.hashCode();
		}
	}
	//endregion

	//region legacy preferences
	private interface PrefsAlreadyRun
	{
		/**
		 * Name and keys of the legacy file that holds sync, login, unique-time and brightness
		 * values. importPreferences reads and clears it, and readLastLogin reads it earlier.
		 */
		String NAME = "Already Run";

		String KEY_SYNC_ENABLED = "PREFS_SYNC_ENABLED";
		String KEY_SYNC_ON_WIFI_ONLY = "PREFS_SYNC_ON_WIFI";
		String KEY_LAST_LOGIN = "PREFS_LOGIN";
		String KEY_LAST_UNIQUE_TIME = "UNIQUE_TIME";
		String KEY_SCREEN_BRIGHTNESS_AUTO = "BRIGHTNESS_AUTO";
		String KEY_SCREEN_BRIGHTNESS = "BRIGHTNESS";
	}

	private interface PrefsEpub
	{
		/**
		 * Name and keys of the legacy EPUB reader settings file that importEpubPreferences copies.
		 */
		String NAME = "EpubSharedPreferences";

		String KEY_VOLUME_BUTTON_SCROLL = "VOLUME_BUTTONS_MODE";
		String KEY_TEXT_COLOR = "TEXT_COLOR";
		String KEY_BACKGROUND_COLOR = "BACKGROUND_COLOR";
		String KEY_NIGHT_TEXT_COLOR = "NIGHT_TEXT_COLOR";
		String KEY_NIGHT_BACKGROUND_COLOR = "NIGHT_BACKGROUND_COLOR";
		String KEY_TEXT_FONT = "FONT_TYPE";
		String KEY_TEXT_SIZE = "FONT_SIZE";
		String KEY_OVERRIDE_STYLES = "FONT_OVERRIDE";
		String KEY_NIGHT_MODE = "NIGHT_MODE";
	}

	private interface PrefsDefault
	{
		/**
		 * The files from here to PrefsBooks are only cleared; their skip callbacks read nothing.
		 */
		String NAME = "com.evderio.ebookreader_preferences";
	}

	private interface PrefsPdf
	{
		String NAME = "com.jalvator.ebooks.ebookreader.activities.PdfActivity";
	}

	private interface PrefsFilePicker
	{
		String NAME = "imported.FilePickerActivity";
	}

	private interface PrefsBooks
	{
		String NAME = "prefs_books";
	}
	//endregion

	//region legacy tables
	private interface TableUsers
	{
		/**
		 * Legacy table and column names in eBooks.db. Each constant must match the legacy schema
		 * exactly for the queries and columnIndex lookups.
		 */
		String NAME = "users";

		String EBOOKS_COM_USER_ID = "ebooks_com_user_id";
		String LOGIN = "login";
	}

	private interface TableBackActions
	{
		/**
		 * Rows are filtered by login in importBackActions, unlike the other tables, which are read
		 * whole.
		 */
		String NAME = "back_actions";

		String LOGIN = "login";
		String CREATED_AT = "created_at";
		String EBOOK_ID = "ebook_id";
		String READING_PLACE_PARAGRAPH = "reading_place_paragraph";
		String PROGRESS = "progress";
		String SUMMARY = "summary";
	}

	private interface TableBooksCollections
	{
		String NAME = "books_collections";

		String COLLECTION_ID = "collection_id";
		String EBOOK_ID = "book_id";
	}

	private interface TableCollections
	{
		String NAME = "collections";

		String ID = "_id";
		String TITLE = "title";
	}

	private interface TablePdfBookSettings
	{
	}

	private interface TableEpubBookSettings
	{
	}

	private interface TableCommonAnnotations
	{
	}

	private interface TablePdfAnnotations
	{
		String NAME = "pdf_book_notes_bookmarks";

		String EBOOK_ID = "ebook_id";
		String LOGIN = "login";
		String TIME = "time";
		String RECORD_TYPE = "record_type";
		String NOTE_TEXT = "note_text";
		String PAGE_NUMBER = "page_number";
		String START_CHAR_INDEX = "start_char_index";
		String END_PAGE_NUMBER = "end_page_number";
		String END_CHAR_INDEX = "end_char_index";
	}

	private interface TableEpubAnnotations
	{
		String NAME = "epub3_book_notes_bookmarks";

		String EBOOK_ID = "ebook_id";
		String LOGIN = "login";
		String TIME = "time";
		String RECORD_TYPE = "record_type";
		String NOTE_TEXT = "note_text";
		String BOOK_PROGRESS = "book_progress";
		String SPIN_NUMBER = "spin_number";
		String START_NODE_NUMBER = "start_node_number";
		String START_CHAR_INDEX = "start_char_index";
		String END_NODE_NUMBER = "end_node_number";
		String END_CHAR_INDEX = "end_char_index";
	}

	private interface TableEBooksUserSpecific
	{
		/**
		 * Per-login reading states. current_page is text, and the page number is parsed out of it.
		 */
		String NAME = "ebooks_user_specific";

		String EBOOK_ID = "ebook_id";
		String LOGIN = "login";
		String CURRENT_PAGE = "current_page";
		String ACCESS_TIME = "access_time";
		String READS_NUMBER = "reads_number";
		String HAS_MARKS = "has_marks";
		String SYNC_NOTES_VERSION = "sync_nt_version";
		String SYNC_BOOKMARKS_VERSION = "sync_bm_version";
		String USER_DOWNLOADED = "user_downloaded";
		String SYNC_HIGHLIGHTS_VERSION = "sync_hl_version";
		String READING_PLACE_WORD = "reading_place_word";
		String READING_PLACE_PARAGRAPH = "reading_place_paragraph";
		String READING_PLACE_VERSION = "reading_place_version";
	}

	private interface TableEbooksGeneral
	{
		/**
		 * One row per legacy book. path decides whether a book row is inserted, and a positive
		 * ebook_id marks a cloud book.
		 */
		String NAME = "ebooks_general";

		String EBOOK_ID = "ebook_id";
		String TITLE = "title";
		String TITLE_FOR_FILTER = "title_for_filter";
		String AUTHOR = "author";
		String AUTHOR_FOR_FILTER = "author_sort_by_string";
		String PATH = "path";
		String COVER = "cover";
		String TOTAL_BOOK_PAGE = "total_book_page";
		String BOOK_TYPE = "book_type";
		String ORDER_ID = "order_id";
	}

	private static final class ValuesSortingMode
	{
	}
	//endregion
}
