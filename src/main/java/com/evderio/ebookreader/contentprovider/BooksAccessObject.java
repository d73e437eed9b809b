/*
 * Read-only joined view of the book library. Queries join ebooks_general with ebooks_user_specific
 * on ebook_id, so a book appears once per user-specific row, and insert, update and delete are
 * rejected. A marked column in the projection becomes a subquery counting the book's links in
 * books_collections for a collection id bound by placeholder. Because the view spans several
 * tables, a change reported here is also sent to the general, user-specific and collection URIs.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Access object for books in library.
 */
public class BooksAccessObject extends BaseContentProviderAccessObject {
    public static final String URI_PATH = "books";
    public static final String MIME_SUBTYPE = URI_PATH;
    public static final String CONTENT_URI_STRING = "content://com.evderio.ebookreader.EBookLibrary/books";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

    public BooksAccessObject(SQLiteDatabase db) {
        super(db, URI_PATH, "vnd.ebooks.cursor.dir/" + MIME_SUBTYPE);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Books are written through the general and user-specific URIs; this joined view accepts
        // no writes.
        throw new UnsupportedOperationException("Unsupported URI: " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The entry is replaced in the caller's array. The subquery's plain ? comes before the
        // WHERE clause, so SQLite numbers it ?1, and the first selection argument must be the
        // collection id.
        for (int i = 0; i < projection.length; i++)
            if (projection[i].equals(BooksContract.Columns.MARKED))
                projection[i] = "(SELECT COUNT(*) FROM books_collections WHERE "
                    + "books_collections.book_id=ebooks_general.ebook_id AND collection_id=?) AS "
                    + BooksContract.Columns.MARKED;
        // An empty selection adds no WHERE clause, so every joined row is returned.
        if (selection == null) {
            selection = "";
        }
        Cursor cursor = getDatabase().query("ebooks_general INNER JOIN ebooks_user_specific ON " +
            "ebooks_general.ebook_id=ebooks_user_specific.ebook_id", projection, selection,
            selectionArgs, null, null, sortOrder);

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported URI: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unsupported URI: " + uri);
    }

    @Override
    public void notifyChanges(ContentResolver cr, Uri uri) {
        super.notifyChanges(cr, uri);
        cr.notifyChange(BooksGeneralAccessObject.CONTENT_URI, null);
        cr.notifyChange(BooksUserSpecificAccessObject.CONTENT_URI, null);
        cr.notifyChange(CollectionsForBooksAccessObject.CONTENT_URI, null);
        cr.notifyChange(BooksForCollectionsAccessObject.CONTENT_URI, null);
    }
}
