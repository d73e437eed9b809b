/*
 * Builds the app's SQLite database by copying records out of an older library database into a new
 * schema. When the open helper calls onUpgrade, dbCreate runs inside one transaction. It creates
 * users and books and fills them row by row from the old tables, then fills books_users by looking
 * up the new _id values through getNewUserId and getNewBookId, and finally creates the collection
 * tables empty. Old text dates become epoch seconds through convertDate. A flag shared by
 * onUpgrade and onOpen holds back a VACUUM until the database is next opened.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evderio.ebookreader.contentprovider.SQLiteDatabaseHelper.Column;
import com.evderio.ebookreader.contentprovider.SQLiteDatabaseHelper.SqlRowConstraints;
import com.evderio.ebookreader.contentprovider.SQLiteDatabaseHelper.SqlTableConstraints;
import com.evderio.ebookreader.contentprovider.SQLiteDatabaseHelper.SqlTypes;
import com.evderio.ebookreader.library.SQLiteLibrary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class EBookDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "ebookreader.sqlite";
	/**
	 * Only version 1 exists, and onUpgrade switches on the target version, so raising this without
	 * adding a case would create no tables and only bump the stored version.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Default for users.current_ebook_id and current_ecollection_id, and the same value the id
	 * lookups return when they find no match.
	 */
	public static final long ID_NONE = -1L;
	
	/**
	 * Kept so dbCreate can open the old library database.
	 */
	private Context mContext;
	
	/**
	 * Set by onUpgrade so VACUUM runs in onOpen, once no transaction is open.
	 */
	private boolean mVacuumPending;
	
	public EBookDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		//do nothing
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		if (mVacuumPending) {
			mVacuumPending = false;
			db.execSQL("VACUUM");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// One transaction wraps the whole migration, so the table creates and all the row inserts
		// commit together.
		db.beginTransaction();
	    // Keyed on the target version rather than oldVersion, so every upgrade to version 1 runs
	    // the full copy whatever the starting version.
	    switch(newVersion)
	    {
	    	case 1:
	    		dbCreate(db);
	    		break;
	    }
	    db.setTransactionSuccessful();
	    db.endTransaction();
	    
	    // VACUUM waits for onOpen because SQLite rejects it inside an open transaction, and the
	    // open helper runs onUpgrade inside one.
	    mVacuumPending = true;
	    db.setVersion(newVersion);
	}
	
	/**
	 * Expects none of these tables to exist yet: formCreateQuery emits CREATE TABLE without IF NOT
	 * EXISTS, so a second run throws. Tables are created and filled in dependency order, and the
	 * old database is only queried, never written.
	 */
	private void dbCreate(SQLiteDatabase db)
	{
	    //Open old database
	    SQLiteDatabase olddb = SQLiteLibrary.create(mContext).getDatabase();
	    
	    // One ContentValues serves every insert in every table; each loop clears it first so keys
	    // from the previous row or table never reach the next insert.
	    ContentValues values = new ContentValues();
	    
	    //Create table users and fill it from old database
	    db.execSQL(SQLiteDatabaseHelper.formCreateQuery("users", new Column[] {
	    		new Column("_id", SqlTypes.INTEGER, SqlRowConstraints.primaryKey(true)),
	    		new Column("login", SqlTypes.TEXT, SqlRowConstraints.unique()),
	    		new Column("current_ebook_id", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(ID_NONE)),
	    		new Column("current_ecollection_id", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(ID_NONE)),
	    		new Column("ebooks_com_user_id", SqlTypes.TEXT, SqlRowConstraints.notNull()),
	    		new Column("amigo_reader_user_id", SqlTypes.TEXT, SqlRowConstraints.notNull()),
	    		new Column("last_sorting_state", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(104)),
	    }));
	    
	    // A null column list and empty selection return every column of every old users row.
	    Cursor cursor = olddb.query("users", 
	    		null, 
	    		"",
	    		null, 
	    		null, 
	    		null, 
	    		null);

	    // The old _id is not copied, so AUTOINCREMENT assigns fresh ids that books_users later
	    // finds again by login. db.insert returns -1 instead of throwing, so a row whose login
	    // repeats an earlier one fails the UNIQUE constraint, is dropped, and the loop goes on.
	    while(cursor != null && cursor.moveToNext())
	    {
	    	values.clear();
	    	values.put("login", cursor.getString(cursor.getColumnIndex("login")));
	    	values.put("current_ebook_id", cursor.getLong(cursor.getColumnIndex("current_ebook_id")));
	    	values.put("current_ecollection_id", cursor.getLong(cursor.getColumnIndex("current_ecollection_id")));
	    	values.put("ebooks_com_user_id", cursor.getLong(cursor.getColumnIndex("ebooks_com_user_id")));
	    	values.put("amigo_reader_user_id", cursor.getLong(cursor.getColumnIndex("amigo_reader_user_id")));
	    	values.put("last_sorting_state", cursor.getLong(cursor.getColumnIndex("last_sorting_state")));
	    	db.insert("users", null, values);    	
	    }
	    
	    if (cursor != null) cursor.close();
	    
	    //Create table books and fill it from old database
	    db.execSQL(SQLiteDatabaseHelper.formCreateQuery("books", new Column[] {
	    		new Column("_id", SqlTypes.INTEGER, SqlRowConstraints.primaryKey(true)),
	    		new Column("ebooks_com_id", SqlTypes.INTEGER, SqlRowConstraints.unique()),
	    		new Column("title", SqlTypes.TEXT, SqlRowConstraints.notNull()),
	    		new Column("author", SqlTypes.TEXT, SqlRowConstraints.notNull()),
	    		new Column("publication_time", SqlTypes.INTEGER),
	    		new Column("subject_id", SqlTypes.INTEGER),
	    		new Column("subject", SqlTypes.TEXT),
	    		new Column("pages_total", SqlTypes.INTEGER),
	    		new Column("order_id", SqlTypes.INTEGER),
	    		new Column("expiration_time", SqlTypes.INTEGER),
	    		new Column("book_path", SqlTypes.TEXT, SqlRowConstraints.notNull()),
	    		new Column("cover_path", SqlTypes.TEXT),
	    		new Column("book_type", SqlTypes.INTEGER),
	    		new Column("imported", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    }));
	    
	    // Book records come from ebooks_general, with some columns renamed on the way, e.g.
	    // ebook_id to ebooks_com_id and total_book_page to pages_total.
	    cursor = olddb.query("ebooks_general", 
	    		null, 
	    		"",
	    		null, 
	    		null, 
	    		null, 
	    		null);
	    
	    while(cursor != null && cursor.moveToNext())
	    {
	    	// Both dates are text in the old table; only the leading yyyy-MM-dd part survives, as
	    	// epoch seconds.
	    	String pub_date = cursor.getString(cursor.getColumnIndex("publication_date"));
	    	long localPublicationDate = convertDate(pub_date);
	    	String exp_date = cursor.getString(cursor.getColumnIndex("expiry_date"));
	    	long localExpiryDate = convertDate(exp_date);
	    	String path = cursor.getString(cursor.getColumnIndex("path"));
	    	// getFullPath keeps the directory with its trailing separator, so a path of
	    	// books/novel.epub gives a cover path of books/.
	    	String covPath = FilenameUtils.getFullPath(path);
	    	
	    	values.clear();
	    	values.put("ebooks_com_id", cursor.getLong(cursor.getColumnIndex("ebook_id")));
	    	values.put("title", cursor.getString(cursor.getColumnIndex("title")));
	    	values.put("author", cursor.getString(cursor.getColumnIndex("author")));
	    	values.put("publication_time", localPublicationDate);
	    	values.put("subject_id", cursor.getLong(cursor.getColumnIndex("subject_id")));
	    	values.put("subject", cursor.getString(cursor.getColumnIndex("subject")));
	    	values.put("pages_total", cursor.getLong(cursor.getColumnIndex("total_book_page")));
	    	values.put("order_id", cursor.getLong(cursor.getColumnIndex("order_id")));
	    	values.put("expiration_time", localExpiryDate);
	    	values.put("book_path", path);
	    	values.put("cover_path", covPath);
	    	values.put("book_type", cursor.getInt(cursor.getColumnIndex("book_type")));
	    	values.put("imported", cursor.getInt(cursor.getColumnIndex("imported")));
	    	
	    	// A row whose ebook_id repeats an earlier one fails the UNIQUE constraint on
	    	// ebooks_com_id and is skipped, so getNewBookId sees at most one match per id.
	    	db.insert("books", null, values);    	
	    }
	    
	    //Create table remembering user specific book data and fill it 
	    if (cursor != null) cursor.close();
	    // This table references both users and books, so it is created and filled only after those
	    // two are complete.
	    db.execSQL(SQLiteDatabaseHelper.formCreateQuery("books_users", new Column[] {
	    		new Column("_id", SqlTypes.INTEGER, SqlRowConstraints.primaryKey(true)),
	    		new Column("book_id", SqlTypes.INTEGER, SqlRowConstraints.references("books", "_id")),
	    		new Column("user_id", SqlTypes.INTEGER, SqlRowConstraints.references("users", "_id")),
	    		new Column("current_page", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("visible", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(1)),
	    		new Column("access_time", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("access_count", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("time_reading", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("downloaded", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("reading_place_paragraph", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("reading_place_word", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("reading_place_character", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("sync_state_reading_place", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("sync_version_bookmarks", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("sync_version_notes", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("sync_version_highlites", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),
	    		new Column("sync_version_reading_place", SqlTypes.INTEGER, SqlRowConstraints.defaultValue(0)),

	    }));
	    
	    cursor = olddb.query("ebooks_user_specific", 
	    		null, 
	    		"",
	    		null, 
	    		null, 
	    		null, 
	    		null);
	    
	    // The old keys, ebook_id and login, become new _id values by querying the tables just
	    // filled; when a lookup finds no single row, the link column gets -1.
	    while(cursor != null && cursor.moveToNext())
	    {
	    	String timeAccess = cursor.getString(cursor.getColumnIndex("access_time"));
	    	long localTimeAccess = convertDate(timeAccess);
	    	long idEBookComId = cursor.getLong(cursor.getColumnIndex("ebook_id"));
	    	String login = cursor.getString(cursor.getColumnIndex("login"));
	    	
	    	values.clear();
	    	values.put("book_id", getNewBookId(db, idEBookComId));
	    	values.put("user_id", getNewUserId(db, login));
	    	values.put("current_page", cursor.getLong(cursor.getColumnIndex("current_page")));
	    	values.put("visible", cursor.getLong(cursor.getColumnIndex("visible")));
	    	values.put("access_time", localTimeAccess);
	    	values.put("access_count", cursor.getLong(cursor.getColumnIndex("reads_number")));
	    	values.put("time_reading", cursor.getLong(cursor.getColumnIndex("time_reading")));
	    	values.put("downloaded", cursor.getLong(cursor.getColumnIndex("user_downloaded")));
	    	values.put("reading_place_paragraph", cursor.getLong(cursor.getColumnIndex("reading_place_paragraph")));
	    	values.put("reading_place_word", cursor.getLong(cursor.getColumnIndex("reading_place_word")));
	    	values.put("reading_place_character", cursor.getLong(cursor.getColumnIndex("reading_place_character")));
	    	values.put("sync_state_reading_place", cursor.getLong(cursor.getColumnIndex("reading_place_state")));
	    	values.put("sync_version_bookmarks", cursor.getLong(cursor.getColumnIndex("sync_bm_version")));
	    	values.put("sync_version_notes", cursor.getLong(cursor.getColumnIndex("sync_nt_version")));
	    	values.put("sync_version_highlites", cursor.getLong(cursor.getColumnIndex("sync_hl_version")));
	    	values.put("sync_version_reading_place", cursor.getLong(cursor.getColumnIndex("reading_place_version")));
	    	
	    	db.insert("books_users", null, values);    	
	    }
	    
	    if (cursor != null) cursor.close();
	    
	    //Create table collections
	    db.execSQL(SQLiteDatabaseHelper.formCreateQuery("collections", new Column[] {
	    		new Column("_id", SqlTypes.INTEGER, SqlRowConstraints.primaryKey(true)),
	    		new Column("title", SqlTypes.TEXT, SqlRowConstraints.notNull()),
	    		new Column("user_id", SqlTypes.INTEGER, SqlRowConstraints.references("users", "_id")),
	    }));
	    
	    //Create table book collections
	    db.execSQL(SQLiteDatabaseHelper.formCreateQuery("books_collections", new Column[] {
	    		new Column("book_id", SqlTypes.INTEGER, SqlRowConstraints.references("books", "_id")),
	    		new Column("collection_id", SqlTypes.INTEGER, SqlRowConstraints.references("collections", "_id")),
	    }, new String[] {
	    		SqlTableConstraints.primaryKey(new String[] {"book_id", "collection_id"}),
	    }));
	}
	
	/**
	 * Maps a login to its _id in the new users table, returning -1 unless exactly one row matches;
	 * since login is UNIQUE, -1 means the login was not found.
	 */
	private long getNewUserId(SQLiteDatabase db, String login)
	{
		Cursor cursor = db.query("users", 
				new String[] {"_id"}, 
				"login=?",
				new String[] {login}, 
				null, 
				null, 
				null);
		long userId = -1;
		if(cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
		{
			userId = cursor.getLong(cursor.getColumnIndex("_id"));
	    }
		if (cursor != null) cursor.close();
		return userId;
	}
	
	/**
	 * Same lookup keyed on the old ebooks_com_id, bound as a string; the column's INTEGER affinity
	 * converts the bound text so it compares equal to the stored number.
	 */
	private long getNewBookId(SQLiteDatabase db, long idOldBook)
	{
		Cursor cursor = db.query("books", 
				new String[] {"_id"}, 
				"ebooks_com_id=?",
				new String[] {String.valueOf(idOldBook)}, 
				null, 
				null, 
				null);
		long bookId = -1;
		if(cursor != null && cursor.getCount() == 1 && cursor.moveToFirst())
		{
			bookId = cursor.getLong(cursor.getColumnIndex("_id"));
	    }
		if (cursor != null) cursor.close();
		return bookId;
	}
	
	// Parses a "yyyy-MM-dd" date into seconds since the epoch, 0 if unparseable
	private static long convertDate(String stringDate)
	{
		// The formatter uses the device's default time zone, so the same date text maps to
		// different seconds on devices in different zones.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		long localTime = 0;
		if (stringDate == null) {
			return localTime;
		}
		try {
			// Milliseconds are divided by 1000 and truncated; parse reads from the start of the
			// string and ignores any text after the date, such as a time part.
			localTime = df.parse(stringDate).getTime()/1000;
		} catch (ParseException e) {
		    
		}
		return localTime;
	}
}
