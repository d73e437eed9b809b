/*
 * Declares the per-URI operations that BaseContentProvider delegates to once a URI has been
 * matched. query also receives the Context, and notifyChange lets each implementation choose how a
 * successful write is announced.
 */
package com.evderio.ebookreader.utils.cpao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public interface ContentProviderAccessObject {
    int delete(Uri uri, String where, String[] whereArgs);

    String getType();

    void notifyChange(ContentResolver contentResolver, Uri uri);

    Uri insert(Uri uri, ContentValues values);

    Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
