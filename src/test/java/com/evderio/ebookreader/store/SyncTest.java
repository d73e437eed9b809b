package com.evderio.ebookreader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.db.contracts.AnnotationsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Annotation;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.ReadingState;
import com.evderio.ebookreader.readers.Readers;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.models.ReaderBookState;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.sync.Endpoints;
import com.evderio.ebookreader.sync.ServiceGenerator;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.sync.db.SyncAnnotationsContract;
import com.evderio.ebookreader.sync.models.sync.AnnotationRequest;
import com.evderio.ebookreader.sync.models.sync.BookRequest;
import com.evderio.ebookreader.sync.models.sync.BookResponse;
import com.evderio.ebookreader.sync.models.sync.SyncRequest;
import com.evderio.ebookreader.ui.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Annotation and reading-place sync: a store book is opened in the reader as the main
 * screen opens it, and the reader's calls of its app plugin (annotation listener, state listener)
 * drive SyncCommands against the stand-in's POST v1/sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final StandIns standIns = new StandIns();
    private final Application app = RuntimeEnvironment.getApplication();
    private ReaderActivity reader;
    private AppPlugin plugin;
    private Book book;
    private Intent open;

    @Before
    public void openTheBookInTheReader() throws Exception {
        StandIns.account(StandIns.PDF_BOOK);
        StandIns.network(true);
        ActivityController<MainActivity> main = AppStart.toMain();
        StandIns.signIn(main);
        book = StandIns.download(main.get(), StandIns.PDF_BOOK);
        MainActivity.startWithBook(main.get(), book.id);
        main.newIntent(AppStart.started(MainActivity.class));
        open = AppStart.started(ReaderActivity.class);
        reader = Robolectric.buildActivity(ReaderActivity.class, open).get();
        plugin = Readers.getAppPlugin(open.getExtras());
        plugin.onAttachReader(reader);
    }

    @Test
    public void annotationsAndTheReadingPlaceReachAnotherDevice() {
        long note = annotate("A note");
        plugin.saveCursorPosition(reader, PositionTextCursor.parse("3,7,2"));
        readerCalls(() -> plugin.getStateListener().onPageChanged(reader, 1));
        assertFalse(SyncAnnotationsContract.isCreated(app, note));

        // The second device: the same account and book, without this device's note and place.
        AnnotationsContract.deleteAnnotation(app, note);
        SyncAnnotationsContract.deleteAnnotation(app, note);
        ReadingState state = readingState();
        state.location = "";
        state.version = 0;
        BooksContract.saveReadingState(app, state);
        pause();

        try (Cursor c = AnnotationsContract.queryByBook(app, book.id)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            Annotation received = AnnotationsContract.fromCursor(c);
            assertEquals("A note", received.note);
            assertEquals(Annotation.Type.BOOKMARK, received.type);
        }
        assertEquals("3,7,2", readingState().location);
    }

    @Test
    public void thePlaceLeftStaysAndReachesTheServer() {
        leave("4,2");
        assertEquals("4,2", readingState().location);
        assertEquals("4,2", onTheServer().getReadingPlace());

        // A note that another device added since does not outrank the place left next.
        onTheServer(new AnnotationRequest(null, 1L, "add", "B", "1", "", "Elsewhere", "1,2", 7));
        leave("6,1");
        assertEquals("6,1", readingState().location);
        assertEquals("6,1", onTheServer().getReadingPlace());
    }

    @Test
    public void anotherDevicesNewerPlaceMovesTheReaderOpenedAgainAndStays() {
        leave("1,0,0,1000");
        // Another device that has seen this place moves to the last page; the book is opened here
        // again, the sync at opening brings that place, and the reader is left at once.
        onTheServer(readingState().version, "3,0,0,1000");
        ActivityController<ReaderActivity> opened = AppStart.start(open);
        PdfReaderView view = (PdfReaderView) opened.get().getReaderController().reader.getReadingView();
        AppStart.waitFor("the newer place shown", () -> view.getDisplayedViewIndex() == 3);
        readerCalls(opened::pause);
        assertTrue(readingState().location.startsWith("3,0,"));
        assertEquals(readingState().location, onTheServer().getReadingPlace());
    }

    @Test
    public void syncOffOrWifiOnlyWithoutWifiSendsNothing() {
        long note = annotate("Not yet");
        EbookReaderPrefs.Sync.setSyncEnabled(false);
        pause();
        EbookReaderPrefs.Sync.setSyncEnabled(true);
        StandIns.network(false);
        pause();
        assertTrue(SyncAnnotationsContract.isCreated(app, note));
        assertEquals(0, onTheServer().getAnnotations().getAdded().size());

        EbookReaderPrefs.Sync.setSyncWifiOnly(false);
        pause();
        assertFalse(SyncAnnotationsContract.isCreated(app, note));
        assertEquals(1, onTheServer().getAnnotations().getAdded().size());
    }

    @Test
    public void aServerErrorLeavesLocalDataAsItWas() {
        long note = annotate("Kept");
        plugin.saveCursorPosition(reader, PositionTextCursor.parse("5,1"));
        StandIns.store().setSyncDown(true);
        pause();
        assertTrue(SyncAnnotationsContract.isCreated(app, note));
        assertEquals("5,1", readingState().location);
        assertEquals(0, readingState().version);
    }

    private long annotate(String text) {
        ReaderAnnotation annotation = new ReaderAnnotation();
        annotation.type = ReaderAnnotation.Type.NOTE;
        annotation.text = text;
        annotation.position = PositionTextCursor.parse("1,2");
        annotation.markCreated();
        return plugin.getAnnotationListener().addAnnotation(reader, annotation);
    }

    private void pause() {
        readerCalls(() -> plugin.getStateListener().onReaderPaused(reader));
    }

    /** Leaving the reader at the place: it saves the book's state, then is paused. */
    private void leave(String place) {
        ReaderBookState state = new ReaderBookState();
        state.position = PositionTextCursor.parse(place);
        plugin.saveBookState(reader, state);
        pause();
    }

    /** A call of the reader; the sync it starts runs to its end (its I/O scheduler made immediate). */
    private void readerCalls(Runnable call) {
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        try {
            call.run();
        } finally {
            RxJavaHooks.reset();
        }
        AppStart.idle();
    }

    private ReadingState readingState() {
        return BooksContract.getOrCreateReadingState(app, book.id, Session.getInfo().localId);
    }

    /** What a third device that has seen nothing receives for the book, when it sends the changes. */
    private BookResponse onTheServer(AnnotationRequest... changes) {
        return onTheServer(0, "", changes);
    }

    /** What another device that has seen the version receives, when it sends the place and the changes. */
    private BookResponse onTheServer(int version, String place, AnnotationRequest... changes) {
        BookRequest request = new BookRequest(StandIns.PDF_BOOK, Arrays.asList(changes), version, place, book.type.name());
        return ServiceGenerator.createService(Endpoints.class)
                .sync(new SyncRequest(Session.getInfo().userId, Collections.singletonList(request)))
                .toBlocking().single().getResponse().getBooks().get(0);
    }
}
