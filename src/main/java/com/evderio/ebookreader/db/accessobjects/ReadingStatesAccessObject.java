/*
 * Defines the ReadingStates table, which holds a book's reading progress for an account: page
 * position, access time and count, text cursor, sync time, version and an annotations flag.
 * Changes are reported through the books contract rather than on this URI, so book observers
 * refresh when progress changes. The upgrade adds only the version column.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentResolver;
import android.net.Uri;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ReadingStatesAccessObject extends SimpleContentProviderAccessObject
{
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/books/reading_states");

	public ReadingStatesAccessObject() {
		super("ReadingStates", "books/reading_states", "vnd.com.ebooks.ebookreader.cursor.dir/book_reading_states");
	}

	@Override
	public void notifyChange(ContentResolver contentResolver, Uri contentUri) {
		BooksContract.notifyBooksChanged(contentResolver);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// book_id and account_id reference Books and Accounts with CASCADE, so deleting either can
		// remove its reading states. The numeric fields default to 0, so a fresh state reads as
		// page 0 of 0, which the external bookshelf reports as progress 0.0.
		UtilsDb.createTable(
				db,
				"ReadingStates",
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKeyAutoIncrement()),
				UtilsDb.newColumnWithConstraint("book_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.CASCADE, "Books")),
				UtilsDb.newColumnWithConstraint("account_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.CASCADE, "Accounts")),
				UtilsDb.newColumnWithConstraint("total_pages", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)),
				UtilsDb.newColumnWithConstraint("current_page", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)),
				UtilsDb.newColumnWithConstraint("access_time", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)),
				UtilsDb.newColumnWithConstraint("access_count", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)),
				UtilsDb.newColumnWithConstraint("text_cursor", " TEXT", UtilsDb.SqlConstraints.defaultText("\"\"")),
				UtilsDb.newColumnWithConstraint("sync_time", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)),
				UtilsDb.newColumnWithConstraint("version", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)),
				UtilsDb.newColumn("has_annotations", " INTEGER"));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only databases older than version 3 get the version column, with the same default 0 as
		// in onCreate. From version 3 on, the upgrade changes nothing here.
		if (oldVersion < 3) {
			UtilsDb.addColumn(db, "ReadingStates", UtilsDb.newColumnWithConstraint("version", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)));
		}
	}
}
