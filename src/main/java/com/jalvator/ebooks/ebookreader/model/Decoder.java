/*
 * Runs document work (opening the document and pages, rendering bitmaps, searching text and
 * pulling selected text) as commands on one static single-thread pool shared by every Decoder.
 * Commands wait in a priority queue ordered by the decoder's creation time plus a per-command
 * offset, and they run one at a time, which is what lets them share mDocument, mDocumentHandle and
 * mOpenPages without locks. Each command reports back by posting listener callbacks to the
 * response Handler: onStart when it is built, then onStop, then onError or onCompleted. The
 * document must be opened first through getDocumentdecoder, because later commands read the handle
 * it stores, and closeDocument cancels pending work before it frees pages and the document.
 */
package com.jalvator.ebooks.ebookreader.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.library.EBook;
import com.cyneren.ebooks.ebookreader.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.melrodex.core.codec.PageTextBox;
import org.melrodex.droids.mupdf.codec.MuPdfDocument;
import org.melrodex.droids.mupdf.codec.MuPdfPage;

public class Decoder {
    /**
     * Priority offsets added to mTime, where a smaller sum runs earlier. With mTime 1000, an
     * URGENT listener gives 1001 and SEARCH_PRIORITY gives 1002, so a search runs ahead of
     * HIGH_PRIORITY (1003).
     */
    public static final int URGENT = 1;

    public static final int HIGH_PRIORITY = 3;

    public static final int SEARCH_PRIORITY = 2;

    public static final int MEDIUM_PRIORITY = 5;

    public static final int LOW_PRIORITY = 7;

    /**
     * ClosePageCommand and CloseDocumentCommand fix their priorities at these two values, and
     * closeDocument uses them to spot close commands in the queue.
     */
    public static final int CLOSE_PAGE = 8;

    public static final int CLOSE_DOCUMENT = 9;

    public static final int REMOVE = 10;

    /**
     * Codes passed to DecoderListener.onError. They share numbers with the priority constants, but
     * the two sets are never compared.
     */
    public static final int ERROR_TO_OPEN_DOCUMENT = 1;

    public static final int ERROR_TO_OPEN_PAGE = 2;

    public static final int NO_SEARCH_RESULT = 3;

    public static final int CANCEL = 4;

    /**
     * Step added to the page index on each pass of SearchCommand's page loop.
     */
    public static final int BACK = -1;

    public static final int FORWARD = 1;

    private boolean mCloseDocumentIsStarted;
    
    /**
     * Native call that returns how many characters a page has. That count sizes the four arrays
     * given to fillArrays.
     */
    protected static native int getCharSize(long handle, long pageHandle);
    
    /**
     * Native call that fills the caller's arrays for charSize characters, with positions holding
     * four floats per character.
     */
    protected static native int fillArrays(long handle, long pageHandle, int charSize, float[] positions, int[] words, char[] symbols, int[] lineArray);
    
    /**
     * Static, so every Decoder queues here. With one core thread and one maximum thread, commands
     * run strictly one after another in compareTo order, except that a task submitted while no
     * worker thread exists starts at once without queueing.
     */
    private static ThreadPoolExecutor sPoolExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

    private Handler mHandler;

    /**
     * Creation time in milliseconds, the base of every command priority. An earlier decoder's
     * commands sort first unless another decoder was created within a few milliseconds: if A has
     * mTime 1000, its close (1009) runs after an urgent command (1006) from B, whose mTime is
     * 1005.
     */
    private long mTime;

    private MuPdfDocument mDocument;

    private long mDocumentHandle;

    /**
     * Pages opened through OpenPageCommand, keyed by native handle, so that CloseDocumentCommand
     * can free each one. Only the pool thread touches it.
     */
    private Map<Long, MuPdfPage> mOpenPages = new HashMap<Long, MuPdfPage>();

