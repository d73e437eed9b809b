package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Access Object, allow to work with settings of books (pdf) */
public class BookSettingsPdfAccessObject extends BaseContentProviderAccessObject
{
	/** Mime type subtype */
	public static final String MIME_SUBTYPE = "books_settings_pdf";

	/** Path for Uri */
	public static final String URI_PATH = "books/settings_pdf";

	/** URI, pointing to settings table pdf */
	public static final String CONTENT_URI_STRING = "content://com.evderio.ebookreader.EBookLibrary" + "/" + URI_PATH;

	/** URI, pointing to settings table pdf */
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

	/**
	 * @param database
	 *            Database for work with this Access Object
	 */
	public BookSettingsPdfAccessObject(SQLiteDatabase database)
	{
		// A dir MIME type, because one object serves the whole table.
		super(database, URI_PATH, "vnd.ebooks.cursor.dir" + "/" + MIME_SUBTYPE);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// The second argument is SQLiteDatabase's nullColumnHack, which is used only when values
		// is empty.
		long insertID = getDatabase().insert(BookSettingsContract.TABLE_SETTINGS_PDF, "quek", values);
		// Вставка значения
		Uri insertUri = getInsertUri(uri, insertID);
		// Null when the insert returned -1.
		return insertUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// The uri is ignored: the whole table is queried with the caller's selection, without
		// grouping.
		return getDatabase().query(BookSettingsContract.TABLE_SETTINGS_PDF, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Returns the number of rows changed, which is 0 if nothing matched.
		int result = getDatabase().update(BookSettingsContract.TABLE_SETTINGS_PDF, values, selection, selectionArgs);
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// A null selection deletes every row in the table.
		int result = getDatabase().delete(BookSettingsContract.TABLE_SETTINGS_PDF, selection, selectionArgs);
		return result;
	}

	@Override
	public void notifyChanges(ContentResolver contentResolver, Uri mainUri)
	{
		super.notifyChanges(contentResolver, mainUri);
	}
}
