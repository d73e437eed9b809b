/*
 * Content provider whose onCreate registers each DatabaseFactory access object and one call object
 * for collections order. It then opens the database with the supplied password and passes it to
 * initialize.
 */
package com.evderio.ebookreader;

import com.evderio.ebookreader.db.BaseEbookContentProvider;
import com.evderio.ebookreader.db.accessobjects.CollectionsOrderAccessObject;
import com.evderio.ebookreader.utils.cpao.DatabaseContentProviderAccessObject;

public class EbookContentProvider extends BaseEbookContentProvider {
  @Override
  public boolean onCreate() {
    super.onCreate();
    for (DatabaseContentProviderAccessObject accessObject : DatabaseFactory.accessObjects) {
      registerDatabaseObject(accessObject);
    }

    // Registered only here, not through DatabaseFactory.accessObjects, so openDatabase's manager
    // never gets it.
    registerCallObject(new CollectionsOrderAccessObject());

    initialize(DatabaseFactory.openDatabase(getContext(), DataPasswordSupplier.getPassword()));

    // True tells Android that the provider loaded.
    return true;
  }
}