    /**
     * Pending render commands by view and approximate page height, so that a new request for the
     * same slot can cancel the old one.
     */
    private Map<Key, RenderCommand> mRenderCommands = Collections.synchronizedMap(new HashMap<Decoder.Key, RenderCommand>());

    private Map<Key, OpenPageCommand> mOpenPageCommands = Collections.synchronizedMap(new HashMap<Decoder.Key, OpenPageCommand>());

    /**
     * Volatile because search sets it on the caller's thread, while SearchCommand clears it on the
     * handler thread.
     */
    private volatile SearchCommand mLastSearchCommand;

    private Executor mClearPoolExecutor = Executors.newSingleThreadExecutor();

    /**
     * Pattern that OpenPageCommand highlights on newly opened pages. Search commands store it
     * lowercased.
     */
    private String mLastPattern;

    private boolean mSearchEnabled;

    /**
     * Base for every queued command. compareTo orders the PriorityBlockingQueue, and the cancel
     * flag lets a command that is queued or already running learn that its result is no longer
     * wanted.
     */
    private abstract class AbstractCommand<T> implements Runnable, Comparable<AbstractCommand<T>> {
        private boolean mCancel;

        protected DecoderListener<T> mDecoderListener;

        public AbstractCommand(DecoderListener<T> decoderListener) {
            // onStart is posted from the constructing thread right away, before the command is
            // queued, so a listener sees onStart even for a command that is later cancelled.
            mDecoderListener = decoderListener;
            if (decoderListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onStart();
                    }
                });
            }
        }

        @Override
        public void run() {
        }

        /**
         * Only a flag. Commands that check isCanceled report CANCEL or stop their loop, and others
         * run to the end regardless.
         */
        public synchronized void cancel() {
            mCancel = true;
        }

        public synchronized boolean isCanceled() {
            return mCancel;
        }

        /**
         * Lets closeDocument tell this decoder's commands apart from other decoders' commands in
         * the shared queue.
         */
        private Decoder getDecoder() {
            return Decoder.this;
        }

        public long getPriority() {
            long result = mTime;
            // A command without a listener falls back to LOW_PRIORITY (7), so it runs after
            // default MEDIUM_PRIORITY (5) work from the same decoder.
            if (mDecoderListener == null) {
                result += LOW_PRIORITY;
            } else {
                result += mDecoderListener.getPriority();
            }
            return result;
        }

        /**
         * Compares the longs explicitly rather than by subtraction. The result is an ascending
         * order, so the smallest priority is taken from the queue first.
         */
        @Override
        public int compareTo(AbstractCommand<T> another) {
            long first = getPriority();
            long second = another.getPriority();
            return first > second ? 1 : ((first < second) ? -1 : 0);
        }
    }

    /**
     * Opens the document on the pool thread and stores it in the decoder. This is the command
     * every later command depends on.
     */
    private class OpenDocumentCommand extends AbstractCommand<MuPdfDocument> {
        private EBook mEBook;
        private String mDocumentPassword;
        private Context mContext;

        public OpenDocumentCommand(EBook eBook, Context context, String docPassword, DecoderListener<MuPdfDocument> listener) {
            super(listener);
            mEBook = eBook;
            mContext = context;
            mDocumentPassword = docPassword;
            ELog.m(0, "OpenDocumentCommand");
        }

        @Override
        public void run() {
            super.run();
            // Any failure, errors included, is caught and printed. mDocument then stays null, and
            // that null selects the error branch below.
            try {
                mDocument = MuPdfDocument.openPdfDocument(mEBook, mContext, mDocumentPassword);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDecoderListener.onStop();
                }
            });
            if (mDocument == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onError(ERROR_TO_OPEN_DOCUMENT);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onCompleted(mDocument);
                    }
                });
                // The handle is stored on the pool thread. Commands queued later run on that same
                // thread after this one, so they read the value set here.
                mDocumentHandle = mDocument.getDocumentHandle();
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Open document %s (%d)", mEBook.getPath(), mDocumentHandle);
        }
    }

    /**
     * Opens one page, loads its character data natively and applies the current search highlights.
     * It also removes its own entry from mOpenPageCommands when it finishes.
     */
    private class OpenPageCommand extends AbstractCommand<MuPdfPage> {
        private int mPageNumber;

        private Key mKey;

        public OpenPageCommand(Key key, int pageNumber, DecoderListener<MuPdfPage> decoderListener) {
            super(decoderListener);
            Log.v("OPT", String.format(" OPT open page %d", pageNumber));
            mKey = key;
            mPageNumber = pageNumber;
        }

        @Override
        public void run() {
            super.run();
            // A cancelled command, or one run before any document opened, posts onStop and then
            // CANCEL without touching native code.
            if (isCanceled() || mDocument == null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onStop();
                        mDecoderListener.onError(CANCEL);
                    }
                });
            } else {
                final MuPdfPage page = MuPdfPage.openPage(Decoder.this, mPageNumber);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onStop();
                    }
                });
                if (page == null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDecoderListener.onError(ERROR_TO_OPEN_PAGE);
                        }
                    });
                } else {
                    ELog.m(0, "OpenPageCommand: %d", page.getPageHandle());
                    // The character count is given to the page before its char arrays are fetched,
                    // and those arrays are then filled in place by fillArrays.
                    int charSize = Decoder.getCharSize(page.getDocument().getDocumentHandle(), page.getPageHandle());
                    page.setSize(charSize);
                    PdfPageChars pageChars = page.getPageChars();
                    fillArrays(page.getDocument().getDocumentHandle(), page.getPageHandle(), charSize, pageChars.getPositions(), pageChars.getWordIndexes(), pageChars.getSymbols(), pageChars.getLineIndex());
                    
                    // Only visible hits on this page are kept, sorted with RectFComporator, so
                    // that pages opened while a search is active show the last pattern's boxes.
                    if (mSearchEnabled && mLastPattern != null) {
                        List<PageTextBox> buffer = MuPdfPage.search(mDocumentHandle, page.getPageHandle(), mLastPattern);
                        removeInvisibleBox(page.getPageBounds(), buffer);
                        Collections.sort(buffer, new MuPdfPage.RectFComporator());
                        page.getSearchBoxes().addAll(buffer);
                    }
                    
                    // Registered so that CloseDocumentCommand frees this native page even if
                    // closePage is never called for it.
                    mOpenPages.put(page.getPageHandle(), page);
                    Log.v("OPT", String.format("SP6 open page size: %d, %d", page.getInfo().width, page.getInfo().height));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDecoderListener.onCompleted(page);
                        }
                    });
                }
            }
            // Runs on every path, cancelled or not, so the map holds only commands that are still
            // pending or running.
            mOpenPageCommands.remove(mKey);
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Open page %d (%d)", mPageNumber, mDocumentHandle);
        }
    }

    /**
     * Walks pages from the start page in steps of mDirection until one has a visible hit, the
     * index leaves 0..count-1, or the command is cancelled. It then opens the page it stopped on
     * and delivers it.
     */
    private class SearchCommand extends AbstractCommand<MuPdfPage> {

        int mStartPageNumber;

        String mPattern;

        private int mPageIndex;

        int mDirection;

        public SearchCommand(String pattern, int startPageNumber, int direction, DecoderListener<MuPdfPage> decoderListener) {
            super(decoderListener);
            mPattern = pattern.toLowerCase(Locale.getDefault());
            mStartPageNumber = startPageNumber;
            mDirection = direction;
            // Setting the shared pattern here makes pages opened later through OpenPageCommand
            // highlight this search too.
            mLastPattern = pattern.toLowerCase(Locale.getDefault());
        }

        @Override
        public void run() {
            super.run();
            int count = mDocument.getPageCount();
            boolean continueToSeek = true;
            List<PageTextBox> buffer = null;
            int pageIndex = mStartPageNumber;
            // One runnable is posted once per page. It reads mPageIndex when it runs, not when it
            // was posted.
            final Runnable progress = new Runnable() {
                @Override
                public void run() {
                    mDecoderListener.onProgress(mPageIndex);
                }
            };
            float[] box = new float[4];
            RectF pageBox = new RectF();
            while (pageIndex >= 0 && pageIndex < count && continueToSeek && !isCanceled()) {
                mPageIndex = pageIndex;
                mHandler.post(progress);
                Log.v("S", "SBR open page " + (pageIndex + 1));
                // The loop index counts from 0, and this native open takes index + 1. Each page is
                // freed right after its search, so only the hit page is kept open, through
                // openPage below.
                long pageHandle = MuPdfPage.open(mDocumentHandle, pageIndex + 1);

                buffer = MuPdfPage.search(mDocumentHandle, pageHandle, mPattern);
                MuPdfPage.getBounds(mDocumentHandle, pageHandle, box);
                pageBox.set(box[0], box[1], box[2], box[3]);
                removeInvisibleBox(pageBox, buffer);
                MuPdfPage.free(mDocumentHandle, pageHandle);
                // A page with no visible hit advances the index. For example, starting at 3 with
                // BACK and hits only on page 1, pages 3, 2 and 1 are scanned and the loop stops
                // with pageIndex 1.
                continueToSeek = isEmptyresult(buffer);
                if (continueToSeek) {
                    pageIndex += mDirection;
                }
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is cleared only if no newer search has replaced it in the
                    // meantime.
                    if (mLastSearchCommand == SearchCommand.this) {
                        mLastSearchCommand = null;
                    }
                    mDecoderListener.onStop();
                }
            });
            Log.v("S", "SBR search finish " + (pageIndex + 1));
            
            // buffer stays null if the loop never ran, for example when the start page is out of
            // range or the command was already cancelled. That case reports CANCEL or
            // NO_SEARCH_RESULT here as well.
            if (isEmptyresult(buffer)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.v("SEARCH", "Search error for " + mPattern+" page "+isCanceled());
                        if (isCanceled()) {
                            mDecoderListener.onError(CANCEL);
                        } else {
                            mDecoderListener.onError(NO_SEARCH_RESULT);
                        }
                    }
                });
            } else {

                if (pageIndex == count) {
                    pageIndex--;
                }
                Log.v("", String.format("Scroll to page  %d , startPage %d", pageIndex, mStartPageNumber));
                // Reaching this branch means the last scanned page had hits, so the loop ended
                // without stepping. A command cancelled after that point still completes with this
                // page.
                final MuPdfPage result = MuPdfPage.openPage(Decoder.this, pageIndex);
                result.getSearchBoxes().addAll(MuPdfPage.search(mDocumentHandle, result.getPageHandle(), mPattern));
                result.setLastSearchPattern(mPattern);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onCompleted(result);
                    }
                });
            }
        }

        private boolean isEmptyresult(List<PageTextBox> result) {
            return result == null ? true : result.isEmpty() ? true : false;
        }
    }

    /**
     * Searches within an already open page in the given direction and reports the page or
     * NO_SEARCH_RESULT, judged by its search boxes after searchText has run.
     */
    private class SearchOnPageCommand extends AbstractCommand<MuPdfPage> {

        private final MuPdfPage mPage;

        final int mDirection;

        final String mPattern;

        public SearchOnPageCommand(String pattern, MuPdfPage page, int direction, DecoderListener<MuPdfPage> listener) {
            super(listener);
            mPage = page;
            mLastPattern = pattern.toLowerCase(Locale.getDefault());
            // The old boxes are cleared on the caller's thread while the command is still queued,
            // and the shared pattern is updated too.
            mPage.getSearchBoxes().clear();
            mDirection = direction;
            mPattern = pattern.toLowerCase(Locale.getDefault());
        }

        @Override
        public void run() {
            super.run();
            mPage.searchText(mDirection, mPattern);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDecoderListener.onStop();
                }
            });
            if (mPage.getSearchBoxes().isEmpty()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onError(NO_SEARCH_RESULT);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDecoderListener.onCompleted(mPage);
                    }
                });
            }
        }
    }

    /**
     * Renders one patch of a page into a new bitmap. Its identity is the slot (mAdditionalId,
     * mViewHash), matching Key, so a newer render for the same slot replaces it.
     */
    private class RenderCommand extends AbstractCommand<Bitmap> {
        float[] mMatrixarray;

        int[] mViewboxarray;

        private int mAdditionalId;

        private MuPdfPage mPage;

        boolean mDaySettings;

        int mPatchWidth;

        int mPatchHeight;

        private int mViewHash;

        /**
         * renderPage passes its patchWidth and patchHeight in the width and height places, so
         * those set the bitmap size, while groupWidth and groupHeight are not stored.
         */
        public RenderCommand(MuPdfPage page, int viewHash, int approximatePageHeight, int[] viewboxarray, float mMatrix[], int groupWidth, int groupHeight, int width, int height, boolean daySettings, DecoderListener<Bitmap> listener) {
            super(listener);
            Log.v("OPT", String.format(" OPT draw page %d", page.getPageNumber()));
            mViewboxarray = viewboxarray;
            mMatrixarray = mMatrix;
            mPage = page;
            mAdditionalId = approximatePageHeight;
            mDaySettings = daySettings;
            mPatchWidth = width;
            mPatchHeight = height;
            mViewHash = viewHash;
        }

        @Override
        public void run() {
           
            super.run();
            try {
                if (isCanceled()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDecoderListener.onStop();
                            mDecoderListener.onError(CANCEL);
                        }
                    });
                } else {
                    final Bitmap bm = Bitmap.createBitmap(mPatchWidth, mPatchHeight, Bitmap.Config.RGB_565);
                    // The last argument is the inverse of daySettings, so the night setting passes
                    // true.
                    mPage.render(mViewboxarray, mMatrixarray, bm, mDaySettings ? false : true);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDecoderListener.onStop();
                            // Cancellation is checked again on the handler thread, because cancel
                            // may arrive while rendering, and a cancelled bitmap is never
                            // delivered.
                            if (isCanceled()) {
                                mDecoderListener.onError(CANCEL);
                            } else {
                                mDecoderListener.onCompleted(bm);
                            }

                        }
                    });
                }
                // equals compares only the decoder and the slot, so this matches any command
                // registered for the same slot and removes that entry.
                if (mRenderCommands.containsValue(this)) {
                    Log.v("remove command - " + mRenderCommands.remove(new Key(mAdditionalId, mViewHash)) + " - size " + mRenderCommands.size());
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On OutOfMemoryError the same command is queued again and retried later with a
                // fresh bitmap allocation.
                sPoolExecutor.execute(this);
            }
        }

        /**
         * Same formula as Key.hashCode, so a command and its key hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mAdditionalId;
            result = prime * result + mViewHash;
            return result;
        }

        /**
         * ThreadPoolExecutor.remove uses this equality, so removing an old command from the queue
         * matches by slot, not by object.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RenderCommand other = (RenderCommand) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (mAdditionalId != other.mAdditionalId)
                return false;
            if (mViewHash != other.mViewHash)
                return false;
            return true;
        }

        private Decoder getOuterType() {
            return Decoder.this;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "render page %d (%d, document %d); viewHash: %d, additional id: %d", mPage.getPageNumber(), mPage.getPageHandle(), mDocumentHandle, mViewHash, mAdditionalId);
        }
    }

    /**
     * Frees one native page and drops it from mOpenPages. It has no listener, so it posts no
     * callbacks.
     */
    private class ClosePageCommand extends AbstractCommand<Void> {

        long mPageHandle;

        public ClosePageCommand(long pageHandle) {
            super(null);
            mPageHandle = pageHandle;
        }

        @Override
        public void run() {
        	ELog.m(0, "ClosePageCommand: %d", mPageHandle);
        	// A handle of 0 means no document was ever opened, and then the native free is
        	// skipped.
        	if (mDocumentHandle != 0) {
		        super.run();
		        mOpenPages.remove(mPageHandle);
		        MuPdfPage.free(mDocumentHandle, mPageHandle);
        	}
        }

        /**
         * Fixed at CLOSE_PAGE (8), so the close runs after this decoder's open, render and search
         * work, whose default offsets are lower, and closeDocument never cancels it.
         */
        @Override
        public long getPriority() {
            return mTime + CLOSE_PAGE;
        }
        
        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Close page (handle %d, document %d)", mPageHandle, mDocumentHandle);
        }
    }

    private class CloseDocumentCommand extends AbstractCommand<Void> {

        public CloseDocumentCommand() {
            // Gets a no-op listener, so its posted onStart does nothing.
            super(new DecoderListener<Void>());
        }

        @Override
        public void run() {
            super.run();
            Collection<MuPdfPage> values = mOpenPages.values();
            for (MuPdfPage muPdfPage : values) {
            	ELog.m(0, "CloseDocumentCommand: %d", muPdfPage.getPageHandle());
                MuPdfPage.free(mDocumentHandle, muPdfPage.getPageHandle());
                // The handle is zeroed so that the page object does not hold the freed native
                // handle.
                muPdfPage.setPageHandle(0);
               
            }
            mOpenPages.clear();
            if (mDocument != null) mDocument.recycle();
            ELog.m(0, "doc closed");
        }

        /**
         * CLOSE_DOCUMENT (9) is the largest offset used by any command, so the close runs after
         * the other commands of this decoder that are still queued.
         */
        @Override
        public long getPriority() {
            return mTime + CLOSE_DOCUMENT;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "close document (handle %d)", mDocumentHandle);
        }
    }

    /**
     * Map key for the command maps. The first field is the page number for opens and the
     * approximate page height for renders, which is why the two kinds use separate maps.
     */
    private class Key {

        int mAdditionalId;

        int mViewHash;

        public Key(int additionalId, int viewHash) {
            mAdditionalId = additionalId;
            mViewHash = viewHash;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mAdditionalId;
            result = prime * result + mViewHash;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            if (mAdditionalId != other.mAdditionalId)
                return false;
            if (mViewHash != other.mViewHash)
                return false;
            return true;
        }
    }

    /**
     * Joins the characters of a selection that may span several pages and delivers them as one
     * string. If the start page is after the end page, the loop runs zero times and an empty
     * string is delivered.
     */
    private class GetHighLightText extends AbstractCommand<String> {

        int mStartPageNumber;

        int mStartCharIndex;

        int mEndPageNumber;

        int mEndCharIndex;

        public GetHighLightText(int startPageNumber, int startCharIndex, int endPageNumber, int endCharIndex, DecoderListener<String> decoderListener) {
            super(decoderListener);
            mStartPageNumber = startPageNumber;
            mStartCharIndex = startCharIndex;
            mEndPageNumber = endPageNumber;
            mEndCharIndex = endCharIndex;
        }

        @Override
        public void run() {
            super.run();
            final StringBuffer buffer = new StringBuffer();
            // Both bounds are inclusive. For example, pages 2 to 4 call getString for 2, 3 and 4.
            for (int i = mStartPageNumber; mStartPageNumber <= i && i <= mEndPageNumber; i++) {
                buffer.append(getString(i));
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDecoderListener.onStop();
                }
            });

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDecoderListener.onCompleted(buffer.toString());
                }
            });
        }

        private String getString(int pageNumber) {
            // Each page is opened with index + 1, read into arrays local to this call and freed at
            // once, so nothing is added to mOpenPages.
            long pageHandle = MuPdfPage.open(mDocumentHandle, pageNumber + 1);
            int charSize = getCharSize(mDocumentHandle, pageHandle);

            // The arrays are sized for fillArrays: four floats of position per character and one
            // slot per character in each of the other arrays.
            float[] positions = new float[charSize * 4];
            int[] words = new int[charSize];
            char[] symbols = new char[charSize];
            int[] lineArray = new int[charSize];
            fillArrays(mDocumentHandle, pageHandle, charSize, positions, words, symbols, lineArray);
            MuPdfPage.free(mDocumentHandle, pageHandle);
            // The start page yields from startCharIndex to its end (or to endCharIndex inclusive
            // when it is also the end page), the end page from 0 to
            // endCharIndex inclusive, and pages between yield all text. Example: start page 2 char
            // 5, end page 4 char 9, 100 chars per page gives 95 + 100 + 10 characters.
            return pageNumber == mStartPageNumber ? new String(symbols, mStartCharIndex, (pageNumber == mEndPageNumber ? mEndCharIndex + 1 : charSize) - mStartCharIndex) : pageNumber == mEndPageNumber ? new String(symbols, 0, mEndCharIndex + 1) : new String(symbols);
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Get highlight text (%d,%d) - (%d,%d)", mStartPageNumber, mStartCharIndex, mEndPageNumber, mEndCharIndex);
        }
    }

    /**
     * Default callbacks do nothing. getPriority is the offset added to the decoder's mTime, so
     * returning URGENT (1) instead of the default 5 moves a command ahead.
     */
    public static class DecoderListener<T> {

        public void onStop() {
        }

        public void onStart() {
        }

        public void onError(int error) {
        }

        public void onCompleted(T data) {
        }

        /**
         * SearchCommand passes the page index it is about to scan, counted from 0.
         */
        public void onProgress(int sourceId) {
        }

        public int getPriority() {
            return MEDIUM_PRIORITY;
        }
    }

    public Decoder(Handler responseHandler) {
        mHandler = responseHandler;
        mCloseDocumentIsStarted = false;
        // Base for all priorities of this decoder's commands.
        mTime = System.currentTimeMillis();
    }

    /**
     * Private, because getDocumentdecoder pairs it with construction and so the open command is
     * queued first.
     */
    private void openDocument(EBook eBook, Context context, String docPassword, DecoderListener<MuPdfDocument> listener) {
        OpenDocumentCommand cmd = new OpenDocumentCommand(eBook, context, docPassword, listener);
        sPoolExecutor.execute(cmd);
    }

    /**
     * Any pending open for the same page and view is taken out of the queue and cancelled. If it
     * is already running, it reports CANCEL or finishes.
     */
    public void openPage(int viewHash, int pageNumber, DecoderListener<MuPdfPage> listener) {
        Key k = new Key(pageNumber, viewHash);
        OpenPageCommand cmd = mOpenPageCommands.get(k);
        if (cmd != null) {
            sPoolExecutor.remove(cmd);
            cmd.cancel();
            mOpenPageCommands.remove(k);
        }
        cmd = new OpenPageCommand(k, pageNumber, listener);
        mOpenPageCommands.put(k, cmd);
        sPoolExecutor.execute(cmd);
    }

    /**
     * Only one search runs at a time. The previous one is cancelled and stops at its next page
     * check.
     */
    public void search(String pattern, int startPageNumber, int direction, DecoderListener<MuPdfPage> listener) {
        if (mLastSearchCommand != null) {
            mLastSearchCommand.cancel();
        }
        mLastSearchCommand = new SearchCommand(pattern, startPageNumber, direction, listener);
        sPoolExecutor.execute(mLastSearchCommand);
    }

    /**
     * No de-duplication here, so each call queues a separate search on that page.
     */
    public void searchOnPage(String pattern, final MuPdfPage page, final int direction, DecoderListener<MuPdfPage> listener) {
        sPoolExecutor.execute(new SearchOnPageCommand(pattern, page, direction, listener));
    }

    /**
     * The key uses approximatePageHeight and viewHash, the same fields that RenderCommand.equals
     * compares, so an old render for the slot is dequeued and cancelled before the new one is
     * registered.
     */
    public void renderPage(MuPdfPage page, int viewHash, int approximatePageHeight, int[] viewboxarray, float[] matrixarray, int width, int height, int patchWidth, int patchHeight, boolean daySettings, DecoderListener<Bitmap> listener) {
        RenderCommand cmd = new RenderCommand(page, viewHash, approximatePageHeight, viewboxarray, matrixarray, width, height, patchWidth, patchHeight, daySettings, listener);
        Key k = new Key(approximatePageHeight, viewHash);
        RenderCommand oldCmd = mRenderCommands.get(k);
        if (oldCmd != null) {
            sPoolExecutor.remove(oldCmd);
            oldCmd.cancel();
            mRenderCommands.remove(k);
        }
        mRenderCommands.put(k, cmd);
        sPoolExecutor.execute(cmd);
        Log.v("RenderCommand", "mRenderCommands.size() " + mRenderCommands.size());

    }

    public void closePage(long pageHandle) {
        sPoolExecutor.execute(new ClosePageCommand(pageHandle));
    }

    /**
     * Walks a weakly consistent view of the queue and cancels this decoder's commands other than
     * close commands, which it spots by their fixed priority values. A listener returning 8 or 9
     * would make its command look like a close command here.
     */
    public void closeDocument() {
        BlockingQueue<Runnable> queue = sPoolExecutor.getQueue();
        for (Runnable runnable : queue) {
            if (runnable instanceof AbstractCommand) {
                AbstractCommand<Object> cmd = (AbstractCommand<Object>) runnable;
                if (cmd.getDecoder() == this && cmd.getPriority() != mTime + CLOSE_PAGE && cmd.getPriority() != mTime + CLOSE_DOCUMENT) {
                    cmd.cancel();
                }
            }
        }
        mCloseDocumentIsStarted = true;
        // Queued after the cancels, so the queued commands still run, but those that check the
        // flag report CANCEL before the document is freed.
        sPoolExecutor.execute(new CloseDocumentCommand());
    }

    /**
     * Constructs a decoder and queues its document open. The listener receives the document, or
     * ERROR_TO_OPEN_DOCUMENT.
     */
    public static Decoder getDocumentdecoder(final Handler handler, EBook eBook, Context context, String docPassword, DecoderListener<MuPdfDocument> listener) {
        Decoder decoder = new Decoder(handler);
        decoder.openDocument(eBook, context, docPassword, listener);
        return decoder;
    }

    public void getHighLightText(int startPageNumber, int startCharIndex, int endPageNumber, int endCharIndex, DecoderListener<String> listener) {
        sPoolExecutor.execute(new GetHighLightText(startPageNumber, startCharIndex, endPageNumber, endCharIndex, listener));
    }

    public MuPdfDocument getDocument() {
        return mDocument;
    }

    public void cancelSearch() {
        if (mLastSearchCommand != null) {
            mLastSearchCommand.cancel();
        }
    }

    public void setSearchEnabled(boolean enabled) {
        mSearchEnabled = enabled;
    }

    public boolean isSearchEnabled() {
        return mSearchEnabled;
    }

    /**
     * Stores the text as given, while the search commands store it lowercased.
     */
    public void setSearchPattern(String text) {
        mLastPattern = text;
    }

    public String getSearchPattern() {
        return mLastPattern;
    }
    
    /**
     * Keeps only boxes lying fully inside the page bounds. Matches are collected first and then
     * removed together, because removing inside the for-each loop would throw
     * ConcurrentModificationException. The list must be non-null and mutable.
     */
    private void removeInvisibleBox(RectF pageBound, List<PageTextBox> buffer) {
        List<PageTextBox> pageTextBoxes = new ArrayList<PageTextBox>();
        for (PageTextBox rectF : buffer) {
            if (!pageBound.contains(rectF)) {
                pageTextBoxes.add(rectF);
            }
        }
        buffer.removeAll(pageTextBoxes);
    }

}
