/*
 * Copies an open database into a new encrypted file by attaching the target file with a key,
 * exporting the database into it, then detaching it.
 */
package com.evderio.ebookreader.db;

import java.io.File;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class EncryptCipherAction implements CipherAction {
	private String password;
	private SQLiteDatabase database;
	private File targetFile;

	public EncryptCipherAction(SQLiteDatabase database, String password, File targetFile) {
		this.password = password;
		this.database = database;
		this.targetFile = targetFile;
	}

	/**
	 * The three statements must run in this order: the attach creates the schema named encrypted
	 * that sqlcipher_export writes into, and the detach releases the target file.
	 */
	public void exportEncrypted() {
		// Single quotes are doubled so the key and path stay inside the SQL string literals
		String messageDigest = String.valueOf(password).replaceAll("'","''");
		String exportPath = targetFile.getAbsolutePath();
		exportPath = exportPath.replaceAll("'","''");

		database.rawExecSQL("ATTACH DATABASE '" + exportPath + "' AS encrypted KEY '" + messageDigest + "';");
		database.rawExecSQL("SELECT sqlcipher_export('encrypted')");
		database.rawExecSQL("DETACH DATABASE encrypted;");
	}
}
