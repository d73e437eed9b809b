/*
 * Performs update-or-insert against a ContentProvider. An update matched by the selection is tried
 * first and, if it changes rows, the matching row's _id is read back into a URI; otherwise the
 * values are inserted. The other public methods only adapt arguments, take a Context's resolver or
 * convert the URI to its numeric id.
 */
package com.evderio.ebookreader.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.util.ArrayList;

public final class UtilsContentProvider {

	public static final class BatchOperation {

		private ArrayList<ContentProviderOperation> operations = new ArrayList<>();
	}

	private static Uri uriFromCursor(Uri uri, IterableCursor iterableCursor) {
		return ContentUris.withAppendedId(uri, iterableCursor.getLong("_id"));
	}

	private static Uri emptyUri() {
		return null;
	}

	public static Uri upsert(ContentResolver resolver, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		try {
			// A null selection or zero updated rows skips straight to insert; when several rows
			// match, the URI of the first row returned is used, with emptyUri's null as fallback.
			if (selection != null && resolver.update(uri, values, selection, selectionArgs) > 0) {
				// get uri
				return IterableCursor.queryWhere(resolver, uri, UtilsDb.idColumns, selection, selectionArgs)
						.mapFirst(cursor -> uriFromCursor(uri, cursor))
						.orElseGet(UtilsContentProvider::emptyUri);
			}
		} catch (SQLiteException ignored) {
			// fall back to insert
		}
		// Also reached when the update or the read-back query throws SQLiteException, which is
		// swallowed.
		return resolver.insert(uri, values);
	}

	public static Uri upsertById(Context context, Uri uri, ContentValues values, long id) {
		return upsert(context.getContentResolver(), uri, values, UtilsDb.getIdSelection(), UtilsDb.idArgs(id));
	}

	public static Uri upsertWithContext(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return upsert(context.getContentResolver(), uri, values, selection, selectionArgs);
	}

	public static long upsertForId(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Uri result = upsertWithContext(context, uri, values, selection, selectionArgs);
		// parseId reads the trailing numeric path segment, so a URI ending in /books/42 gives 42;
		// -1 signals that no URI came back.
		return result == null ? -1 : ContentUris.parseId(result);
	}

	public static long updateOrInsert(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return upsertForId(context, uri, values, selection, selectionArgs);
	}

	private UtilsContentProvider() {}
}
