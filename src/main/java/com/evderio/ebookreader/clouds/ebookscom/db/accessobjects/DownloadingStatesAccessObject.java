/*
 * Defines the SQLCipher table behind the downloading states content URI and the provider path it
 * is served under. The superclass takes the table name, the URI path and the directory MIME type.
 * The table is built in onCreate and also in onUpgrade, which makes sure it exists on databases
 * created before it was added.
 */
package com.evderio.ebookreader.clouds.ebookscom.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class DownloadingStatesAccessObject extends SimpleContentProviderAccessObject {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evderio.ebookreader.provider/downloading_states");

    public DownloadingStatesAccessObject() {
        super("DownloadingStates", "downloading_states", "vnd.com.ebooks.ebookreader.cursor.dir/downloading_states");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on unique_id allows at most one row per book.
        UtilsDb.createTable(
                db,
                "DownloadingStates",
                UtilsDb.column("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKey()),
                UtilsDb.column("unique_id", " TEXT", UtilsDb.SqlConstraints.unique()),
                UtilsDb.column("state", " TEXT"),
                UtilsDb.column("error", " TEXT")
        );
    }

    /**
     * Creates the table only if it is missing, whatever the versions, so existing rows survive.
     * The column list must stay the same as in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        UtilsDb.createTableIfNotExist(db,
                "DownloadingStates",
                UtilsDb.column("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKey()),
                UtilsDb.column("unique_id", " TEXT", UtilsDb.SqlConstraints.unique()),
                UtilsDb.column("state", " TEXT"),
                UtilsDb.column("error", " TEXT")
        );
    }
}
