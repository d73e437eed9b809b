/*
 * Defines the Books table, the parent that account, annotation, back-action and metadata rows
 * reference, and answers change notices with the books notice. Upgrades add redownloaded for files
 * below version 3. For files below version 12, they rebuild the table by copying it into a fresh
 * one with the same schema.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentResolver;
import android.net.Uri;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class BooksAccessObject extends SimpleContentProviderAccessObject {
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/books");

	public BooksAccessObject() {
		super("Books", "books", "vnd.com.ebooks.ebookreader.cursor.dir/books");
	}

	@Override
	public void notifyChange(ContentResolver contentResolver, Uri forUri) {
		// Ignores forUri; every notice goes out as the books change.
		BooksContract.notifyBooksChanged(contentResolver);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// unique_id is UNIQUE, so a second book with the same value fails to insert; several
		// columns are NOT NULL.
		UtilsDb.createTable(db, "Books",
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKey(true)),
				UtilsDb.newColumn("sync_id", " TEXT"),
				UtilsDb.newColumnWithConstraint("unique_id", " TEXT", UtilsDb.SqlConstraints.unique()),
				UtilsDb.newColumnWithConstraint("title", " TEXT", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumnWithConstraint("title_sort", " TEXT", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumnWithConstraint("author", " TEXT", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumnWithConstraint("author_display", " TEXT", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumnWithConstraint("file_path", " TEXT", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumn("cover_path", " TEXT"),
				UtilsDb.newColumn("fsnode_provider", " TEXT"),
				UtilsDb.newColumn("fsnode_src", " TEXT"),
				UtilsDb.newColumn("expiration_date", " INTEGER"),
				UtilsDb.newColumn("type", " INTEGER"),
				UtilsDb.newColumn("added_at", " INTEGER"),
				UtilsDb.newColumn("redownloaded", " INTEGER")
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
		// Must run before the rebuild, because the copy below needs all fifteen columns in place.
		if (oldVersion < 3) {
			UtilsDb.addColumn(db, "Books",
					UtilsDb.newColumn("redownloaded", " INTEGER")
			);
		}
		if (oldVersion < 12) {
			db.beginTransaction();

			// Rebuild the table through a copy with the current schema
			final String tempTableName = "Books_temp";
			// This column list must match onCreate's in names and order; a change to one needs the
			// same change here.
			UtilsDb.createTable(db, tempTableName,
					UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKey(true)),
					UtilsDb.newColumn("sync_id", " TEXT"),
					UtilsDb.newColumnWithConstraint("unique_id", " TEXT", UtilsDb.SqlConstraints.unique()),
					UtilsDb.newColumnWithConstraint("title", " TEXT", UtilsDb.SqlConstraints.notNull()),
					UtilsDb.newColumnWithConstraint("title_sort", " TEXT", UtilsDb.SqlConstraints.notNull()),
					UtilsDb.newColumnWithConstraint("author", " TEXT", UtilsDb.SqlConstraints.notNull()),
					UtilsDb.newColumnWithConstraint("author_display", " TEXT", UtilsDb.SqlConstraints.notNull()),
					UtilsDb.newColumnWithConstraint("file_path", " TEXT", UtilsDb.SqlConstraints.notNull()),
					UtilsDb.newColumn("cover_path", " TEXT"),
					UtilsDb.newColumn("fsnode_provider", " TEXT"),
					UtilsDb.newColumn("fsnode_src", " TEXT"),
					UtilsDb.newColumn("expiration_date", " INTEGER"),
					UtilsDb.newColumn("type", " INTEGER"),
					UtilsDb.newColumn("added_at", " INTEGER"),
					UtilsDb.newColumn("redownloaded", " INTEGER")
			);

			// SELECT * copies by position, so both tables need the same column count and order.
			// For example, a version-2 file gains redownloaded as its fifteenth column just above,
			// matching the last column of Books_temp.
			db.execSQL("INSERT INTO " + tempTableName + " SELECT * FROM " + "Books");
			db.execSQL("DROP TABLE Books");
			// After the drop, the rename gives the copy the original name so other tables and
			// queries find it.
			db.execSQL("ALTER TABLE " + tempTableName + " RENAME TO " + "Books");

			// Marking success before endTransaction commits the copy, drop and rename together.
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
}
