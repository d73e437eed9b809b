package com.evderio.ebookreader.readers.epub.engine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evderio.ebookreader.readers.epub.EpubPreferences;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBookHtmlPageInfo;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBookPaginationInfo;
import com.evderio.ebookreader.utils.OptionalReference;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * This class is used to paginate an EPUB book.
 * We use a WebView to do the actual pagination,
 * and a JavaScript interface for the WebView to
 * send callbacks to.
 */
@SuppressWarnings("MethodOnlyUsedFromInnerClass")
public final class EpubPaginator {
    /**
     * Interface for callbacks during pagination.
     */
    public interface Listener {
        /**
         * Called when pagination of the book starts.
         */
        void onStart();

        /**
         * Called when pagination of the book has finished.
         */
        void onFinished();

        /**
         * Called periodically to indicate the progress
         * made in pagination.
         * @param percent - fraction of the book paginated
         */
        @SuppressWarnings("unused")
        void onProgress(float percent);
    }

    /**
     * The total page count.
     */
    private int pageCount;

    /**
     * Pagination of Spine in current text
     */
    private int spineIndex;

    /**
     * The paginated book
     */
    private EpubBook book;

    /**
     * File object where pagination information
     * will be cached. Can be null.
     */
    private File cacheFile = null;

    /**
     * The listener for pagination callbacks. Can be null.
     */
    private Listener listener;

    /**
     * Background thread that schedules pagination of the next spine.
     */
    private PaginationThread paginationThread;

    /**
     * Indicating whether pagination has finished.
     */
    private boolean finished = false;

    public EpubPaginator(Listener listener) {
        this.listener = listener;
    }

    /**
     * Stop the paginator and its background thread.
     */
    public void stop() {
        // Set first, so a paginateSpine already posted to the main thread returns without loading
        // another spine.
        finished = true;
        if (paginationThread != null) {
            paginationThread.stopThread();
            paginationThread = null;
        } //if
    }

