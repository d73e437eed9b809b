/*
 * Drives the PDF reader through a sample book opened by TestBooks, under Robolectric: page
 * drawing, turning pages by tapping, zoom, the outline used as the contents, search, highlighting
 * text, leaving highlight mode with back, importing a password-protected file, and merging stored
 * highlights. Each test opens the book fresh and takes the PdfFragment out of the activity's
 * reader controller. It then works on the fragment's PdfReaderView with made-up touch events and
 * waits in AppStart.waitFor for work the reader finishes later. darkPixels checks that a page has
 * really been rendered. drag sends its moves one at a time and runs the looper between them, so
 * the view reacts as it would to a real swipe.
 */
package com.evderio.ebookreader.readers.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.readers.EbookAnnotationListener;
import com.evderio.ebookreader.readers.Readers;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.pdf.models.PdfElementTextCursor;
import com.evderio.ebookreader.readers.pdf.models.PdfPositionTextCursor;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.ui.ContentsActivity;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {

    /**
     * Opens the sample PDF and casts the controller's current reader to PdfFragment, which holds
     * only while TestBooks.openPdf starts the PDF reader for that book.
     */
    private static PdfFragment open() throws Exception {
        return (PdfFragment) TestBooks.openPdf().get().getReaderController().reader;
    }

    /**
     * Dark pixels in the pictures the page on screen draws.
     */
    private static int darkPixels(PdfReaderView view) {
        // A one-element array acts as the counter, because the anonymous Canvas below can only
        // read local variables that are effectively final, not reassign them.
        int[] dark = {0};
        // The canvas gets a backing bitmap the size of the view, but nothing is counted from it;
        // only bitmaps passed to the overridden drawBitmap overload are counted, so this measures
        // the rendered page images and not the view's background.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                // Copies every pixel of the drawn bitmap as packed ARGB ints so they can be tested
                // one by one.
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                for (int pixel : pixels) {
                    // Looks only at the lowest byte, the blue channel. For example 0xFF202020 has
                    // 0x20 = 32, below 0x40, so it counts as dark, while white 0xFFFFFFFF has 0xFF
                    // and does not.
                    if ((pixel & 0xff) < 0x40) {
                        dark[0]++;
                    }
                }
            }
        };
        // Draws only the page view now on screen, so the count covers the current page and not its
        // neighbours.
        view.getDisplayedView().draw(canvas);
        return dark[0];
    }

    private static void tap(View view, float x, float y) {
        // Both events share this down time, and the up event is stamped 50 ms later, which makes
        // the pair a short tap and not a long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger lifts at the same point it went down, so no movement is reported between the
        // two events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A finger put down at the first x and moved through the others, the looper running between
     * the moves.
     */
    private static void drag(View view, float y, float... xs) {
        // All events share one down time and take later event times from it: moves at 20 ms steps
        // and the lift at 200 ms.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            // With five x values the moves are stamped 20, 40, 60 and 80 ms after the down event,
            // each at its own x on the same row y.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
            // Running the looper after each move lets the view handle that step before the next
            // arrives, instead of seeing only the last position.
            AppStart.idle();
        }
        // The lift happens at the last x, so the gesture ends where the final move left it.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
    }

    /**
     * Reads the annotations that the plugin, chosen from the reader intent's extras, has stored
     * for this activity, so the tests check what was persisted rather than what is on screen.
     */
    private static List<ReaderAnnotation> annotations(ReaderActivity activity) {
        return Readers.getAppPlugin(activity.getIntent().getExtras()).getAnnotationListener().getAnnotations(activity);
    }

    @Test
    public void opensShowsFirstPageTurnsPagesAndZooms() throws Exception {
        // Each test opens its own copy of the book, so no page position or mode carries over from
        // another test.
        PdfFragment fragment = open();
        PdfReaderView view = fragment.getReadingView();
        assertEquals(0, view.getDisplayedViewIndex());
        // Waits until more than 50 dark pixels are drawn, which shows the first page image was
        // really rendered and not only laid out.
        AppStart.waitFor("the page drawn", () -> darkPixels(view) > 50);
        // A tap near the right edge (90% of the width, halfway down) turns forward one page, and
        // one near the left edge (10%) turns back.
        tap(view, view.getWidth() * 0.9f, view.getHeight() / 2f);
        AppStart.waitFor("page index 1", () -> view.getDisplayedViewIndex() == 1);
        tap(view, view.getWidth() * 0.1f, view.getHeight() / 2f);
        AppStart.waitFor("page index 0", () -> view.getDisplayedViewIndex() == 0);
        ReaderActivity activity = (ReaderActivity) fragment.getActivity();
        TextView zoom = activity.findViewById(R.id.settings_font_size_value);
        // The font size controls act as zoom in the PDF reader: one step of increase takes the
        // shown value from 100 to 150 and sets the view's scale to 1.5.
        assertEquals("100", zoom.getText().toString());
        activity.findViewById(R.id.settings_font_size_inc).performClick();
        assertEquals("150", zoom.getText().toString());
        assertEquals(1.5f, view.getScale(), 0.001f);
    }

    @Test
    public void outlineIsTheTableOfContentsAndJumps() throws Exception {
        PdfFragment fragment = open();
        ReaderActivity activity = (ReaderActivity) fragment.getActivity();
        // The contents button starts ContentsActivity for a result. The test builds that activity
        // itself from the recorded request intent, because Robolectric does not launch it.
        activity.findViewById(R.id.slider_toolbar_contents).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ContentsActivity contents = Robolectric.buildActivity(ContentsActivity.class, request.intent).setup().get();
        ListView list = contents.findViewById(R.id.contents);
        // The outline is complete once the adapter holds one entry per page of the sample book
        // (TestBooks.PAGES).
        AppStart.waitFor("the contents listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == TestBooks.PAGES);
        // Position 2 is zero-based, so it is the third entry, titled Chapter 3.
        assertEquals("Chapter 3", list.getAdapter().getItem(2).toString());

        // Choosing that entry finishes ContentsActivity with a result. The result is passed back
        // to the reader by hand through receiveResult, and only then does the reader jump to page
        // index 2.
        list.performItemClick(null, 2, 2);
        assertTrue(contents.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
        AppStart.waitFor("page index 2", () -> fragment.getReadingView().getDisplayedViewIndex() == 2);
    }

    @Test
    public void searchGoesToTheResult() throws Exception {
        PdfFragment fragment = open();
        ReaderActivity activity = (ReaderActivity) fragment.getActivity();
        activity.findViewById(R.id.slider_toolbar_search).performClick();
        EditText field = activity.findViewById(R.id.toolbar_custom_view);
        // The search word appears on the third page, and sending the search editor action makes
        // the reader move there while its state stays in search mode.
        field.setText("lighthouse");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.waitFor("page index 2", () -> fragment.getReadingView().getDisplayedViewIndex() == 2);
        assertTrue(activity.getReaderController().state.isSearching());
    }

    @Test
    public void selectedTextIsHighlighted() throws Exception {
        PdfFragment fragment = open();
        ReaderActivity activity = (ReaderActivity) fragment.getActivity();
        PdfReaderView view = fragment.getReadingView();
        // Highlighting needs the page drawn first; otherwise the drag below has no rendered text
        // to select.
        AppStart.waitFor("the page drawn", () -> darkPixels(view) > 50);
        shadowOf(activity).clickMenuItem(R.id.action_highlight);
        assertTrue(activity.getReaderController().state.isHighlighting());
        // "Page 1" is set at 80 pt from the left and the top of a 300 pt wide page, 44 pt long.
        View page = view.getDisplayedView();
        // Page coordinates are in points on a 300 pt wide page, so this turns points into view
        // pixels. For example a page 600 px wide gives a scale of 2, putting the drag row at 156
        // px below the page top and its start at 300 px from the page's left edge.
        float scale = page.getWidth() / 300f;
        // The finger moves right to left along the text line from 150 pt to 84 pt, in five steps,
        // so the selection grows over the words of the label.
        drag(view, page.getTop() + 78 * scale, page.getLeft() + 150 * scale, page.getLeft() + 121 * scale,
                page.getLeft() + 110 * scale, page.getLeft() + 100 * scale, page.getLeft() + 84 * scale);
        // Saving stores the highlight asynchronously, hence the wait for exactly one stored
        // annotation before its type and label are read.
        shadowOf(activity).clickMenuItem(R.id.action_highlight_save);
        AppStart.waitFor("the highlight stored", () -> annotations(activity).size() == 1);
        ReaderAnnotation highlight = annotations(activity).get(0);
        assertEquals(ReaderAnnotation.Type.HIGHLIGHT, highlight.type);
        assertEquals("Page 1", highlight.label);
    }

    @Test
    public void backLeavesHighlightMode() throws Exception {
        PdfFragment fragment = open();
        ReaderActivity activity = (ReaderActivity) fragment.getActivity();
        shadowOf(activity).clickMenuItem(R.id.action_highlight);
        // Choosing the highlight menu item turns on highlight mode in both the view and the
        // controller state, and back has to turn off both.
        assertTrue(fragment.getReadingView().isHighlightModeEnabled());
        activity.onBackPressed();
        assertFalse(fragment.getReadingView().isHighlightModeEnabled());
        assertFalse(activity.getReaderController().state.isHighlighting());
    }

    @Test
    public void aProtectedPdfIsNotUnlockedAndItsImportFailsAsACorruptBook() throws Exception {
        // The PDF offered here is locked with a password. The download from the android provider
        // must end with BOOK_CORRUPTED, and the book list must still hold only one book.
        MainActivity main = TestBooks.withPdf("secret").get();
        DownloadModel picked = DownloadsContract.getByProvider(main, "android").get(0);
        assertEquals(ErrorReason.BOOK_CORRUPTED, DownloadsContract.getErrorReason(main, picked.getEncodedNode()));
        assertEquals(1, BooksContract.getAllBooks(main).size());
    }

    /**
     * Builds a highlight on page 0 that covers text elements first through last, with its position
     * on the same page, and marks it as newly created.
     */
    private static ReaderAnnotation highlight(int first, int last) {
        ReaderAnnotation highlight = new ReaderAnnotation();
        highlight.type = ReaderAnnotation.Type.HIGHLIGHT;
        highlight.position = PdfPositionTextCursor.create(0);
        highlight.range = new RangeTextCursor(PdfElementTextCursor.create(0, first), PdfElementTextCursor.create(0, last));
        highlight.markCreated();
        return highlight;
    }

    /**
     * Two highlights sharing element 2 (0 to 2 and 2 to 5) are stored for the book before it
     * opens. Opening the book must merge them into one highlight labelled Page 1.
     */
    @Test
    public void overlappingHighlightsAreMergedWhenTheBookOpens() throws Exception {
        ActivityController<MainActivity> main = TestBooks.withPdf(null);
        Context context = RuntimeEnvironment.getApplication();
        // A separate EbookAnnotationListener for the same book id reads and writes the same stored
        // annotations as the reader, so the test can check the merge from outside.
        EbookAnnotationListener stored = new EbookAnnotationListener(null, TestBooks.book("Sample PDF").id);
        stored.addAnnotation(context, highlight(0, 2));
        stored.addAnnotation(context, highlight(2, 5));
        TestBooks.open(main, "Sample PDF");
        AppStart.waitFor("the highlights merged", () -> stored.getAnnotations(context).size() == 1);
        assertEquals("Page 1", stored.getAnnotations(context).get(0).label);
    }
}
