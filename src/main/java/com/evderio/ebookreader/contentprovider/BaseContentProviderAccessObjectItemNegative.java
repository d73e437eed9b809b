package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Базовый класс, отвечающий за единственный объект контента (без списков). 'item' в URI. Только работает с отрицательными ID
 */
public abstract class BaseContentProviderAccessObjectItemNegative extends BaseContentProviderAccessObjectItem
{
	/**
	 * Create single access object, that maybe have lists (one dir from DB many supported paths)
	 * 
	 * @param db
	 *            Database to do requests
	 * @param mimeType
	 *            Mime type of this ContentProvider
	 * @param dirAccessObject
	 *            Access object, to be used for work with list
	 */
	public BaseContentProviderAccessObjectItemNegative(SQLiteDatabase db, String mimeType, ContentProviderAccessObject dirAccessObject)
	{
		// The '-' segment keeps these URIs apart from dir/#: books/-/7 matches here, while books/7
		// does not.
		super(db, dirAccessObject.getPath() + "/-/#", mimeType, dirAccessObject);
	}

	/**
	 * @param uri
	 *            URI для списка
	 * @param selection
	 *            Заданный вручную запрос (например все книги, добавленные такой-то дате) - напрямую от клиента
	 * @return Запрос, ограниченный записью с ID, уточненным до отрицательного значения
	 */
	@Override
	protected String getCorrectedSelection(Uri uri, String selection)
	{
		// Вычленяем ID из uri, делаем его отрицательным и добавляем к запросу условие по нему
		String id = "-" + uri.getLastPathSegment();
		// A last segment of 7 becomes id -7, giving "_id=-7 AND (a=1)" with id column _id.
		return selection != null ? getIdColumn() + "=" + id + " AND (" + selection + ")" : getIdColumn() + "=" + id;
	}
}
