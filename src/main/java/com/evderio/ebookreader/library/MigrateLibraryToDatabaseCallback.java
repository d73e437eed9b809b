/*
 * Declares the single notification a migration task sends on the main thread once it finishes.
 */
package com.evderio.ebookreader.library;

public interface MigrateLibraryToDatabaseCallback {
    void doneMigrateToDatabase();
}
