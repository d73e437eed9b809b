/*
 * Serves the ebooks_user_specific table: each CRUD method passes its values, selection and
 * arguments unchanged to the shared database. After a successful write, notifyChanges tells the
 * resolver about this URI, then the books, current reading book, collections-for-books and
 * books-for-collections URIs, so loaders bound to any of them requery.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BooksUserSpecificAccessObject extends BaseContentProviderAccessObject {
	public static final String URI_PATH = "books/user-specific";
	
	public static final String CONTENT_URI_STRING = 
			EBookContentProvider.BASE_URI + URI_PATH;
	
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	
	public static final String MIME_SUBTYPE = "books_user_specific";
	
	public BooksUserSpecificAccessObject(SQLiteDatabase database) {
		super(database, URI_PATH, EBookContentProvider.MIME_TYPE_DIR + "/"
				+ MIME_SUBTYPE);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The row id, or -1 when the insert fails, goes to getInsertUri. Its result is returned,
		// and the provider sends notifications only when it is non-null.
		long rowInserted = 
				getDatabase().insert("ebooks_user_specific", "quek", values);
		Uri resultingUri = getInsertUri(uri, rowInserted);
		
	    return resultingUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder) {
		return getDatabase().query("ebooks_user_specific", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return getDatabase().update("ebooks_user_specific", values, where, whereArgs);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Returns the count of deleted rows; a null where removes every row of the table.
		return getDatabase().delete("ebooks_user_specific", where, whereArgs);
	}

	@Override
	public void notifyChanges(ContentResolver resolver, Uri main) {
		super.notifyChanges(resolver, main);
		
		resolver.notifyChange(BooksAccessObject.CONTENT_URI, null);
		resolver.notifyChange(CurrentReadingBookAccessObject.CONTENT_URI, null);
		resolver.notifyChange(CollectionsForBooksAccessObject.CONTENT_URI, null);
		resolver.notifyChange(BooksForCollectionsAccessObject.CONTENT_URI, null);
	}
}
