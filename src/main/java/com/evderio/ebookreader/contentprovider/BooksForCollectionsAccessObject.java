/*
 * Manages links between books and collections. Inserts, updates and deletes act on the
 * books_collections table alone. Queries return distinct rows from ebooks_general joined with
 * ebooks_user_specific and books_collections, so each raw row pairs a book with one of its
 * collection links. BooksContract.getCursorLoader uses this URI with collection_id=? to list the
 * books of a collection.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Access object for mark books.
 */
public class BooksForCollectionsAccessObject extends BaseContentProviderAccessObject {

    public static final String URI_PATH = "books/for_collections";
    public static final String MIME_SUBTYPE = "books";
    public static final String CONTENT_URI_STRING = "content://com.evderio.ebookreader.EBookLibrary/books/for_collections";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    public BooksForCollectionsAccessObject(SQLiteDatabase database) {
        super(database, URI_PATH, "vnd.ebooks.cursor.dir/" + MIME_SUBTYPE);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The second argument is SQLite's null column hack: with empty values, a NULL is written
        // to the column named quek so the INSERT stays valid; a failed insert gives id -1.
        long id = getDatabase().insert("books_collections", "quek", values);
        return getInsertUri(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String tableName = "ebooks_general";
        tableName += " JOIN ebooks_user_specific";
        tableName += " ON ebooks_user_specific.ebook_id=ebooks_general.ebook_id";
        tableName += " JOIN books_collections";
        tableName += " ON books_collections.book_id=ebooks_general.ebook_id";

        // Distinct drops duplicate rows; for example, a book linked to two collections yields one
        // row when the projection holds no collection column.
        Cursor cursor = getDatabase().query(true, tableName, projection,
                selection, selectionArgs, null, null, sortOrder, null);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection refers to books_collections columns only, since no join is applied here.
        int count = getDatabase().update("books_collections", values, selection, selectionArgs);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removing a link also changes the marked count of that book in the books view, hence the
        // wider notifications below.
        int count = getDatabase().delete("books_collections", selection, selectionArgs);
        return count;
    }

    /**
     * Link changes alter the marked counts in the books view and the collections-for-books lists,
     * so observers of those URIs are notified as well.
     */
    @Override
    public void notifyChanges(ContentResolver cr, Uri uri) {
        super.notifyChanges(cr, uri);
        cr.notifyChange(CollectionsForBooksAccessObject.CONTENT_URI, null);
        cr.notifyChange(BooksAccessObject.CONTENT_URI, null);
        cr.notifyChange(BooksGeneralAccessObject.CONTENT_URI, null);
        cr.notifyChange(BooksUserSpecificAccessObject.CONTENT_URI, null);
        cr.notifyChange(CONTENT_URI, null);
    }
}
