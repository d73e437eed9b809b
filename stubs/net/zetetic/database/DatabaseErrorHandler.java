/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android). The served library needs
 * its Android-only native library (libsqlcipher.so), which cannot be loaded here, so this package
 * hands every call on to android.database.sqlite. Only the type that the project's helper names in
 * its constructor call is present.
 */
package net.zetetic.database;

public interface DatabaseErrorHandler {
}
