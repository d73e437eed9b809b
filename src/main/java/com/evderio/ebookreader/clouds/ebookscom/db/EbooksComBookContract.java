/*
 * Reads and writes the cached store book table through the content resolver at
 * EbooksComCacheAccessObject.uri. Writes go as one batch of insert operations built by
 * toContentValues. Reads query by unique id, fetch the whole table as a cursor, or stream rows as
 * an Observable, each row mapped back by fromCursor. toContentValues and fromCursor must agree on
 * column names and on encodings such as the expiration date in milliseconds.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;

public class EbooksComBookContract {
    public static final Uri uri = EbooksComCacheAccessObject.uri;

    public interface EbooksComCache extends BaseColumns {
    }

    /**
     * Builds one insert per book and applies them together as one batch to the provider authority.
     * Any failure is logged and swallowed, so callers receive no error.
     */
    public static void saveAll(Context context, List<EbooksComBook> books) {
        final List<ContentProviderOperation> result =
            StreamSupport.stream(books)
                .map(EbooksComBookContract::toContentValues)
                .map(cv -> EbooksComBookContract.toInsertOperation(cv))
                .collect(Collectors.toList());

        try {
            // applyBatch takes an ArrayList, hence the copy of the collected list.
            context.getContentResolver().applyBatch("com.evderio.ebookreader.provider", new ArrayList<>(result));
        } catch (Exception e) {
            SLogBase.rootLog.error(e);
        }
    }

    public static void clearAll(Context context) {
        // The null selection deletes every cached row, across all accounts.
        context.getContentResolver().delete(uri, null, null);
    }

    public static List<EbooksComBook> getByUniqueIds(Context context, List<String> uniqueIds) {
        // Builds one placeholder per id and passes the ids as bound arguments instead of writing
        // them into the SQL text.
        String where = "unique_id IN ( " + UtilsDb.placeholders(uniqueIds.size()) + " )";
        return IterableCursor
            .queryWhere(context,
                uri,
                null,
                where,
                uniqueIds.toArray(new String[0]))
            .streamCursors()
            .map(EbooksComBookContract::fromCursor)
            .collect(Collectors.toList());
    }

    /**
     * Emits one book per row of a cursor over the whole table, opened by getCursor.
     */
    public static Observable<EbooksComBook> observeAll(Context context) {
        return
            getCursor(context)
                .observeCursors()
                .map(EbooksComBookContract::fromCursor);
    }

    public static Observable<EbooksComBook> getBooks(Context context) {
        return observeAll(context);
    }

    public static Optional<EbooksComBook> getCachedBook(Context context, String uniqueId) {
        List<EbooksComBook> books = getByUniqueIds(context, Collections.singletonList(uniqueId));
        // unique_id is a UNIQUE column, so at most one row matches, and the first element is
        // taken.
        return books.isEmpty() ? Optional.empty() : Optional.of(books.get(0));
    }

    public static IterableCursor getCursor(Context context) {
        return IterableCursor.queryAll(context, uri);
    }

    private static ContentProviderOperation toInsertOperation(ContentValues item) {
        return ContentProviderOperation.newInsert(uri).withValues(item).build();
    }

    public static EbooksComBook fromCursor(@NonNull Cursor cursor) {
        // An unknown or missing type text makes valueOf throw. readingState is always null because
        // the table stores no reading position.
        return new EbooksComBook(
            IterableCursor.getLongOrDefault(cursor, EbooksComCacheAccessObject._ID, -1L),
            IterableCursor.getLongOrDefault(cursor, EbooksComCacheAccessObject.ACCOUNT_ID, -1L),
            IterableCursor.getStringOrDefault(cursor, EbooksComCacheAccessObject.UNIQUE_ID, null),
            EbooksComBook.Type.valueOf(IterableCursor.getString(cursor, EbooksComCacheAccessObject.TYPE)),
            IterableCursor.getString(cursor, EbooksComCacheAccessObject.TITLE),
            IterableCursor.getString(cursor, EbooksComCacheAccessObject.AUTHOR),
            IterableCursor.getString(cursor, EbooksComCacheAccessObject.AUTHOR_DISPLAY),
            IterableCursor.getDate(cursor, EbooksComCacheAccessObject.EXPIRATION_DATE),
            null);
    }

    public static ContentValues toContentValues(@NonNull EbooksComBook item) {
        final ContentValues values = new ContentValues();

        // An id of -1, the default fromCursor uses when _id is absent, is left out so the database
        // assigns a new primary key.
        if (item.id > -1)
            values.put(EbooksComCacheAccessObject._ID, item.id);

        values.put(EbooksComCacheAccessObject.ACCOUNT_ID, item.accountId);
        // Stored in the accountId:type:bookId text form that Id.toString produces.
        values.put(EbooksComCacheAccessObject.UNIQUE_ID, item.uniqueId.toString());
        values.put(EbooksComCacheAccessObject.TYPE, item.type.name());
        values.put(EbooksComCacheAccessObject.TITLE, item.title);
        values.put(EbooksComCacheAccessObject.AUTHOR, item.author);
        values.put(EbooksComCacheAccessObject.AUTHOR_DISPLAY, item.authorDisplay);

        // A date goes in as epoch milliseconds from getTime, and an absent date is written
        // explicitly as SQL NULL.
        if (item.expirationDate != null) {
            values.put(EbooksComCacheAccessObject.EXPIRATION_DATE, item.expirationDate.getTime());
        } else {
            values.putNull(EbooksComCacheAccessObject.EXPIRATION_DATE);
        }

        return values;
    }

}
