/*
 * Opens the SQLCipher-encrypted database at schema version 12, delegating table creation and
 * migration to the access-objects manager inside one transaction each. When the file cannot be
 * read as a database, it is renamed aside and opened afresh, and the static wasCorrupted flag
 * records this.
 */
package com.evderio.ebookreader.db;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import java.io.File;

import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.cpao.AccessObjectsManager;
import com.evderio.ebookreader.utils.cpao.BaseDatabaseHelper;
import com.getkeepsafe.relinker.ReLinker;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class EbookDatabaseHelper extends BaseDatabaseHelper {
	public static boolean wasCorrupted;
	private AccessObjectsManager accessObjectsManager;

	public EbookDatabaseHelper(Context context, AccessObjectsManager accessObjectsManager, String databasePassword) {
		super(context, "ebookreaderencr.db", 12, databasePassword);
		// Loads the SQLCipher native library once the base constructor has run, before any
		// database is opened.
		ReLinker.loadLibrary(context, "sqlcipher");
		this.accessObjectsManager = accessObjectsManager;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);

		db.beginTransaction();

		accessObjectsManager.createDatabase(db);

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		SLogBase.log("onUpgrdDb", "ov: " + oldVersion + ", nv: " + newVersion);

		db.beginTransaction();

		accessObjectsManager.upgradeDatabase(db, oldVersion, newVersion);

		db.setTransactionSuccessful();
		db.endTransaction();

		// SQLite refuses VACUUM inside a transaction, so it runs only when no outer transaction
		// stays open.
		if (!db.inTransaction()) {
			db.execSQL("VACUUM");
		}
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		try {
			return super.getWritableDatabase();
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			// A file that cannot be opened as a database is moved aside so it gets recreated
			if (ex.getMessage() != null && ex.getMessage().contains("is not a database")) {
				File dbFile = context.getDatabasePath("ebookreaderencr.db");
				dbFile.renameTo(new File(dbFile.getPath() + ".unreadable"));
				wasCorrupted = true;
			}
			// After a rename, this second call starts from a new empty file; otherwise its
			// exception propagates.
			return super.getWritableDatabase();
		}
	}
}
