/*
 * Serves the collections table named in CollectionsContract, forwarding each operation's arguments
 * unchanged to the shared database. It does not override notifyChanges, so after a write only what
 * the base class notifies is sent.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CollectionsAccessObject extends BaseContentProviderAccessObject {
	public static final String URI_PATH = "collections";
	
	public static final String CONTENT_URI_STRING = 
			EBookContentProvider.BASE_URI + URI_PATH;
	
	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);
	
	public static final String MIME_SUBTYPE = "collections";
	
	public CollectionsAccessObject(SQLiteDatabase database) {
		super(database, URI_PATH, EBookContentProvider.MIME_TYPE_DIR + "/"
				+ MIME_SUBTYPE);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert reports failure as -1, and that value reaches getInsertUri the
		// same way a real row id does.
		long rowInserted = 
				getDatabase().insert(CollectionsContract.TABLE_COLLECTIONS, "quek", values);
		Uri resultingUri = getInsertUri(uri, rowInserted);
		
	    return resultingUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,	String[] selectionArgs, String sortOrder) {
		return getDatabase().query(CollectionsContract.TABLE_COLLECTIONS, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		return getDatabase().update(CollectionsContract.TABLE_COLLECTIONS, values, where, whereArgs);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return getDatabase().delete(CollectionsContract.TABLE_COLLECTIONS, where, whereArgs);
	}
}
