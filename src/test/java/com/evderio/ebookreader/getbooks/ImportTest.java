/*
 * Imports an EPUB and a PDF through the main screen's document picker and checks the rows that
 * land in the books table. Each imported file must be stored in app storage with a non-empty
 * cover. Reading a book's title and cover must not leave that file open. openFiles lists this
 * process's open files through Linux's /proc/self/fd, so the test can compare them with each
 * book's canonical path.
 */
package com.evderio.ebookreader.getbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.ui.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void settle() {
        AppStart.settle();
    }

    @Test
    public void importsEpubAndPdfPickedInTheDocumentPicker() throws Exception {
        MainActivity activity = AppStart.toMain().get();
        // Both files are created in the temporary folder with a title and an author, which the
        // shelf then shows.
        TestBooks.pick(activity, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false),
                TestBooks.pdf(folder.newFile("stone.pdf"), "Stone Letters", "Ben Dorr", null));
        AppStart.waitFor("imported books on the shelf", () -> TestBooks.shelf(activity)
                .containsAll(Arrays.asList("The River Path", "Ann Cole", "Stone Letters", "Ben Dorr")));
        // The default book is excluded by title, and the rest is sorted by title.
        try (Cursor c = activity.getContentResolver().query(BooksContract.CONTENT_URI,
                new String[] {"title", "file_path", "cover_path", "type"}, "title <> ?", new String[] {"The Reading Room"}, "title")) {
            while (c.moveToNext()) {
                // Each stored path must lie in app storage and point to a non-empty file, separate
                // from the picked original.
                assertTrue(EbookReaderPaths.isBookPathInAppStorage(activity, c.getString(1)));
                assertTrue(new File(c.getString(1)).length() > 0);
                assertTrue(new File(c.getString(2)).length() > 0);
                // Reading the book's title and cover leaves no file of it open.
                assertFalse(openFiles().contains(new File(c.getString(1)).getCanonicalPath()));
            }
            // Exactly the two imports remain after excluding the default book.
            assertEquals(2, c.getCount());
        }
    }

    /** The files this process holds open (Linux). */
    private static List<String> openFiles() throws IOException {
        List<String> names = new ArrayList<>();
        // Each entry here is a link to the file behind one descriptor; it is resolved so it can be
        // compared with the canonical book path.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    // A descriptor closed after being listed makes readSymbolicLink throw, and it
                    // is skipped.
                    names.add(Files.readSymbolicLink(descriptor).toString());
                } catch (IOException closed) {
                    // closed while listed
                }
            }
        }
        return names;
    }
}
