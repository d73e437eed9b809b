/*
 * Re-keys an open SQLCipher database: changePassword first supplies the current key on the
 * connection, then asks SQLCipher to re-encrypt the file under the new key.
 */
package com.evderio.ebookreader.db;

import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ChangePasswordCipherAction implements CipherAction {
	private String oldPassword;
	private String newPassword;
	private SQLiteDatabase database;

	public ChangePasswordCipherAction(SQLiteDatabase database, String oldPassword, String newPassword) {
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
		this.database = database;
	}

	public void changePassword() {
		// Single quotes are doubled so the keys stay inside the SQL string literals
		database.rawExecSQL(String.format(Locale.ENGLISH, "PRAGMA key = '%s';", String.valueOf(oldPassword).replace("'", "''")));
		database.rawExecSQL(String.format(Locale.ENGLISH, "PRAGMA rekey = '%s';", String.valueOf(newPassword).replace("'", "''")));
	}
}
