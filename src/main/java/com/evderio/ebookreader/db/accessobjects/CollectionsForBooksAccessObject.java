/*
 * Backs the CollectionBooks link table, which pairs collections with books. Queries left-join
 * Collections to it, so every collection can be listed alongside its matching link rows. Each
 * change notifies both this URI and the books URI.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class CollectionsForBooksAccessObject extends SimpleContentProviderAccessObject
{
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/collections/for_books");

	public CollectionsForBooksAccessObject() {
		super("CollectionBooks", "collections/for_books", "vnd.com.ebooks.ebookreader.cursor.dir/collections");
	}

	private static final String tableJoin = "Collections"
			+ UtilsDb.SqlTable.joinAliasOn(UtilsDb.SqlTable.Join.LEFT, "CollectionBooks", "Collections", "_id", "CollectionBooks", "collection_id");

	@Override
	public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The selection becomes part of the join condition
		return getDatabase().query(
				tableJoin + " AND (" + selection + ")",
				projection,
				null,
				selectionArgs,
				"_id",
				null,
				sortOrder
		);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The composite primary key on (collection_id, book_id) rejects adding the same book to a
		// collection twice. Both columns reference their parent with CASCADE, so deleting a
		// collection or a book can remove its link rows.
		UtilsDb.createTableWithConstraints(
				db,
				"CollectionBooks",
				UtilsDb.columns(
						UtilsDb.newColumnWithConstraint("collection_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.CASCADE, "Collections")),
						UtilsDb.newColumnWithConstraint("book_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.CASCADE, "Books"))
				),
				UtilsDb.stringArray(
						UtilsDb.SqlTableConstraints.primaryKey("collection_id", "book_id")
				)
		);
	}

	@Override
	public void notifyChange(ContentResolver contentResolver, Uri contentUri) {
		super.notifyChange(contentResolver, contentUri);
		contentResolver.notifyChange(BooksAccessObject.contentUri, null);
	}
}
