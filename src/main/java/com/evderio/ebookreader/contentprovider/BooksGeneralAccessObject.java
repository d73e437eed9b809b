/*
 * Serves the ebooks_general table: insert, query, update and delete pass the caller's values,
 * selection and arguments unchanged to the database held by the base class. After a successful
 * write, the provider calls notifyChanges. It notifies this URI through the base class, then the
 * books, user-specific books and current reading book URIs, so cursors registered on them reload.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class BooksGeneralAccessObject extends BaseContentProviderAccessObject {
	public static final String URI_PATH = "books/general";
	
	public static final String CONTENT_URI_STRING = 
			EBookContentProvider.BASE_URI + URI_PATH;
	
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	
	public static final String MIME_SUBTYPE = "books_general";
	
	public BooksGeneralAccessObject(SQLiteDatabase database) {
		super(database, URI_PATH, EBookContentProvider.MIME_TYPE_DIR + "/"
				+ MIME_SUBTYPE);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on failure. "quek" is its
		// null-column-hack argument, used only when values is empty. The id goes to getInsertUri,
		// whose result is returned as is.
		long rowInserted = 
				getDatabase().insert("ebooks_general", "quek", values);
		Uri resultingUri = getInsertUri(uri, rowInserted);
		
	    return resultingUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	
		builder.setTables("ebooks_general");
	
		return builder.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return getDatabase().update("ebooks_general", values, where, whereArgs);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return getDatabase().delete("ebooks_general", where, whereArgs);
	}

	@Override
	public void notifyChanges(ContentResolver resolver, Uri main) {
		super.notifyChanges(resolver, main);
		
		resolver.notifyChange(BooksAccessObject.CONTENT_URI, null);
		resolver.notifyChange(BooksUserSpecificAccessObject.CONTENT_URI, null);
		resolver.notifyChange(CurrentReadingBookAccessObject.CONTENT_URI, null);
	}

}
