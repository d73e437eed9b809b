/*
 * Wraps an Android Cursor so its rows can be walked with for-each, java8 streams or RxJava
 * Observables, and adds static readers that look columns up by name. Iteration returns this same
 * wrapper for every row, positioned on that row, so values must be read before moving on. Most
 * single-row and first-row helpers close the cursor when they finish, and iteration closes it
 * after the last row. The static query methods only wrap the ContentResolver result, which may be
 * null, and the iterator and the first-row and single-row helpers treat a null cursor as having no
 * rows.
 */
package com.evderio.ebookreader.utils.cpao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import java8.util.Optional;
import java8.util.Spliterators;
import java8.util.function.Consumer;
import java8.util.function.Function;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import rx.Observable;

public class IterableCursor implements Iterable<IterableCursor> {
    private Cursor cursor;

    private IterableCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public static long getLongOrDefault(Cursor cursor, String columnName, long defaultValue) {
        // Gives defaultValue when the column holds SQL NULL in the current row.
        return !isNull(cursor, columnName) ? getLong(cursor, columnName) : defaultValue;
    }

    public static int getIntOrDefault(Cursor cursor, String columnName, int defaultValue) {
        return !isNull(cursor, columnName) ? getInt(cursor, columnName) : defaultValue;
    }

    public static String getString(Cursor cursor, String columnName) {
        return cursor.getString(getColumnIndex(cursor, columnName));
    }

