/*
 * Sets up the external content provider on creation by registering the bookshelf access object and
 * then opening the database with the supplied password for the base class to use.
 */
package com.evderio.ebookreader;

import com.evderio.ebookreader.db.BaseExternalEbookContentProvider;
import com.evderio.ebookreader.db.accessobjects.ExternalBookshelfAccessObject;

public class ExternalContentProvider extends BaseExternalEbookContentProvider
{
	@Override
	public boolean onCreate()
	{
		super.onCreate();

		//register
		registerDatabaseObject(new ExternalBookshelfAccessObject());

		initialize(DatabaseFactory.openDatabase(getContext(), DataPasswordSupplier.getPassword()));

		// Returning true tells Android that the provider loaded successfully.
		return true;
	}
}
