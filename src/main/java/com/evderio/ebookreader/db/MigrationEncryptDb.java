/*
 * Converts the unencrypted database into the encrypted file. encryptPlainDb opens the plain file,
 * exports it with EncryptCipherAction under the target password, copies the schema version across
 * and deletes the plain file. On any exception it closes open handles, removes the partial
 * encrypted file and initialises the helper with the password instead. The completion callback
 * runs in every case, including when no plain file exists.
 */
package com.evderio.ebookreader.db;

import android.content.Context;

import com.evderio.ebookreader.utils.SLogBase;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import rx.functions.Action0;

public class MigrationEncryptDb implements Migration {
	private boolean plainDbExists;

	private Context context;
	private File plainDbFile;

	private String password;

	public MigrationEncryptDb(Context context, String targetPassword) {
		this.context = context;
		this.password = targetPassword;

		locatePlainDb();
	}

	/**
	 * plainDbExists records whether the file existed at construction; encryptPlainDb checks the
	 * file again rather than reading this field.
	 */
	private void locatePlainDb() {
		this.plainDbFile = context.getDatabasePath("ebookreader.db");

		this.plainDbExists = plainDbFile.exists();
	}

	public void encryptPlainDb(Action0 onComplete) {
		SLogBase.DB.info("plain db exists: " + plainDbFile.exists());

		if (plainDbFile.exists()) {
			File targetEncrDbFile = context.getDatabasePath("ebookreaderencr.db");

			SQLiteDatabase dbPlain = null;
			SQLiteDatabase dbEnc = null;

			try {
				SLogBase.DB.info("Starting encryption...");

				EbookDatabaseHelper.init(context, null);

				dbPlain = SQLiteDatabase.openDatabase(plainDbFile.getAbsolutePath(), (String) null,
						(SQLiteDatabase.CursorFactory) null, 0);

				// The version is read before the export and written to the encrypted file
				// afterwards, so a plain database at version 7 gives an encrypted one at version
				// 7.
				int dbVersion = dbPlain.getVersion();

				EncryptCipherAction encryptAction = new EncryptCipherAction(dbPlain, password, targetEncrDbFile);
				encryptAction.exportEncrypted();

				// The plain handle is closed before the encrypted file is opened, so the try block
				// holds at most one connection at a time.
				dbPlain.close();

				dbEnc = SQLiteDatabase.openDatabase(targetEncrDbFile.getAbsolutePath(), password, null, 0);
				dbEnc.setVersion(dbVersion);
				dbEnc.close();

				// The plain file is deleted only after the export and the version copy succeed;
				// any earlier failure leaves it in place, so a later call finds it again.
				plainDbFile.delete();

				SLogBase.DB.info("Encrypt db. Migration completed");
			} catch (Exception e) {
				if (dbPlain != null && dbPlain.isOpen()) dbPlain.close();
				if (dbEnc != null && dbEnc.isOpen()) dbEnc.close();

				// Removes the partial output while leaving the plain file intact.
				targetEncrDbFile.delete();
				EbookDatabaseHelper.init(context, password);

				SLogBase.DB.error(e, "Cannot migrate plain db file");
				SLogBase.reportError(new Throwable("Cannot migrate plain db file", e));
			}
		}

		onComplete.call();
	}

	public String getName() {
		return "migration-cipher";
	}
}
