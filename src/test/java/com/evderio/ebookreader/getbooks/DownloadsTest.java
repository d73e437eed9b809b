/*
 * Drives the main screen under Robolectric to follow store books and imports through the download
 * machinery. It covers tapping a store book on the shelf, the downloads screen with its filters
 * and menu actions, the Wi-Fi only hold, and the notifications on the "downloads_id" channel.
 * setUp gives the account two store books and grants the notification permission. Each test then
 * starts MainActivity through AppStart, signing in when asked, and polls with AppStart.waitFor
 * until the screen shows the expected state. Helpers read what a user would see: shelf texts,
 * popup texts, the downloads list and the first non-summary download notification.
 */
package com.evderio.ebookreader.getbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.cloudmsg.NotificationService;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.models.Download;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Store books from the bookshelf's store section and the downloads screen, and their notifications. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final StandIns standIns = new StandIns();
    /**
     * Used for strings, the notification manager, the service queue and contract calls.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The account gets the two store books that the tests download, by the ids in
        // StandIns.BOOK and StandIns.EXPIRED_BOOK.
        StandIns.account(StandIns.BOOK, StandIns.EXPIRED_BOOK);
        EbookReaderPrefs.General.setFirstLaunchProcessed(true);
        // as the user allows in the system settings (the app does not ask)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void settle() {
        // Each test ends by letting AppStart settle the app's pending work.
        AppStart.settle();
    }

    /** The main screen; signed in, when asked. */
    private void start(boolean signIn) {
        controller = AppStart.toMain();
        main = controller.get();
        if (signIn) {
            // Without sign-in the shelf shows only local books, as
            // afterSignInTheLatestBooksDialogOffersTheBoughtBooksAndDownloadsThem checks before
            // signing in.
            StandIns.signIn(controller);
        }
    }

    private List<String> shelf() {
        return TestBooks.shelf(main);
    }

    /** Taps the store book on the shelf and picks download in its menu. */
    private void download(String title) {
        // The store book appears only once the store section has loaded, so the wait comes before
        // the tap.
        AppStart.waitFor("the store section", () -> shelf().contains(title));
        AppStart.click(main.findViewById(R.id.book_recycler), title);
        AppStart.clickInPopup("Download");
    }

    private boolean downloaded() {
        // True once the store book is saved as a book for the "ebookscom" provider.
        return BooksContract.findEbooksComBook(app, "ebookscom", StandIns.BOOK, true).isPresent();
    }

    /** The download's notification in the status bar (beside its group's summary), or null. */
    private Notification notification() {
        // Summary notifications share the channel, so the flag check keeps only a per-download
        // one; the first match is returned.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("downloads_id".equals(n.getChannelId()) && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void storeSectionBookDownloadsOnTapItsNotificationOpensItAndOffersCancelWhileRunning() throws Exception {
        // On Wi-Fi, so the download is not held back as in the Wi-Fi only tests.
        StandIns.network(true);
        start(true);
        AppStart.waitFor("the store section", () -> shelf().contains(app.getString(R.string.bookshelf_list_header_ebooks)));
        download("Café Stories");
        // Done means the title now sits after the "On this device" header and the notification's
        // content intent opens a service, not an activity.
        AppStart.waitFor("downloaded", () -> shelf().indexOf("Café Stories") > shelf().indexOf("On this device")
                && notification() != null && shadowOf(notification().contentIntent).isServiceIntent());
        // A finished download's notification is not ongoing, so it can be dismissed.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

        // The saved intent carries the Download model, which is reused below to rebuild a progress
        // notification with the same id, timestamp and node.
        Download model = (Download) shadowOf(notification().contentIntent).getSavedIntent().getSerializableExtra("notification-download");
        notification().contentIntent.send();
        // The tap leads to MainActivity and then to the reader with the downloaded book, whose
        // path holds the store id and "_Epub_"; the notification is gone afterward.
        AppStart.next(MainActivity.class, null);
        Intent reader = AppStart.started(ReaderActivity.class);
        assertTrue(Uri.decode(reader.getDataString()).contains("/books/" + StandIns.BOOK + "_Epub_"));
        assertNull(notification());

        // While it downloads: progress, and a cancel action that the download service gets.
        UtilNotification.buildNotification(main, new Download(model.baseData.notificationId, model.timestamp, "Café Stories", "42.00%",
                model.encodedCompositeNode).setProgress(42), UtilNotification.NotificationType.DOWNLOAD);
        // Built with progress 42, the notification is ongoing, reports 42 as its progress and
        // offers Cancel as its first action.
        Notification progress = notification();
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(42, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Cancel", progress.actions[0].title.toString());
        progress.actions[0].actionIntent.send();
        // Robolectric only records started services, so NotificationService is built from the
        // recorded intent and given one start command by hand.
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent[] cancel = new Intent[1];
        // Peeking leaves the intent queued; it must target GetBooksService with a CANCEL action
        // that lists only this download's node.
        AppStart.waitFor("the cancel", false, () -> (cancel[0] = shadowOf(app).peekNextStartedService()) != null);
        assertEquals(GetBooksService.class.getName(), cancel[0].getComponent().getClassName());
        assertEquals("CANCEL", String.valueOf(cancel[0].getSerializableExtra("key_action")));
        assertEquals(List.of(model.encodedCompositeNode), cancel[0].getStringArrayListExtra("CANCEL_LIST"));
    }

    @Test
    public void storeSectionFollowsTheShelfSortByTitle() {
        start(true);
        AppStart.waitFor("the store section", () -> shelf().containsAll(List.of("Café Stories", "An Expired Loan")));
        shadowOf(main).clickMenuItem(R.id.sorting_by_title);
        // The contains check guards the order check, because a missing title gives indexOf -1,
        // which would pass the comparison.
        AppStart.waitFor("sorted by title", () -> shelf().contains("An Expired Loan")
                && shelf().indexOf("An Expired Loan") < shelf().indexOf("Café Stories"));
    }

    @Test
    public void aQueuedStoreBookIsNotOfferedForDownloadAgain() {
        start(true);
        download("Café Stories");
        // before the download service has run
        AppStart.waitFor("the shelf", false, () -> shelf().contains("Café Stories"));
        AppStart.click(main.findViewById(R.id.book_recycler), "Café Stories");
        // The popup comes back empty.
        assertEquals(List.of(), popup()); // its only item, Download, is dropped
    }

    /** The texts of the window open on top (a popup menu). */
    private static List<String> popup() {
        AppStart.idle();
        // Reads WindowManagerGlobal's private mViews list by reflection and takes its last entry
        // as the window on top.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return AppStart.texts(windows.get(windows.size() - 1));
    }

    @Test
    public void searchOnTheShelfShowsTheStoreSuggestions() {
        start(true);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // Passing false types the query without submitting it; typing alone must bring the
        // suggestions.
        search.setQuery("stories", false);
        AppStart.waitFor("suggestions", () -> {
            List<String> shelf = shelf();
            int header = shelf.indexOf(app.getString(R.string.bookshelf_list_header_suggestions));
            // lastIndexOf finds the occurrence after the suggestions header, since the title may
            // also appear above it in the store section; the author "Ann Author" must be listed
            // there too.
            return header >= 0 && shelf.lastIndexOf("Café Stories") > header && shelf.lastIndexOf("Ann Author") > header;
        });
    }

    @Test
    public void wifiOnlyHoldsTheDownloadOffWifiAndItsNotificationRetriesOnWifi() throws Exception {
        start(true);
        // Without network(true) the download is held, and a snackbar shows the Wi-Fi only message.
        download("Café Stories");
        AppStart.waitFor("the Wi-Fi only message", () -> AppStart.texts(main.getWindow().getDecorView())
                .contains(app.getString(R.string.bookshelf_3g_connection_error_snackbar_text)));
        // Waits for a download notification that carries actions, which the failure notification
        // has.
        AppStart.waitFor("the failure notification", () -> notification() != null && notification().actions != null);
        Notification failed = notification();
        assertEquals("Café Stories", shadowOf(failed).getContentTitle());
        // Its single action is Redownload, and the book has not been saved.
        assertEquals(1, failed.actions.length);
        assertEquals(app.getString(R.string.notification_action_redownload), failed.actions[0].title.toString());
        assertFalse(downloaded());

        // Once on Wi-Fi, the Redownload action restarts the download and the book gets saved.
        StandIns.network(true);
        failed.actions[0].actionIntent.send();
        AppStart.waitFor("downloaded on Wi-Fi", () -> downloaded());
    }

    @Test
    public void theWifiOnlyMessageStaysWhenTheDeviceTurns() {
        start(true);
        download("Café Stories");
        String message = app.getString(R.string.bookshelf_3g_connection_error_snackbar_text);
        AppStart.waitFor("the Wi-Fi only message", () -> AppStart.texts(main.getWindow().getDecorView()).contains(message));
        // The change to landscape may recreate the activity, so main is read again from the
        // controller before looking for the message.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange().visible();
        main = controller.get();
        AppStart.waitFor("the message after turning", () -> AppStart.texts(main.getWindow().getDecorView()).contains(message));
    }

    private List<String> downloads() {
        return AppStart.texts(main.findViewById(R.id.recycler));
    }

    private void show(String filter) {
        // Opens the filter spinner by tapping the text of its current title, then picks the filter
        // from the opened list.
        AppStart.click(main.findViewById(R.id.inline_spinner), String.join("", AppStart.texts(main.findViewById(R.id.annotation_types_title))));
        AppStart.click(main.findViewById(R.id.inline_spinner), filter);
    }

    @Test
    public void downloadsScreenListsQueuedRunningFinishedAndFailedAndCancelsAllAndRetries() throws Exception {
        start(true);
        // One valid EPUB import completes and the text file fails as corrupted, so the screen
        // holds a completed row and a failed row beside the store downloads.
        TestBooks.pick(main, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false));
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "not a book");
        TestBooks.pick(main, notes);
        AppStart.settle();
        // store downloads as GetBooksService records them: one queued, one started
        long account = EbookReaderPrefs.Accounts.getAccountId();
        // getBooks returns an Rx stream; toList().toBlocking().single() collects all store books
        // on this thread.
        for (EbooksComBook book : EbooksComBookContract.getBooks(app).toList().toBlocking().single()) {
            DownloadsContract.schedule(app, account, "ebookscom", book.uniqueId.toKey());
            // Only the expired book's keys start with its id and a colon; it gets the notification
            // id, and the other book stays queued.
            if (book.uniqueId.toKey().startsWith(StandIns.EXPIRED_BOOK + ":")) {
                DownloadsContract.setNotificationId(app, book.uniqueId.toKey(), 7);
            }
        }

        main.findViewById(R.id.downloads).performClick();
        // Four rows: the two store downloads and the two imports, listed by title or file name.
        AppStart.waitFor("four downloads", () -> main.findViewById(R.id.recycler) != null
                && downloads().containsAll(List.of("Café Stories", "An Expired Loan", "river.epub", "notes.txt")));
        // On failure the message prints the rows; the corrupted error belongs to notes.txt.
        assertTrue(downloads().toString(), downloads().contains(app.getString(R.string.getbooks_error_corrupted)));
        // Each filter is checked both ways: a row it must keep and a row it must drop.
        show(app.getString(R.string.downloads_type_selector_active));
        AppStart.waitFor("active", () -> downloads().containsAll(List.of("Café Stories", "An Expired Loan")) && !downloads().contains("river.epub"));
        show(app.getString(R.string.downloads_type_selector_completed));
        AppStart.waitFor("completed", () -> downloads().contains("river.epub") && !downloads().contains("notes.txt"));
        show(app.getString(R.string.downloads_type_selector_error));
        AppStart.waitFor("failed", () -> downloads().contains("notes.txt") && !downloads().contains("Café Stories"));
        show(app.getString(R.string.downloads_type_selector_all));

        shadowOf(main).clickMenuItem(R.id.action_cancel_all);
        // After cancel all, no row may still show the pending text with "0 B".
        AppStart.waitFor("failed", () -> !downloads().contains(app.getString(R.string.downloads_state_active_text_pending, "0 B")));
        // the screen shown again reads the reasons stored with the downloads
        main.findViewById(R.id.bookshelf).performClick();
        AppStart.waitFor("bookshelf", () -> main.findViewById(R.id.book_recycler) != null);
        main.findViewById(R.id.downloads).performClick();
        // After reopening, exactly the two store downloads show the canceled reason.
        AppStart.waitFor("canceled", () -> main.findViewById(R.id.recycler) != null
                && downloads().stream().filter(app.getString(R.string.getbooks_error_canceled)::equals).count() == 2);

        StandIns.network(true);
        // On Wi-Fi, the Redownload menu action brings the store book down again.
        shadowOf(main).clickMenuItem(R.id.action_redownload);
        AppStart.waitFor("downloaded again", () -> downloaded());
    }

    @Test
    public void afterSignInTheLatestBooksDialogOffersTheBoughtBooksAndDownloadsThem() {
        StandIns.network(true);
        // Not signed in: the shelf has only the default book and no dialog is open.
        start(false);
        AppStart.waitFor("the shelf", () -> shelf().contains("The Reading Room"));
        assertNull(ShadowDialog.getLatestDialog());

        // Signing in opens the latest-books dialog with both bought books; its "all" button
        // downloads both.
        StandIns.signIn(controller);
        AppStart.waitFor("the latest books", () -> AppStart.dialogTexts().containsAll(List.of("Café Stories", "An Expired Loan")));
        ShadowDialog.getLatestDialog().findViewById(R.id.all).performClick();
        AppStart.waitFor("both downloaded", () -> downloaded()
                && BooksContract.findEbooksComBook(app, "ebookscom", StandIns.EXPIRED_BOOK, true).isPresent());
    }
}
