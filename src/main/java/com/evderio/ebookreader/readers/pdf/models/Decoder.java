/*
 * Runs every PDF operation (opening the document, opening and rendering pages, extracting selected
 * text, searching and closing) as commands on one single-worker executor that is shared by all
 * Decoder instances. Queued commands are ordered by priority, which is the decoder's creation time
 * plus an offset, and a smaller value runs first. Each listener has onStart posted when its
 * command is built, then onStop and either onCompleted or onError, all through the Handler. Page
 * commands need mDocument, which the open command sets, so a decoder should be built through
 * getDocumentDecoder. Opened pages stay in mOpenPages until a close command releases them.
 */
package com.evderio.ebookreader.readers.pdf.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.pdf.Logs;
import com.evderio.ebookreader.readers.pdf.PdfFragment;
import com.evderio.ebookreader.readers.pdf.codec.PdfDocument;
import com.evderio.ebookreader.readers.pdf.codec.PdfPage;
import com.evderio.ebookreader.utils.UtilsString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

public class Decoder {
    /**
     * Priority offsets added to mTime: a smaller offset sorts nearer the head of the pool's queue,
     * so URGENT (1) runs before SEARCH_PRIORITY (2), HIGH (3), MEDIUM (5) and LOW (7).
     */
    public final static int URGENT = 1;

    public final static int HIGH_PRIORITY = 3;

    public final static int MEDIUM_PRIORITY = 5;

    public final static int SEARCH_PRIORITY = 2;

    public final static int LOW_PRIORITY = 7;

    /** Priority offset of the page closing command. */
    public final static int CLOSE_PAGE = 8;

    public final static int REMOVE = 10;

    /** Priority offset of the document closing command. */
    public final static int CLOSE_DOCUMENT = 9;

    /** Error codes passed to {@link DecoderListener#onError(int)}. */
    public final static int ERROR_TO_OPEN_DOCUMENT = 1;

    /**
     * Posted when the document returns a null page for the requested index.
     */
    public final static int ERROR_TO_OPEN_PAGE = 2;

    /**
     * Posted when a search reaches either end of the document with no visible hits and was not
     * cancelled.
     */
    public final static int NO_SEARCH_RESULT = 3;

    /**
     * Reported for a cancelled open-page, render or search command, for an open-page command with
     * no document loaded, and for a render that ran out of memory.
     */
    public final static int CANCEL = 4;

    /**
     * One worker thread, so no two commands ever run at once; the PriorityBlockingQueue is
     * unbounded and orders waiting commands by compareTo. Being static, it also interleaves the
     * commands of every Decoder.
     */
    private final static ThreadPoolExecutor POOL_EXECUTOR = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
    /**
     * Keyed by each page's own page number. It is read and written only inside command run
     * methods, which all run on the single worker, so a plain HashMap is used.
     */
    private Map<Long, PdfPage> mOpenPages = new HashMap<Long, PdfPage>();
    /**
     * Synchronized because renderPage changes it on the caller's thread while RenderCommand
     * removes entries on the worker. At most one pending render is kept per (page offset, view
     * hash) slot.
     */
    private Map<Key, RenderCommand> mRenderCommands = Collections.synchronizedMap(new HashMap<Key, RenderCommand>());
    /**
     * Same scheme as mRenderCommands: one pending open per (page index, view hash), freed by the
     * command once it finishes.
     */
    private Map<Key, OpenPageCommand> mOpenPageCommands = Collections.synchronizedMap(new HashMap<Key, OpenPageCommand>());
    private Handler mHandler;
    /**
     * Set by setSearchPattern and, in lower case, by each new SearchCommand. Newly opened pages
     * precompute hits for it when search is enabled.
     */
    private String mLastPattern;
    /**
     * Volatile because search and cancelSearch run on the caller's thread while the search clears
     * it from the handler thread.
     */
    private volatile SearchCommand mLastSearchCommand;
    /**
     * Written by OpenDocumentCommand on the worker. It stays null until that command runs, and
     * also when opening fails.
     */
    private PdfDocument mDocument;
    /**
     * Base for every priority. Because it is a creation time, a decoder made earlier gets smaller
     * values, so its commands tend to sort ahead of a newer decoder's.
     */
    private long mTime;
    private boolean mSearchEnabled;

