/*
 * Stand-in for FBReader's org.geometerplus.android.util.SQLiteUtil: binding and reading texts and
 * dates (milliseconds) with NULL for null.
 */
package org.geometerplus.android.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.Date;

/**
 * Null texts and dates bind as NULL, dates as epoch milliseconds; NULL reads back as null.
 */
public final class SQLiteUtil {

    private SQLiteUtil() {
    }

    public static void bindString(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    public static void bindDate(SQLiteStatement statement, int index, Date value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindLong(index, value.getTime());
        }
    }

    public static Date getDate(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }
}
