/*
 * Content provider access object for the cached store book table. It holds the column names the
 * contract uses, creates the table, and rebuilds it on upgrade. Inserts use replace, so a row that
 * collides with an existing _id or unique_id overwrites that row instead of failing; saving the
 * same book again updates it.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

import android.content.ContentValues;
import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.DatabaseContentProviderAccessObject;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class EbooksComCacheAccessObject extends SimpleContentProviderAccessObject {
    /**
     * Content URI through which EbooksComBookContract reads and writes.
     */
    public static final Uri uri = Uri.parse("content://com.evderio.ebookreader.provider/cache_ebookscom");
    /**
     * SQLite table name used by onCreate and onUpgrade.
     */
    public static final String CACHE = "CacheEbooksCom";
    // Columns
    public static final String _ID = "_id";
    public static final String ACCOUNT_ID = "account_id";
    public static final String UNIQUE_ID = "unique_id";
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    public static final String AUTHOR_DISPLAY = "author_display";
    public static final String EXPIRATION_DATE = "expiration_date";

    public EbooksComCacheAccessObject() {
        super(CACHE,
            "cache_ebookscom",
            "vnd.com.ebooks.ebookreader.cursor.dir/cache_ebookscom");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = getDatabase();
        // SQLite REPLACE removes a row that clashes on a primary or unique key, then inserts; the
        // returned row id is appended to the URI.
        final long id = db.replace(getTableName(), null, values);
        return DatabaseContentProviderAccessObject.appendId(uri, id);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // unique_id is UNIQUE, so a key appears at most once, and account_id is NOT NULL, so every
        // row must name its account.
        UtilsDb.createTable(
            db,
            CACHE,
            UtilsDb.constrainedColumn(_ID, " INTEGER", UtilsDb.SqlConstraints.primaryKey()),
            UtilsDb.constrainedColumn(ACCOUNT_ID, " INTEGER", UtilsDb.SqlConstraints.notNull()),
            UtilsDb.constrainedColumn(UNIQUE_ID, " TEXT", UtilsDb.SqlConstraints.unique()),
            UtilsDb.column(TYPE, " TEXT"),
            UtilsDb.column(TITLE, " TEXT"),
            UtilsDb.column(AUTHOR, " TEXT"),
            UtilsDb.column(AUTHOR_DISPLAY, " TEXT"),
            UtilsDb.column(EXPIRATION_DATE, " INTEGER")
        );
    }

    // Rebuilds the table with the current schema, keeping its rows
    @Override
    public void onUpgrade(SQLiteDatabase database, int previousVersion, int currentVersion) {
        // Only databases older than version 12 are rebuilt; newer ones keep their table as is.
        if (previousVersion < 12) {
            database.beginTransaction();

            // With CACHE as shown, the temporary table is CacheEbooksCom_temp until the rename.
            final String tmp = CACHE + "_temp";

            UtilsDb.createTable(
                database,
                tmp,
                UtilsDb.constrainedColumn(_ID, " INTEGER", UtilsDb.SqlConstraints.primaryKey()),
                UtilsDb.constrainedColumn(ACCOUNT_ID, " INTEGER", UtilsDb.SqlConstraints.notNull()),
                UtilsDb.constrainedColumn(UNIQUE_ID, " TEXT", UtilsDb.SqlConstraints.unique()),
                UtilsDb.column(TYPE, " TEXT"),
                UtilsDb.column(TITLE, " TEXT"),
                UtilsDb.column(AUTHOR, " TEXT"),
                UtilsDb.column(AUTHOR_DISPLAY, " TEXT"),
                UtilsDb.column(EXPIRATION_DATE, " INTEGER")
            );

            // SELECT * copies by column position, so the old table must have the same columns in
            // the same order as the new one, or the insert fails.
            database.execSQL("INSERT INTO " + tmp + " SELECT * FROM " + CACHE);
            database.execSQL("DROP TABLE " + CACHE);
            database.execSQL("ALTER TABLE " + tmp + " RENAME TO " + CACHE);

            // Marking success before endTransaction commits the copy, drop and rename together.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }


}
