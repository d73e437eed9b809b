/*
 * Base for access objects that sit at one URI path with one MIME type and work on the shared
 * database. The manager registers the object under getPath, calls onCreate or the three upgrade
 * hooks, and supplies the database through setDatabase. The upgrade hooks do nothing by default,
 * so subclasses override only the stages they need.
 */
package com.evderio.ebookreader.utils.cpao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class DatabaseContentProviderAccessObject implements ContentProviderAccessObject {
    private SQLiteDatabase database;
    private String path;
    private String type;

    public DatabaseContentProviderAccessObject(String path, String type) {
        this.path = path;
        this.type = type;
    }

    protected static Uri appendId(Uri uri, long id) {
        // Only a positive id gives a URI. SQLite insert returns -1 on failure, and that case (like
        // 0) yields null, so the provider sends no change notification.
        if (id > 0)
            return ContentUris.withAppendedId(uri, id);

        return null;
    }

    public abstract void onCreate(SQLiteDatabase localDatabase);

    @Override
    public void notifyChange(ContentResolver contentResolver, Uri uri) {
        // A null observer means every registered observer of the URI is notified.
        contentResolver.notifyChange(uri, null);
    }

    @Override
    public String getType() {
        return type;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public String getPath() {
        return path;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void onPreUpgrade(SQLiteDatabase localDatabase, int oldVersion, int newVersion) {
    }

    public void onPostUpgrade(SQLiteDatabase localDatabase, int oldVersion, int newVersion) {
    }

    public void onUpgrade(SQLiteDatabase localDatabase, int oldVersion, int newVersion) {
    }
}
