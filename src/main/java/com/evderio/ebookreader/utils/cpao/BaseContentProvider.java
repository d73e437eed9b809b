/*
 * Serves a ContentProvider from an SQLCipher database by passing each request to an access object
 * chosen by AccessObjectsManager. onCreate builds the manager with the subclass's authority. A
 * subclass then registers its objects and calls initialize, which opens the writable database and
 * attaches it to them. insert, update and delete notify observers of the URI only when something
 * changed, and query registers that URI on the returned cursor so those notifications reach it.
 */
package com.evderio.ebookreader.utils.cpao;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

public abstract class BaseContentProvider extends ContentProvider {
    private SQLiteDatabase database;
    private AccessObjectsManager accessObjects;

    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // The whole batch runs in one transaction. If any operation throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every earlier
        // operation.
        database.beginTransaction();
        final int batchSize = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[batchSize];
        try {
            for (int i = 0; i < batchSize; i++) {
                // apply calls back into this provider's insert, update or delete, so each
                // operation joins the open transaction. Passing results lets later operations use
                // back-references to earlier ones.
                results[i] = operations.get(i).apply(this, results, i);
            }
            database.setTransactionSuccessful();
        } finally {
            // Runs on failure too, so a throwing operation does not leave the transaction open.
            database.endTransaction();
        }
        return results;
    }

    protected void registerCallObject(CallContentProviderAccessObject callObject) {
        // Needs onCreate to have run first, since accessObjects is null before then.
        accessObjects.registerCallObject(callObject);
    }

    protected void registerDatabaseObject(DatabaseContentProviderAccessObject databaseObject) {
        accessObjects.registerDatabaseObject(databaseObject);
    }

    @Override
    public Bundle call(@NonNull String method, String arg, Bundle extras) {
        // An unknown method name throws IllegalArgumentException from getCallObject.
        return accessObjects.getCallObject(method).call(method, arg, extras);
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final ContentProviderAccessObject cpaObj = accessObjects.getObjectForUri(uri);
        final int count = cpaObj.delete(uri, selection, selectionArgs);
        // Observers are notified only when rows were deleted. The object itself decides how the
        // change is announced.
        if (count > 0) cpaObj.notifyChange(getContext().getContentResolver(), uri);
        return count;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return accessObjects.getObjectForUri(uri).getType();
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final ContentProviderAccessObject cpaObj = accessObjects.getObjectForUri(uri);
        final Uri result = cpaObj.insert(uri, values);
        // A null Uri means nothing was inserted, for example appendId given -1, so no notification
        // is sent.
        if (result != null) cpaObj.notifyChange(getContext().getContentResolver(), uri);
        return result;
    }

    protected void initialize(SQLiteOpenHelper databaseHelper) {
        // The database is opened only once. Later calls reuse it but attach it again to every
        // object, including objects registered since the last call.
        if (database == null) {
            database = databaseHelper.getWritableDatabase();
        }
        accessObjects.attachDatabase(database);
    }

    @Override
    public boolean onCreate() {
        // Objects can be registered only after this, because both register methods go through
        // accessObjects.
        accessObjects = new AccessObjectsManager(getAuthority());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        final Cursor cursor = accessObjects.getObjectForUri(uri).query(getContext(), uri, projection, selection, selectionArgs, sortOrder);
        // Lets the notifyChange calls in insert, update and delete reach observers of this cursor.
        if (cursor != null) cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final ContentProviderAccessObject cpaObj = accessObjects.getObjectForUri(uri);
        final int count = cpaObj.update(uri, values, selection, selectionArgs);
        if (count > 0) cpaObj.notifyChange(getContext().getContentResolver(), uri);
        return count;
    }

    /**
     * Used as the authority for every URI path the manager matches.
     */
    public abstract String getAuthority();
}
