/*
 * Defines the BookMetadatas table of descriptive text fields, one set per book row, deleted with
 * that row by the cascading reference; its URI sits under the books path.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentResolver;
import android.net.Uri;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class BookMetadatasAccessObject extends SimpleContentProviderAccessObject {
	public static String tableName = "BookMetadatas";
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/books/metadatas");

	public BookMetadatasAccessObject() {
		// The path matches the tail of contentUri, nested under books.
		super(tableName, "books/metadatas", "vnd.com.ebooks.ebookreader.cursor.dir/book_metadatas");
	}

	@Override
	public void notifyChange(ContentResolver contentResolver, Uri forUri) {
		// Ignores forUri and sends the books change notice, so anything watching the book list
		// refreshes when metadata changes.
		BooksContract.notifyBooksChanged(contentResolver);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All descriptive columns are nullable TEXT, so rows may hold any subset; book_id is the
		// only link to Books.
		UtilsDb.createTable(db, tableName,
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKeyAutoIncrement()),
				UtilsDb.newColumnWithConstraint("book_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.CASCADE, "Books")),
				UtilsDb.newColumn("contributor", " TEXT"),
				UtilsDb.newColumn("coverage", " TEXT"),
				UtilsDb.newColumn("date", " TEXT"),
				UtilsDb.newColumn("description", " TEXT"),
				UtilsDb.newColumn("format", " TEXT"),
				UtilsDb.newColumn("identifier", " TEXT"),
				UtilsDb.newColumn("language", " TEXT"),
				UtilsDb.newColumn("publisher", " TEXT"),
				UtilsDb.newColumn("relation", " TEXT"),
				UtilsDb.newColumn("rights", " TEXT"),
				UtilsDb.newColumn("source", " TEXT"),
				UtilsDb.newColumn("subject", " TEXT"),
				UtilsDb.newColumn("type", " TEXT")
		);
	}
}
