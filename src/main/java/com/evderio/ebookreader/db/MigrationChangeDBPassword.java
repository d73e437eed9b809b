/*
 * Moves the encrypted database file to a caller-supplied password. The constructor fixes the file
 * location. changePassword tries passwords derived from the device's build fields until one opens
 * the file, re-keys it through ChangePasswordCipherAction, and reports through one of two
 * callbacks. If any step throws, the failure callback runs, the file is moved aside or deleted,
 * and the database helper is initialised with the new password. getName supplies the key that
 * MigrationsStateManager uses to track this migration.
 */
package com.evderio.ebookreader.db;

import android.content.Context;
import android.os.Build;

import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

import rx.functions.Action0;

public class MigrationChangeDBPassword implements Migration {

	private Context context;
	private String password;
	private File databaseFile;

	public MigrationChangeDBPassword(Context context, String targetPassword) {
		this.context = context;
		this.password = targetPassword;
		this.databaseFile = context.getDatabasePath("ebookreaderencr.db");
	}

	/**
	 * The five ABI names have lengths 3, 11, 7, 9 and 6, which give the digits 3, 1, 7, 9 and 6.
	 * The five candidates therefore differ only in that one position.
	 */
	private static List<String> getKnownPasswords() {
		List<String> passwords = new ArrayList<>();

		String[] abis = {"x86", "armeabi-v7a", "armeabi", "arm64-v8a", "x86_64"};

		for (String abi : abis) {
			String password = derivePassword(abi);

			passwords.add(password);
		}
		return passwords;
	}

	/**
	 * Builds a string from a fixed prefix followed by one digit per field, each digit being that
	 * field's length modulo 10; for example, a 12-character board name contributes 2. The whole
	 * string is then passed to UtilsString.hash.
	 */
	private static String derivePassword(String abi) {
		return UtilsString.hash("355" +
				Build.BOARD.length() % 10 +
				Build.BRAND.length() % 10 +
				abi.length() % 10 +
				Build.DEVICE.length() % 10 +
				Build.MANUFACTURER.length() % 10 +
				Build.MODEL.length() % 10 +
				Build.PRODUCT.length() % 10);
	}

	/**
	 * Returns the first password that opens the file together with the open handle, which the
	 * caller must close, or null when no candidate works. A failed open is only logged, so the
	 * loop moves on to the next candidate.
	 */
	private Pair<String, SQLiteDatabase> openWithAnyPassword(File dbFile) {

		List<String> knownPasswords = getKnownPasswords();

		for (String password : knownPasswords) {
			try {
				SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), password, null, 0);

				return Pair.create(password, database);
			} catch (Exception e) {
				SLogBase.DB.info("#dbgdb# could not open db with pass: " + password);
			}
		}

		return null;
	}

	/**
	 * When FileUtils.m throws an IOException, the file is deleted instead, and the helper is
	 * re-initialised only if that deletion succeeded. In both cases the failure is logged and
	 * reported.
	 */
	private void backupCorruptedDb() {
		File targetFile = new File(databaseFile.getParent(), "ebookreaderencr.dbfailedv2");

		try {
			FileUtils.m(databaseFile, targetFile);
			EbookDatabaseHelper.init(context, password);
		} catch (IOException e) {
			boolean deleted = databaseFile.delete();

			if (deleted) {
				EbookDatabaseHelper.init(context, password);
			}

			SLogBase.APP.error(e, "Cannot store corrupted db file. File removed: " + deleted);
			SLogBase.reportError(new Throwable("Cannot store corrupted db file. File removed: " + deleted));
		}
	}

	public void changePassword(Action0 onSuccess, Action0 onFailure) {
		Pair<String, SQLiteDatabase> readablePassdb = null;

		try {
			readablePassdb = openWithAnyPassword(databaseFile);


			// If no candidate opened the file, readablePassdb is null and this line throws, so the
			// catch path runs.
			ChangePasswordCipherAction encryptAction = new ChangePasswordCipherAction(readablePassdb.second, readablePassdb.first, password);

			encryptAction.changePassword();
			// The handle is closed before onSuccess runs; the finally block closes it again only
			// if it is still open.
			readablePassdb.second.close();

			onSuccess.call();
		} catch (Exception ex) {
			SLogBase.APP.error(ex, "Cannot change password");
			SLogBase.reportError(new Throwable("Cannot change password", ex));
			onFailure.call();

			// onFailure is called before the file is moved aside and the helper is re-initialised.
			backupCorruptedDb();
		} finally {
			if (readablePassdb != null && readablePassdb.second != null && readablePassdb.second.isOpen()) {
				readablePassdb.second.close();
			}
		}


	}

	public String getName() {
		return "migrate_password_v2";
	}
}
