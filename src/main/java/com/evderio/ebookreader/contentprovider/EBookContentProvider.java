/*
 * Content provider for the reader's library data. onCreate builds one access object per URI path
 * over the library's SQLite database and registers each with a static AccessObjectsManager. Every
 * other ContentProvider method resolves the incoming URI to its access object and delegates the
 * work. When something changed, it asks that object to notify observers. Those methods depend on
 * onCreate having returned true, since only then is the manager filled.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.evderio.ebookreader.library.SQLiteLibrary;
import com.cyneren.ebooks.ebookreader.library.EBookReaderSQLiteBooksDatabase;

/**
 * This class is for handling
 * custom ebook data.
 */
public class EBookContentProvider extends ContentProvider {

	/**
	 * The authority is the symbolic name for the provider class
	 */
	public static final String AUTHORITY = "com.evderio.ebookreader.EBookLibrary";

	/**
	 * Each access object's CONTENT_URI is this prefix plus its URI_PATH, e.g. BASE_URI +
	 * "collections".
	 */
	public static final String BASE_URI = "content://" + AUTHORITY + "/";

	public static final String MIME_TYPE_DIR = "vnd.ebooks.cursor.dir";
	
	public static final String MIME_TYPE_ITEM = "vnd.ebooks.cursor.item";

	/**
	 * Static, so it is shared by every instance of this provider and replaced each time onCreate
	 * gets past the database check.
	 */
	private static AccessObjectsManager sAccessObjectsManager;

	@Override
	public boolean onCreate() {
		Context context = getContext();

		// Existing singletons of both databases are reused, and each is created only when absent.
		SQLiteLibrary library = SQLiteLibrary.getInstance();
		if (library == null) library = SQLiteLibrary.create(context);
		
		EBookReaderSQLiteBooksDatabase booksDatabase = EBookReaderSQLiteBooksDatabase.getInstance();
		if (booksDatabase == null) EBookReaderSQLiteBooksDatabase.create(getContext());
		
		// Without a database, no access objects are registered and false is returned.
		if (library.getDatabase() == null)
			return false;
		
		SQLiteDatabase db = library.getDatabase();
		
		sAccessObjectsManager = new AccessObjectsManager(AUTHORITY);
		
		sAccessObjectsManager.register(new UsersAccessObject(db));
		{
			// Each directory object is registered before its item and negative-item objects, which
			// receive it as their directory object.
			BaseContentProviderAccessObject booksAccessObject = new BooksAccessObject(db);
			
			sAccessObjectsManager.register(booksAccessObject);
			sAccessObjectsManager.register(new BooksAccessObjectItem(db, booksAccessObject));
			sAccessObjectsManager.register(new BooksAccessObjectItemNegative(db, booksAccessObject));
		}
		{
			BaseContentProviderAccessObject booksAccessObject = new BooksGeneralAccessObject(db);
			
			sAccessObjectsManager.register(booksAccessObject);
			sAccessObjectsManager.register(new BooksGeneralAccessObjectItem(db, booksAccessObject));
			sAccessObjectsManager.register(new BooksGeneralAccessObjectItemNegative(db, booksAccessObject));
		}
		{
			BaseContentProviderAccessObject booksAccessObject = new BooksUserSpecificAccessObject(db);
			
			sAccessObjectsManager.register(booksAccessObject);
			sAccessObjectsManager.register(new BooksUserSpecificAccessObjectItem(db, booksAccessObject));
			sAccessObjectsManager.register(new BooksUserSpecificAccessObjectItemNegative(db, booksAccessObject));
		}
		{
			BaseContentProviderAccessObject collectionsAccessObject = new CollectionsAccessObject(db);
			
			sAccessObjectsManager.register(collectionsAccessObject);
			sAccessObjectsManager.register(new CollectionsAccessObjectItem(db, collectionsAccessObject));
		}
		{
			sAccessObjectsManager.register(new CollectionsForBooksAccessObject(db));
			sAccessObjectsManager.register(new BooksForCollectionsAccessObject(db));
			sAccessObjectsManager.register(new CurrentReadingBookAccessObject(db));
			
			sAccessObjectsManager.register(new BookSettingsPdfAccessObject(db));
			sAccessObjectsManager.register(new BookSettingsEpubAccessObject(db));
		}
		
		sAccessObjectsManager.setContext(context);

		return true;
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type comes from the matched access object; for the collections URI it is
		// "vnd.ebooks.cursor.dir/collections".
		return sAccessObjectsManager.resolve(uri).getMimeType();
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		ContentProviderAccessObject accessObject =
				sAccessObjectsManager.resolve(uri);

		int count = accessObject.delete(uri, where, whereArgs);

		// Observers are notified only when rows were removed, so a delete that matches nothing
		// triggers no reload.
		if (count > 0) {
			accessObject.notifyChanges(getContext().getContentResolver(), uri);
		}

		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentProviderAccessObject accessObject =
				sAccessObjectsManager.resolve(uri);

		Uri insertUri = accessObject.insert(uri, values);
		
		// Notification is sent for the request URI, not the new row's URI, and only when the
		// result is non-null.
		if (insertUri != null) {
			accessObject.notifyChanges(getContext().getContentResolver(), uri);
		}
		
		return insertUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		ContentProviderAccessObject accessObject =
				sAccessObjectsManager.resolve(uri);

		Cursor cursor = accessObject
				.query(uri, projection, selection, selectionArgs, sortOrder);
		
		// Ties the cursor to the request URI, so a notifyChange on that URI, including those sent
		// by other access objects' notifyChanges, makes loaders requery.
		if (cursor != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		ContentProviderAccessObject accessObject =
				sAccessObjectsManager.resolve(uri);

		int count = accessObject.update(uri, values, where, whereArgs);

		if (count > 0) {
			accessObject.notifyChanges(getContext().getContentResolver(), uri);
		}

		return count;
	}
}
