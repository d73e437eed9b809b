package com.evderio.ebookreader.getbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;


import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.TestRun;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.store.StandIns;
import com.evderio.ebookreader.ui.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Store books from the bookshelf's store section and the downloads screen (job 8). */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private String email;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
        email = StandIns.account("secret", StandIns.BOOK, StandIns.EXPIRED_BOOK);
        EbookReaderPrefs.General.setFirstLaunchProcessed(true);
        // as the user allows in the system settings (the app does not ask)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        TestRun.settle();
        StandIns.tearDown();
    }

    private List<String> shelf() {
        return TestRun.texts(main.findViewById(R.id.book_recycler));
    }

    /** Taps the store book on the shelf and picks download in its menu. */
    private void download(String title) {
        AppStart.waitFor("the store section", () -> shelf().contains(title));
        TestRun.click(main.findViewById(R.id.book_recycler), title);
        TestRun.clickInPopup("Download");
    }

    private boolean downloaded() {
        return BooksContract.findEbooksComBook(app, "ebookscom", StandIns.BOOK, true).isPresent();
    }

    /** The download notification of the book (its text is the book's title). */
    private Notification notification(String title) {
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void storeSectionBookDownloadsOnTapAndItsNotificationOpensIt() throws Exception {
        StandIns.signIn(email);
        StandIns.onWifi();
        main = TestRun.main();
        AppStart.waitFor("the store section", () -> shelf().contains(app.getString(R.string.bookshelf_list_header_ebooks)));
        download("Café Stories");
        AppStart.waitFor("downloaded", () -> shelf().indexOf("Café Stories") > shelf().indexOf("On this device")
                && notification("Café Stories") != null && shadowOf(notification("Café Stories").contentIntent).isServiceIntent());

        notification("Café Stories").contentIntent.send();
        TestRun.start(AppStart.started(MainActivity.class));
        Intent reader = AppStart.started(ReaderActivity.class);
        assertTrue(Uri.decode(reader.getDataString()).contains("/books/" + StandIns.BOOK + "_Epub_"));
    }

    @Test
    public void searchOnTheShelfShowsTheStoreSuggestions() {
        StandIns.signIn(email);
        main = TestRun.main();
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("stories", false);
        AppStart.waitFor("suggestions", () -> shelf().contains(app.getString(R.string.bookshelf_list_header_suggestions))
                && shelf().lastIndexOf("Café Stories") > shelf().indexOf(app.getString(R.string.bookshelf_list_header_suggestions)));
    }

    @Test
    public void wifiOnlyHoldsTheDownloadOffWifiAndItsNotificationRetriesOnWifi() throws Exception {
        StandIns.signIn(email);
        main = TestRun.main();
        download("Café Stories");
        AppStart.waitFor("the Wi-Fi only message", () -> TestRun.texts(main.getWindow().getDecorView())
                .contains(app.getString(R.string.bookshelf_3g_connection_error_snackbar_text)));
        AppStart.waitFor("the failure notification", () -> notification("Café Stories") != null
                && notification("Café Stories").actions != null);
        Notification failed = notification("Café Stories");
        assertEquals(app.getString(R.string.notification_action_redownload), failed.actions[0].title.toString());
        assertFalse(downloaded());

        StandIns.onWifi();
        failed.actions[0].actionIntent.send();
        AppStart.waitFor("downloaded on Wi-Fi", () -> downloaded());
    }

    private List<String> downloads() {
        return TestRun.texts(main.findViewById(R.id.recycler));
    }

    private void show(String filter) {
        TestRun.click(main.findViewById(R.id.inline_spinner), String.join("", TestRun.texts(main.findViewById(R.id.annotation_types_title))));
        TestRun.click(main.findViewById(R.id.inline_spinner), filter);
    }

    @Test
    public void downloadsScreenListsQueuedRunningFinishedAndFailedAndCancelsAllAndRetries() throws Exception {
        StandIns.signIn(email);
        main = TestRun.main();
        TestBooks.pick(main, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole"));
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "not a book");
        TestBooks.pick(main, notes);
        // store downloads as GetBooksService records them: one queued, one started
        long account = EbookReaderPrefs.Accounts.getAccountId();
        for (EbooksComBook book : EbooksComBookContract.getBooks(app).toList().toBlocking().single()) {
            DownloadsContract.schedule(app, account, "ebookscom", book.uniqueId.toKey());
            if (book.uniqueId.toKey().startsWith(StandIns.EXPIRED_BOOK + ":")) {
                DownloadsContract.setNotificationId(app, book.uniqueId.toKey(), 7);
            }
        }

        main.findViewById(R.id.downloads).performClick();
        AppStart.waitFor("four downloads", () -> main.findViewById(R.id.recycler) != null
                && downloads().containsAll(List.of("Café Stories", "An Expired Loan", "river.epub", "notes.txt")));
        assertTrue(downloads().toString(), downloads().contains(app.getString(R.string.getbooks_error_corrupted)));
        show(app.getString(R.string.downloads_type_selector_active));
        AppStart.waitFor("active", () -> downloads().containsAll(List.of("Café Stories", "An Expired Loan")) && !downloads().contains("river.epub"));
        show(app.getString(R.string.downloads_type_selector_completed));
        AppStart.waitFor("completed", () -> downloads().contains("river.epub") && !downloads().contains("notes.txt"));
        show(app.getString(R.string.downloads_type_selector_error));
        AppStart.waitFor("failed", () -> downloads().contains("notes.txt") && !downloads().contains("Café Stories"));
        show(app.getString(R.string.downloads_type_selector_all));

        shadowOf(main).clickMenuItem(R.id.action_cancel_all);
        AppStart.waitFor("failed", () -> !downloads().contains(app.getString(R.string.downloads_state_active_text_pending, "0 B")));
        // the screen shown again reads the reasons stored with the downloads
        main.findViewById(R.id.bookshelf).performClick();
        AppStart.waitFor("bookshelf", () -> main.findViewById(R.id.book_recycler) != null);
        main.findViewById(R.id.downloads).performClick();
        AppStart.waitFor("canceled", () -> main.findViewById(R.id.recycler) != null
                && downloads().stream().filter(app.getString(R.string.getbooks_error_canceled)::equals).count() == 2);

        StandIns.onWifi();
        shadowOf(main).clickMenuItem(R.id.action_redownload);
        AppStart.waitFor("downloaded again", () -> downloaded());
    }

    @Test
    public void afterSignInTheLatestBooksDialogOffersTheBoughtBooksAndDownloadsThem() {
        StandIns.onWifi();
        main = TestRun.main();
        AppStart.waitFor("the shelf", () -> shelf().contains("The Reading Room"));
        assertNull(ShadowDialog.getLatestDialog());

        main.findViewById(R.id.login).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // what the sign-in screen does before it closes: the session, then the account's books
        StandIns.signIn(email);
        EbooksComCommands.fetchBookshelf(app, EbookReaderPrefs.Accounts.getAccountId()).toBlocking().last();
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, null);
        AppStart.waitFor("the latest books", () -> ShadowDialog.getLatestDialog() != null && TestRun.texts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(List.of("Café Stories", "An Expired Loan")));
        ShadowDialog.getLatestDialog().findViewById(R.id.all).performClick();
        AppStart.waitFor("both downloaded", () -> downloaded()
                && BooksContract.findEbooksComBook(app, "ebookscom", StandIns.EXPIRED_BOOK, true).isPresent());
    }
}