    public static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue) {
        return !isNull(cursor, columnName) ? getString(cursor, columnName) : defaultValue;
    }

    public static boolean isNull(Cursor cursor, String columnName) {
        return cursor.isNull(getColumnIndex(cursor, columnName));
    }

    public static IterableCursor queryAll(ContentResolver contentResolver, Uri uri, String[] projection) {
        return new IterableCursor(contentResolver.query(uri, projection, "", null, null));
    }

    public static IterableCursor queryById(ContentResolver contentResolver, Uri uri, String[] projection, long id) {
        return new IterableCursor(contentResolver.query(uri, projection, UtilsDb.getIdSelection(), UtilsDb.idArgs(id), null));
    }

    public static IterableCursor queryWhere(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        return new IterableCursor(contentResolver.query(uri, projection, selection, selectionArgs, null));
    }

    public static IterableCursor queryWhereSorted(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new IterableCursor(contentResolver.query(uri, projection, selection, selectionArgs, sortOrder));
    }

    public static IterableCursor queryAll(Context context, Uri uri) {
        return new IterableCursor(context.getContentResolver().query(uri, null, "", null, null));
    }

    public static IterableCursor queryAll(Context context, Uri uri, String[] projection) {
        return new IterableCursor(context.getContentResolver().query(uri, projection, "", null, null));
    }

    public static IterableCursor queryById(Context context, Uri uri, String[] projection, long id) {
        return new IterableCursor(context.getContentResolver().query(uri, projection, UtilsDb.getIdSelection(), UtilsDb.idArgs(id), null));
    }

    public static IterableCursor queryWhere(Context context, Uri uri, String[] projection, String selection) {
        return new IterableCursor(context.getContentResolver().query(uri, projection, selection, null,null));
    }

    public static IterableCursor queryWhere(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        return new IterableCursor(context.getContentResolver().query(uri, projection, selection, selectionArgs, null));
    }

    public static IterableCursor queryWhereSorted(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new IterableCursor(context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder));
    }

    public static boolean isSingleRow(Cursor cursor) {
        // Closes the cursor whenever it does not hold exactly one row.
        return checkSingleRow(cursor, false);
    }

    public static boolean checkSingleRow(Cursor cursor, boolean andClose) {
        if (cursor == null) {
            return false;
        }
        // True only for exactly one row, and then leaves the cursor on that row. For a cursor with
        // 2 rows the result is false and the cursor is closed even when andClose is false.
        boolean result = cursor.getCount() == 1 && cursor.moveToFirst();
        if (andClose || !result) {
            cursor.close();
        }
        return result;
    }

    public static void closeCursor(Cursor cursor) {
        // Skips null and already closed cursors, so repeated closes are harmless.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static int getColumnIndex(Cursor cursor, String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    public static IterableCursor wrap(Cursor cursor) {
        return new IterableCursor(cursor);
    }

    /**
     * The same as wrap.
     */
    public static IterableCursor of(Cursor cursor) {
        return wrap(cursor);
    }

    public static Date getDate(Cursor cursor, int columnIndex) {
        // The column holds milliseconds since the epoch.
        return new Date(cursor.getLong(columnIndex));
    }

    public static Date getDate(Cursor cursor, String columnName) {
        return getDate(cursor, getColumnIndex(cursor, columnName));
    }

    public static int getInt(Cursor cursor, String columnName) {
        return cursor.getInt(getColumnIndex(cursor, columnName));
    }

    public static long getLong(Cursor cursor, String columnName) {
        return cursor.getLong(getColumnIndex(cursor, columnName));
    }

    /**
     * The instance readers read from whatever row the cursor is currently on.
     */
    public long getLong(String columnName) {
        return cursor.getLong(getColumnIndex(columnName));
    }

    public String getString(String columnName) {
        return cursor.getString(getColumnIndex(columnName));
    }

    public boolean isSingleRowAndClose() {
        boolean result = hasSingleRow();
        // hasSingleRow may already have closed the cursor, and a second close is skipped.
        close();
        return result;
    }

    /**
     * The mapper runs only on a single-row cursor, and its Optional is returned unchanged. The
     * cursor is closed once the mapper returns.
     */
    public <T> Optional<T> flatMapOptional(Function<IterableCursor, Optional<T>> mapper) {
        Optional<T> result = Optional.empty();
        if (hasSingleRow()) {
            result = mapper.apply(this);
        }
        close();
        return result;
    }

    /**
     * Same as flatMapOptional except the value is wrapped with Optional.of, so a null mapper
     * result throws NullPointerException. Zero rows or two rows give an empty Optional.
     */
    public <T> Optional<T> mapOptional(Function<IterableCursor, T> mapper) {
        Optional<T> result = Optional.empty();
        if (hasSingleRow()) {
            result = Optional.of(mapper.apply(this));
        }
        close();
        return result;
    }

    /**
     * Maps the first row, whatever the number of rows. The cursor is closed in every case, and an
     * empty cursor or a null result gives an empty Optional.
     */
    public <T> Optional<T> mapFirst(Function<IterableCursor, T> mapper) {
        Optional<T> result = Optional.empty();
        // moveToFirst fails on an empty cursor, so the mapper never sees a cursor without a
        // current row.
        if (cursor != null && cursor.moveToFirst()) {
            result = Optional.ofNullable(mapper.apply(this));
        }
        close();
        return result;
    }

    /**
     * Same as mapFirst, but the mapper returns its own Optional, which is passed through
     * unchanged.
     */
    public <T> Optional<T> flatMapFirst(Function<IterableCursor, Optional<T>> mapper) {
        Optional<T> result = Optional.empty();
        if (cursor != null && cursor.moveToFirst()) {
            result = mapper.apply(this);
        }
        close();
        return result;
    }

    /**
     * True when the cursor holds at least one row. The cursor is closed.
     */
    public boolean hasRows() {
        boolean result = cursor != null && cursor.getCount() > 0;
        close();
        return result;
    }

    public boolean hasSingleRow() {
        return isSingleRow(cursor);
    }

    public void consumeSingleRow(Consumer<IterableCursor> consumer) {
        // The consumer runs only for exactly one row; the cursor is closed either way.
        if (hasSingleRow()) {
            consumer.accept(this);
        }
        close();
    }

    public Stream<IterableCursor> stream() {
        // The row count is not passed, so the size is unknown and the stream is sequential. Every
        // element is the same wrapper, so map each row to a value before collecting it.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), 0), false);
    }

    public void close() {
        closeCursor(cursor);
    }

    public Observable<Cursor> observeCursors() {
        // Each emission is the same underlying Cursor, already moved to the next row.
        return observeRows().map(IterableCursor::getCursor);
    }

    /**
     * The same as observeCursors.
     */
    public Observable<Cursor> toObservable() {
        return observeCursors();
    }

    public Observable<IterableCursor> observeRows() {
        // Observable.from pulls rows through iterator(). The iterator's hasNext has already closed
        // the cursor after the last row, so the close in doOnCompleted is then skipped by
        // closeCursor.
        return Observable.from(this).doOnCompleted(this::close);
    }

    @Override
    public Iterator<IterableCursor> iterator() {
        // Each call builds a new iterator, which rewinds the cursor to its first row.
        return new CursorIterator(this);
    }

    public int getColumnIndex(String columnName) {
        return getColumnIndex(cursor, columnName);
    }

    public int getCount() {
        // Needs a non-null cursor, unlike hasRows.
        return cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    public Stream<Cursor> streamCursors() {
        return stream().map(IterableCursor::getCursor);
    }

    public boolean moveToFirst() {
        // Reports whether a first row exists and then closes the cursor, so no row can be read
        // afterwards.
        boolean res = cursor.moveToFirst();
        close();
        return res;
    }

    public int getInt(int column) {
        return cursor.getInt(column);
    }

    public int getInt(String columnName) {
        return cursor.getInt(getColumnIndex(columnName));
    }

    /**
     * Keeps the cursor one step behind. The first next() returns the row that the constructor's
     * moveToFirst selected, and each later next() advances before returning.
     */
    private static class CursorIterator implements Iterator<IterableCursor>, Closeable {
        private IterableCursor current;
        private boolean first = true;

        public CursorIterator(IterableCursor cursor) {
            current = cursor;
            if (cursor != null) {
                // A null or empty cursor is closed at once and current becomes null, so hasNext is
                // false from the start.
                if (current.getCursor() == null || !current.getCursor().moveToFirst()) {
                    current.close();
                    current = null;
                }
            }
        }

        @Override
        public IterableCursor next() {
            // For three rows, successive calls return the wrapper on row 0, then move it to row 1,
            // then to row 2.
            if (first) {
                first = false;
            } else {
                current.getCursor().moveToNext();
            }
            return current;
        }

        @Override
        public void close() throws IOException {
            // Safe to call after hasNext has already closed the cursor, since closeCursor skips a
            // closed cursor.
            if (current != null) {
                current.close();
            }
        }

        @Override
        public boolean hasNext() {
            if (current == null) {
                return false;
            }

            // Iteration ends once the row just returned is the last one. The !first check keeps a
            // one-row cursor alive until its row has been returned: hasNext is true before the
            // first next and false after it, and the cursor is closed at that point.
            if (current.getCursor().isLast() && !first) {
                current.close();
                return false;
            }

            return true;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Removing items from Cursor is not allowed.");
        }
    }
}