    public Decoder(Handler handler) {
        mHandler = handler;
        mTime = System.currentTimeMillis();
    }

    /**
     * Returns at once, before the document is open. The caller learns of the outcome only through
     * listener.onCompleted or onError(ERROR_TO_OPEN_DOCUMENT).
     */
    public static Decoder getDocumentDecoder(Handler handler, String bookPath, Context context, PdfFragment.DocumentAnnotationListener documentAnnotationListener, DecoderListener<PdfDocument> listener) {
        final Decoder decoder = new Decoder(handler);
        decoder.openDocument(bookPath, context, documentAnnotationListener, listener);
        return decoder;
    }

    private void openDocument(String bookPath, Context context, PdfFragment.DocumentAnnotationListener documentAnnotationListener, DecoderListener<PdfDocument> pdfDocumentDecoderListener) {
        POOL_EXECUTOR.execute(new OpenDocumentCommand(bookPath, context, documentAnnotationListener, pdfDocumentDecoderListener));
    }

    /**
     * Keeps only boxes lying wholly inside bounds. Boxes are gathered first and removed
     * afterwards, because removing them during the for-each loop would throw
     * ConcurrentModificationException.
     */
    private void removeInvisibleBox(RectF bounds, List<PageTextBox> pageTextBoxes) {
        List<PageTextBox> toRemove = new ArrayList<>();
        for (PageTextBox pageTextBox : pageTextBoxes) {
            if (!bounds.contains(pageTextBox))
                toRemove.add(pageTextBox);
        }
        pageTextBoxes.removeAll(toRemove);
    }

    /**
     * Only sets the flag. The running search checks it between pages and then reports CANCEL.
     */
    public void cancelSearch() {
        if (mLastSearchCommand != null) {
            mLastSearchCommand.cancel();
        }
    }

    /**
     * Cancels every queued command of this decoder except close commands; other decoders'
     * commands in the shared pool are left alone. Close commands still run, and close-page (8)
     * sorts before close-document (9). Cancelled commands still run, but only those that check
     * isCanceled report CANCEL.
     */
    public void closeDocument() {
        for (Runnable runnable : POOL_EXECUTOR.getQueue()) {
            if (runnable instanceof AbstractCommand) {
                AbstractCommand command = (AbstractCommand) runnable;
                if (command.getDecoder() != this)
                    continue;
                if (command.getPriority() == mTime + CLOSE_PAGE || command.getPriority() == mTime + CLOSE_DOCUMENT)
                    continue;
                command.cancel();
            }
        }
        // Queued at offset 9, so close-page commands already waiting (offset 8) release their
        // pages first.
        POOL_EXECUTOR.execute(new CloseDocumentCommand());
    }

    /**
     * Release happens later on the worker at offset 8. A page number that is not open is ignored
     * there.
     */
    public void closePage(long pageNumber) {
        POOL_EXECUTOR.execute(new ClosePageCommand(pageNumber));
    }

    public PdfDocument getDocument() {
        return mDocument;
    }

    /**
     * Page numbers form an inclusive range, and the text of all pages in it is joined in order.
     */
    public void getHighlightText(int startPageNumber, int startCharIndex, int endPageNumber, int endCharIndex, DecoderListener<String> listener) {
        POOL_EXECUTOR.execute(new GetHighlightText(startPageNumber, startCharIndex, endPageNumber, endCharIndex, listener));
    }

    public String getSearchPattern() {
        return mLastPattern;
    }

    public boolean isSearchEnabled() {
        return mSearchEnabled;
    }

