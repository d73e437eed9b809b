/*
 * Defines the BooksToDownload database view, which pairs each cached book row with its matching
 * download row, if there is one, so callers can read a book's download state and error in a single
 * query. The constructor passes the view name, a path and a MIME type to the base content-provider
 * access object, along with the public CONTENT_URI for the same path. On schema upgrade,
 * onPreUpgrade drops the view and onPostUpgrade builds it again. onCreate builds it only if it is
 * absent.
 */
package com.evderio.ebookreader.clouds.ebookscom.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class BooksToDownloadAccessObject extends SimpleContentProviderAccessObject {
    private final static String VIEW_BOOKS_TO_DOWNLOAD = "BooksToDownload";

    public static final Uri CONTENT_URI = Uri.parse("content://com.evderio.ebookreader.provider/" + "books_to_download");
    /**
     * The LEFT join matches a download to a book when Downloads.fs_node equals
     * CacheEbooksCom.unique_id. It keeps cached books that have no matching download row, and for
     * those books Downloads.state and Downloads.error come back null.
     */
    private static final String JOIN_TABLE = UtilsString.join(new String[]{
            "CacheEbooksCom",
            UtilsDb.SqlTable.joinAliasOn(
                    UtilsDb.SqlTable.Join.LEFT,
                    "Downloads",
                    "Downloads",
                    "fs_node",
                    "CacheEbooksCom",
                    "unique_id"
            )
    });
    /**
     * Every column is qualified with its table name, so the select stays unambiguous across the
     * two joined tables.
     */
    private static final String[] PROJECTION = {
            "CacheEbooksCom._id",
            "CacheEbooksCom.account_id",
            "CacheEbooksCom.unique_id",
            "CacheEbooksCom.title",
            "CacheEbooksCom.author",
            "CacheEbooksCom.author_display",
            "CacheEbooksCom.type",

            "Downloads.state",
            "Downloads.error",
    };

    public BooksToDownloadAccessObject() {
        super(VIEW_BOOKS_TO_DOWNLOAD, "books_to_download", "vnd.com.ebooks.ebookreader.cursor.dir/books_to_download");
    }

    @Override
    public void onPostUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Grouping by unique_id collapses a book with several download rows into one row. SQLite
        // does not specify which download row supplies state and error in that case.
        UtilsDb.createView(
                db,
                VIEW_BOOKS_TO_DOWNLOAD,
                UtilsDb.select(PROJECTION)
                        .from(JOIN_TABLE)
                        .groupBy("unique_id")
        );
    }

    @Override
    public void onPreUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The view is dropped before the upgrade and rebuilt in onPostUpgrade, so it is recreated
        // against the upgraded tables.
        UtilsDb.dropView(db, VIEW_BOOKS_TO_DOWNLOAD);
    }

    /**
     * IF NOT EXISTS lets this run against a database that already has the view. Its query must
     * stay identical to the one in onPostUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        UtilsDb.createViewIfNotExists(
                db,
                VIEW_BOOKS_TO_DOWNLOAD,
                UtilsDb.select(PROJECTION)
                        .from(JOIN_TABLE)
                        .groupBy("unique_id")
        );
    }
}
