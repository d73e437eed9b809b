/*
 * Backs the collections-for-books URI. Writes go to the books_collections pairing table, while
 * queries read the collections table. A query can add a computed MARKED column that counts a given
 * book's pairings with each collection. notifyChanges then reaches the book URIs and
 * books-for-collections, so book lists refresh after a pair changes.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CollectionsForBooksAccessObject extends BaseContentProviderAccessObject {
	public static final String URI_PATH = "collections/for_books";
	
	public static final String CONTENT_URI_STRING = 
			EBookContentProvider.BASE_URI + URI_PATH;
	
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	
	public static final String MIME_SUBTYPE = "collections";
	
	public CollectionsForBooksAccessObject(SQLiteDatabase database) {
		super(database, URI_PATH, EBookContentProvider.MIME_TYPE_DIR + "/"
				+ MIME_SUBTYPE);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowInserted = 
				getDatabase().insert(CollectionsContract.TABLE_BOOKS_COLLECTIONS, "quek", values);
		Uri resultingUri = getInsertUri(uri, rowInserted);
		
	    return resultingUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder) {
		
		// The MARKED column is computed: whether the book (first argument) is in the collection
		for (int i = 0; projection != null && i < projection.length; i++) {
			// The subquery's placeholder sits in the select list, so it takes the first selection
			// argument and the caller's selection takes the rest. This matches
			// getCursorLoaderForBook passing {bookId, user}. For book 42 and user "u", MARKED
			// counts books_collections rows with book_id 42 and collection_id equal to the row's
			// _id. A collection without book 42 gets 0.
			if (projection[i].equals(CollectionsContract.Columns.MARKED))
				projection[i] = 
				"(SELECT COUNT(*) FROM " + CollectionsContract.TABLE_BOOKS_COLLECTIONS + 
				" WHERE " + CollectionsContract.BooksCollections.BOOK_ID  + "=? AND " +
				CollectionsContract.BooksCollections.COLLECTION_ID + "=_id) AS " + CollectionsContract.Columns.MARKED;
		}
		
		return getDatabase().query(CollectionsContract.TABLE_COLLECTIONS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return getDatabase().update(CollectionsContract.TABLE_BOOKS_COLLECTIONS, values, where, whereArgs);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return getDatabase().delete(CollectionsContract.TABLE_BOOKS_COLLECTIONS, where, whereArgs);
	}

	@Override
	public void notifyChanges(ContentResolver resolver, Uri main) {
		super.notifyChanges(resolver, main);
		
		resolver.notifyChange(BooksForCollectionsAccessObject.CONTENT_URI, null);
		resolver.notifyChange(BooksAccessObject.CONTENT_URI, null);
		resolver.notifyChange(BooksGeneralAccessObject.CONTENT_URI, null);
		resolver.notifyChange(BooksUserSpecificAccessObject.CONTENT_URI, null);
		resolver.notifyChange(BooksForCollectionsAccessObject.CONTENT_URI, null);
	}
}