    /**
     * A newer request for the same page and view replaces the older one. The old command is taken
     * out of the queue and also flagged, in case the worker has already picked it up.
     */
    public void openPage(int viewHash, int pageIndex, DecoderListener<PdfPage> pdfPageDecoderListener) {
        final Key key = new Key(pageIndex, viewHash);
        OpenPageCommand oldCommand = mOpenPageCommands.get(key);
        if (oldCommand != null) {
            POOL_EXECUTOR.remove(oldCommand);
            oldCommand.cancel();
            mOpenPageCommands.remove(key);
        }
        OpenPageCommand newCommand = new OpenPageCommand(key, pageIndex, pdfPageDecoderListener);
        mOpenPageCommands.put(key, newCommand);
        POOL_EXECUTOR.execute(newCommand);
    }

    /**
     * The replacement is keyed by pageOffset, matching the mAdditionalId that RenderCommand uses
     * when it later frees its own slot.
     */
    public void renderPage(PdfPage page, int viewHash, int pageOffset, PageMatrix pageMatrix, int patchWidth, int patchHeight, DayNightMode dayNightMode, DecoderListener<Bitmap> pageItemDecoderListener) {
        RenderCommand command = new RenderCommand(page, viewHash, pageOffset, pageMatrix, patchWidth, patchHeight, dayNightMode, pageItemDecoderListener);
        final Key key = new Key(pageOffset, viewHash);
        RenderCommand oldCommand = mRenderCommands.get(key);
        if (oldCommand != null) {
            POOL_EXECUTOR.remove(oldCommand);
            oldCommand.cancel();
            mRenderCommands.remove(key);
        }
        mRenderCommands.put(key, command);
        POOL_EXECUTOR.execute(command);
    }

    /**
     * Only one search is active per decoder. The previous one is flagged, and the new command's
     * constructor overwrites mLastPattern.
     */
    public void search(String pattern, int startPage, int direction, DecoderListener<SearchResult> searchListener) {
        if (mLastSearchCommand != null)
            mLastSearchCommand.cancel();
        mLastSearchCommand = new SearchCommand(pattern, startPage, direction, searchListener);
        POOL_EXECUTOR.execute(mLastSearchCommand);
    }

    public void setSearchEnabled(boolean searchEnabled) {
        mSearchEnabled = searchEnabled;
    }

    public void setSearchPattern(String pattern) {
        mLastPattern = pattern;
    }

    /**
     * Base for all commands. Building one posts onStart on the caller's thread before the command
     * is even queued, and the ordering comes from getPriority through compareTo.
     */
    private abstract class AbstractCommand<T> implements Runnable, Comparable<AbstractCommand<T>> {
        private boolean mCancel;

        @Nullable
        protected DecoderListener<T> mDecoderListener;

        public AbstractCommand(DecoderListener<T> decoderListener) {
            super();
            mDecoderListener = decoderListener;
            if (decoderListener != null) {
                mHandler.post(() -> decoderListener.onStart());
            }
        }

        /**
         * Synchronized because the flag is set from the caller's thread and read on the worker and
         * handler threads.
         */
        public synchronized void cancel() {
            mCancel = true;
        }

        private Decoder getDecoder() {
            return Decoder.this;
        }

        /**
         * For example, with mTime 1000 and a listener whose priority is 3 the result is 1003; with
         * no listener it is 1005.
         */
        public long getPriority() {
            return mTime + (mDecoderListener == null ? MEDIUM_PRIORITY : mDecoderListener.getPriority());
        }

        public synchronized boolean isCanceled() {
            return mCancel;
        }

        /**
         * Compares the longs directly instead of subtracting and casting, which could overflow.
         * Ascending order puts the smallest priority at the head of the queue.
         */
        @Override
        public int compareTo(AbstractCommand<T> another) {
            long result = getPriority();
            long anotherPriority = another.getPriority();
            return result > anotherPriority ? 1 : (result < anotherPriority ? -1 : 0);
        }
    }

    /**
     * Ignores any listener priority and always sorts at offset 9.
     */
    private class CloseDocumentCommand extends AbstractCommand<Void> {
        public CloseDocumentCommand() {
            super(null);
        }

        @Override
        public long getPriority() {
            return mTime + CLOSE_DOCUMENT;
        }

