/*
 * Routes content-provider requests to registered access objects: database objects by URI path,
 * call objects by method name. Each database object gets a UriMatcher code equal to its index in
 * databaseObjects, so a match result indexes the list directly. The same list drives schema
 * creation and the three-stage upgrade. attachDatabase hands one database to every object of both
 * kinds, so it has to run after the objects are registered.
 */
package com.evderio.ebookreader.utils.cpao;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class AccessObjectsManager {
    /**
     * With NO_MATCH, match returns -1 for any URI that was not added, and getObjectForUri turns
     * that into an exception.
     */
    private UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private List<DatabaseContentProviderAccessObject> databaseObjects = new ArrayList<>();
    private Map<String, CallContentProviderAccessObject> callObjects = new HashMap<>();
    private String authority;

    public AccessObjectsManager(String authority) {
        this.authority = authority;
    }

    /**
     * Objects create their schema in registration order.
     */
    public void createDatabase(SQLiteDatabase localDatabase) {
        for (DatabaseContentProviderAccessObject databaseObject : databaseObjects) {
            databaseObject.onCreate(localDatabase);
        }
    }

    /**
     * Three separate passes. Every object's onPreUpgrade finishes before any onUpgrade runs, and
     * every onUpgrade finishes before any onPostUpgrade, so an object can rely on all the others
     * having completed the earlier stage.
     */
    public void upgradeDatabase(SQLiteDatabase localDatabase, int oldVersion, int newVersion) {
        for (DatabaseContentProviderAccessObject databaseObject : databaseObjects) {
            databaseObject.onPreUpgrade(localDatabase, oldVersion, newVersion);
        }
        for (DatabaseContentProviderAccessObject databaseObject : databaseObjects) {
            databaseObject.onUpgrade(localDatabase, oldVersion, newVersion);
        }
        for (DatabaseContentProviderAccessObject databaseObject : databaseObjects) {
            databaseObject.onPostUpgrade(localDatabase, oldVersion, newVersion);
        }
    }

    public void registerCallObject(CallContentProviderAccessObject callObject) {
        // A second object with the same name replaces the first.
        callObjects.put(callObject.getName(), callObject);
    }

    public void registerDatabaseObject(DatabaseContentProviderAccessObject databaseObject) {
        databaseObjects.add(databaseObject);
        // The code is the index the object was just stored at: the first registration gets 0, the
        // second 1, and so on.
        uriMatcher.addURI(authority, databaseObject.getPath(), databaseObjects.size() - 1);
    }

    public ContentProviderAccessObject getObjectForUri(Uri uri) {
        try {
            final int id = uriMatcher.match(uri);
            // An unmatched URI gives -1, and get(-1) throws IndexOutOfBoundsException, which is
            // reported to the caller as an unsupported URI.
            return databaseObjects.get(id);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    public CallContentProviderAccessObject getCallObject(String method) {
        CallContentProviderAccessObject callObject = callObjects.get(method);
        if (callObject == null) {
            throw new IllegalArgumentException("Unsupported call() method: " + method);
        }
        return callObject;
    }

    /**
     * Only objects already registered receive the database. Any registered later keep a null
     * database until this runs again.
     */
    public void attachDatabase(SQLiteDatabase localDatabase) {
        for (DatabaseContentProviderAccessObject databaseObject : databaseObjects) {
            databaseObject.setDatabase(localDatabase);
        }
        for (CallContentProviderAccessObject callObject : callObjects.values()) {
            callObject.setDatabase(localDatabase);
        }
    }
}
