/*
 * Reads download rows for one account from the provider behind
 * BooksToDownloadAccessObject.CONTENT_URI and turns each cursor row into a BooksToDownload.
 * getBooksForAccount runs the query, streams the cursor rows and collects them through fromCursor.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evderio.ebookreader.clouds.ebookscom.db.accessobjects.BooksToDownloadAccessObject;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.util.List;

import java8.util.stream.Collectors;

public class BooksToDownloadContract {
    public static final Uri uri = BooksToDownloadAccessObject.CONTENT_URI;

    public interface BooksToDownloadColumns extends BaseColumns {

    }

    /**
     * Selects rows whose account_id equals accountId, with the id bound as a string argument; the
     * null projection asks for all columns.
     */
    public static List<BooksToDownload> getBooksForAccount(Context context, long accountId) {
        return
            IterableCursor
                .queryWhere(context.getContentResolver(),
                    BooksToDownloadContract.uri,
                    null,
                    UtilsDb.toEqualsSelection("account_id"),
                    new String[]{String.valueOf(accountId)})
                .streamCursors()
                .map(BooksToDownloadContract::mapCursor)
                .collect(Collectors.toList());
    }

    /**
     * Returns every row of the account whatever its download state, because it only delegates to
     * getBooksForAccount.
     */
    public static List<BooksToDownload> getBooksToDownload(Context context, long accountId) {
        return getBooksForAccount(context, accountId);
    }

    private static BooksToDownload mapCursor(Cursor cursor) {
        return BooksToDownloadContract.fromCursor(cursor);
    }

    /**
     * A missing _id column yields -1, and the integer state column is decoded through
     * DownloadingState.fromCode.
     */
    public static BooksToDownload fromCursor(Cursor cursor) {
        return new BooksToDownload(
            IterableCursor.getLongOrDefault(cursor, "_id", -1L),
            IterableCursor.getLong(cursor, "account_id"),
            IterableCursor.getString(cursor, "unique_id"),
            IterableCursor.getString(cursor, "type"),
            IterableCursor.getString(cursor, "title"),
            IterableCursor.getString(cursor, "author"),
            IterableCursor.getString(cursor, "author_display"),
            DownloadModel.DownloadingState.fromCode(IterableCursor.getInt(cursor, "state")));
    }
}