        @Override
        public void run() {
            // Releases every cached page, then empties the map, and only after that closes the
            // document.
            final Collection<PdfPage> pages = mOpenPages.values();
            Logs.pdfLog.verboseFormat("CloseDocumentCommand: pages in the list: %d", pages.size());
            for (PdfPage page : pages)
                page.releaseActions();
            mOpenPages.clear();

            if (mDocument != null) mDocument.close();
        }
    }

    private class ClosePageCommand extends AbstractCommand<Void> {
        long pageIndex;

        public ClosePageCommand(long pageIndex) {
            super(null);
            this.pageIndex = pageIndex;
        }

        @Override
        public long getPriority() {
            // Offset 8 puts page releases just ahead of a queued document close.
            return mTime + CLOSE_PAGE;
        }

        @Override
        public void run() {
            Logs.pdfLog.verboseFormat("ClosePageCommand: %d", pageIndex);

            // With no document loaded, no page could have been opened.
            if (mDocument == null)
                return;

            // A page number that is not in the map is a no-op.
            Optional.ofNullable(mOpenPages.remove(pageIndex)).ifPresent(PdfPage::releaseActions);
        }
    }

    private class OpenDocumentCommand extends AbstractCommand<PdfDocument> {
        private PdfFragment.DocumentAnnotationListener documentAnnotationListener;
        private String mBookPath;
        private Context mContext;

        public OpenDocumentCommand(String bookPath, Context context, PdfFragment.DocumentAnnotationListener documentAnnotationListener, DecoderListener<PdfDocument> pdfDocumentDecoderListener) {
            super(pdfDocumentDecoderListener);
            mBookPath = bookPath;
            mContext = context;
            this.documentAnnotationListener = documentAnnotationListener;
        }

        @Override
        public void run() {
            // Catching Throwable turns any failure into ERROR_TO_OPEN_DOCUMENT below instead of
            // letting it escape the worker's run.
            try {
                mDocument = PdfDocument.openDocumentWithListener(mContext, mBookPath, documentAnnotationListener);
            } catch (Throwable throwable) {
                Logs.pdfLog.error(throwable, "Cannot open PDF document");
            }

            // onStop is posted before the result, so through the handler the listener sees onStop
            // before onCompleted or onError.
            if (mDecoderListener != null) {
                mHandler.post(() -> mDecoderListener.onStop());
            }
            if (mDecoderListener != null) {
                // A document with zero pages is reported as a failure, just like one that did not
                // open.
                if (mDocument == null || mDocument.getPageCount() == 0)
                    mHandler.post(() -> mDecoderListener.onError(ERROR_TO_OPEN_DOCUMENT));
                else mHandler.post(() -> mDecoderListener.onCompleted(mDocument));
            }
        }

    }

    private class GetHighlightText extends AbstractCommand<String> {
        int mEndCharIndex;
        int mEndPageNumber;
        int mStartCharIndex;
        int mStartPageNumber;

        public GetHighlightText(int startPageNumber, int startCharIndex, int endPageNumber, int endCharIndex, DecoderListener<String> listener) {
            super(listener);
            mStartPageNumber = startPageNumber;
            mStartCharIndex = startCharIndex;

            mEndPageNumber = endPageNumber;
            mEndCharIndex = endCharIndex;
        }

        /**
         * The value from countChars sizes the arrays: 4 position floats per char, plus one int
         * each for the other two per-char arrays. A range on one page keeps mStartCharIndex through
         * mEndCharIndex inclusive. Otherwise the start page is cut from mStartCharIndex to the end;
         * for 100 chars and index 40 that gives 60 chars. The end page keeps chars 0 through
         * mEndCharIndex inclusive.
         */
        private String getString(int index) {
            final PdfPage page = mDocument.getPage(index);
            final int charCount = page.countChars();
            final char[] symbols = new char[charCount];
            page.setTextData(new float[charCount * 4], new int[charCount], symbols, new int[charCount]);
            // The page is released once its characters are copied into the Java array that the
            // slicing below reads.
            page.releaseActions();
            if (index == mStartPageNumber && index == mEndPageNumber) return new String(symbols, mStartCharIndex, mEndCharIndex - mStartCharIndex + 1);
            if (index == mStartPageNumber) return new String(symbols, mStartCharIndex, charCount - mStartCharIndex);
            else if (index == mEndPageNumber) return new String(symbols, 0, mEndCharIndex + 1);
            return new String(symbols);
        }

