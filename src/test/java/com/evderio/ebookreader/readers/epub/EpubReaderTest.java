package com.evderio.ebookreader.readers.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.readers.Readers;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.constants.IntentKeys;
import com.evderio.ebookreader.readers.epub.engine.action.EpubActions;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.fragments.Epub3Fragment;
import com.evderio.ebookreader.readers.epub.engine.views.EpubPageView;
import com.evderio.ebookreader.readers.epub.engine.views.EpubView2;
import com.evderio.ebookreader.readers.epub.models.EpubContentsTarget;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.views.SquareColorPicker;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The EPUB reader, for a book imported and opened from the shelf. Robolectric's WebView runs no
 * JavaScript, so each test plays the page script's part: it calls the engine's JavascriptInterface
 * methods with what core.js sends (EpubScriptTest checks core.js itself in Chromium). The screen is
 * 320 x 470 pixels at density 1, so a CSS pixel of the page is a pixel of the view, unless a test
 * takes the start's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
    private static final String TITLE = "The Lighthouse";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReaderActivity activity;
    private Epub3Fragment fragment;
    private EpubView2 view;

    @Test
    public void opensEpubAndLoadsTheFirstPageIntoThePageView() throws Exception {
        open(epub("2099-01-01", false));
        // A rights.xml date from 2099 on is no expiry.
        assertNull(TestBooks.book(TITLE).expiryDate);
        EpubBook book = fragment.getBook();
        assertEquals(2, book.pagination.getPageInfoCount());
        assertEquals("[One, Two]", book.getContents().toString());
        assertTrue(((EpubContentsTarget) book.getContents().get(1).getTarget()).getPath().endsWith("OEBPS/ch2.xhtml#p2_3"));

        EpubPageView page = view.getCurrentPageView().get();
        WebView webView = page.getEpub3WebView();
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("OEBPS/ch1.xhtml"));
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<script id=\"core.js\">") && html.contains("Paragraph 11 of chapter 1"));
        assertTrue(html.contains("'reflowable'") && !html.contains("#webViewType#"));
        assertFalse(page.isReady());

        layOut(0, 3);
        assertTrue(page.isReady());
        assertEquals(3 * 320, page.getWidth());
        assertEquals(1, page.getChildCount());
    }

    @Test
    public void opensAPrePaginatedEpub3WithAnXhtmlNav() throws Exception {
        open(epub(null, true));
        EpubBook book = fragment.getBook();
        assertTrue(book.prepaginated);
        assertEquals("[First, Second, Inner]", book.getContents().toString());
        assertEquals(2, book.getContents().get(2).getPage());
        // Fixed-layout spines are one page each, without the pagination script.
        idle(1000);
        assertEquals(2, book.pagination.getTotalPages());
        String html = shadowOf(view.getCurrentPageView().get().getEpub3WebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("'prepaginated'") && html.contains("Paragraph 0 of chapter 1"));
    }

    /** A chapter file whose name holds two spaces in a row is found, and its text reaches its page view. */
    @Test
    public void loadsAChapterWhoseFileNameHoldsTwoSpaces() throws Exception {
        open(TestBooks.epub(tmp.newFile("book.epub"), TITLE, "Ada Keeper", null, false, "ch  2.xhtml"));
        layOut(0, 3);
        WebView chapter2 = view.findView(1).get().getEpub3WebView();
        AppStart.waitFor("chapter 2 in its page view", () -> shadowOf(chapter2).getLastLoadDataWithBaseURL() != null
                && shadowOf(chapter2).getLastLoadDataWithBaseURL().data.contains("Paragraph 0 of chapter 2"));
    }

    @Test
    public void turnsPagesByTouchZonesAndSwipeAndJumpsToAContentsItem() throws Exception {
        open(epub(null, false));
        layOut(0, 3);
        paginate(3, 4);
        assertEquals(7, fragment.getBook().pagination.getTotalPages());

        tap(300, 200);
        assertEquals(320, view.getScrollX());
        assertEquals(1, view.getCurrentPage());
        swipe(250, 50);
        assertEquals(640, view.getScrollX());
        assertEquals(2, view.getCurrentPage());
        tap(20, 200);
        assertEquals(320, view.getScrollX());

        // Across the chapter boundary and back: chapter 2 starts at page 3.
        layOut(1, 4);
        tap(300, 200);
        tap(300, 200);
        assertEquals(1, view.getSpineIndex());
        assertEquals(view.getCurrentPageView().get().getLeft(), view.getScrollX());
        assertEquals(3, view.getCurrentPage());
        assertEquals("Page 4 of 7, 57%", slider());
        swipe(50, 250);
        assertEquals(0, view.getSpineIndex());
        assertEquals(640, view.getScrollX());
        assertEquals(2, view.getCurrentPage());
        assertEquals("Page 3 of 7, 43%", slider());

        tap(160, 200);
        activity.findViewById(R.id.slider_toolbar_contents).performClick();
        Intent contents = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TestBooks.book(TITLE).id, contents.getLongExtra(IntentKeys.BOOK_ID.name(), -1));
        shadowOf(activity).receiveResult(contents, Activity.RESULT_OK,
                new Intent().putExtra(IntentKeys.TARGET.name(), fragment.getBook().getContents().get(1).getTarget()));
        idle(500);
        assertEquals(1, view.getSpineIndex());
        WebView chapter2 = view.getCurrentPageView().get().getEpub3WebView();
        assertEquals("window.core.elementPosition('p2_3');", shadowOf(chapter2).getLastEvaluatedJavascript());
        js(chapter2, "gotoProgressInSpine", "0.6", "p2_3");
        idle(1000);
        assertEquals(view.getCurrentPageView().get().getLeft() + 2 * 320, view.getScrollX());
        assertEquals(5, view.getCurrentPage());
    }

    @Test
    public void searchesTheBookAndGoesToAResult() throws Exception {
        open(epub(null, false));
        layOut(0, 3);
        paginate(3, 4);

        tap(160, 200);
        activity.findViewById(R.id.slider_toolbar_search).performClick();
        idle(500);
        EditText field = activity.findViewById(R.id.toolbar_custom_view);
        field.setText(TestBooks.RARE_WORD);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(1500);

        // The search script runs in the hidden web view on each spine in turn, once it has loaded.
        WebView utility = view.getUtilityWebView();
        assertTrue(shadowOf(utility).getLastLoadDataWithBaseURL().baseUrl.endsWith("OEBPS/ch1.xhtml"));
        shadowOf(utility).getWebViewClient().onPageFinished(utility, shadowOf(utility).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("try{window.core.search('" + TestBooks.RARE_WORD + "',500,60);}catch(err){JSInterface.message('FATAL JS ERROR: '+err.message);}",
                shadowOf(utility).getLastEvaluatedJavascript());
        js(utility, "logClear");
        js(utility, "logAdd", "spine 0: 0");
        js(utility, "finish");
        idle(100);
        assertTrue(shadowOf(utility).getLastLoadDataWithBaseURL().baseUrl.endsWith("OEBPS/ch2.xhtml"));
        shadowOf(utility).getWebViewClient().onPageFinished(utility, shadowOf(utility).getLastLoadDataWithBaseURL().baseUrl);
        js(utility, "logClear");
        js(utility, "addText", "of chapter 2 names the <b>albatross</b>. The keeper");
        js(utility, "addSpineWidth", "1280");
        js(utility, "addRect", "700", "100", "760", "118");
        js(utility, "append");
        js(utility, "logAdd", "spine 1: 1");
        js(utility, "finish");
        idle(500);

        ListView results = activity.findViewById(com.evderio.ebookreader.readers.epub.R.id.search_result_listview);
        results.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 320, 400);
        assertEquals(1, results.getChildCount());
        TextView text = results.getChildAt(0).findViewById(com.evderio.ebookreader.readers.epub.R.id.search_item_text);
        assertEquals("of chapter 2 names the albatross. The keeper", text.getText().toString());
        results.getChildAt(0).performClick();
        idle(500);
        layOut(1, 4);
        assertEquals(1, view.getSpineIndex());
        assertEquals(view.getCurrentPageView().get().getLeft() + 2 * 320, view.getScrollX());

        // The field stays in the toolbar: a second search from it runs through the book again.
        field.setText("zeppelin");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(1500);
        for (int spine = 1; spine <= 2; spine++) {
            assertTrue(shadowOf(utility).getLastLoadDataWithBaseURL().baseUrl.endsWith("OEBPS/ch" + spine + ".xhtml"));
            shadowOf(utility).getWebViewClient().onPageFinished(utility, shadowOf(utility).getLastLoadDataWithBaseURL().baseUrl);
            assertTrue(shadowOf(utility).getLastEvaluatedJavascript().contains("window.core.search('zeppelin',500,60);"));
            js(utility, "finish");
            idle(500);
        }
        assertEquals(View.VISIBLE, activity.findViewById(com.evderio.ebookreader.readers.epub.R.id.search_empty).getVisibility());
    }

    /** A drag of more than half a page, the first of the book (one move, so no direction yet), comes to rest on the next page. */
    @Test
    public void aShortDragPastHalfAPageRestsOnTheNextPage() throws Exception {
        open(epub(null, false));
        layOut(0, 3);
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 250, 200, down);
        touch(MotionEvent.ACTION_MOVE, 50, 200, down);
        touch(MotionEvent.ACTION_UP, 50, 200, down);
        idle(1500);
        assertEquals(320, view.getScrollX());
    }

    /** At the start's screen (360 dp, xxhdpi): the page script works in CSS pixels, 3 device pixels each. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void highlightsSelectedTextAddsANoteAndABookmark() throws Exception {
        open(epub(null, false));
        layOut(0, 3);
        AppAnnotationListener annotations = Readers.getAppPlugin(activity.getIntent().getExtras()).getAnnotationListener();

        shadowOf(activity).clickMenuItem(R.id.action_highlight);
        idle(100);
        WebView page = view.getCurrentPageView().get().getEpub3WebView();
        assertEquals("window.domwalker.invoke(0,0," + view.getWidth() + "," + view.getHeight() + ");", shadowOf(page).getLastEvaluatedJavascript());
        // The glyphs of the first text node ("Chapter 1"), 10 CSS px apart on one line.
        StringBuilder glyphs = new StringBuilder();
        String line = "Chapter 1";
        for (int i = 0; i < line.length(); i++) {
            glyphs.append(i == 0 ? "" : "@").append(30 + 10 * i).append(",40,").append(40 + 10 * i).append(",60,")
                    .append((int) line.charAt(i)).append(",0,").append(i);
        }
        js(page, "clearCharRectList");
        js(page, "doneDomwalker", glyphs.toString());
        idle(300);
        assertTrue(activity.getReaderController().state.isHighlighting());

        // Along the line's middle (y 50), which the reader looks up 32 CSS px above the finger.
        float d = density();
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 35 * d, 82 * d, down);
        for (int x = 45; x <= 95; x += 10) {
            touch(MotionEvent.ACTION_MOVE, x * d, 82 * d, down);
        }
        touch(MotionEvent.ACTION_UP, 95 * d, 82 * d, down);
        shadowOf(activity).clickMenuItem(R.id.action_highlight_save);
        idle(500);

        shadowOf(activity).clickMenuItem(R.id.action_note);
        idle(300);
        AppStart.answer("Lamp at dusk");
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        idle(300);

        List<String> saved = new ArrayList<>();
        for (ReaderAnnotation annotation : annotations.getAnnotations(activity)) {
            saved.add(annotation.type + " " + (annotation.type == ReaderAnnotation.Type.NOTE ? annotation.text : annotation.label));
        }
        assertEquals(3, saved.size());
        assertTrue(saved.toString(), saved.contains("HIGHLIGHT Chapter"));
        assertTrue(saved.toString(), saved.contains("NOTE Lamp at dusk"));
    }

    @Test
    public void appliesFontSizeColoursAndLayoutSettingsToThePage() throws Exception {
        WebView page = openTextColourPicker();
        // Each change reaches the shown page's script at once (the last script before any idling).
        ((SquareColorPicker) activity.findViewById(com.evderio.ebookreader.readers.epub.R.id.color_picker)).applyColor(0xff336699);
        ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getMenu()
                .performIdentifierAction(com.evderio.ebookreader.readers.epub.R.id.action_apply, 0);
        assertEquals("window.core.fontSet('#336699','#ffffff');", shadowOf(page).getLastEvaluatedJavascript());
        idle(500);

        activity.findViewById(R.id.settings_font_size_inc).performClick();
        assertEquals("window.core.fontSizeSetRefresh(125.000000);", shadowOf(page).getLastEvaluatedJavascript());
        activity.findViewById(R.id.settings_line_spacing_inc).performClick();
        assertEquals("window.core.lineHeightSetRefresh(1.1);", shadowOf(page).getLastEvaluatedJavascript());
        activity.findViewById(R.id.settings_padding_inc).performClick();
        assertEquals("window.core.paddingSetRefresh(40);", shadowOf(page).getLastEvaluatedJavascript());
        activity.findViewById(com.evderio.ebookreader.readers.epub.R.id.settings_font_container).performClick();
        idle(500);
        ListView fonts = activity.findViewById(com.evderio.ebookreader.readers.epub.R.id.settings_font_list);
        fonts.performItemClick(null, 3, 0);
        assertEquals("window.core.fontFamilySetRefresh('monospace');", shadowOf(page).getLastEvaluatedJavascript());
        idle(500);

        // A page laid out from now on starts with the new settings in its script.
        WebView utility = view.getUtilityWebView();
        String[] settings = {"'#336699'", "'monospace'", "'125'", "'1.1'", "'40'"};
        AppStart.waitFor("a page laid out with the new settings", () -> shadowOf(utility).getLastLoadDataWithBaseURL() != null
                && Arrays.stream(settings).allMatch(shadowOf(utility).getLastLoadDataWithBaseURL().data::contains));
    }

    /** Opens the book's reader settings at the text colour picker, its colour plane built; returns the shown page. */
    private WebView openTextColourPicker() throws Exception {
        open(epub(null, false));
        layOut(0, 3);
        WebView page = view.getCurrentPageView().get().getEpub3WebView();
        tap(160, 200);
        activity.findViewById(R.id.slider_toolbar_settings).performClick();
        idle(500);
        activity.findViewById(com.evderio.ebookreader.readers.epub.R.id.settings_color_fg_container).performClick();
        idle(500);
        // The picker builds its colour plane on its first frame.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
        return page;
    }

    /** The top of the hue strip is red: with a full colour chosen (green), a touch there gives the page red text. */
    @Test
    public void aTouchAtTheTopOfTheHueStripPicksRed() throws Exception {
        WebView page = openTextColourPicker();
        ((SquareColorPicker) activity.findViewById(com.evderio.ebookreader.readers.epub.R.id.color_picker)).applyColor(0xff00ff00);

        View hue = activity.findViewById(R.id.color_picker_viewHue);
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 20, 0, 0);
        hue.dispatchTouchEvent(down);
        down.recycle();
        ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getMenu()
                .performIdentifierAction(com.evderio.ebookreader.readers.epub.R.id.action_apply, 0);
        assertEquals("window.core.fontSet('#ff0000','#ffffff');", shadowOf(page).getLastEvaluatedJavascript());
    }

    /** On a German device, which writes decimals with a comma, the page's script gets the line height with a dot. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void writesTheLineHeightWithADotOnAGermanDevice() throws Exception {
        open(epub(null, false));
        String html = shadowOf(view.getCurrentPageView().get().getEpub3WebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("lineHeight: toNumber('1.0', null)"));
    }

    /** Once the reader closes, no receiver of its fragment waits for the page's actions. */
    @Test
    public void theClosedReaderLeavesNoReceiverForThePageActions() throws Exception {
        ActivityController<ReaderActivity> reader = open(epub(null, false));
        Intent moving = new Intent(EpubActions.HIGHLIGHT_START_MOVING.name());
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertFalse(app.getReceiversForIntent(moving).isEmpty());
        reader.pause().stop().destroy();
        assertTrue(app.getReceiversForIntent(moving).isEmpty());
    }

    // ------------------------------------------------------------------ harness

    /** The book TITLE (TestBooks.epub). */
    private File epub(String expires, boolean fixed) throws Exception {
        return TestBooks.epub(tmp.newFile("book.epub"), TITLE, "Ada Keeper", expires, fixed);
    }

    /** Imports the book and opens it from the shelf, and waits for its unpacking. */
    private ActivityController<ReaderActivity> open(File epub) {
        ActivityController<MainActivity> main = AppStart.toMain();
        TestBooks.pick(main.get(), epub);
        ActivityController<ReaderActivity> reader = TestBooks.open(main, TITLE);
        activity = reader.get();
        fragment = (Epub3Fragment) activity.getSupportFragmentManager().findFragmentById(R.id.reader_container);
        AppStart.waitFor("book loaded", () -> fragment.getBook() != null);
        view = fragment.getReadingView();
        // Robolectric's WebView keeps no frame; the paginator reads the width of its web view.
        view.getUtilityWebView().setRight(view.getWidth());
        view.getUtilityWebView().setBottom(view.getHeight());
        idle(100);
        return reader;
    }

    /**
     * The page script of a spine reports its laid-out size: pages screen pages, in CSS pixels, and
     * its devicePixelRatio (the screen's density).
     */
    private void layOut(int spine, int pages) throws Exception {
        float d = density();
        js(view.findView(spine).get().getEpub3WebView(), "getContentSize", "30", String.valueOf(Math.round(pages * view.getWidth() / d)),
                String.valueOf(Math.round(view.getHeight() / d)), String.valueOf(d));
        idle(1000);
    }

    /** The slider menu's page label and percent. */
    private String slider() {
        return ((TextView) activity.findViewById(R.id.slider_progress_page)).getText() + ", "
                + ((TextView) activity.findViewById(R.id.slider_progress_percent)).getText();
    }

    private float density() {
        return activity.getResources().getDisplayMetrics().density;
    }

    /** The pagination script reports the size of each spine in the hidden web view, one after the other. */
    private void paginate(int... pages) throws Exception {
        WebView utility = view.getUtilityWebView();
        for (int spine = 0; spine < pages.length; spine++) {
            String url = fragment.getBook().pagination.getPageLabel(spine);
            AppStart.waitFor("spine " + spine + " in the paginator", () -> shadowOf(utility).getLastLoadDataWithBaseURL() != null
                    && url.equals(shadowOf(utility).getLastLoadDataWithBaseURL().baseUrl));
            js(utility, "getContentSize", String.valueOf(spine), String.valueOf(pages[spine] * 320), "470", "1");
        }
        AppStart.waitFor("pagination", view::isPaginating);
    }

    /** Calls a JavascriptInterface method of the web view as the page script does. */
    private static void js(WebView webView, String name, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("JSInterface");
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(bridge, (Object[]) args);
                return;
            }
        }
        throw new AssertionError("no JavascriptInterface method " + name);
    }

    /** Runs the main looper for ms of clock time in 10 ms frames, as the display's frames do. */
    private static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t <= ms; t += 10) {
            for (int i = 0; i < 100 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    private void touch(int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        idle(10);
    }

    private void swipe(float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, fromX, 200, down);
        for (float x = fromX; x != toX; x += Math.signum(toX - fromX) * 20) {
            touch(MotionEvent.ACTION_MOVE, x, 200, down);
        }
        touch(MotionEvent.ACTION_UP, toX, 200, down);
        idle(1500);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
        idle(1500);
    }
}
