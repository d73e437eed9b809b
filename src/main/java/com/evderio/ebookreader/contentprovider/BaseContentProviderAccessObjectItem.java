package com.evderio.ebookreader.contentprovider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Базовый класс, отвечающий за единственный объект контента (без списков). 'item' в URI
 */
public abstract class BaseContentProviderAccessObjectItem extends BaseContentProviderAccessObject implements
		ContentProviderAccessObject
{
	/** Access object for list at same URI */
	private ContentProviderAccessObject mDirAccessObject;

	/**
	 * Create item access object, using dir access object<br>
	 * <b>Does not create new table in DB</b>
	 * 
	 * @param database
	 *            Database to do requests
	 * @param uriPath
	 *            Full uri path, that must begin from dir access object path and can to end any '?'.
	 * @param mimeType
	 *            Mime type of this ContentProvider
	 * @param dirAccessObject
	 *            Access object, to be used for work with list
	 */
	public BaseContentProviderAccessObjectItem(SQLiteDatabase database, String uriPath, String mimeType, ContentProviderAccessObject dirAccessObject)
	{
		super(database, uriPath, mimeType);
		// An item object has no table of its own; every read and write goes through this dir
		// object.
		mDirAccessObject = dirAccessObject;
	}

	/**
	 * Create single access object, that maybe have lists (one dir from DB many supported paths)
	 * 
	 * @param database
	 *            Database to do requests
	 * @param mimeType
	 *            Mime type of this ContentProvider
	 * @param dirAccessObject
	 *            Access object, to be used for work with list
	 */
	public BaseContentProviderAccessObjectItem(SQLiteDatabase database, String mimeType, ContentProviderAccessObject dirAccessObject)
	{
		// '#' matches one numeric segment: dir path books gives books/#, which matches books/12.
		this(database, dirAccessObject.getPath() + "/#", mimeType, dirAccessObject);
	}

	/**
	 * Always throws, because rows are added only through the dir URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Вставка в список не через listUri а через itemUri - запрещена
		throw new UnsupportedOperationException("Unsupported URI: " + uri);
	}

	/**
	 * URI with '<b>item/*</b>' works only on list(dir) access object. Therefore we construct a list request
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Собираем обычный запрос к списку - используем список
		// SQL selection control ID to requered value
		return mDirAccessObject.query(uri, projection, getCorrectedSelection(uri, selection), selectionArgs, sortOrder);
	}

	/**
	 * The id is added as a literal, not as a '?', so the client's selectionArgs still line up with
	 * the client's own placeholders.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Собираем обычный запрос к списку - используем список
		// SQL selection control ID to requered value
		return mDirAccessObject.update(uri, values, getCorrectedSelection(uri, selection), selectionArgs);
	}

	/**
	 * Deletion is limited to the row named in the URI; the client's selection can only narrow it
	 * further.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Собираем обычный запрос к списку - используем список
		// SQL selection control ID to requered value
		return mDirAccessObject.delete(uri, getCorrectedSelection(uri, selection), selectionArgs);
	}

	/**
	 * @param uri
	 *            URI элемента, последний сегмент пути которого - ID
	 * @param selection
	 *            Заданный клиентом запрос или null
	 * @return Запрос, ограниченный записью с этим ID
	 */
	protected String getCorrectedSelection(Uri uri, String selection)
	{
		// Вычленяем ID из uri и добавляем к запросу условие по нему
		String id = uri.getLastPathSegment();
		// With id column _id, URI .../5 and selection "a=1", this gives "_id=5 AND (a=1)". The
		// parentheses keep an OR in the client's selection inside the id limit. A null selection
		// gives just "_id=5".
		return selection != null ? getIdColumn() + "=" + id + " AND (" + selection + ")" : getIdColumn() + "=" + id;
	}

	/**
	 * @return Access object, that working with list for this path
	 */
	protected ContentProviderAccessObject getDirAccessObject()
	{
		return mDirAccessObject;
	}

	/**
	 * @return Name of column, to control items state by ID
	 */
	public abstract String getIdColumn();
}