        @Override
        public void run() {
            final StringBuilder builder = new StringBuilder();
            // Both bounds are checked, so a start page after the end page visits nothing and
            // yields an empty string. A start of 2 and an end of 4 read pages 2, 3 and 4.
            for (int i = mStartPageNumber; mStartPageNumber <= i && i <= mEndPageNumber; i++) {
                builder.append(getString(i));
            }
            // Two separate posts keep onStop ahead of onCompleted on the handler.
            mHandler.post(() -> {
                if (mDecoderListener != null) mDecoderListener.onStop();
            });
            mHandler.post(() -> {
                if (mDecoderListener != null) mDecoderListener.onCompleted(builder.toString());
            });
        }

        @Override
        public String toString() {
            return UtilsString.format("Get highlight text (%d,%d) - (%d,%d)", mStartPageNumber, mStartCharIndex, mEndPageNumber, mEndCharIndex);
        }
    }

    /**
     * Identifies one command slot by a page index or offset plus a view hash. equals and hashCode
     * let it serve as a HashMap key.
     */
    private class Key {
        int mAdditionalId;
        int mViewHash;

        public Key(int additionalId, int viewHash) {
            super();
            mAdditionalId = additionalId;
            mViewHash = viewHash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            Key key = (Key) o;
            if (mAdditionalId != key.mAdditionalId) return false;
            return mViewHash == key.mViewHash;
        }

        @Override
        public int hashCode() {
            // For example, (2, 5) gives 31 + 2 = 33, then 33 * 31 + 5 = 1028.
            int result = 31 + mAdditionalId;
            result = 31 * result + mViewHash;
            return result;
        }
    }

    private class OpenPageCommand extends AbstractCommand<PdfPage> {
        private Key mKey;
        private int mPageNumber;

        public OpenPageCommand(Key key, int pageNumber, DecoderListener<PdfPage> pdfPageDecoderListener) {
            super(pdfPageDecoderListener);
            mKey = key;
            mPageNumber = pageNumber;
        }

        @Override
        public void run() {
            // Both a cancelled command and a document that is not loaded yet report onStop then
            // CANCEL, and free the command's slot.
            if (isCanceled() || mDocument == null) {
                if (mDecoderListener != null) {
                    mHandler.post(() -> {
                        mDecoderListener.onStop();
                        mDecoderListener.onError(CANCEL);
                    });
                }
                mOpenPageCommands.remove(mKey);
                return;
            }
            final PdfPage page = getDocument().getPage(mPageNumber);
            if (mDecoderListener != null)
                mHandler.post(() -> mDecoderListener.onStop());
            // onStop has already been posted above, so the listener receives onStop followed by
            // ERROR_TO_OPEN_PAGE.
            if (page == null) {
                if (mDecoderListener != null)
                    mHandler.post(() -> mDecoderListener.onError(ERROR_TO_OPEN_PAGE));
                mOpenPageCommands.remove(mKey);
                return;
            }
            Logs.pdfLog.verboseFormat("OpenPageCommand (number: %d)", mPageNumber);
            // Sizes the page's character buffers from its character count, then has the page fill
            // positions, word indexes, symbols and line indexes.
            page.setChars(page.countChars());
            final PdfPageChars pdfPageChars = page.getChars();
            page.setTextData(pdfPageChars.getPositions(), pdfPageChars.getWordIndexes(), pdfPageChars.getSymbols(), pdfPageChars.getLineIndex());

            // When search is on, hits for the current pattern are computed now. Hits outside the
            // page bounds are dropped, the rest are sorted with RectFComparator and added to the
            // page's hit rectangles.
            if (mSearchEnabled && mLastPattern != null) {
                final List<PageTextBox> boxes = page.searchText(mLastPattern);
                removeInvisibleBox(page.getBounds(), boxes);
                Collections.sort(boxes, new PdfPage.RectFComparator());
                page.getHitRects().addAll(boxes);
            }
            // Stored under the page's own number as a long, which is the key ClosePageCommand
            // removes by.
            mOpenPages.put((long) page.getPageNumber(), page);

            if (mDecoderListener != null) {
                mHandler.post(() -> mDecoderListener.onCompleted(page));
            }
            mOpenPageCommands.remove(mKey);
        }

    }

