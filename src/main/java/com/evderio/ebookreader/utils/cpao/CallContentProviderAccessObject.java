/*
 * Handles one named call() method of the provider. AccessObjectsManager indexes the object by
 * getName and gives it the database in attachDatabase, after which call can use getDatabase. The
 * method argument passed to call equals the name the object was registered under.
 */
package com.evderio.ebookreader.utils.cpao;

import android.os.Bundle;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public abstract class CallContentProviderAccessObject {
    private SQLiteDatabase database;
    private String name;

    public CallContentProviderAccessObject(String name) {
        this.name = name;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public abstract Bundle call(String method, String args, Bundle extras);
}
