/*
 * Client-side helpers for book collections: table names, loaders and ContentResolver calls that go
 * through the collections and collections-for-books URIs. Three negative ids stand for built-in
 * collections with no table row. get and collectionExists answer for these ids without a query,
 * and fromCursor turns a row into the mutable Collection holder.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import androidx.loader.content.CursorLoader;

public class CollectionsContract {
	public static final String TABLE_COLLECTIONS = "collections";

	public static final Uri CONTENT_URI = CollectionsAccessObject.CONTENT_URI;

	public static interface Columns extends BaseColumns {
		String TITLE = "title";
		String USER_ID = "user_id";
		// Used only for selecting certain collections for a book
		String MARKED = "marked";
	}

	public static final Uri CONTENT_URI_FOR_BOOKS = CollectionsForBooksAccessObject.CONTENT_URI;
	public static final String TABLE_BOOKS_COLLECTIONS = "books_collections";

	public static interface BooksCollections {
		String BOOK_ID = "book_id";
		String COLLECTION_ID = "collection_id";
	}

	/**
	 * Built-in ids are negative, below the positive row ids SQLite assigns automatically to new
	 * collections.
	 */
	public static interface PredefinedCollectionIds {
		public static final long ALL_BOOKS = -1;
		public static final long PURCHASED_BOOKS = -2;
		public static final long IMPORTED_BOOKS = -3;
	}

	/**
	 * Constructors without an id fall back to ALL_BOOKS (-1), and those without a user call
	 * UsersContract.getCurrentUserLogin() when the object is built. The no-argument form therefore
	 * gives id -1, title "All books" and the current login.
	 */
	public static class Collection {
		public long id;
		public String title;
		public String user;

		public Collection() {
			this(PredefinedCollectionIds.ALL_BOOKS, "All books",
					UsersContract.getCurrentUserLogin());
		}

		public Collection(String title, String user) {
			this(PredefinedCollectionIds.ALL_BOOKS, title, user);
		}

		public Collection(long id, String title) {
			this(id, title, UsersContract.getCurrentUserLogin());
		}

		public Collection(long id, String title, String user) {
			this.id = id;
			this.title = title;
			this.user = user;
		}
		
		public Collection(String title) {
			this(PredefinedCollectionIds.ALL_BOOKS, title, UsersContract.getCurrentUserLogin());
		}
	}
	
	/**
	 * Indexes 0, 1 and 2 match ALL_BOOKS, PURCHASED_BOOKS and IMPORTED_BOOKS. get returns these
	 * same instances each time, so a change to their public fields is seen by later callers.
	 */
	private static Collection[] PredefinedCollections = new Collection[] {
			new Collection(PredefinedCollectionIds.ALL_BOOKS, "All books", null),
			new Collection(PredefinedCollectionIds.PURCHASED_BOOKS, "Purchased books", null),
			new Collection(PredefinedCollectionIds.IMPORTED_BOOKS, "Imported books", null)
	};

	private static final String[] PROJECTION = { Columns._ID, Columns.TITLE,
			Columns.USER_ID };
	
	/**
	 * Loads the collections whose user_id equals user; a null sort order leaves ordering to the
	 * database.
	 */
	public static CursorLoader getCursorLoader(Context context, String user) {
		return new CursorLoader(
				context, 
				CONTENT_URI, 
				PROJECTION, 
				Columns.USER_ID + "=?", 
				new String[] { user }, 
				null);
	}
	
	private static final String[] PROJECTION_FOR_BOOK = { Columns._ID, Columns.TITLE,
		Columns.USER_ID, Columns.MARKED };
	
	public static CursorLoader getCursorLoaderForBook(Context context, String user, long bookId) {
		// The book id binds to the placeholder of the MARKED column, the user to the selection
		return new CursorLoader(
				context, 
				CONTENT_URI_FOR_BOOKS, 
				PROJECTION_FOR_BOOK, 
				Columns.USER_ID + "=?", 
				new String[] { String.valueOf(bookId), user }, 
				null);
	}
	
	/**
	 * Reads the row the cursor already points at, without moving it. Returns null for a null
	 * cursor or one without an _id column. Missing title or user columns keep the no-argument
	 * constructor's values, so a cursor with only _id yields the title "All books".
	 */
	public static Collection fromCursor(Cursor cursor) {
		Collection collection = null;
		
		if (cursor != null) {
			int colIndex = cursor.getColumnIndex(Columns._ID);
	
			if (colIndex >= 0) {
				collection = new Collection();
	
				int titleIndex = cursor.getColumnIndex(Columns.TITLE);
				int userIndex = cursor.getColumnIndex(Columns.USER_ID);
				
				collection.id = cursor.getLong(colIndex);
				
				if (titleIndex != -1)
					collection.title = cursor.getString(titleIndex);
				
				if (userIndex != -1)
					collection.user = cursor.getString(userIndex);
			}
		}
		return collection;
	}

	/**
	 * Any other id is looked up by _id. Null is returned when the resolver gives no cursor or no
	 * row matches. The finally block closes the cursor even after the early return.
	 */
	public static Collection get(Context context, long id) {
		if (id == PredefinedCollectionIds.ALL_BOOKS)
			return PredefinedCollections[0];
		else if (id == PredefinedCollectionIds.PURCHASED_BOOKS)
			return PredefinedCollections[1];
		else if (id == PredefinedCollectionIds.IMPORTED_BOOKS)
			return PredefinedCollections[2];
		
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				PROJECTION,
				Columns._ID + "=?",
				new String[] { String.valueOf(id) },
				null);
		
		if (cursor == null)
			return null;
		try {
			if (cursor.moveToFirst())
				return fromCursor(cursor);
		} finally {
			cursor.close();
		}
		
		return null;
	}
	
	/**
	 * Only title and user are written, so collection.id is ignored and is not set to the new row
	 * id.
	 */
	public static void create(Context context, Collection collection) {
		ContentValues values = new ContentValues();
		
		values.put(Columns.TITLE, collection.title);
		values.put(Columns.USER_ID, collection.user);
		
		context.getContentResolver().insert(CONTENT_URI, values);
	}
	
	public static void rename(Context context, long id, String title) {
		ContentValues values = new ContentValues();
		
		values.put(Columns.TITLE, title);
		
		context.getContentResolver().update(
				CONTENT_URI,
				values,
				Columns._ID + "=?",
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * Before the row is removed, current_ecollection_id is set to -1 (ALL_BOOKS) through the users
	 * URI. The null selection applies this to every row there.
	 */
	public static void delete(Context context, long id) {
		ContentValues values = new ContentValues();
		values.put("current_ecollection_id", -1L);
		context.getContentResolver().update(UsersContract.CONTENT_URI, values, null, null);
		context.getContentResolver().delete(
				CONTENT_URI,
				Columns._ID + "=?",
				new String[] { String.valueOf(id) });
	}
	
	/**
	 * Other ids exist when a query by _id returns at least one row; a null cursor counts as
	 * absent.
	 */
	public static boolean collectionExists(Context context, long collectionId) {
		if (collectionId == PredefinedCollectionIds.ALL_BOOKS
				|| collectionId == PredefinedCollectionIds.PURCHASED_BOOKS
				|| collectionId == PredefinedCollectionIds.IMPORTED_BOOKS)
			return true;
		
		Cursor cursor = context.getContentResolver().query(
				CONTENT_URI,
				new String[] { Columns._ID },
				Columns._ID + "=?",
				new String[] { String.valueOf(collectionId) },
				null);
		
		boolean exists = (cursor != null) && (cursor.getCount() > 0);
		if (cursor != null)
			cursor.close();
		return exists;
	}
	
	public static void addBookToCollection(Context context, long collectionId, long bookId) {
		ContentValues values = new ContentValues();
		values.put(BooksCollections.BOOK_ID, bookId);
		values.put(BooksCollections.COLLECTION_ID, collectionId);
		
		context.getContentResolver().insert(CONTENT_URI_FOR_BOOKS, values);
	}
	
	/**
	 * Arguments follow the placeholders, so book 7 in collection 3 gives {"7", "3"}.
	 */
	public static void removeBookFromCollection(Context context, long collectionId, long bookId) {
		context.getContentResolver().delete(
				CONTENT_URI_FOR_BOOKS, 
				BooksCollections.BOOK_ID + "=? AND " + BooksCollections.COLLECTION_ID + "=?",
				new String[] { String.valueOf(bookId), String.valueOf(collectionId)  });
	}
}
