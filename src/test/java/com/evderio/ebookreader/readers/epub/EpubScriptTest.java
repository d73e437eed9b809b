package com.evderio.ebookreader.readers.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.readers.epub.engine.UtilityWebView;
import com.evderio.ebookreader.readers.epub.engine.epub.StubDecrypter;
import com.evderio.ebookreader.readers.epub.engine.highlights.Highlight;
import com.evderio.ebookreader.readers.epub.engine.utils.Scripts;
import com.evderio.ebookreader.readers.epub.engine.views.GenericEpub3WebView;
import com.evderio.ebookreader.readers.epub.engine.views.SpineEpub3WebView;
import com.evderio.ebookreader.readers.epub.models.EpubElementTextCursor;
import com.evderio.ebookreader.readers.epub.models.EpubPositionTextCursor;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the engine's page script (res/raw/core.js) in headless Chromium (Debian's chromium package,
 * which .ci/run installs; without it these tests fail). The page is the one the app's web views
 * build for a chapter; a stand-in JSInterface records what the script sends, and a driver runs
 * the calls the Java side makes (built by Scripts) one after the other. The views are 1000 x 1200
 * device pixels at a device pixel ratio of 2, so a screen page is 500 x 600 CSS pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubScriptTest {
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 1200;
    private static final int PAGE = 500;
    /** Text node index of paragraph p2_5: the heading is node 0, paragraph i node i + 1. */
    private static final int P2_5 = 6;
    /** The column of an element, in CSS pixels of the page. */
    private static final String COLUMN = "Math.floor(document.getElementById('%s').getBoundingClientRect().left / " + PAGE + ")";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File chapter;

    @Before
    public void writeChapter() throws Exception {
        chapter = tmp.newFile("ch2.xhtml");
        Files.write(chapter.toPath(), TestBooks.chapter(2, 12).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pageViewScriptLaysOutScreenPagesAndAnswersTheEngine() throws Exception {
        JSONObject out = run(pageView(false),
                "load", null, "[" + String.format(COLUMN, "p2_11") + ", [].every.call(document.querySelectorAll('p'),"
                        + " function (p) { return p.getBoundingClientRect().bottom <= 600.5; })]",
                "anchor", Scripts.window.core.elementPositionScript("p2_5"), String.format(COLUMN, "p2_5"),
                "walk", Scripts.window.domwalker.invokeScript(0, 0, WIDTH, HEIGHT), null,
                "select", Scripts.window.domwalker.selectionRangesScript(bounds(0, 0, 0, 6)), null,
                "highlights", Scripts.window.domwalker.highlightRangesScript(Collections.singletonList(bounds(1, 0, 1, 8))), null,
                "start", Scripts.window.domwalker.highlightStartRectScript(P2_5, 0), null);

        // The content size arrives as a whole number of screen pages, as EpubPageView rounds it.
        JSONArray size = call(out, "load", "getContentSize", 0);
        assertEquals("2", size.getString(3));
        assertEquals(HEIGHT, Math.round(2 * size.getDouble(2)));
        int pages = (int) Math.round(2 * size.getDouble(1) / WIDTH);
        assertTrue(pages >= 2);
        assertEquals(pages * WIDTH, 2 * size.getDouble(1), 0.5);
        JSONArray layout = out.getJSONObject("load").getJSONArray("probe");
        assertEquals(pages - 1, layout.getInt(0));
        assertTrue("text below the page", layout.getBoolean(1));

        // An anchor's progress, as EpubView2 scrolls to it, lands on the anchor's page.
        JSONArray anchor = call(out, "anchor", "gotoProgressInSpine", 0);
        assertEquals("p2_5", anchor.getString(1));
        assertEquals(out.getJSONObject("anchor").getInt("probe"), (int) (anchor.getDouble(0) * pages));

        // Glyphs of the first screen page: left,top,right,bottom,char,line,offset.
        String[] glyphs = call(out, "walk", "doneDomwalker", 0).getString(0).split("@");
        assertEquals("clearCharRectList", out.getJSONObject("walk").getJSONArray("calls").getJSONArray(0).getString(0));
        String[] first = glyphs[0].split(",");
        assertEquals(7, first.length);
        assertEquals(String.valueOf((int) 'C'), first[4]);
        assertEquals("0", first[5]);
        assertEquals("0", first[6]);
        for (String glyph : glyphs) {
            assertTrue(glyph, Double.parseDouble(glyph.split(",")[0]) < PAGE);
        }

        // "Chapter" as one rect on one line, and a highlight of the start of the next paragraph.
        String[] selection = call(out, "select", "doneSelectionRangeRect", 0).getString(0).split("@");
        assertEquals(1, selection.length);
        assertEquals(Double.parseDouble(first[0]), Double.parseDouble(selection[0].split(",")[0]), 1);
        assertEquals(4, call(out, "highlights", "doneHighlightRangeRect", 0).getString(0).split(",").length);
        // EpubPageView turns the left edge into the spine percent of the page to go to.
        double left = Double.parseDouble(call(out, "start", "doneHighlightStartRect", 0).getString(0).split(",")[0]);
        assertEquals(out.getJSONObject("anchor").getInt("probe"), (int) (left / PAGE));

        // A fixed-layout page keeps the publisher's layout: no columns, its own size.
        JSONObject fixed = run(pageView(true), "load", null, "getComputedStyle(document.body).columnWidth");
        assertEquals("auto", fixed.getJSONObject("load").getString("probe"));
        assertEquals("2", call(fixed, "load", "getContentSize", 0).getString(3));
    }

    @Test
    public void settingsScriptsRestyleThePage() throws Exception {
        String style = "(function (p, b) { return [parseFloat(p.fontSize), parseFloat(p.lineHeight), b.paddingLeft,"
                + " p.fontFamily, b.color, b.backgroundColor]; })(getComputedStyle(document.getElementById('p2_0')),"
                + " getComputedStyle(document.body))";
        JSONObject out = run(pageView(false),
                "load", null, style,
                "size", Scripts.window.core.fontSizeSetRefreshScript(150), style,
                "line", Scripts.window.core.lineHeightSetRefreshScript(200), style,
                "padding", Scripts.window.core.paddingSetRefreshScript(10), style,
                "font", Scripts.window.core.fontFamilySetRefreshScript("monospace"), style,
                "colours", Scripts.window.core.fontSetScript(0xff336699, 0xff000000), style);

        JSONArray before = out.getJSONObject("load").getJSONArray("probe");
        JSONArray bigger = out.getJSONObject("size").getJSONArray("probe");
        assertEquals(1.5 * before.getDouble(0), bigger.getDouble(0), 0.5);
        assertTrue(call(out, "size", "getContentSize", 0).getDouble(1) > call(out, "load", "getContentSize", 0).getDouble(1));
        JSONArray spaced = out.getJSONObject("line").getJSONArray("probe");
        assertEquals(2 * spaced.getDouble(0), spaced.getDouble(1), 0.5);
        assertEquals("10px", out.getJSONObject("padding").getJSONArray("probe").getString(2));
        assertEquals("10", call(out, "padding", "getContentSize", 0).getString(0));
        assertEquals("monospace", out.getJSONObject("font").getJSONArray("probe").getString(3));
        JSONArray colours = out.getJSONObject("colours").getJSONArray("probe");
        assertEquals("rgb(51, 102, 153)", colours.getString(4));
        assertEquals("rgb(0, 0, 0)", colours.getString(5));
    }

    @Test
    public void hiddenWebViewScriptsCountPagesAndSearch() throws Exception {
        JSONObject pagination = run(utility("pagination"), "load", null, null);
        JSONObject pageView = run(pageView(false), "load", null, null);
        // EpubPaginator takes the spine index first and counts the pages as the page view does.
        JSONArray size = call(pagination, "load", "getContentSize", 0);
        assertEquals("1", size.getString(0));
        assertEquals(Math.round(2 * call(pageView, "load", "getContentSize", 0).getDouble(1) / WIDTH),
                Math.round(size.getDouble(3) * size.getDouble(1) / WIDTH));

        JSONObject search = run(utility("search"),
                "search", Scripts.safeScript(Scripts.window.core.searchScript(TestBooks.RARE_WORD, 500, 60)),
                String.format(COLUMN, "p2_1"));
        JSONArray calls = search.getJSONObject("search").getJSONArray("calls");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < calls.length(); i++) {
            names.append(calls.getJSONArray(i).getString(0)).append(' ');
        }
        assertEquals("logClear addText addSpineWidth addRect append logAdd finish ", names.toString());
        assertTrue(call(search, "search", "addText", 0).getString(0).contains("names the <b>" + TestBooks.RARE_WORD + "</b>."));
        // Device pixels of the whole spine: EpubSearchFragment goes to left * 10000 / spine width.
        double spineWidth = call(search, "search", "addSpineWidth", 0).getDouble(0);
        double left = call(search, "search", "addRect", 0).getDouble(0);
        assertEquals(Math.round(spineWidth / WIDTH), Math.round(2 * call(pageView, "load", "getContentSize", 0).getDouble(1) / WIDTH));
        assertEquals(search.getJSONObject("search").getInt("probe"), (int) (left / WIDTH));
    }

    // ------------------------------------------------------------------ harness

    private static Highlight.Bounds bounds(int startLine, int startOffset, int endLine, int endOffset) {
        ReaderAnnotation annotation = new ReaderAnnotation();
        annotation.position = EpubPositionTextCursor.create(1, 0);
        annotation.range = new RangeTextCursor(EpubElementTextCursor.create(1, startLine, startOffset),
                EpubElementTextCursor.create(1, endLine, endOffset));
        return Highlight.fromAnnotation(annotation).getBounds();
    }

    /** The chapter as a page view loads it. */
    private String pageView(boolean prePaginated) {
        SpineEpub3WebView webView = new SpineEpub3WebView(EbookReaderApp.getInstance2());
        webView.setPrepaginated(prePaginated);
        return load(webView);
    }

    /** The chapter as the paginator or the searcher loads it, as spine 1. */
    private String utility(String type) {
        UtilityWebView webView = new UtilityWebView(EbookReaderApp.getInstance2());
        webView.setWebViewType(type);
        webView.setSpineIndex(1);
        return load(webView);
    }

    private String load(GenericEpub3WebView webView) {
        webView.setParentWidth(WIDTH);
        webView.setParentHeight(HEIGHT);
        webView.setDecrypter(new StubDecrypter());
        webView.loadPage(Uri.fromFile(chapter).toString());
        webView.displayHtml();
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The arguments of the index-th call of a bridge method in a step. */
    private static JSONArray call(JSONObject out, String step, String method, int index) throws Exception {
        JSONArray calls = out.getJSONObject(step).getJSONArray("calls");
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            if (call.getString(0).equals(method) && index-- == 0) {
                JSONArray args = new JSONArray();
                for (int a = 1; a < call.length(); a++) {
                    args.put(call.get(a));
                }
                return args;
            }
        }
        throw new AssertionError("no " + method + " in " + step + ": " + calls);
    }

    /**
     * Loads the page in Chromium and runs the steps (name, script, probe) 300 ms apart. For each
     * step the result holds the bridge calls made since the step before (for the first, since the
     * page started) and the value of its probe expression.
     */
    private JSONObject run(String html, String... steps) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < steps.length; i += 3) {
            list.put(new JSONArray().put(steps[i]).put(steps[i + 1] == null ? "" : steps[i + 1])
                    .put(steps[i + 2] == null ? "null" : steps[i + 2]));
        }
        String bridge = "<script>var calls = []; window.JSInterface = new Proxy({}, {get: function (target, name) {"
                + " return function () { calls.push([name].concat([].slice.call(arguments))); }; }});</script>";
        String driver = "<script>(function () { var steps = " + list + ", out = {}, i = 0, seen = 0;"
                + " function next() { if (i === steps.length) { var pre = document.createElement('pre'); pre.id = 'result';"
                + " pre.textContent = encodeURIComponent(JSON.stringify(out)); document.body.appendChild(pre); return; }"
                + " var step = steps[i++];"
                + " try { (0, eval)(step[1]); } catch (e) { out[step[0] + ' error'] = String(e); }"
                + " setTimeout(function () { out[step[0]] = {calls: calls.slice(seen), probe: (0, eval)(step[2])};"
                + " seen = calls.length; next(); }, 300); }"
                + " addEventListener('load', function () { setTimeout(next, 300); }); })();</script>";
        File page = new File(chapter.getParentFile(), "page.html");
        Files.write(page.toPath(), html.replaceFirst("<head>", "<head>" + Matcher.quoteReplacement(bridge))
                .replace("</body>", driver + "</body>").getBytes(StandardCharsets.UTF_8));

        File dom = tmp.newFile();
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--host-resolver-rules=MAP * ~NOTFOUND",
                "--user-data-dir=" + tmp.newFolder().getAbsolutePath(), "--window-size=500,743",
                "--force-device-scale-factor=2", "--virtual-time-budget=20000", "--dump-dom", Uri.fromFile(page).toString())
                .redirectOutput(dom).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        if (!chromium.waitFor(60, TimeUnit.SECONDS)) {
            chromium.destroyForcibly();
            throw new AssertionError("chromium did not finish");
        }
        String dumped = new String(Files.readAllBytes(dom.toPath()), StandardCharsets.UTF_8);
        Matcher result = Pattern.compile("<pre id=\"result\">([^<]*)</pre>").matcher(dumped);
        assertTrue("no result in the page: " + dumped, result.find());
        JSONObject out = new JSONObject(URLDecoder.decode(result.group(1), "UTF-8"));
        for (Iterator<String> keys = out.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertFalse(key + ": " + out.get(key), key.endsWith(" error"));
        }
        return out;
    }
}