    private class RenderCommand extends AbstractCommand<Bitmap> {
        int mAdditionalId;
        DayNightMode mDayNightMode;
        PageMatrix pageMatrix;
        int mPatchHeight;
        PdfPage mPage;
        int mPatchWidth;
        int mViewHash;

        public RenderCommand(PdfPage page, int viewHash, int additionalId, PageMatrix pageMatrix, int patchWidth, int patchHeight, DayNightMode dayNightMode, DecoderListener<Bitmap> pageItemDecoderListener) {
            super(pageItemDecoderListener);
            mPage = page;
            mViewHash = viewHash;
            mAdditionalId = additionalId;
            this.pageMatrix = pageMatrix;
            mPatchWidth = patchWidth;
            mPatchHeight = patchHeight;
            mDayNightMode = dayNightMode;
        }

        private Decoder getOuterType() {
            return Decoder.this;
        }

        /**
         * Two commands are equal when they share the decoder, the additional id and the view hash,
         * which are the same fields as the Key of their slot.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (getClass() != o.getClass()) return false;
            RenderCommand other = (RenderCommand) o;
            if (!getOuterType().equals(other.getOuterType())) return false;
            if (mAdditionalId != other.mAdditionalId) return false;
            return mViewHash == other.mViewHash;
        }

        @Override
        public int hashCode() {
            // Uses the same formula as Key.hashCode over the same two fields.
            int retval = 31 + mAdditionalId;
            retval = 31 * retval + mViewHash;
            return retval;
        }

        @Override
        public void run() {
            try {
                if (isCanceled()) {
                    if (mDecoderListener != null) {
                        mHandler.post(() -> {
                            mDecoderListener.onStop();
                            mDecoderListener.onError(CANCEL);
                        });
                    }
                } else {
                    int width = mPatchWidth;
                    int height = mPatchHeight;
                    // Bitmap.createBitmap throws for a zero or negative size, so an empty patch
                    // becomes 1x1.
                    if (width <= 0 || height <= 0) {
                        width = 1;
                        height = 1;
                    }
                    final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // The last argument is true only in NIGHT mode.
                    mPage.render(pageMatrix, bitmap, mDayNightMode == DayNightMode.NIGHT);
                    if (mDecoderListener != null)
                        mHandler.post(() -> {
                            mDecoderListener.onStop();
                            // Checked again on the handler thread, because cancel may arrive while
                            // the page renders. In that case the bitmap is not delivered and
                            // CANCEL is reported.
                            if (isCanceled()) {
                                mDecoderListener.onError(CANCEL);
                                return;
                            }
                            mDecoderListener.onCompleted(bitmap);
                        });
                }

                // Frees this command's slot in mRenderCommands once it has run, whether or not it
                // was cancelled.
                if (mRenderCommands.containsValue(this)) {
                    mRenderCommands.remove(new Key(mAdditionalId, mViewHash));
                }
            } catch (OutOfMemoryError e) {
                // Both the bitmap allocation and the render can run out of memory. The listener
                // then gets onStop and CANCEL instead of a bitmap.
                Logs.pdfLog.error(e, "Cannot render page");

                // report the render as not completed
                if (mDecoderListener != null)
                    mHandler.post(() -> {
                        mDecoderListener.onStop();
                        mDecoderListener.onError(CANCEL);
                    });
            }
        }

        @Override
        public String toString() {
            return "RenderCommand: page: " + mPage.getPageNumber() + "; canceled: " + isCanceled();
        }
    }

    private class SearchCommand extends AbstractCommand<SearchResult> {
        int mDirection;
        String mPattern;
        int mStartPageNumber;
        /** Current searching page */
        private int mPageIndex;

