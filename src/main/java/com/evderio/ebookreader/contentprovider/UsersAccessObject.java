/*
 * Serves the users table to the content provider layer, running each call as the matching
 * SQLiteDatabase operation on the database held by the base class. The uri does not narrow insert,
 * query, update or delete; only selection and its arguments choose rows.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class UsersAccessObject extends BaseContentProviderAccessObject {

	public static final String URI_PATH = "users";
	public static final String MIME_SUBTYPE = "users";
	public static final String CONTENT_URI_STRING = "content://com.evderio.ebookreader.EBookLibrary/" + URI_PATH;
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	
	public UsersAccessObject(SQLiteDatabase db) {
		super(db, URI_PATH, "vnd.ebooks.cursor.dir/" + MIME_SUBTYPE);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The row id, or -1 when the insert fails, goes to getInsertUri as is; the "quek" argument
		// only takes effect when values is empty.
		return getInsertUri(uri, getDatabase().insert(URI_PATH, "quek", values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		
		result = getDatabase().query(URI_PATH, projection, selection, selectionArgs, null, null, null);
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Returns the number of rows changed; a null selection updates every row.
		return getDatabase().update(URI_PATH, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns the number of rows removed; a null selection deletes every row.
		return getDatabase().delete(URI_PATH, selection, selectionArgs);
	}

}
