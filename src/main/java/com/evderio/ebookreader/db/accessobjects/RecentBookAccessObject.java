/*
 * Defines the RecentBook view, which returns each book that an account names as its recent book,
 * together with its reading state and collection memberships. The view is dropped before an
 * upgrade and recreated after it only when the old version is below 12. Later upgrades leave it
 * untouched.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RecentBookAccessObject extends SimpleContentProviderAccessObject
{
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/books/recent_book");

	public RecentBookAccessObject() {
		super("RecentBook", "books/recent_book", "vnd.com.ebooks.ebookreader.cursor.dir/books_bookshelf");
	}

	/**
	 * The last join is INNER, on a second, aliased copy of Accounts matching recent_book_id to
	 * Books._id, so only books that some account points to appear. The earlier LEFT joins keep
	 * such a book even without a reading state or a collection.
	 */
	private static final String joinClause = UtilsString.concat(
			"Books",
			UtilsDb.SqlTable.joinOn(UtilsDb.SqlTable.Join.LEFT, "ReadingStates", "book_id", "Books", "_id"),
			UtilsDb.SqlTable.joinOn(UtilsDb.SqlTable.Join.LEFT, "Accounts", "_id", "ReadingStates", "account_id"),
			UtilsDb.SqlTable.joinOn(UtilsDb.SqlTable.Join.LEFT, "CollectionBooks", "book_id", "Books", "_id"),
			UtilsDb.SqlTable.joinAliasOn(UtilsDb.SqlTable.Join.INNER, "Accounts as RecentBookAccounts", "RecentBookAccounts", "recent_book_id", "Books", "_id")
	);

	/**
	 * account_id comes from the aliased account that holds recent_book_id. authorized comes from
	 * the Accounts row joined through the reading state, which can be a different account or null.
	 */
	private static final String[] projection = new String[] {
			"Books._id",
			"title",
			"title_sort",
			"author",
			"author_display",
			"file_path",
			"cover_path",
			"fsnode_provider",
			"fsnode_src",
			"type",
			"added_at",
			"current_page",
			"total_pages",
			"access_time",
			"access_count",
			"has_annotations",
			"RecentBookAccounts._id as account_id",
			"Accounts.authorized",
			"collection_id"
	};

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Unlike BookshelfBooks, this view has no GROUP BY, so a book appears once for each
		// combination of reading state, collection and referring account.
		UtilsDb.createView(db, "RecentBook", UtilsDb.select(projection).from(joinClause));
	}

	@Override
	public void onPostUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 12) {
			onCreate(db);
		}
	}

	@Override
	public void onPreUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 12) {
			db.execSQL("DROP VIEW IF EXISTS RecentBook");
		}
	}

}