        public SearchCommand(String pattern, int startPageNumber, int direction, DecoderListener<SearchResult> listener) {
            super(listener);
            // Matching uses the lower-case pattern under the default locale. The same lower-case
            // form becomes mLastPattern, so pages opened later highlight it.
            mPattern = pattern.toLowerCase(Locale.getDefault());
            mStartPageNumber = startPageNumber;
            mDirection = direction;

            mLastPattern = pattern.toLowerCase(Locale.getDefault());
        }

        private boolean isEmptyResult(List<PageTextBox> boxes) {
            return boxes == null || boxes.isEmpty();
        }

        @Override
        public void run() {
            // Requires an opened document; getDocument() is dereferenced at once.
            final int pageCount = getDocument().getPageCount();
            int keepSearching = 1;
            List<PageTextBox> list = Collections.emptyList();
            int i = mStartPageNumber;
            // Walks from the start page by mDirection until a page has visible hits, an end is
            // passed or the search is cancelled. For example, a start of 3 with direction 1 and
            // hits on page 5 checks 3, 4 and 5, then stops with i at 5.
            while (i >= 0 && i < pageCount && keepSearching != 0 && !isCanceled()) {
                mPageIndex = i;
                mHandler.post(() -> {
                    if (mDecoderListener != null)
                        mDecoderListener.onProgress(mPageIndex);
                });
                final PdfPage page = mDocument.getPage(i);
                list = page.searchText(mPattern);
                // Hits are clipped to the page's computed bounds, and each page is released right
                // after it is searched.
                RectF bounds = page.computeBounds();
                removeInvisibleBox(bounds, list);
                page.releaseActions();
                // A cancel during a page's search stops the loop even when that page had no hits.
                if (isEmptyResult(list) && !isCanceled()) {
                    keepSearching = 1;
                } else keepSearching = 0;
                // stay on the page where the search stopped
                if (keepSearching != 0) i += mDirection;
            }
            // Clears mLastSearchCommand only if no newer search has replaced it in the meantime.
            mHandler.post(() -> {
                if (mLastSearchCommand == SearchCommand.this) mLastSearchCommand = null;
                if (mDecoderListener != null) mDecoderListener.onStop();
            });
            // An empty list means the walk ran off an end or was cancelled. The error code tells
            // these two apart.
            if (isEmptyResult(list)) {
                if (mDecoderListener != null)
                    mHandler.post(() -> {
                        if (isCanceled()) {
                            mDecoderListener.onError(CANCEL);
                        } else mDecoderListener.onError(NO_SEARCH_RESULT);
                    });
            } else {
                // i is the page where the loop stopped; it is moved back to the last index if it
                // equals pageCount.
                int page = i;
                if (i == pageCount)
                    page = i - 1;

                // Reports mLastPattern as it stands now, which is the lower-case pattern unless
                // something set it again afterwards.
                final SearchResult searchResult = new SearchResult(page, mLastPattern);

                if (mDecoderListener != null)
                    mHandler.post(() -> mDecoderListener.onCompleted(searchResult));
            }
        }
    }

    /**
     * getPriority supplies the offset added to mTime. Results reach these callbacks through the
     * Handler, and only search reports onProgress, once per page visited.
     */
    public interface DecoderListener<T> {
        int getPriority();

        void onCompleted(T result);

        void onError(int errorCode);

        void onProgress(int pageIndex);

        void onStart();

        void onStop();
    }

    /**
     * pageIndex is the page where a search found visible hits.
     */
    public class SearchResult {
        public final int pageIndex;
        public final String searchPattern;

        public SearchResult(int pageIndex, String searchPattern) {
            this.pageIndex = pageIndex;
            this.searchPattern = searchPattern;
        }
    }
}
