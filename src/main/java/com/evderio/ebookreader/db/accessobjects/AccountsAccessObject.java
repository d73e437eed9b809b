/*
 * Defines the Accounts table served at the accounts content URI. Creation builds the table, a
 * unique index and one seeded row, and upgrade adds recent_book_id to databases older than version
 * 2.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.db.contracts.AccountsContract;
import com.evderio.ebookreader.db.models.Account;
import com.evderio.ebookreader.db.models.Cloud;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class AccountsAccessObject extends SimpleContentProviderAccessObject {
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/accounts");

	public AccountsAccessObject() {
		super("Accounts", "accounts", "vnd.com.ebooks.ebookreader.cursor.dir/accounts");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		UtilsDb.createTable(db, "Accounts",
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKeyAutoIncrement()),
				UtilsDb.newColumn("cloud_id", " INTEGER"),
				UtilsDb.newColumn("cloud_user_id", " TEXT"),
				UtilsDb.newColumn("cloud_user_name", " TEXT"),
				UtilsDb.newColumn("authorized", " INTEGER"),
				UtilsDb.newColumnWithConstraint("ar_synced", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)),
				UtilsDb.newColumnWithConstraint("recent_book_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.SET_NULL, "Books"))
		);

		// Unique over cloud_id and cloud_user_id, so a second account with the same pair fails to
		// insert.
		UtilsDb.createIndex(db,
				"Accounts_unique",
				true,
				"Accounts",
				"cloud_id",
				"cloud_user_id"
		);

		// Seeds one account row at creation; upgrades never add it.
		db.insert("Accounts", null, AccountsContract.toContentValues(new Account(Cloud.device, "device", "device", true)));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Fresh databases get this column from onCreate, so only files below version 2 need it;
		// SET_NULL clears it when the book row is deleted.
		if (oldVersion < 2) {
			UtilsDb.addColumn(db, "Accounts",
					UtilsDb.newColumnWithConstraint("recent_book_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.SET_NULL, "Books"))
			);
		}
	}

}
