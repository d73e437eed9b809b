/*
 * Tests ReaderActivity on the sample PDF from TestBooks under Robolectric: annotations and their
 * Markdown export, the book and note share intents, the place left to return to after a link, the
 * first-open guide, the saved reading place, reader settings, rotation and a corrupt file. Tests
 * move the reader by calling the fragment's onPageIndexChanged or by sending keys and touches,
 * then wait until getCurrentPosition reports the page, since the change lands later. Results
 * passed between activities are delivered by hand with receiveResult, playing the system's part.
 * Page indexes start at 0, while the summaries the reader shows count pages from 1.
 */
package com.evderio.ebookreader.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.provider.OpenableColumns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.readers.listeners.AppStateListener;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.ui.AnnotationsActivity;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The item of a list row's context menu.
     */
    private static MenuItem contextItem(int id, ListView list, int position) {
        // Builds the item the activity reads on a context menu choice; getMenuInfo carries the row
        // view, position and item id, as a long press on the list would.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            }
        };
    }

    @Test
    public void annotationsAreAddedListedOpenedDeletedAndNotesSharedAsMarkdownAndTheBookShared() throws Exception {
        ReaderActivity reader = TestBooks.openPdf().get();
        ReaderFragment<?> fragment = reader.getReaderController().reader;
        // Index 2 is the third page; the note made next belongs to it.
        fragment.onPageIndexChanged(2);
        AppStart.waitFor("page index 2", () -> fragment.getCurrentPosition().getAt(0) == 2);
        shadowOf(reader).clickMenuItem(R.id.action_note);
        // Types the note text into the input dialog and confirms it.
        AppStart.answer("Ask the keeper");
        fragment.onPageIndexChanged(0);
        AppStart.waitFor("page index 0", () -> fragment.getCurrentPosition().getAt(0) == 0);
        // A bookmark on page index 0, so the annotation list holds two entries: the note and the
        // bookmark.
        shadowOf(reader).clickMenuItem(R.id.action_bookmark);

        reader.findViewById(R.id.slider_toolbar_annotations).performClick();
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        AnnotationsActivity annotations = Robolectric.buildActivity(AnnotationsActivity.class, request.intent).setup().get();
        ListView list = annotations.findViewById(R.id.annotation_list);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(annotations).clickMenuItem(R.id.action_share);
        // The share goes out through a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(annotations).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is served through the app's FileProvider authority rather than as a raw
        // file path.
        assertEquals("com.evderio.ebookreader.fileprovider", uri.getAuthority());
        // Only the note is written: a heading with the book title, then one bullet per note; the
        // bookmark adds no line.
        String markdown = "### Sample PDF\n\n* Ask the keeper\n\n";
        assertEquals(markdown, FileUtils.readFileToString(new File(EbookReaderPaths.getAnnotationsDir(reader), "Sample PDF.md"), "UTF-8"));
        try (Cursor shared = annotations.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals("Sample PDF.md", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The text is ASCII, so its length in chars equals the byte size the provider reports.
            assertEquals(markdown.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }

        // The list order is not fixed here, so the bookmark's row is found by its type.
        int bookmark = ((ReaderAnnotation) list.getAdapter().getItem(0)).type == ReaderAnnotation.Type.BOOKMARK ? 0 : 1;
        annotations.onContextItemSelected(contextItem(R.id.action_delete_item, list, bookmark));
        assertEquals(1, list.getAdapter().getCount());
        // The deletion reaches the stored annotations as well as the list.
        assertEquals(1, Readers.getAppPlugin(reader.getIntent().getExtras()).getAnnotationListener().getAnnotationCount(reader));

        // Clicking the remaining note sets the activity's result; handing that result to the
        // reader then moves it back to the note's page, index 2.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        shadowOf(reader).receiveResult(request.intent, shadowOf(annotations).getResultCode(), shadowOf(annotations).getResultIntent());
        AppStart.waitFor("page index 2", () -> fragment.getCurrentPosition().getAt(0) == 2);

        reader.findViewById(R.id.slider_toolbar_share).performClick();
        // Sharing the book also goes through a chooser; its text names the quoted title and the
        // author.
        Intent book = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, book.getAction());
        String text = book.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\"Sample PDF\"") && text.contains("Test Author"));
    }

    /**
     * The view holder of a "return to" entry in the dialog on screen.
     */
    private static View returnToEntry(int position) {
        // Lets the dialog show before its views are read.
        AppStart.idle();
        View content = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog is measured and laid out at the 320 px test width so the RecyclerView binds
        // its rows and has a view holder at the position.
        content.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        RecyclerView recycler = content.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps the link on the first page of the open PDF and waits for the last page it leads to.
     */
    private static void followTheLinkToTheLastPage(ReaderFragment<?> fragment) {
        View view = fragment.getReadingView();
        View page = ((PdfReaderView) view).getDisplayedView();
        // The link on the first page covers 40..160 pt across and 80..100 pt down a 300 pt wide page.
        float scale = page.getWidth() / 300f;
        // 100 pt across and 90 pt down are the middle of the link's area.
        float x = page.getLeft() + 100 * scale;
        float y = page.getTop() + 90 * scale;
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The last page's index is PAGES - 1.
        AppStart.waitFor("the last page", () -> fragment.getCurrentPosition().getAt(0) == TestBooks.PAGES - 1);
    }

    @Test
    public void aLinkLeavesAPlaceToReturnToAndBackOffersItAndTheExit() throws Exception {
        ReaderActivity reader = TestBooks.openPdf().get();
        ReaderFragment<?> fragment = reader.getReaderController().reader;
        followTheLinkToTheLastPage(fragment);

        // Back after a link does not leave the reader; it offers the place to return to.
        reader.onBackPressed();
        assertFalse(reader.isFinishing());
        View entry = returnToEntry(0);
        // The first page of 4 at 0.00%: the place before the link.
        assertEquals("0.00% - Page 1 of 4", ((TextView) entry.findViewById(R.id.summary)).getText().toString());
        entry.performClick();
        AppStart.waitFor("page index 0", () -> fragment.getCurrentPosition().getAt(0) == 0);

        reader.onBackPressed();
        // With no place left, the first entry is now the exit, which finishes the reader with
        // RESULT_OK.
        returnToEntry(0).performClick();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
    }

    @Test
    public void theReturnDialogRestoredAfterRotationStillOffersThePlaceAndMovesBack() throws Exception {
        ActivityController<ReaderActivity> reader = TestBooks.openPdf();
        followTheLinkToTheLastPage(reader.get().getReaderController().reader);

        reader.get().onBackPressed();
        // Recreating with the dialog up stands for a rotation; the rebuilt reader must be back on
        // the last page and still offer the place.
        reader.recreate();
        // Recreating makes a new fragment, so it is read again from the controller.
        ReaderFragment<?> again = reader.get().getReaderController().reader;
        AppStart.waitFor("the last page again", () -> again.getCurrentPosition().getAt(0) == TestBooks.PAGES - 1);
        View entry = returnToEntry(0);
        assertEquals("0.00% - Page 1 of 4", ((TextView) entry.findViewById(R.id.summary)).getText().toString());
        entry.performClick();
        AppStart.waitFor("page index 0", () -> again.getCurrentPosition().getAt(0) == 0);
    }

    /**
     * The guide fades in and out, ending gone: once it has played, its alpha is no longer 1.
     */
    private static boolean guidePlayed(ReaderActivity reader) {
        // 100 ms on the main looper lets the guide's animation begin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View guide = reader.findViewById(R.id.guide_container);
        // Visible or alpha below 1 counts as played; a guide that never played stays gone at alpha
        // 1.
        return guide.getVisibility() == View.VISIBLE || guide.getAlpha() < 1f;
    }

    @Test
    public void theGuideShowsOnTheFirstOpeningOnly() throws Exception {
        ActivityController<MainActivity> main = TestBooks.withPdf(null);
        // The first opening plays the guide and the second, from the same shelf, does not.
        assertTrue(guidePlayed(TestBooks.open(main, "Sample PDF").get()));
        assertFalse(guidePlayed(TestBooks.open(main, "Sample PDF").get()));
    }

    @Test
    public void thePlaceReadIsSavedAndTheBookReopensThere() throws Exception {
        ActivityController<ReaderActivity> reader = TestBooks.openPdf();
        ReaderFragment<?> fragment = reader.get().getReaderController().reader;
        fragment.onPageIndexChanged(1);
        AppStart.waitFor("page index 1", () -> fragment.getCurrentPosition().getAt(0) == 1);
        // Runs a second of main looper time so delayed work of the reader can run before it is
        // destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        reader.pause().stop().destroy();

        ReaderActivity reopened = TestBooks.open(AppStart.toMain(), "Sample PDF").get();
        ReaderFragment<?> again = reopened.getReaderController().reader;
        // Waits for the book to load before checking the reopened page.
        AppStart.waitFor("the book loaded", again::supportsSearch);
        AppStart.waitFor("page index 1", () -> again.getCurrentPosition().getAt(0) == 1);
    }

    @Test
    public void theReaderIsRecreatedOnRotationAtThePlaceRead() throws Exception {
        ActivityController<ReaderActivity> reader = TestBooks.openPdf();
        reader.get().getReaderController().reader.onPageIndexChanged(1);
        AppStart.waitFor("page index 1", () -> reader.get().getReaderController().reader.getCurrentPosition().getAt(0) == 1);
        reader.recreate();
        ReaderFragment<?> again = reader.get().getReaderController().reader;
        AppStart.waitFor("page index 1 again", () -> again.getCurrentPosition().getAt(0) == 1);
    }

    @Test
    public void readerSettingsAreStoredAndApplied() throws Exception {
        ReaderActivity reader = TestBooks.openPdf().get();
        ReaderFragment<?> fragment = reader.getReaderController().reader;
        // While volume buttons turn pages, the key is consumed (true) and moves to page index 1.
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        AppStart.waitFor("page index 1", () -> fragment.getCurrentPosition().getAt(0) == 1);

        // Turns off volume-button paging, then automatic brightness.
        reader.findViewById(R.id.settings_volume_buttons_container).performClick();
        reader.findViewById(R.id.settings_brightness_container).performClick();
        SeekBar brightness = reader.findViewById(R.id.settings_brightness);
        // One step right on the brightness bar sets the window brightness to 0.55.
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0.55f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        // With volume-button paging off, the key is left unhandled (false).
        assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        ReaderActivity reopened = TestBooks.open(AppStart.toMain(), "Sample PDF").get();
        AppStart.idle();
        // The reopened reader reads back the stored brightness and both switches.
        assertEquals(0.55f, reopened.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(((Checkable) reopened.findViewById(R.id.settings_volume_buttons)).isChecked());
        assertFalse(((Checkable) reopened.findViewById(R.id.settings_brightness_auto)).isChecked());
        assertFalse(reopened.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void aCorruptBookEndsTheReaderAndTheShelfOffersItsChoices() throws Exception {
        // The book's file, damaged after its import.
        ActivityController<MainActivity> main = TestBooks.withPdf(null);
        // Overwrites the imported file with plain text so it no longer parses as a PDF.
        FileUtils.writeStringToFile(new File(TestBooks.book("Sample PDF").filePath), "not a PDF at all", "UTF-8");
        ActivityController<ReaderActivity> reader = TestBooks.open(main, "Sample PDF");
        AppStart.waitFor("the reader to end", () -> reader.get().isFinishing());

        // Failure ends the reader with RESULT_FIRST_USER; the result intent carries the reason and
        // the book id.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(reader.get()).getResultCode());
        Intent result = shadowOf(reader.get()).getResultIntent();
        assertEquals(AppStateListener.FailReason.BOOK_IS_CORRUPT, EbookStateListener.getState(result));
        assertEquals(TestBooks.book("Sample PDF").id, EbookStateListener.getBookId(result));

        // Hands the result to MainActivity as the system would, which then offers to remove the
        // book or cancel.
        shadowOf(main.get()).receiveResult(reader.get().getIntent(), Activity.RESULT_FIRST_USER, result);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.get().getString(R.string.corrupted_book_dialog_action_remove_from_bookshelf),
                dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(main.get().getString(R.string.corrupted_book_dialog_action_cancel),
                dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
    }
}
