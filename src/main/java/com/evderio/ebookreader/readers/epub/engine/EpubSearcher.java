/*
 * Searches a book one page at a time in an off-screen web view and collects the matches.
 * startSearch installs a page client and a JavaScript bridge, then loads the start page; each time
 * a page finishes loading, the client runs the prepared search script. The script reports each
 * match through the bridge and then calls finish. finish moves to the next page on the handler's
 * thread, or hands the gathered results to the listener. setWebView must be called before
 * startSearch, which uses the view without a null check.
 */
package com.evderio.ebookreader.readers.epub.engine;

import android.graphics.Rect;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import biz.valnonix.epub3reader.epub.model.SearchResultItem;

import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.utils.LocalImagesDecoderWebViewClient;
import com.evderio.ebookreader.readers.epub.engine.utils.Scripts;
import com.evderio.ebookreader.utils.OptionalReference;
import com.evderio.ebookreader.utils.UtilsJS;

import java.util.ArrayList;
import java.util.List;

public class EpubSearcher {
    /**
     * A no-argument Handler binds to the looper of the thread that builds the searcher, and finish
     * posts its work there.
     */
    private Handler handler = new Handler();

    private UtilityWebView webView;
    private Listener listener;

    private int pageIndex;
    private ArrayList<SearchResultItem> results = new ArrayList<>();

    private EpubBook book;
    private String searchScript;

    public EpubSearcher(Listener listener) {
        this.listener = listener;
    }

    /**
     * The listener gets a copy, and then the passed list is cleared, so the shared results list
     * starts empty for the next batch. With no listener, nothing is delivered or cleared.
     */
    private void deliverResults(List<SearchResultItem> results) {
        if (listener != null) {
            listener.onSearchResults(new ArrayList<>(results));
            results.clear();
        }
    }

    private void loadCurrentPage() {
        Logs.searchLog.verboseFormat("SearchWebView.loadPage() [index: %d]", pageIndex);

        // A start index past the end delivers an empty list, so the listener still gets one
        // callback. For example, fromPage 10 in a 10-page book gives an empty list at once.
        if (pageIndex < book.pagination.getPageInfoCount()) {
            webView.scrollTo(0, 0);
            webView.loadPage(book.pagination.getPageLabel(pageIndex));
        } else {
            deliverResults(new ArrayList<>());
        }
    }

    /**
     * Only signals the running script to stop; pageIndex and gathered results stay as they are.
     */
    public void interruptSearch() {
        if (webView != null) {
            UtilsJS.evaluateScript(webView, Scripts.window.core.interruptSearchScript());
        }
    }

    protected String getSearchScript() {
        return searchScript;
    }

    /**
     * After a batch is delivered, this points at the page after the last one searched, so a caller
     * can resume from it.
     */
    public int getPageIndex() {
        return pageIndex;
    }

    public void resetPageIndex() {
        pageIndex = 0;
    }

    /**
     * Unhooks client, type and bridge from the previous view so it stops running the search script
     * or reporting into this searcher.
     */
    public void setWebView(UtilityWebView webView) {
        if (this.webView != null) {
            this.webView.setWebViewClient(null);
            this.webView.setWebViewType(null);
            BaseJSInterface.remove(this.webView);
        }

        this.webView = webView;
    }

    public void startSearch(EpubBook book, String query, int fromPage) {
        // Client and bridge must be in place before loadCurrentPage, or the first page's load
        // would run no search.
        webView.setWebViewClient(new PageInfoReader(this));
        webView.setWebViewType("search");
        BaseJSInterface.inject(webView, new SearchJSInterface());

        this.book = book;
        this.pageIndex = fromPage;

        // searchScript escapes the query for the script's string literal; UtilsJS.evaluateScript
        // formats the script, so a percent sign is doubled here.
        query = query.replaceAll("%", "%%");
        searchScript = Scripts.safeScript(Scripts.window.core.searchScript(query, 500, 60));

        loadCurrentPage();
    }

    public interface Listener {
        void onSearchResults(List<SearchResultItem> results);
    }

    /**
     * Static class holding the searcher through OptionalReference. If that reference is empty, a
     * finished page injects nothing.
     */
    private static final class PageInfoReader extends LocalImagesDecoderWebViewClient {
        private final OptionalReference<EpubSearcher> searcherRef;

        public PageInfoReader(EpubSearcher searcher) {
            this.searcherRef = OptionalReference.of(searcher);
        }

        private static void injectSearchScript(WebView webView, EpubSearcher searcher) {
            UtilsJS.evaluateScript(webView, searcher.getSearchScript());
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            webView.scrollTo(0, 0);

            this.searcherRef.get().ifPresent(s -> injectSearchScript(webView, s));
        }
    }

    /**
     * Inner class, so its callbacks write straight into the searcher's results and pageIndex.
     * Expected order per match is addText, then addSpineWidth and addRect, then append.
     */
    private final class SearchJSInterface extends BaseJSInterface {
        private SearchResultItem mSearchResultItem;
        private List<String> mLogList = new ArrayList<>();

        @JavascriptInterface
        public void logAdd(String text) {
            // logGet returns the list's toString, e.g. "[a\t, b\t]".
            mLogList.add(text + "\t");
        }

        @JavascriptInterface
        public void logClear() {
            mLogList.clear();
        }

        @JavascriptInterface
        public String logGet() {
            return mLogList.toString();
        }

        @JavascriptInterface
        public void message(String message) {
            Logs.jsLog.verboseFormat("[srch] %s", message);
        }

        @JavascriptInterface
        public void addText(String text) {
            mSearchResultItem = new SearchResultItem();
            mSearchResultItem.text = text;
            // Each match is tagged with the index of the page being searched.
            mSearchResultItem.paragraphIndex = pageIndex;
        }

        @JavascriptInterface
        public void addSpineWidth(String width) {
            Logs.searchLog.verboseFormat("SearchJSInterface.addSpineWidth [index: %d, width: %s]", mSearchResultItem.paragraphIndex, width);
            // Fractional width is truncated, e.g. "812.7" becomes 812.
            mSearchResultItem.spineWidth = (int) Double.parseDouble(width);
        }

        @JavascriptInterface
        public void addRect(String left, String top, String right, String bottom) {
            mSearchResultItem.rects.add(new Rect(
                    (int) Double.parseDouble(left),
                    (int) Double.parseDouble(top),
                    (int) Double.parseDouble(right),
                    (int) Double.parseDouble(bottom)
            ));
        }

        @JavascriptInterface
        public void append() {
            // A repeated append with no pending item adds nothing.
            if (mSearchResultItem != null) {
                results.add(mSearchResultItem);
                mSearchResultItem = null;
            }
        }

        @JavascriptInterface
        public void finish() {
            handler.post(() -> {
                // A whole page's matches are added before the check, so a batch can pass 50. In a
                // 10-page book, finishing page 9 makes pageIndex 10 and delivers.
                pageIndex++;

                // Stop after 50 results or at the last page, otherwise search the next page
                if (results.size() >= 50 || pageIndex >= book.pagination.getPageInfoCount()) {
                    deliverResults(results);
                } else {
                    loadCurrentPage();
                }
            });
        }
    }
}
