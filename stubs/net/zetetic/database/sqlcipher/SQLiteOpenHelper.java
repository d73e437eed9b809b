/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android): see SQLiteDatabase. The
 * helper hands on to android.database.sqlite.SQLiteOpenHelper, which creates, upgrades and opens
 * the database file; the create, upgrade and open callbacks reach this helper with the wrapped
 * database. The password is taken and kept, but nothing is enciphered with it, since that needs the
 * native library. Only the members that the project calls are present.
 */
package net.zetetic.database.sqlcipher;

import android.content.Context;

import net.zetetic.database.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper delegate;
    private final String password;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, String password, SQLiteDatabase.CursorFactory factory,
                            int version, int minimumSupportedVersion, DatabaseErrorHandler errorHandler,
                            SQLiteDatabaseHook databaseHook, boolean enableWriteAheadLogging) {
        this.password = password;
        this.delegate = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onConfigure(wrap(db));
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
        delegate.setWriteAheadLoggingEnabled(enableWriteAheadLogging);
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.getDelegate() != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    public String getDatabaseName() {
        return delegate.getDatabaseName();
    }

    public SQLiteDatabase getWritableDatabase() {
        return wrap(delegate.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        return wrap(delegate.getReadableDatabase());
    }

    public synchronized void close() {
        delegate.close();
        database = null;
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }
}
