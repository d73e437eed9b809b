/*
 * Exposes a read-only bookshelf listing as an SQL view named BookshelfBooks, which joins each book
 * to its reading state, that state's account and any collection memberships. onCreate builds the
 * view. Across a schema upgrade, onPreUpgrade drops it and onPostUpgrade rebuilds it with the same
 * definition. Queries read the view with DISTINCT, and change notifications go through the books
 * contract instead of this URI.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class BookshelfBooksAccessObject extends SimpleContentProviderAccessObject
{
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/books/bookshelf");

	public BookshelfBooksAccessObject() {
		super("BookshelfBooks", "books/bookshelf", "vnd.com.ebooks.ebookreader.cursor.dir/books_bookshelf");
	}

	/**
	 * Every join is LEFT, so a book with no reading state, account or collection still yields a
	 * row, with nulls in those columns.
	 */
	private static final String joinClause = UtilsString.concat(
			"Books",
			UtilsDb.SqlTable.joinOn(UtilsDb.SqlTable.Join.LEFT, "ReadingStates", "book_id", "Books", "_id"),
			UtilsDb.SqlTable.joinOn(UtilsDb.SqlTable.Join.LEFT, "Accounts", "_id", "ReadingStates", "account_id"),
			UtilsDb.SqlTable.joinOn(UtilsDb.SqlTable.Join.LEFT, "CollectionBooks", "book_id", "Books", "_id")
	);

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
			"expiration_date",
			"current_page",
			"total_pages",
			"access_time",
			"access_count",
			"has_annotations",
			"authorized",
			"collection_id"
	};

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Grouping by book id and collection id gives one row per book per collection. A book in
		// two collections appears twice, and a book in none appears once with a null
		// collection_id.
		UtilsDb.createView(
				db,
				"BookshelfBooks",
				UtilsDb.select(projection).from(joinClause).groupBy("Books._id, collection_id"));
	}

	@Override
	public void onPreUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The view is dropped here and rebuilt in onPostUpgrade, so it is recreated against the
		// upgraded tables instead of keeping its old definition.
		UtilsDb.dropView(db, "BookshelfBooks");
	}

	@Override
	public void onPostUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		UtilsDb.createView(
				db,
				"BookshelfBooks",
				UtilsDb.select(projection).from(joinClause).groupBy("Books._id, collection_id"));
	}

	@Override
	public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The leading true makes the query DISTINCT, so rows equal in the requested columns
		// collapse. For example, a projection without collection_id returns a book once even if it
		// is in several collections.
		return getDatabase().query(true, getTableName(), projection, selection, selectionArgs, null, null, sortOrder, null);
	}

	@Override
	public void notifyChange(ContentResolver contentResolver, Uri contentUri) {
		BooksContract.notifyBooksChanged(contentResolver);
	}
}
