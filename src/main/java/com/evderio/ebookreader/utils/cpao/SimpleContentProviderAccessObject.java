/*
 * Maps each operation of an access object directly onto one table of the shared database, passing
 * the caller's selection through unchanged. The Uri is used only to build an inserted row's URI
 * and to read an optional limit.
 */
package com.evderio.ebookreader.utils.cpao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class SimpleContentProviderAccessObject extends DatabaseContentProviderAccessObject {
    private String table;

    public SimpleContentProviderAccessObject(String table, String path, String type) {
        super(path, type);
        this.table = table;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(table, values, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The database insert returns the new row id, or -1 on failure, which appendId turns into
        // null.
        return appendId(uri, getDatabase().insert(table, null, values));
    }

    @Override
    public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without a limit parameter the limit is null and the query has no LIMIT; with limit=5 in
        // the URI it returns at most 5 rows.
        return getDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder, UtilsCPAO.getLimit(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(table, selection, selectionArgs);
    }

    protected String getTableName() {
        return table;
    }
}
