package com.evderio.ebookreader.contentprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Read-only access object for the book a user is reading now, reached under books/current: the
 * joined general and user-specific row of the book that the users table names as current for the
 * login given as the only selection argument.
 */
public class CurrentReadingBookAccessObject extends BaseContentProviderAccessObject {
	public static final String URI_PATH = "books/current";

	public static final String CONTENT_URI_STRING =
			EBookContentProvider.BASE_URI + URI_PATH;

	public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_STRING);

	public static final String MIME_SUBTYPE = "books_current";

	public CurrentReadingBookAccessObject(SQLiteDatabase database) {
		super(database, URI_PATH, EBookContentProvider.MIME_TYPE_DIR + "/"
				+ MIME_SUBTYPE);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return getDatabase().query("ebooks_general INNER JOIN ebooks_user_specific ON "
				+ "ebooks_general.ebook_id=ebooks_user_specific.ebook_id INNER JOIN users ON "
				+ "users.login=ebooks_user_specific.login AND users.current_ebook_id=ebooks_general.ebook_id",
				projection, "ebooks_user_specific.login=?", selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Unsupported URI: " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("Unsupported URI: " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("Unsupported URI: " + uri);
	}
}