    /**
     * Set cache file where the pagination information
     * will be written. This must be called before the
     * pagination is started.
     */
    public void setCacheFile(File cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * [INTERNAL] Start pagination with the given data
     * and layout view.
     */
    @SuppressWarnings("StringConcatenation")
    public void startPagination(final UtilityWebView view,
                                final EpubBook book,
                                final boolean allowCache) {
        Logs.paginationLog.debug("Starting pagination");

        // Reset
        this.finished = false;
        this.pageCount = 0;

        // The thread starts before its handler exists; an early requestPaginateSpine is kept in
        // pendingStart and replayed once the looper is ready.
        paginationThread = new PaginationThread(this, view);
        paginationThread.start();

        Logs.paginationLog.verbose("Preparing WebView");

        view.setWebViewClient(new PageInfoReader());
        view.setWebViewType("pagination");

        JSInterface jsInterface = new JSInterface(view);
        BaseJSInterface.inject(view, jsInterface);

        Logs.paginationLog.debugFormat("startPagination() [allowCache: %b]", allowCache);

        this.book = book;
        if (book == null)
            return;

        // Without a cache file the book is always paginated from scratch.
        if (cacheFile != null) {
            try {
                if (!allowCache)
                    FileUtils.deleteQuietly(cacheFile);
                this.book.pagination = readCache(view.getContext());
                // A restored cache whose page ranges are not contiguous is deleted and the book is
                // repaginated. A missing file falls through silently; other read errors are logged
                // and the file is kept.
                if (!this.book.pagination.isContiguous()) {
                    throw new IllegalStateException("Pagination cache is invalid.");
                }
                Logs.paginationLog.debug("Pagination cache is restored.");
                finishPagination(view);
                return;
            } catch (FileNotFoundException ignored) {
                // Ignoring
            } catch (IllegalStateException ignored) {
                Logs.paginationLog.debug("Pagination cache is invalid. Repaginating.");
                try {
                    deleteCacheFile(view.getContext());
                } catch (IOException e) {
                    // Ignoring
                }
            } catch (IOException e) {
                Logs.paginationLog.warning(e, "There were some problems with reading pagination cache.");
            }
        } // if

        // A prepaginated book gets one page per entry: entry i spans page i to i, so 3 entries give
        // pages 0..2 and a pageCount of 3.
        if (book.prepaginated) {
            pageCount = 0;

            for (int i = 0; i < this.book.pagination.getPageInfoCount(); i++) {
                EpubBookHtmlPageInfo pageInfo = this.book.pagination.getPageInfo(i);
                pageInfo.startPage = i;
                pageInfo.endPage   = i;
                pageCount++;
            } //for

            finishPagination(view);
            return;
        }

        // Kick off the first layout. The WebView will issue a progression of
        // messages to the JSInterface to do the pagination.
        setSpine(view, 0);

        // Counting restarts at zero; each getContentSize callback adds the pages of its spine.
        pageCount = 0;
        notifyStartPage();

        paginationThread.requestPaginateSpine();
    }

    /**
     * Reads the pagination cache if it exists.
     */
    @SuppressWarnings({"ThrowFromFinallyBlock", "ProhibitedExceptionThrown"})
    private EpubBookPaginationInfo readCache(Context context) throws IOException {
        File cacheFile = getCacheFile(context);
        if (cacheFile == null || !cacheFile.exists())
            throw new FileNotFoundException("Pagination cache not found.");

        try {
            try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(cacheFile))) {
                return (EpubBookPaginationInfo) input.readObject();
            }
        } catch (ClassNotFoundException e) {
            // A class mismatch is reported as an IOException, which startPagination logs before
            // repaginating.
            throw new IOException("Pagination cache is invalid.", e);
        }
    }

    /**
     * Write pagination information to the cache (if set).
     */
    private void writeCache(Context context, EpubBookPaginationInfo data) throws IOException {
        // Any old file is removed first; failures surface as an IOException, which
        // finishPagination logs and ignores.
        File cacheFile = getCacheFile(context);
        if (cacheFile != null) {
            if (cacheFile.exists() && !cacheFile.delete())
                throw new IOException("Cache file cannot be cleared.");

            if (!cacheFile.createNewFile())
                throw new IOException("Cache file cannot be created.");

            try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(cacheFile))) {
                output.writeObject(data);
                output.flush();
            }
        }
    }

    /**
     * Delete the cache file (if set)
     */
    private void deleteCacheFile(Context context) throws IOException {
        File cacheFile = getCacheFile(context);
        if (cacheFile != null) {
            if (cacheFile.exists())
                cacheFile.delete();
        }
    }

    /**
     * Get the pagination cache file. Returns null if
     * no cache file was set.
     */
    private File getCacheFile(Context context) {
        if (cacheFile == null)
            return null;

        int orientation = context.getResources()
                .getConfiguration()
                .orientation;

        boolean portrait =
                (orientation == Configuration.ORIENTATION_PORTRAIT);

        String orient = portrait
                ? "port" : "land";

        int fontSize = EpubPreferences.getFontSize();
        int heightOffset = EpubPreferences.getHeightOffset();

        int screenWidth = EpubPreferences.getScreenWidth();
        int screenHeight = EpubPreferences.getScreenHeight();

        // Each orientation, font size, height offset and screen size gets its own file inside the
        // cacheFile directory, e.g. portrait, 18, 0, 1080x1920 gives "port-18_0_1080_1920".
        String filename = UtilsString.format("%s-%d_%d_%d_%d", orient, fontSize, heightOffset, screenWidth, screenHeight);


        return new File(cacheFile, filename);
    }

    /**
     * Cleanup after pagination has finished or failed.
     */
    private void finishPagination(UtilityWebView utilityWebView) {

        // Stop the layouter
        try {
            utilityWebView.loadUrl("about:blank");
            finished = false;
        } catch (Exception ignored) {
            // Ignoring this exception
        }

        EpubBookPaginationInfo paginationInfo = book.pagination;

        // An empty result is never cached and leaves the total page count unchanged.
        if (pageCount > 0) {
            paginationInfo.setTotalPages(pageCount);
            try {
                writeCache(utilityWebView.getContext(), paginationInfo);
                Logs.paginationLog.debug("Pagination cache is saved.");
            } catch (IOException e) {
                Logs.paginationLog.warning(e, "There were some problem with writing pagination cache.");
            } //catch
        }

        paginationInfo.logPagination();

        if (listener != null)
            listener.onFinished();

        // Set last, so a paginate request still queued finds the paginator finished and returns.
        finished = true;
    }

    /**
     * Notifies the listener that pagination has started.
     */
    private void notifyStart() {
        if (listener != null)
            listener.onStart();
    }

    /**
     * Notifies the listener of the progress.
     */
    private void notifyProgress(float percent) {
        if (listener != null)
            listener.onProgress(percent);
    }

    /**
     * Notifies the listener that pagination has started.
     */
    private void notifyStartPage() {
        if (listener != null)
            listener.onStart();
    }

    /**
     * [INTERNAL] Set the current spineIndex. Must be called
     * from the UI thread.
     */
    private void setSpine(UtilityWebView view, int value) {
        spineIndex = value;
        view.setSpineIndex(value);
    }

    /**
     * [INTERNAL] Paginate the current spineIndex. Must be called
     * from the UI thread.
     */
    private void paginateSpine(UtilityWebView view) {
        // The spine entries are the page info entries; once spineIndex passes the last one,
        // pagination finishes.
        final int spineCount = book.pagination.getPageInfoCount();

        Logs.paginationLog.verboseFormat("paginateSpine() [spine: %d, spineCount: %d]", spineIndex, spineCount);

        // Playing safe
        if (finished)
            return;

        // If the spine is in range, just display it
        if (spineIndex < spineCount) {
            String pageUrl = book.pagination.getPageLabel(spineIndex);
            Logs.paginationLog.debugFormat("paginateSpine() [spine %d of %d, url: %s]", spineIndex + 1, book.pagination.getPageInfoCount(), pageUrl);
            // Progress is the share of spines started, e.g. spine 2 of 8 gives 0.25.
            notifyProgress(((float) spineIndex) / ((float) spineCount));

            try {
                // Loading the page lets its script lay it out and call getContentSize.
                view.loadPage(pageUrl);
                finished = false;
            } catch (Exception e) {
                Logs.epubLog.error(e, "EpubPaginator load error");
            }
        } // if
        else {
            finishPagination(view);
        } //else
    }

    /**
     * Receives callbacks from the JavaScript running in the
     * pagination WebView. When a spine has been laid out, its
     * page range is recorded and the next spine is requested.
     */
    private final class JSInterface extends BaseJSInterface {
        private final OptionalReference<UtilityWebView> mWebView;

        public JSInterface(UtilityWebView view) {
            this.mWebView = OptionalReference.of(view);
        }

        /**
         * Called by the page script after layout with the spine
         * index and the content size, from which the page count
         * of the spine is computed.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void getContentSize(final String index, final String w, final String h,
                                   final String horizontalScroll) {
            // Runs on the WebView's JavaScript bridge thread; the next spine goes through the
            // pagination thread, which posts back to the main thread.
            if (book == null)
                return;

            this.mWebView.get().ifPresent((UtilityWebView uwv) -> {
                final double contentWidth = Double.parseDouble(w);
                final double contentHeight = Double.parseDouble(h);
                final int width = uwv.getWidth();
                // Page count of this spine: horizontalScroll times the content width over the view
                // width, rounded; e.g. "2.5" with w "1200" in a 1000 px view gives 3.
                int spinePageCount = (int) Math.round(Double.parseDouble(horizontalScroll) * contentWidth / ((double) width));
                // Callbacks for any spine but the current one are dropped, so a late reply cannot
                // shift the ranges.
                if (Integer.parseInt(index) != spineIndex)
                    return;
                if (spineIndex < book.pagination.getPageInfoCount()) {
                    EpubBookHtmlPageInfo epubBookHtmlPageInfo = book.pagination.getPageInfo(spineIndex);
                    if (spineIndex == 0)
                        epubBookHtmlPageInfo.startPage = 0;
                    else {
                        EpubBookHtmlPageInfo previousPageInfo = book.pagination.getPageInfo(spineIndex - 1);
                        // Ranges are contiguous: a spine starts one past the previous end. A
                        // previous end of 9 and 3 pages give 10..12; 0 pages leave endPage one
                        // below startPage.
                        epubBookHtmlPageInfo.startPage = previousPageInfo.endPage + 1;
                    }
                    epubBookHtmlPageInfo.endPage = epubBookHtmlPageInfo.startPage + (spinePageCount - 1);
                }

                Logs.paginationLog.verboseFormat("JSInterface.getContentSize() [pageCount: %d, index: %d, size: (%5.2f, %5.2f), displayWidth: %d]", spinePageCount, spineIndex, contentWidth, contentHeight, width);

                // Added even when spineIndex has no page info entry.
                pageCount += spinePageCount;
                // onStart fires after every laid-out spine as well as at the start.
                notifyStart();

                // After stop or finish, no further spine is requested.
                if (!finished) {
                    setSpine(uwv, spineIndex + 1);
                    paginationThread.requestPaginateSpine();
                }
            });
        }

        @JavascriptInterface
        public void message(String message) {
            Logs.jsLog.verboseFormat("[pagn] %s", message);
        }
    }

    private static final class PageInfoReader extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Context context = view.getContext();
                context.startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                );
            } catch (RuntimeException ignored) {
                // No activity to handle the URL
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Uri uri = Uri.parse(url);
            try {
                // Missing local resources are replaced by stub assets
                if (!new File(uri.getPath()).exists()) {
                    String mimeType = "image/png";
                    String assetName = "stub.png";

                    // The type is chosen by URL suffix; anything not ending in css or js is served
                    // as a PNG.
                    if (url.endsWith("css")) {
                        mimeType = "text/css";
                        assetName = "stub.txt";
                    } //if
                    else if (url.endsWith("js")) {
                        mimeType = "application/javascript";
                        assetName = "stub.txt";
                    } //else if

                    return new WebResourceResponse(mimeType, "UTF-8", view.getContext().getAssets().open(assetName));
                }
            } catch (IOException | NullPointerException e) {
                // A URL without a path, or a missing asset, gives null, so the WebView loads the
                // request normally.
                return null;
            }
            return null;
        }
    }

    private static final class PaginationThread extends Thread {
        private final OptionalReference<EpubPaginator> paginatorRef;
        private final OptionalReference<UtilityWebView> viewRef;
        private Handler handler;
        private Looper looper;
        private boolean pendingStart = false;

        public PaginationThread(EpubPaginator paginator, UtilityWebView view) {
            this.paginatorRef = OptionalReference.of(paginator);
            this.viewRef = OptionalReference.of(view);
        }

        /**
         * Requests are coalesced: a pending message is replaced and fires 500 ms after the latest
         * call, so a burst yields one pagination step.
         */
        public synchronized void requestPaginateSpine() {
            if (handler == null) {
                pendingStart = true;
            } //if
            else {
                Logs.paginationLog.verbose("PaginationThread.paginateSpine()");
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 500);
            }
        }

        /**
         * With handler null, later requests only set pendingStart, which is never replayed after
         * the looper quits, so nothing more runs.
         */
        public void stopThread() {
            Logs.paginationLog.debug("PaginationThread is stopping");
            handler = null;
            if (looper != null)
                looper.quit();
            Logs.paginationLog.debug("PaginationThread is stopped");
        }

        @Override
        public void run() {
            Logs.paginationLog.debug("PaginationThread is started");
            // The looper must exist before the handler is created on this thread.
            Looper.prepare();
            synchronized (this) {
                handler = new PaginationHandler(paginatorRef, viewRef);
                looper = Looper.myLooper();
                Logs.paginationLog.debug("PaginationThread is ready");

                if (pendingStart) {
                    pendingStart = false;
                    requestPaginateSpine();
                } //if
            }

            Looper.loop();
        }

        private static final class PaginationHandler extends Handler {

            private final OptionalReference<EpubPaginator> paginatorRef;
            private final OptionalReference<UtilityWebView> viewRef;
            private Handler mainHandler;

            public PaginationHandler(OptionalReference<EpubPaginator> paginatorRef, OptionalReference<UtilityWebView> viewRef) {
                this.paginatorRef = paginatorRef;
                this.viewRef = viewRef;
                // paginateSpine touches the WebView, so it is posted to the main thread.
                mainHandler = new Handler(Looper.getMainLooper());
            }

            @Override
            public void handleMessage(final Message msg) {
                paginatorRef.get().ifPresent(paginator -> dispatchMessage(msg, paginator));
            }

            private void dispatchMessage(Message msg, EpubPaginator paginator) {
                switch (msg.what) {
                    // Message 1 is the only one, sent by requestPaginateSpine.
                    case 1:
                        viewRef.get().ifPresent(view -> postPaginate(paginator, view));
                        break;
                } //switch
            }

            private void postPaginate(final EpubPaginator paginator, final UtilityWebView view) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        paginateOnMain(paginator, view);
                    }
                });
            }

            private static void paginateOnMain(EpubPaginator paginator, UtilityWebView view) {
                paginator.paginateSpine(view);
            }
        }

    } //PaginationThread
}
