/*
 * Changes a SQLCipher database password. It first keys the open handle with the old password, then
 * rekeys it to the new one.
 */
package com.evderio.ebookreader.db;

import java.util.Locale;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ChangePasswordV1CipherAction implements CipherAction
{
    private String oldPassword;
    private String newPassword;
    private SQLiteDatabase db;

    public ChangePasswordV1CipherAction(SQLiteDatabase db, String oldPassword, String newPassword)
    {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.db = db;
    }

    public void perform()
    {
        // The key must be set before rekey, because rekey re-encrypts the data under the new
        // password. That needs the current key to read the data.
        db.rawExecSQL(String.format(Locale.ENGLISH, "PRAGMA key = '%s';", escape(oldPassword)));
        db.rawExecSQL(String.format(Locale.ENGLISH, "PRAGMA rekey = '%s';", escape(newPassword)));
    }

    // Doubles single quotes so the password stays inside the SQL string literal
    private static String escape(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }
}
