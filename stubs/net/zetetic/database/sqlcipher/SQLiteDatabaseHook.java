/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android): see SQLiteDatabase. Only the
 * type that the project's helper names in its constructor call is present.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
}
