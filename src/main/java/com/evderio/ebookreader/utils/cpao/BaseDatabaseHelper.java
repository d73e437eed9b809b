package com.evderio.ebookreader.utils.cpao;

import android.content.Context;

import net.zetetic.database.sqlcipher.SQLiteDatabase;
import net.zetetic.database.sqlcipher.SQLiteOpenHelper;

/**
 * An SQLCipher open helper for one database file, opened with the given password. Subclasses
 * create and upgrade the tables; the context stays at hand for file work on the database.
 */
public abstract class BaseDatabaseHelper extends SQLiteOpenHelper {
    protected final Context context;

    public BaseDatabaseHelper(Context context, String databaseName, int version, String databasePassword) {
        super(context, databaseName, databasePassword, null, version, 0, null, null, false);
        this.context = context;
    }

    /**
     * Nothing is shared by every database; subclasses create their tables after calling this.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }
}
