/*
 * Tests how the app handles books whose files sit outside app storage, driving real activities
 * under Robolectric through the AppStart and TestBooks helpers. Each test first puts a book on the
 * shelf, either by viewing a file from the temporary folder or by picking files into the main
 * screen. It then moves the file, relaunches the app or opens settings, and answers each dialog
 * and document picker the app shows in turn. Results are judged by whether the stored book path
 * now lies in app storage, by dialog texts, or by the files written to an export folder.
 * AppStart.settle runs after every test, whether it passes or fails.
 */
package com.evderio.ebookreader.getbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.settings.SettingsActivity;
import com.evderio.ebookreader.startup.SplashActivity;
import com.evderio.ebookreader.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Books kept outside app storage: located again, migrated in, recovered and exported. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
    /**
     * Gives each test its own fresh directory, deleted afterwards, so books made here start
     * outside the app's storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The Robolectric application, used to build intents and to read string resources for
     * comparison with dialog texts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void settle() {
        AppStart.settle();
    }

    /** A book opened from a file: link keeps its file where it is, outside app storage. */
    private MainActivity openOutside(File file) {
        // An ACTION_VIEW intent with a file URI aimed at SplashActivity, as when another app hands
        // over a book; the splash then moves on to MainActivity, and the reader is expected to
        // start.
        AppStart.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(app, SplashActivity.class));
        MainActivity main = AppStart.next(MainActivity.class, null).get();
        AppStart.started(ReaderActivity.class);
        return main;
    }

    private static String dialog() {
        // Joins the texts of the shown dialogs with "|"; the tests use this both as the text
        // searched and as the assertion message, so a failure prints what was on screen.
        return String.join("|", AppStart.dialogTexts());
    }

    /** Answers the document picker the activity started with the file. */
    private static void pickDocument(Activity activity, File file) {
        // The next activity started for a result must be the document picker; the reply carries a
        // document URI for the file, as a real picker would return.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestBooks.document(file)));
    }

    @Test
    public void bookWhoseFileWentMissingIsLocatedThroughThePickerAndOpens() throws Exception {
        // The file is moved after the book is on the shelf, so the stored path no longer finds it.
        File file = TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false);
        MainActivity main = openOutside(file);
        File moved = new File(folder.newFolder("elsewhere"), "river.epub");
        Files.move(file.toPath(), moved.toPath());

        // The shelf fills in over time, so the title is waited for before it is clicked.
        AppStart.waitFor("the shelf", () -> TestBooks.shelf(main).contains("The River Path"));
        AppStart.click(main.findViewById(R.id.book_recycler), "The River Path");
        // A book whose file is missing asks to be located instead of opening.
        assertTrue(dialog(), dialog().contains(app.getString(R.string.title_locate_book)));
        AppStart.positive();
        pickDocument(main, moved);
        // After the pick, a second dialog confirms using the chosen file.
        assertTrue(dialog(), dialog().contains(app.getString(R.string.btn_locate_book_use)));
        AppStart.positive();

        Intent reader = AppStart.started(ReaderActivity.class);
        // The reader's data string is URI-encoded, hence the decode; both it and the shelf record
        // must now point into app storage.
        assertTrue(EbookReaderPaths.isBookPathInAppStorage(app, Uri.decode(reader.getDataString())));
        assertTrue(EbookReaderPaths.isBookPathInAppStorage(app, TestBooks.book("The River Path").filePath));
    }

    @Test
    public void bookOutsideAppStorageIsMigratedInWhenTheAppStarts() throws Exception {
        openOutside(TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false));
        // Only a new launch from the launcher; the migration runs on its own, so the test waits
        // for the stored path to change.
        AppStart.start(AppStart.launcherIntent());
        AppStart.waitFor("the book migrated", () -> EbookReaderPaths.isBookPathInAppStorage(app, TestBooks.book("The River Path").filePath));
        // A non-empty file at the new path shows the content came along, not just the path record.
        assertTrue(new File(TestBooks.book("The River Path").filePath).length() > 0);
    }

    private ActivityController<SettingsActivity> settings(MainActivity main) {
        // The settings section of MainActivity starts SettingsActivity, which is taken as the next
        // activity.
        main.findViewById(R.id.section_settings).performClick();
        return AppStart.next(SettingsActivity.class, null);
    }

    @Test
    public void settingsRecoverBooksLocatesTheMissingFiles() throws Exception {
        File file = TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false);
        MainActivity main = openOutside(file);
        File moved = new File(folder.newFolder("elsewhere"), "river.epub");
        Files.move(file.toPath(), moved.toPath());

        SettingsActivity settings = settings(main).get();
        // The preference is found by its title text in the settings window.
        AppStart.click(settings.getWindow().getDecorView(), app.getString(R.string.pref_recover_books));
        // The scan reports how many books need locating; with one moved file the count formatted
        // in is 1.
        AppStart.waitFor("the scan", () -> dialog().contains(app.getString(R.string.message_recover_books_need_locating, 1)));
        AppStart.positive();
        assertTrue(dialog(), dialog().contains("The River Path"));
        // This dialog lists the missing titles; its positive button opens the picker.
        AppStart.positive();
        pickDocument(settings, moved);
        // One more confirm after the pick; the copy then runs and ends in the done message.
        AppStart.positive();
        AppStart.waitFor("the book copied in", () -> dialog().contains(app.getString(R.string.message_recover_books_done)));
        assertTrue(EbookReaderPaths.isBookPathInAppStorage(app, TestBooks.book("The River Path").filePath));
    }

    @Test
    public void settingsExportBooksCopiesTheImportedBooksToTheChosenFolder() throws Exception {
        MainActivity main = AppStart.toMain().get();
        // Two imported books, so both the confirmation and the done message carry the count 2.
        TestBooks.pick(main, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false),
                TestBooks.pdf(folder.newFile("stone.pdf"), "Stone Letters", "Ben Dorr", null));
        File target = folder.newFolder("export");

        ActivityController<SettingsActivity> settings = settings(main);
        AppStart.click(settings.get().getWindow().getDecorView(), app.getString(R.string.pref_export_books));
        assertTrue(dialog(), dialog().contains(app.getString(R.string.message_export_books_confirm, 2)));
        AppStart.positive();
        ShadowActivity.IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
        // OPEN_DOCUMENT_TREE: the user chooses a folder, not a file.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The result arrives while settings is paused and it resumes afterwards, as when the
        // system picker covers it and returns.
        settings.pause();
        shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestBooks.tree(target)));
        settings.resume();
        AppStart.waitFor("the export", () -> dialog().contains(app.getString(R.string.message_export_books_done, 2)));
        // Exported files keep the names of the imported files.
        assertTrue(new File(target, "river.epub").length() > 0);
        assertTrue(new File(target, "stone.pdf").length() > 0);
    }

    @Test
    public void settingsExportBooksKeepsSameNamedBooksApartAndFindsBothPresentOnTheNextRun() throws Exception {
        MainActivity main = AppStart.toMain().get();
        // Both export as "river.epub" (the doubled extension is dropped); the files differ in size.
        TestBooks.pick(main, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false),
                TestBooks.epub(folder.newFile("river.epub.epub"), "River Notes", "Ann Cole", null, true));
        File target = folder.newFolder("export");

        ActivityController<SettingsActivity> settings = settings(main);
        // Two exports into the same folder: the first writes both files, the second must find them
        // already there.
        for (int run = 1; run <= 2; run++) {
            AppStart.click(settings.get().getWindow().getDecorView(), app.getString(R.string.pref_export_books));
            assertTrue(dialog(), dialog().contains(app.getString(R.string.message_export_books_confirm, 2)));
            AppStart.positive();
            ShadowActivity.IntentForResult picker = shadowOf(settings.get()).getNextStartedActivityForResult();
            settings.pause();
            shadowOf(settings.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(TestBooks.tree(target)));
            settings.resume();
            AppStart.waitFor("export run " + run, () -> dialog().contains(app.getString(R.string.message_export_books_done, 2)));
            // Marks the files of the first run: a file written again by the second run loses the mark.
            for (File exported : run == 1 ? target.listFiles() : new File[0]) {
                // Sets the modification time to 0, the epoch, as a mark that a later write would
                // replace.
                exported.setLastModified(0);
            }
        }
        // The clash is settled by putting The River Path's book id before the extension; an id of
        // 7, for example, gives "river (7).epub".
        String renamed = "river (" + TestBooks.book("The River Path").id + ").epub";
        // Exactly two files: the second run added no third copy.
        assertEquals(Set.of("river.epub", renamed), Set.of(target.list()));
        for (File exported : target.listFiles()) {
            // Every file keeps the first run's mark of 0, so the second run wrote neither one
            // again.
            assertEquals(exported.getName() + " written again", 0, exported.lastModified());
        }
    }
}
