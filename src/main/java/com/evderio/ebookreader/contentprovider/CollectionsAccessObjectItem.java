/*
 * Single-row form of the collections access object. It uses the item MIME type and the BaseColumns
 * _id column as its key, unlike the book item objects, which key on ebook_id.
 */
package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;

public class CollectionsAccessObjectItem extends
		BaseContentProviderAccessObjectItem {

	CollectionsAccessObjectItem(SQLiteDatabase database,
            ContentProviderAccessObject dirAccessObject) {
		super(database, EBookContentProvider.MIME_TYPE_ITEM + "/"
				+ CollectionsAccessObject.MIME_SUBTYPE, dirAccessObject);
	}

	@Override
	public String getIdColumn() {
		return CollectionsContract.Columns._ID;
	}

}
