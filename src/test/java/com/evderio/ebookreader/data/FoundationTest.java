/*
 * Tests the helpers beneath the screens one at a time. The first test checks the sign-in screens'
 * device-date check against an NTP answer. Others check which paths count as app book storage and
 * the per-book and import working folders. The last runs UtilsDb's SQL builders on a real
 * SQLCipher database and reads the results back with IterableCursor. Each test stands alone on the
 * Robolectric application context.
 */
package com.evderio.ebookreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.NtpStandIn;
import com.evderio.ebookreader.backend.EbooksComBaseFragment;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.UtilsDb.SqlConstraints;
import com.evderio.ebookreader.utils.cpao.BaseDatabaseHelper;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import java8.util.stream.Collectors;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The utilities that the screens rest on: the NTP date gate, book paths, SQL building and cursors. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The date check of the sign-in and registration screens. */
    public static class DateGate extends EbooksComBaseFragment {
        /**
         * Wraps isDeviceDateValid, inherited from the base fragment, so the test can call it
         * without showing any screen.
         */
        boolean passes() {
            return isDeviceDateValid();
        }
    }

    /** (The date that NTP agrees with passes in every sign-in, StandIns.signIn.) */
    @Test
    public void signInDateGateStopsADeviceDateThatNtpContradicts() throws IOException {
        // The argument is two days in milliseconds, 172800000; per the test's name, the NTP answer
        // then contradicts the device date. try-with-resources closes the responder even when the
        // assertion fails.
        try (NtpStandIn ntp = NtpStandIn.start(TimeUnit.DAYS.toMillis(2))) {
            assertFalse(new DateGate().passes());
        }
    }

    @Test
    public void bookPathsCountAsAppStorageOnlyInsideItsFolders() {
        File files = context.getFilesDir();
        assertTrue(EbookReaderPaths.isBookPathInAppStorage(context, new File(EbookReaderPaths.getBooksDir(context), "a.epub").getPath()));
        assertTrue(EbookReaderPaths.isBookPathInAppStorage(context, new File(files, "books/a.epub").getPath()));
        assertTrue(EbookReaderPaths.isBookPathInAppStorage(context, new File(context.getCacheDir(), "a.pdf").getPath()));
        // A sibling folder whose path merely begins with the files folder's path is rejected, so a
        // plain prefix match would not pass this test.
        assertFalse(EbookReaderPaths.isBookPathInAppStorage(context, files.getPath() + "2/a.epub"));
        // Rejected even though the string begins with the files path, because the ".." segments
        // climb out of it.
        assertFalse(EbookReaderPaths.isBookPathInAppStorage(context, new File(files, "../../a.epub").getPath()));
        assertFalse(EbookReaderPaths.isBookPathInAppStorage(context, "/sdcard/Download/a.epub"));
        // null input is accepted and answered with false instead of an exception.
        assertFalse(EbookReaderPaths.isBookPathInAppStorage(context, null));
    }

    @Test
    public void workingFoldersAreMadeAndCleanedOnlyWhenAsked() throws IOException {
        File bookDir = EbookReaderPaths.getBookDir(context, 42);
        // Book working folders sit under files/tmp/books, followed by the book's id.
        assertEquals(new File(context.getFilesDir(), "tmp/books/42"), bookDir);
        assertTrue(new File(bookDir, "chapter.html").createNewFile());
        // A second call returns the same folder and keeps what it holds.
        assertTrue(new File(EbookReaderPaths.getBookDir(context, 42), "chapter.html").exists());

        File importDir = EbookReaderPaths.getImportDir(context, "shelf", false);
        assertTrue(new File(importDir, "part/a.epub").getParentFile().mkdirs());
        // false leaves existing content in place; true empties the folder before returning it, so
        // the count drops from 1 to 0.
        assertEquals(1, EbookReaderPaths.getImportDir(context, "shelf", false).list().length);
        assertEquals(0, EbookReaderPaths.getImportDir(context, "shelf", true).list().length);
    }

    @Test
    public void utilsDbBuildsTablesViewsAndQueriesThatSqliteRuns() {
        // A database named utils.db opened with a passphrase; the anonymous subclass supplies an
        // onUpgrade that does nothing.
        SQLiteDatabase db = new BaseDatabaseHelper(context, "utils.db", 1, "secret") {
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        // name is unique, which the duplicate insert below relies on, and shelf defaults to 7,
        // which row c takes.
        UtilsDb.createTable(db, "Items",
                UtilsDb.newColumnWithConstraint("_id", " INTEGER", SqlConstraints.primaryKeyAutoIncrement()),
                UtilsDb.newColumnWithConstraints("name", " TEXT", SqlConstraints.notNull(), SqlConstraints.unique()),
                UtilsDb.newColumnWithConstraint("shelf", " INTEGER", SqlConstraints.defaultInt(7)));
        // defaultText takes the SQL literal with its quotes, so every row reads back book in kind.
        UtilsDb.addColumn(db, "Items", UtilsDb.newColumnWithConstraint("kind", " TEXT", SqlConstraints.defaultText("'book'")));
        assertTrue(UtilsDb.tableExists(db, "Items"));
        assertFalse(UtilsDb.tableExists(db, "Shelves"));

        for (String name : new String[] {"a", "b", "c"}) {
            ContentValues values = UtilsDb.contentValues().putString("name", name).build();
            // c gets no shelf and so takes the default 7, leaving shelf 1 with two rows.
            if (!name.equals("c")) values.put("shelf", 1);
            assertTrue(db.insert("Items", null, values) > 0);
        }
        // The database's insert reports the unique violation on name as -1 instead of throwing.
        assertEquals(-1, db.insert("Items", null, UtilsDb.contentValues().putString("name", "a").build()));

        // Groups rows by shelf and keeps groups with more than one row. Shelf 1 has a and b, shelf
        // 7 only c, so exactly one row, shelf 1 with n 2, comes back.
        UtilsDb.createView(db, "Shelves", UtilsDb.select("shelf", UtilsDb.aliasColumn(UtilsDb.SqlFunctions.count("_id"), "n"))
                .from("Items").groupBy("shelf").having("n > 1"));
        Cursor shelves = db.rawQuery("SELECT * FROM Shelves", null);
        assertTrue(IterableCursor.checkSingleRow(shelves, false));
        assertEquals(1, IterableCursor.getInt(shelves, "shelf"));
        assertEquals(2, IterableCursor.getInt(shelves, "n"));
        shelves.close();

        Cursor cursor = db.query("Items", null, "name IN (" + UtilsDb.placeholders(2) + ")", new String[] {"a", "c"}, null, null, "name");
        // Rows are ordered by name, and the cursor is expected to close itself once the stream is
        // consumed, as the next assertion checks.
        assertEquals("a 1 book, c 7 book", IterableCursor.wrap(cursor).stream()
                .map(row -> row.getString("name") + " " + row.getInt("shelf") + " " + row.getString("kind"))
                .collect(Collectors.joining(", ")));
        assertTrue(cursor.isClosed());

        // With three rows, mapOptional yields nothing, while mapFirst below yields the first row,
        // a.
        assertFalse(IterableCursor.wrap(db.query("Items", null, null, null, null, null, "name")).mapOptional(row -> row.getString("name")).isPresent());
        assertEquals("a", IterableCursor.wrap(db.query("Items", null, null, null, null, null, "name")).mapFirst(row -> row.getString("name")).get());
        // No row has shelf 3, so the stream is empty; idArgs builds the selection argument array
        // for the id.
        assertEquals(0, IterableCursor.wrap(db.query("Items", null, "shelf=?", UtilsDb.idArgs(3), null, null, null)).stream().count());
    }
}
