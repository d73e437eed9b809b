/*
 * Creates and migrates the GetBooks table behind the get-books content URI. onCreate builds the
 * full current schema, and onUpgrade adds the canceled column to databases older than version 8.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class GetBooksAccessObject extends SimpleContentProviderAccessObject
{
    private static final String TABLE_NAME = "GetBooks";

    public static final Uri CONTENT_URI = Uri.parse("content://com.evderio.ebookreader.provider/get-books");

    public GetBooksAccessObject()
    {
        super(TABLE_NAME, "get-books", "vnd.com.ebooks.ebookreader.cursor.dir/get-books");
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Fresh installs get every column at once, including canceled with a default of 0. The
        // upgrade path therefore only has to cover older tables.
        UtilsDb.createTable(db, TABLE_NAME
                , UtilsDb.column("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKey())
                , UtilsDb.column("fs_node", " TEXT")
                , UtilsDb.column("added_at", " INTEGER")
                , UtilsDb.column("type", " INTEGER")
                , UtilsDb.column("reason", " INTEGER")
                , UtilsDb.column("canceled", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0))
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The parent's upgrade runs before this table's own steps.
        super.onUpgrade(db, oldVersion, newVersion);
        // Any version below 8 takes only upgradeToV8. The switch is reached only for version 8 or
        // higher, and only case 8 has a branch.
        if (oldVersion < 8)
        {
            upgradeToV8(db);
        }
        else switch (oldVersion)
        {
            case 8:
                upgradeV8ToV9(db); break;
        }
    }

    private void upgradeToV8(SQLiteDatabase db)
    {
        // Checking for the column first lets this step run on a table that already has canceled
        // without adding it twice.
        if (!UtilsDb.isFieldExist(db, TABLE_NAME, "canceled"))
        {
            UtilsDb.addColumn(db, TABLE_NAME, UtilsDb.column("canceled", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)));
        }
    }

    private void upgradeV8ToV9(SQLiteDatabase db)
    {

    }
}
