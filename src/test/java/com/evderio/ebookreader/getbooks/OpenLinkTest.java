/*
 * Hands VIEW intents to SplashActivity and checks where each link ends. File, content and http
 * links are imported and opened in ReaderActivity. Store links download the bought book for the
 * signed-in account, or show a mismatch dialog for another account. A file that is neither EPUB
 * nor PDF shows the corrupted-book dialog, whose positive button leads to the bookshelf.
 * opensInTheReader follows SplashActivity, then MainActivity, then ReaderActivity, and matches the
 * reader's decoded data against a path pattern.
 */
package com.evderio.ebookreader.getbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.startup.SplashActivity;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Books handed to SplashActivity as VIEW links. */
@RunWith(RobolectricTestRunner.class)
public class OpenLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final StandIns standIns = new StandIns();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void settle() {
        AppStart.settle();
    }

    private ActivityController<SplashActivity> view(Uri link) {
        // setClass sends the intent straight to SplashActivity;
        // webLinkIsDownloadedUnwrappedAndOpened checks separately that the package manager
        // resolves such links there.
        return AppStart.start(new Intent(Intent.ACTION_VIEW, link).setClass(app, SplashActivity.class));
    }

    /** SplashActivity imports the link, then MainActivity opens the book (path matching file) in the reader. */
    private void opensInTheReader(Uri link, String file) {
        view(link);
        AppStart.next(MainActivity.class, null);
        Intent reader = AppStart.started(ReaderActivity.class);
        // file is a regular expression matched against the end of the decoded data, so callers
        // escape the dot.
        assertTrue(reader.getData().toString(), Uri.decode(reader.getDataString()).matches(".*" + file));
    }

    /** Waits for a dialog with the message. */
    private void dialog(int message) {
        AppStart.waitFor(app.getString(message), () -> AppStart.dialogTexts().contains(app.getString(message)));
    }

    @Test
    public void fileLinkOpensTheBook() throws Exception {
        opensInTheReader(Uri.fromFile(TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false)), "/river\\.epub");
    }

    @Test
    public void contentLinkOpensTheBook() throws Exception {
        // A content link built by TestBooks.document for a PDF in the temporary folder.
        opensInTheReader(TestBooks.document(TestBooks.pdf(folder.newFile("stone.pdf"), "Stone Letters", "Ben Dorr", null)), "/stone\\.pdf");
    }

    @Test
    public void webLinkIsDownloadedUnwrappedAndOpened() throws Exception {
        byte[] book = Files.readAllBytes(TestBooks.epub(folder.newFile("web.epub"), "Web Pages", "Ann Cole", null, false).toPath());
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served, sending the EPUB bytes with their length.
        server.createContext("/books/web.epub.ebr", exchange -> {
            exchange.sendResponseHeaders(200, book.length);
            exchange.getResponseBody().write(book);
            exchange.close();
        });
        server.start();
        try {
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/books/web.epub.ebr");
            // as another app hands the link over: the package manager names the activity that takes it
            ResolveInfo info = app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, link), 0);
            // The app's intent filter must route this http link to SplashActivity.
            assertEquals(SplashActivity.class.getName(), info == null ? null : info.activityInfo.name);
            // The link ends in ".epub.ebr", but the opened file is "web.epub".
            opensInTheReader(link, "/Books/web\\.epub");
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    /** Signed in on the main screen (whose drawer registers the store's books), on Wi-Fi. */
    private long signedIn() throws Exception {
        // One store book, first launch done, Wi-Fi on, then sign-in from the main screen; the
        // returned user id is used to build store links.
        StandIns.account(StandIns.BOOK);
        EbookReaderPrefs.General.setFirstLaunchProcessed(true);
        StandIns.network(true);
        StandIns.signIn(AppStart.toMain());
        return Session.getSessionInfo().get().userId;
    }

    @Test
    public void storeLinkDownloadsTheBoughtBookAndOpensIt() throws Exception {
        long user = signedIn();
        // The link names the book and this user; the opened path holds the store id, "_Epub_" and
        // digits.
        opensInTheReader(Uri.parse("ebs://" + StandIns.BOOK + "/book/download-" + user), "/books/" + StandIns.BOOK + "_Epub_\\d+");
    }

    @Test
    public void storeLinkOfAnotherAccountEndsInTheMismatchMessage() throws Exception {
        long user = signedIn();
        // The link names the next user id instead of the signed-in one.
        view(Uri.parse("ebooks://" + StandIns.BOOK + "/book/download-" + (user + 1)));
        dialog(R.string.import_account_mismatch_message);
    }

    @Test
    public void fileThatIsNeitherEpubNorPdfFailsWithTheCorruptBookMessageThatLeadsToTheBookshelf() throws Exception {
        File notes = folder.newFile("notes.txt");
        Files.writeString(notes.toPath(), "just notes");
        ActivityController<SplashActivity> splash = view(Uri.fromFile(notes));
        dialog(R.string.import_books_corrupted_message);
        // The positive button finishes SplashActivity and opens MainActivity on the bookshelf
        // section.
        AppStart.positive();
        ActivityController<MainActivity> main = AppStart.next(MainActivity.class, splash);
        assertTrue(splash.get().isDestroyed());
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.section_container) instanceof BookshelfFragment);
    }
}
