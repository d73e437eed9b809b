package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A generic access object through which a URI can be tested
 * if it is valid for the database and the operation required 
 */
public interface ContentProviderAccessObject {
	/**
	 * Prefix for messages about URIs an object does not handle.
	 */
	String UNSUPPORTED = "Unsupported URI: ";

	/**
	 * Content Provider assists in assigning MIME type to the queries
	 * received
	 * @return mime type string.
	 */
	String getMimeType();
	
	/**
	 * Content Provider needs to assign a path to the object
	 * @return the path component of the URI supported by the object
	 */
	String getPath();

	/**
	 * @param uri The URI to insert into
	 * @param values Values contained within the ContentValues to be inserted
	 * @return Inserted URI reference or null if insertion failed
	 */
	Uri insert(Uri uri, ContentValues values);

	/**
	 * @param uri The URI to query.
	 * @param projection The list of columns to put into the cursor.
	 * @param selection A selection criteria to apply when filtering rows. If null, then all rows are included.
	 * @param selectionArgs Used in conjunction with the selection parameter.
	 * @param sortOrder How the rows in the cursor should be sorted. If null, then the default sort order is used.
	 * @return Cursor result set or null if operation failed.
	 */
	Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder);

	/**
	 * @param uri The URI to update.
	 * @param values A ContentValues for replacing values associated with rows in the database.
	 * @param where A selection criteria to apply when filtering rows. If null, then all rows are included.
	 * @param whereArgs Used in conjunction with the selection parameter.
	 * @return Number of rows affected.
	 */
	int update(Uri uri, ContentValues values, String where, String[] whereArgs);

	/**
	 * @param uri The URI to delete
	 * @param where A selection criteria to apply when filtering rows. If null, then all rows are included.
	 * @param whereArgs Used in conjunction with the selection parameter.
	 * @return Number of rows affected. 0 in case of failure.
	 */
	int delete(Uri uri, String where, String[] whereArgs);

	/**
	 * Notifies observers of the changed URI and of the URIs depending on it.
	 * @param resolver content resolver used to deliver the notifications.
	 * @param main the URI that was changed.
	 */
	void notifyChanges(ContentResolver resolver, Uri main);

	/**
	 * EBookContentProvider calls notifyChanges only after a non-null insert result or a positive
	 * update or delete count, never after a query. Its Context is handed to the manager only after
	 * every object is registered.
	 */
	Context getContext();

	/**
	 * Set once from EBookContentProvider.onCreate, through the manager.
	 */
	void setContext(Context context);
}
