/*
 * Shows the pages of a PdfPageAdapter as a vertical strip: the current page plus the pages just
 * before and after it, GAP pixels apart. Touches go to a scale detector and a gesture detector
 * that share one MidleListener. It handles pinches itself and forwards every other gesture to
 * mBaseGestureListener, which is either BaseGestureListenerImplementation for scrolling, flinging
 * and tap zones or HighLightMode for dragging highlight cursors. Drags, pinches and Scroller
 * animations only add to mXScroll and mYScroll and call requestLayout; onLayout consumes those
 * offsets, picks the current page and places the pages. Text search runs in SearchTask through the
 * adapter's Decoder, and highlights are stored in the decoder's document.
 */
package com.jalvator.ebooks.ebookreader.widgets;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Scroller;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.IOnPdfUpdateListener;
import com.evderio.ebookreader.library.Library;
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.jalvator.ebooks.ebookreader.adapters.PdfPageAdapter;
import com.jalvator.ebooks.ebookreader.model.Decoder;
import com.jalvator.ebooks.ebookreader.model.PdfHighlight;
import com.jalvator.ebooks.ebookreader.widgets.support1_6.ComportableOnScaleGestureListener;
import com.jalvator.ebooks.ebookreader.widgets.support1_6.OnScaleGestureDetectorWrapper;
import com.jalvator.ebooks.ebookreader.widgets.support1_6.ScaleGestureDetectorWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.melrodex.droids.mupdf.codec.MuPdfDocument;
import org.melrodex.droids.mupdf.codec.MuPdfPage;

/**
 * Implements Runnable so that run() can be posted to itself each frame while mScroller animates a
 * slide or fling.
 */
public class ReaderView extends AdapterView<PdfPageAdapter> implements Runnable {
    public final static float SCALE_STEP = 0.4f;
    private final int TAP_PAGE_MARGIN = 5;

    /**
     * Vertical pixel gap between neighbouring pages in onLayout. bootomSpeen also adds it to a
     * page-to-page scroll so the gap is crossed as well.
     */
    private static final int GAP = 20;

    /**
     * setScale clamps every zoom into [MIN_SCALE, MAX_SCALE], so a pinch can never shrink a page
     * below its fitted size or enlarge it more than five times.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 5.0f;

    /**
     * onFling grows the scroll bounds by this many pixels on each side before checking that the
     * page origin lies inside them.
     */
    private static final int FLING_MARGIN = 100;
    /**
     * Page views keyed by adapter index. onLayout trims it back to the current page and its two
     * neighbours, but getOrCreateChild can add other indices between layouts.
     */
    private final SparseArray<PageView> mChildViews = new SparseArray<PageView>(3);
    /**
     * True from a pinch start until SetScalingFalseTask runs; while set, onTouchEvent keeps events
     * away from the gesture detector so a pinch is not also read as a scroll or fling.
     */
    private boolean mScaling;

    private int mCurrent; // Adapter's index for the current view
    /**
     * Page views removed in onLayout wait here, and getCached hands the oldest one back to the
     * adapter when a new page view is needed.
     */
    private final LinkedList<PageView> mViewCache = new LinkedList<PageView>();
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP. onLayout only auto-aligns the first page when
     * this is false, so the page does not jump under a finger.
     */
    private boolean mUserInteracting; // Whether the user is interacting
    /**
     * Position of the current page from the last layout and its width then. After a reset layout
     * the rebuilt page is placed at this point, scaled by the change in width.
     */
    private Point lastScrollPosition;
    private int lastMeasuredWidth;
    /**
     * Set when a pinch begins and cleared on ACTION_UP; while set, scroll and fling gestures do
     * not move the page.
     */
    private boolean mScrollDisabled;
    /**
     * Set at the end of a pinch so that the next onLayout re-derives the highlight cursor points
     * from their rectangles.
     */
    private boolean mAfterScaling;

    /**
     * When true, the next onLayout drops every child into the cache, zeroes the scroll offsets and
     * rebuilds the strip around mCurrent.
     */
    private boolean mResetLayout;
    private float mScale = 1.0f;
    /**
     * Set by a jump to a search result; onLayout passes it to the current page once that page is
     * loaded.
     */
    private boolean mJumpToSearchBox;
    /**
     * Search direction, -1 for backwards and 1 for forwards, as used by the switch in search().
     */
    private int mSearchDirection;
    /**
     * Set when a background search finds a page; clearIndexIfNeed then selects that page's first
     * match once and clears it.
     */
    private boolean mSetSearchBoxIndex;

    /**
     * Target of setDisplayedViewIndex(int, int): onLayout scrolls the page so the given highlight
     * point lands at the top-left corner, then resets both values to -1.
     */
    private int mScrollStartPageNumber;
    private int mScrollStartHighLightIndex;
    private boolean mScrollToHighLight;

    private PdfPageAdapter mAdapter;
    private int mXScroll; // Scroll amounts recorded from events.
    private int mYScroll; // and then accounted for in onLayout
    /**
     * Drives slide and fling animations. It runs from an origin of 0,0, and run() turns the change
     * since the last frame into scroll offsets.
     */
    private final Scroller mScroller;
    /**
     * Last Scroller coordinates already applied, so run() adds only the change since the previous
     * frame.
     */
    private int mScrollerLastX;
    private int mScrollerLastY;
    /**
     * Tap zones built by calculateTouchZones: left fifth for the previous page, right fifth for
     * the next, middle for the menu.
     */
    private Rect mPreviousPageTouchZone;
    private Rect mNextPageTouchZone;
    private Rect mCenterMenuTouchZone;
    /**
     * When set, the next newly created current page is placed at mPercentX and mPercentY percent
     * of the view size and the flag is cleared.
     */
    private boolean mUseStartPosition;
    /**
     * Page position as a percentage of the view size, recomputed on each layout and readable
     * through getPercentX and getPercentY.
     */
    private int mPercentX;
    private int mPercentY;
    /**
     * Set by a reset layout so that the rebuilt current page is placed from lastScrollPosition
     * instead of being centred.
     */
    private boolean useLastScrollPosition;
    /**
     * Gesture handler that MidleListener forwards to; setHighLightMode swaps it between the plain
     * reader behaviour and mHighLightModel.
     */
    private BaseGestureListener mBaseGestureListener;
    private final ExtendedGestureDetectorCompat mGestureDetector;
    private final OnScaleGestureDetectorWrapper mScaleGestureDetector;
    private IOnPdfUpdateListener mOnPdfUpdateListener;
    /**
     * measureView fits pages by the smaller ratio in landscape and the larger one otherwise.
     */
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * Never null: setReaderSingleTapListener puts the empty listener in place of null, so taps can
     * call it without checks.
     */
    private ReaderSingleTapListener mReaderSingleTapListener;
    /**
     * Makes fireStartMovingHl notify only once per movement until fireStopMovingHl clears it.
     */
    private boolean isFiredOnStartMovingHl = false;
    /**
     * A new HighLightMode is made each time highlight mode is switched on. It stays here after
     * leaving the mode, and refreshEditHighLights then clears its edit boxes.
     */
    private HighLightMode mHighLightModel;
    private boolean mHighLightMode;
    /**
     * Page whose search box index is kept; clearIndexIfNeed resets the selected box on every other
     * laid-out page.
     */
    private int mCurrentSearchPageNumber;
    /**
     * False while a search request is being processed, so further search() calls are ignored. It
     * returns to true on the quick paths in search() and in the decoder listener's onStop.
     */
    private boolean mProcessSearch = true;
    private SearchListener mSearchListener;
    private SearchTask mSearchTask;
    /**
     * When search() gets the same pattern again, it steps through existing matches instead of
     * starting a new decoder search.
     */
    private String mLastSearchPattern;
    private HighLightListener mHighLightListener;

    /**
     * Each constructor builds the same state. A single MidleListener serves both detectors, so
     * scale and gesture callbacks reach the same mBaseGestureListener.
     */
    public ReaderView(final Context context) {
        super(context);

        mBaseGestureListener = new BaseGestureListenerImplementation();

        mLeftHighLightCursorDrawable = getContext().getResources().getDrawable(R.drawable.cursor_up);
        mRightHighLightCursorDrawable = getContext().getResources().getDrawable(R.drawable.cursor_down);

        MidleListener midleListener = new MidleListener();
        mGestureDetector = new ExtendedGestureDetectorCompat(context, midleListener);
        mScaleGestureDetector = new ScaleGestureDetectorWrapper(context, midleListener);
        mScroller = new Scroller(context);
        mReaderSingleTapListener = EMPTY_READER_SINGLE_TAP_LISTENER;
        lastScrollPosition = new Point(0, 0);
        mPreviousPageTouchZone = new Rect();
        mNextPageTouchZone = new Rect();
        mCenterMenuTouchZone = new Rect();

        // A ViewGroup skips onDraw by default; enabling it lets onDraw paint the highlight
        // cursors.
        setWillNotDraw(false);
    }

    /**
     * Same setup as the one-argument constructor, for inflation from XML.
     */
    public ReaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mBaseGestureListener = new BaseGestureListenerImplementation();

        mLeftHighLightCursorDrawable = getContext().getResources().getDrawable(R.drawable.cursor_up);
        mRightHighLightCursorDrawable = getContext().getResources().getDrawable(R.drawable.cursor_down);
        MidleListener midleListener = new MidleListener();
        mGestureDetector = new ExtendedGestureDetectorCompat(context, midleListener);
        mScaleGestureDetector = new ScaleGestureDetectorWrapper(context, midleListener);
        mScroller = new Scroller(context);
        mReaderSingleTapListener = EMPTY_READER_SINGLE_TAP_LISTENER;
        lastScrollPosition = new Point(0, 0);
        mPreviousPageTouchZone = new Rect();
        mNextPageTouchZone = new Rect();
        mCenterMenuTouchZone = new Rect();
        setWillNotDraw(false);
    }

    /**
     * Same setup as the one-argument constructor, with a default style.
     */
    public ReaderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        mBaseGestureListener = new BaseGestureListenerImplementation();

        mLeftHighLightCursorDrawable = getContext().getResources().getDrawable(R.drawable.cursor_up);
        mRightHighLightCursorDrawable = getContext().getResources().getDrawable(R.drawable.cursor_down);
        MidleListener midleListener = new MidleListener();
        mGestureDetector = new ExtendedGestureDetectorCompat(context, midleListener);
        mScaleGestureDetector = new ScaleGestureDetectorWrapper(context, midleListener);
        mScroller = new Scroller(context);
        mReaderSingleTapListener = EMPTY_READER_SINGLE_TAP_LISTENER;
        lastScrollPosition = new Point(0, 0);
        mPreviousPageTouchZone = new Rect();
        mNextPageTouchZone = new Rect();
        mCenterMenuTouchZone = new Rect();
        setWillNotDraw(false);
    }

    /**
     * Page sizes depend on orientation in measureView, so in highlight mode both cursors are
     * flagged to be re-anchored from their characters on the next layout.
     */
    public void setOrientation(final int orientation) {
        mOrientation = orientation;
        // reset points
        if (mBaseGestureListener == mHighLightModel) {
            mHighLightModel.mSetUpPoint1 = true;
            mHighLightModel.mSetUpPoint2 = true;
        }
        requestLayout();
    }

    /**
     * No-op listener that stands in when none is set, so tap handling needs no null checks.
     */
    private static final ReaderSingleTapListener EMPTY_READER_SINGLE_TAP_LISTENER = new ReaderSingleTapListener() {
        @Override
        public void onSingleTapUp() {
        }

        @Override
        public void onSingleTapDown() {
        }

        @Override
        public void onSingleTapCenter() {
        }
    };


    public int getDisplayedViewIndex() {
        return mCurrent;
    }

    public void setDisplayedViewIndex(final int i, boolean jumpToSearchBox) {
        setDisplayedViewIndexInner(i, jumpToSearchBox);
    }

    /**
     * Records which highlight to scroll to, and onLayout acts on it once the target page is
     * current, loaded and not being rebuilt.
     */
    public void setDisplayedViewIndex(int i, int startHighLightIndex) {
        mScrollToHighLight = true;
        mScrollStartPageNumber = i;
        mScrollStartHighLightIndex = startHighLightIndex;
        setDisplayedViewIndexInner(i, false);
    }

    /**
     * Indices outside [0, count) are ignored. Otherwise the page becomes current, the strip is
     * flagged for a full rebuild, and the current view (if any) starts sliding into place before
     * the new layout.
     */
    public void setDisplayedViewIndexInner(final int i, boolean jumpToSearchBox) {
        if (0 <= i && i < mAdapter.getCount()) {
            setCurrentViewIndex(i);
            mResetLayout = true;
            mJumpToSearchBox = jumpToSearchBox;
            redrawCurrentPage();
            requestLayout();
        }
    }

    /**
     * Does nothing unless the next page's view already exists in mChildViews.
     */
    public void moveToNext() {
        final PageView v = mChildViews.get(mCurrent + 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    public void moveToPrevious() {
        final PageView v = mChildViews.get(mCurrent - 1);
        if (v != null) {
            slideViewOntoScreen(v);
        }
    }

    /**
     * Runs the onChildSetup hook, which does nothing in this class, for every held page view.
     */
    public void resetupChildren() {
        for (int i = 0; i < mChildViews.size(); i++) {
            onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
        }
    }

    protected void onChildSetup(final int i, final PageView v) {
    }

    public PageView getDisplayedView() {
        return mChildViews.get(mCurrent);
    }

    /**
     * One animation frame: it adds the Scroller's movement since the last frame to the scroll
     * offsets, requests a layout and posts itself again until the Scroller finishes. For example,
     * with the Scroller at x 30 and then 55, mXScroll grows by 25.
     */
    @Override
    public void run() {
        if (!mScroller.isFinished()) {
            mScroller.computeScrollOffset();
            final int x = mScroller.getCurrX();
            final int y = mScroller.getCurrY();
            mXScroll += x - mScrollerLastX;
            mYScroll += y - mScrollerLastY;
            mScrollerLastX = x;
            mScrollerLastY = y;
            requestLayout();
            post(this);
        }
    }

    /**
     * The value is clamped; for example, 7.0 becomes MAX_SCALE 5.0 and 0.5 becomes MIN_SCALE 1.0.
     */
    public void setScale(float newScale) {
        mScale = Math.min(Math.max(newScale, MIN_SCALE), MAX_SCALE);
    }

    /**
     * Zooms while keeping the focus point over the same spot of the current page. With the focus
     * 100 px right of the page's left edge and the scale going from 1 to 2, factor is 2 and
     * mXScroll changes by 100 - 200 = -100, shifting the page left so the touched spot stays under
     * the finger.
     */
    private void onScale(final float newScale, final float focusX, final float focusY) {
        final float previousScale = getScale();
        setScale(Math.min(Math.max(newScale, MIN_SCALE), MAX_SCALE));
        final float factor = getScale() / previousScale;

        final View v = mChildViews.get(mCurrent);
        if (v != null) {
            final int viewFocusX = (int) focusX - (v.getLeft() + mXScroll);
            final int viewFocusY = (int) focusY - (v.getTop() + mYScroll);

            mXScroll += viewFocusX - viewFocusX * factor;
            mYScroll += viewFocusY - viewFocusY * factor;

            requestLayout();
        }
    }

    /**
     * Zooms to an absolute scale, passing half the current page's width and height as the focus.
     * In highlight mode both cursors are re-anchored afterwards.
     */
    public void onScale(float newScale) {
         final View v = mChildViews.get(mCurrent);
        // reset points
        if (mBaseGestureListener == mHighLightModel) {
            mHighLightModel.mSetUpPoint1 = true;
            mHighLightModel.mSetUpPoint2 = true;
        }

        if (v != null) {
            onScale(newScale, v.getWidth() / 2, v.getHeight() / 2);
        }
    }

    /**
     * The scale detector sees every event; the gesture detector sees them only when no pinch is
     * active. The method always returns true, so the view consumes the whole touch stream.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        mScaleGestureDetector.onTouchEvent(event);

        if (!mScaling) {
            mGestureDetector.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mUserInteracting = true;
        }
        // Lifting the finger re-enables scrolling that a pinch disabled. It also settles the
        // current page, animated by redrawCurrentPage.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mScrollDisabled = false;
            mUserInteracting = false;
            redrawCurrentPage();
            requestLayout();
        }
        return true;
    }

    /**
     * If no animation is running, the page slides onto the screen; otherwise bootomSpeen starts a
     * new scroll from the page's current position.
     */
    private void redrawCurrentPage() {
        final PageView v = mChildViews.get(mCurrent);
        if (v != null) {
            if (mScroller.isFinished()) {
                slideViewOntoScreen(v);
            } else {
                bootomSpeen(v);
            }
        }
    }

    /**
     * Every child is measured again through measureView, so changes to scale or orientation reach
     * the pages on the next layout.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int n = getChildCount();
        for (int i = 0; i < n; i++) {
            measureView((PageView) getChildAt(i));
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // A reset layout skips highlight recalculation and the scroll-to-highlight step for this
        // pass, because the pages are being rebuilt.
        boolean calculateHighLights = true;
        PageView cv = mChildViews.get(mCurrent);

        // Tap zones depend only on the view size, so they are rebuilt only when the bounds change.
        if (changed) {
            calculateTouchZones(left, top, right, bottom);
        }

        // mBound is the view inset by one cursor width on each side; highlight taps and drags use
        // it to reject characters whose cursor would fall off-screen.
        int w = mLeftHighLightCursorDrawable.getIntrinsicWidth();
        mBound.set(w, w, getWidth() - w, getHeight() - w);
        // Work out which page is currently dominant and hence should be
        // current
        if (mResetLayout) {
            // in case that we need to re-layout enforce highlights to deny calculation
            calculateHighLights = false;
        }
        // The current page changes when its bottom edge rises above mid-screen or its top edge
        // drops to or below it. For example, with height 1000, top -600, height 1000 and no
        // offsets, hDomTop is 410, which is below 500, so the next page becomes current.
        if (!mResetLayout) {
            if (cv != null) {
                final Point cvOffset = subScreenSizeOffset(cv);
                final int hDomTop = cv.getTop() + cv.getMeasuredHeight() + cvOffset.y + 10 + mYScroll;
                final int hDomBot = cv.getTop() - cvOffset.y - 10 + mYScroll;
                if (hDomTop < getHeight() / 2 && mCurrent + 1 < mAdapter.getCount()) {
                    setCurrentViewIndex(mCurrent + 1);
                }
                if (hDomBot >= getHeight() / 2 && mCurrent > 0) {
                    setCurrentViewIndex(mCurrent - 1);
                }
            }
            // Remove not needed children and hold them for reuse
            final int numChildren = mChildViews.size();
            // The loop runs backwards because removing a key from the SparseArray shifts later
            // entries, while the earlier indices still to be visited stay valid.
            for (int i = numChildren - 1; i >= 0; i--) {
                final int viewIndex = mChildViews.keyAt(i);
                if (viewIndex < mCurrent - 1 || viewIndex > mCurrent + 1) {
                    PageView v = mChildViews.get(viewIndex);
                    mViewCache.add(v);
                    removeViewInLayout(v);
                    mChildViews.remove(viewIndex);
                    v.blankImages();
                }
            }
        } else {
            mResetLayout = false;
            mXScroll = mYScroll = 0;

            // Remove all children and hold them for reuse
            final int numChildren = mChildViews.size();
            for (int i = 0; i < numChildren; i++) {
                PageView v = mChildViews.valueAt(i);
                mViewCache.add(v);
                removeViewInLayout(v);
                v.blankImages();
            }
            mChildViews.clear();

            // We've reset the current down the page
            // We need to render it. Do so after the current view
            // position is known
            post(this); // cause a layout pass to occur
            // Set after the children are cleared, so the rebuilt current page below takes its
            // place from lastScrollPosition.
            useLastScrollPosition = true;
        }
        // A view created in this pass has no position yet, so it is placed from the start
        // percentages, the last scroll position or centring. An existing view moves by the scroll
        // collected since the last layout.
        boolean notPresent = mChildViews.get(mCurrent) == null;
        // Ensure current view is present
        cv = getOrCreateChild(mCurrent);
        Point cvOffset = subScreenSizeOffset(cv);
        int n, b;
        if (notPresent) {
            if (mUseStartPosition) {
                // For example, with a width of 1080 and mPercentX of -50, the page starts at n =
                // -540.
                n = (getWidth() * mPercentX / 100);
                b = (getHeight() * mPercentY / 100);
                mUseStartPosition = false;
            } else if (useLastScrollPosition) {
                // The last offset is scaled by the width change: a page last at x -200 with width
                // 1000 and now 1500 wide gives 1.5 and x -300, so the same part of the page stays
                // in view.
                float transformation = (float) cv.getMeasuredWidth() / (float) lastMeasuredWidth;
                n = (int) (lastScrollPosition.x * transformation);
                b = (int) (lastScrollPosition.y * transformation);
            } else {
                n = cvOffset.x;
                b = cvOffset.y;
            }
        } else {
            n = cv.getLeft() + mXScroll;
            b = cv.getTop() + mYScroll;
        }

        // The collected scroll has now been applied to n and b and must not be applied twice.
        mXScroll = mYScroll = 0;
        // The page is moved so the highlight's point sits at the view origin, except on page 0.
        // The flags are cleared only when the calculation ran, so a rebuild pass leaves the
        // request for a later layout.
        if (mScrollToHighLight) {
            if (cv.getPageNumber() == mScrollStartPageNumber) {
                if (!cv.isPageNull()) {
                    if (calculateHighLights) {
                        Point point = cv.getHighlightPointByIndex(mScrollStartHighLightIndex);
                        if (point != null) {
                            if (cv.mPageNumber != 0) {
                                b =-point.y;
                                n =-point.x;
                            }

                        }
                        mScrollToHighLight = false;
                        mScrollStartPageNumber = -1;
                        mScrollStartHighLightIndex = -1;
                    }
                }
            }
        }
        int r = n + cv.getMeasuredWidth();
        int c = b + cv.getMeasuredHeight();

        // Only the horizontal correction is applied here, so a page can be dragged vertically past
        // its edges and later slides back. For example, with width 1080, a page 800 wide at n = 0
        // gets bounds 280 and 0, which are centred to 140, so n becomes 140.
        if (cv.getMeasuredWidth() <= getWidth() || n > 0 || r < getWidth()) {
            Point corr = getCorrection(getScrollBounds(n, b, r, c));
            n = n + corr.x;
            r = r + corr.x;
        }
        // Position stored as a percentage of the view size, which setCurrentViewIndex(int, int,
        // int) can later restore.
        mPercentX = (n * 100 / getWidth());
        mPercentY = (b * 100 / getHeight());
        cv.layout(n, b, r, c);

        // Adjust position of neighbours to be appropriate
        cv.setCurrent(true);
        cv.rescaleHighLightBoxes();

        clearIndexIfNeed(cv);

        // The jump flag moves to the page only once its MuPdfPage exists; otherwise it stays set
        // for a later layout.
        if (mJumpToSearchBox && !cv.isPageNull()) {
            cv.setScrollToSearchBox(true);
            mJumpToSearchBox = false;
        }


        // On the first page, a top edge below the view's top is animated back up, but only while
        // no finger is down and no animation is running.
        if (mCurrent == 0) {
            if (b > 0 && !mUserInteracting && mScroller.isFinished()) {
                bootomSpeen(cv);
            }
        }

        // bootomSpeen computes the scroll to the marked search box; the flag is then cleared so
        // the jump happens once.
        if (cv.isScrollToSearchBox()) {
            bootomSpeen(cv);
            cv.setScrollToSearchBox(false);
        }

        // The flag is cleared just above, so this block runs on every pass and records the
        // position and width used by the next rebuild.
        if (useLastScrollPosition) {
            useLastScrollPosition = false;
        }
        // Log last scroll to move view when increasing or decreasing size
        if (!useLastScrollPosition) {
            lastScrollPosition.set(n, b);
            lastMeasuredWidth = cv.getMeasuredWidth();
        }

        // The previous page sits GAP pixels above the current one, centred on its middle. For
        // example, with n 0, r 1000 and a width of 800, it spans 100 to 900 with its bottom at b -
        // 20.
        if (mCurrent > 0) {
            final PageView lv = getOrCreateChild(mCurrent - 1);
            clearIndexIfNeed(lv);

            lv.layout((n + r - lv.getMeasuredWidth()) / 2, b - lv.getMeasuredHeight() - GAP, (n + r + lv.getMeasuredWidth()) / 2, b - GAP);

            lv.setCurrent(false);
            lv.rescaleSearchBoxes();
            lv.rescaleHighLightBoxes();
        }

        // The next page mirrors the previous one: centred on the current page and starting GAP
        // pixels below its bottom edge.
        if (mCurrent + 1 < mAdapter.getCount()) {
            final PageView rv = getOrCreateChild(mCurrent + 1);
            clearIndexIfNeed(rv);
            rv.layout((n + r - rv.getMeasuredWidth()) / 2, c + GAP, (n + r + rv.getMeasuredWidth()) / 2, c + rv.getMeasuredHeight() + GAP);

            rv.setCurrent(false);
            rv.rescaleSearchBoxes();
            rv.rescaleHighLightBoxes();

        }

        // While a highlight is being edited, the edit boxes on its start and end pages are
        // rescaled to the new layout. After a pinch, the cursor points are read back from their
        // rectangles.
        if (mHighLightModel == mBaseGestureListener && mHighLightModel.mEditingPdfHighlight != null) {
            PageView startPage = mChildViews.get(mHighLightModel.mEditingPdfHighlight.getPage());
            if (startPage != null)
                startPage.rescaleEditHighLightBoxes();

            PageView endPage = mChildViews.get(mHighLightModel.mEditingPdfHighlight.getEndPage());
            if (endPage != null)
                endPage.rescaleEditHighLightBoxes();

            if (mAfterScaling) {
                mHighLightModel.setUpPoints();
                mAfterScaling = false;
            }
        }

        // Reloads every child's highlights from the document and places the edit cursors again,
        // except during a rebuild pass.
        if (calculateHighLights) {
            refreshHighLight();
            refreshEditHighLights();
        }

        invalidate();
    }

    public int getPercentX() {
        return mPercentX;
    }

    public int getPercentY() {
        return mPercentY;

    }

    /**
     * Pages other than the search page lose their selected match (-1). On the search page, once a
     * search has completed and nothing is selected, the next match in mSearchDirection is selected
     * once.
     */
    public void clearIndexIfNeed(final PageView pageView) {
        if (pageView.getPage() != null) {
            if (pageView.getPageNumber() != mCurrentSearchPageNumber) {
                pageView.getPage().setSearchBoxIndex(-1);
            } else {
                if (pageView.getPage().getSearchBoxIndex() == -1) {
                    if (mSetSearchBoxIndex) {
                        pageView.getPage().nextSearchBox(mSearchDirection);
                        mSetSearchBoxIndex = false;
                    }
                }
            }
        }
    }

    /**
     * Splits the width into fifths. For a width of 1000, the previous-page zone is 0 to 200, the
     * centre zone 201 to 800 and the next-page zone 801 to 1000, each the full height.
     */
    private void calculateTouchZones(final int l, final int t, final int r, final int b) {
        int width = r - l;
        int height = b - t;
        int firstVerticalLine = (width / 5);
        int secondVerticalLine = (width * 4 / 5);
        mCenterMenuTouchZone.set(firstVerticalLine + 1, 0, secondVerticalLine, height);
        mPreviousPageTouchZone.set(0, 0, firstVerticalLine, height);
        mNextPageTouchZone.set(secondVerticalLine + 1, 0, width, height);
    }

    @Override
    public PdfPageAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * No item is selectable in this view, so there is never a selected view.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setAdapter(final PdfPageAdapter adapter) {
        mAdapter = adapter;
        mChildViews.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(final int position) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Returns the oldest cached page view, or null when the cache is empty so the adapter has to
     * create one.
     */
    private View getCached() {
        return mViewCache.size() == 0 ? null : mViewCache.removeFirst();
    }

    /**
     * A missing page view is fetched from the adapter, reusing a cached view where possible, then
     * measured and given a temporary frame at 0,0 until onLayout places it. onChildSetup runs on
     * every call, including for views that already exist.
     */
    private PageView getOrCreateChild(final int i) {
        PageView v = mChildViews.get(i);
        if (v == null) {
            v = (PageView) mAdapter.getView(i, getCached(), this);
            addAndMeasureChild(i, v);
            v.layout(0, 0, v.getWidth(), v.getHeight());
        }
        onChildSetup(i, v);
        return v;
    }

    /**
     * The child is added with layout requests suppressed, because this runs during onLayout and
     * must not start another layout pass.
     */
    private void addAndMeasureChild(final int i, final PageView v) {
        LayoutParams params = v.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(v, 0, params, true);
        mChildViews.append(i, v); // Record the view against it's adapter index
        measureView(v);
    }

    /**
     * The first measure gives the page's natural size. Landscape fits the whole page with the
     * smaller ratio; other orientations fill the view with the larger one. For example, a 600x800
     * page in a 1080x1920 view gives ratios 1.8 and 2.4: portrait becomes 1440x1920, landscape
     * 1080x1440, and both are then multiplied by mScale.
     */
    public void measureView(final PageView v) {
        // Ask the view for it's desired size
        v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        final float scale;
        if (mOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            scale = Math.min((float) getWidth() / (float) v.getMeasuredWidth(), (float) getHeight() / (float) v.getMeasuredHeight());
        } else {
            scale = Math.max((float) getWidth() / (float) v.getMeasuredWidth(), (float) getHeight() / (float) v.getMeasuredHeight());
        }
        v.measure((int) (scale * v.getMeasuredWidth() * mScale) | MeasureSpec.EXACTLY, (int) (scale * v.getMeasuredHeight() * mScale) | MeasureSpec.EXACTLY);
        v.setParentSize(getWidth(), getHeight());
    }

    /**
     * Returns the range of shifts that would bring the page's edges to the view's edges: x from
     * width minus right to minus left, and likewise for y. A page shorter than the view gets ymin
     * 0; for example, with height 1000 and a page from 100 to 700, the bounds become 0 to -100,
     * and the correction moves the top to 0.
     */
    private Rect getScrollBounds(final int left, final int top, final int right, final int bottom) {
        int xmin = getWidth() - right;
        int xmax = -left;
        int ymin = getHeight() - bottom;
        final int ymax = -top;

        // Content narrower than the view is centred horizontally
        if (xmin > xmax) {
            xmin = xmax = (xmin + xmax) / 2;
        }
        if (ymin > ymax) {
            ymin = 0;
        }
        return new Rect(xmin, ymin, xmax, ymax);
    }

    /**
     * Uses the page's frame plus the scroll collected since the last layout.
     */
    private Rect getScrollBounds(final View v) {
        return getScrollBounds(v.getLeft() + mXScroll, v.getTop() + mYScroll, v.getLeft() + v.getMeasuredWidth() + mXScroll, v.getTop() + v.getMeasuredHeight() + mYScroll);
    }

    /**
     * Clamps zero into each range, giving the smallest shift that brings the page within its
     * bounds. The result is (0,0) when the page is already inside.
     */
    private Point getCorrection(final Rect bounds) {
        return new Point(Math.min(Math.max(0, bounds.left), bounds.right), Math.min(Math.max(0, bounds.top), bounds.bottom));
    }

    /**
     * Remeasures the displayed page; a following layout places it at its new size.
     */
    public void update() {
        measureView(getDisplayedView());
    }

    /**
     * On the first page, or while jumping to a search box, only the bounds correction is animated
     * over 400 ms. Every other case is handled by bootomSpeen.
     */
    private void slideViewOntoScreen(final PageView v) {

        if (mCurrent == 0 || mJumpToSearchBox) {
            final Rect bounds = getScrollBounds(v);
            final Point corr = getCorrection(bounds);
            if (corr.x != 0 || corr.y != 0) {
                mScrollerLastY = mScrollerLastX = 0;
                mScroller.startScroll(0, 0, corr.x, corr.y, 400);
                post(this);
            }
        } else {
            bootomSpeen(v);
        }
    }

    /**
     * The vertical step is one page height per index between mCurrent and the page, plus GAP. For
     * example, with current 5, page 6 and a height of 1500, dy is -1500 - 20 = -1520. For the
     * current page dy stays 0, because signum(0) adds no gap.
     */
    private void bootomSpeen(final PageView v) {
        int dy = v.getHeight() * (mCurrent - v.mPageNumber);

        dy += (int) Math.signum(dy) * GAP;
        Rect bounds = getScrollBounds(v);

        int dx = Math.min(Math.max(0, bounds.left), bounds.right);

        PageView page = v;
        // Scroll to the search box if it has been marked
        if (page.isScrollToSearchBox() && page.getPage() != null && page.getPage().getSearchBoxIndex() != -1) {
            Point point = page.getScrollYToShowSearchText(mSearchDirection);
            if (page.mPageNumber == 0) {
                dy = -page.getTop();
            } else {
                dy = point.y;
                dx = point.x;
            }
            page.setScrollToSearchBox(false);
        }

        // On the last page, once its bottom has risen to or above the view's bottom, dy is taken
        // from the bounds so it drops back. For example, with a 1000 view, a 1500 page, top -700
        // and bottom 800, the bounds are 200 to 700 with height 500, so dy = 700 - 500 = 200 and
        // the bottom lands at 1000.
        if (mCurrent == getAdapter().getCount() - 1 && bounds.bottom > 0 && bounds.bottom >= bounds.height()) {
            if (bounds.bottom == bounds.height()) {
                dy = bounds.height();
            } else {
                dy = bounds.bottom - bounds.height();
            }
        }

        // Keep the first and the last page aligned with the screen edges
        if (v.mPageNumber == 0 && v.getTop() > 0) {
            dy = -v.getTop();
        } else if (v.mPageNumber == getAdapter().getCount() - 1 && v.getBottom() < getHeight()) {
            dy = getHeight() - v.getBottom();
        }

        if (dx != 0 || dy != 0) {
            mScrollerLastY = mScrollerLastX = 0;
            mScroller.startScroll(0, 0, dx, dy, 400);
            post(this);
        }
    }

    /**
     * Shows the same page again with a full rebuild, so pages are remeasured for the new
     * configuration.
     */
    public void configurationChanged(final Configuration newConfig) {
        setDisplayedViewIndex(mCurrent, false);
    }

    private Point subScreenSizeOffset(final View v) {
        // offset that centres a view smaller than the screen
        return new Point(Math.max((getWidth() - v.getMeasuredWidth()) / 2, 0), Math.max((getHeight() - v.getMeasuredHeight()) / 2, 0));
    }

    /**
     * One axis must be more than twice the other to count as straight. For example, vx 300 and vy
     * 100 is MOVING_RIGHT, while vx 150 and vy 100 is MOVING_DIAGONALLY.
     */
    private static int directionOfTravel(float vx, float vy) {
        if (Math.abs(vx) > 2 * Math.abs(vy)) {
            return (vx > 0) ? MOVING_RIGHT : MOVING_LEFT;
        } else if (Math.abs(vy) > 2 * Math.abs(vx)) {
            return (vy > 0) ? MOVING_DOWN : MOVING_UP;
        } else {
            return MOVING_DIAGONALLY;
        }
    }

    /**
     * Checks that the zero shift still lies on the allowed side of the bounds for the direction of
     * travel; diagonal motion needs the origin inside on both axes.
     */
    private static boolean withinBoundsInDirectionOfTravel(final Rect bounds, float vx, float vy) {
        switch (directionOfTravel(vx, vy)) {
            case MOVING_DIAGONALLY:
                return bounds.contains(0, 0);
            case MOVING_LEFT:
                return bounds.left <= 0;
            case MOVING_RIGHT:
                return bounds.right >= 0;
            case MOVING_UP:
                return bounds.top <= 0;
            case MOVING_DOWN:
                return bounds.bottom >= 0;
            default:
                throw new NoSuchElementException();
        }
    }

    public void setReaderSingleTapListener(ReaderSingleTapListener readerSingleTapListener) {
        if (readerSingleTapListener == null) {
            mReaderSingleTapListener = EMPTY_READER_SINGLE_TAP_LISTENER;
        } else {
            mReaderSingleTapListener = readerSingleTapListener;
        }

    }

    public void setOnUpdateListener(IOnPdfUpdateListener onPdfUpdateListener) {
        mOnPdfUpdateListener = onPdfUpdateListener;
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Besides changing the page, it makes the new page the search page and tells the update
     * listener about the page change.
     */
    public void setCurrentViewIndex(int current) {
        ELog.v(10024, "setCurrentViewIndex [%d]", current);
        mCurrent = current;
        mCurrentSearchPageNumber = current;
        if (mOnPdfUpdateListener != null) {
            mOnPdfUpdateListener.onPageChanged(mCurrent);
        }
    }

    /**
     * Also stores the position percentages and arms mUseStartPosition, so the next newly created
     * current page view is placed there.
     */
    public void setCurrentViewIndex(int current, int percentX, int percentY) {
        ELog.v(10024, "setCurrentViewIndex [%d,%d,%d]", current, percentX, percentY);
        mCurrent = current;
        mCurrentSearchPageNumber = current;
        if (mOnPdfUpdateListener != null) {
            mOnPdfUpdateListener.onPageChanged(mCurrent);
        }
        mPercentX = percentX;
        mPercentY = percentY;
        mUseStartPosition = true;
    }

    /**
     * The adapter gets the new setting, and a full rebuild makes every page view come back from
     * it.
     */
    public void setDaySettings(boolean day) {
        if (mAdapter != null) {
            mAdapter.setDaySettings(day);
        }
        mResetLayout = true;
        requestLayout();
    }

    public int getSearchDirection() {
        return mSearchDirection;
    }

    /**
     * Children are set up again through onChildSetup after the direction changes.
     */
    public void setSearchDirection(int mSearchDirection) {
        this.mSearchDirection = mSearchDirection;
        resetupChildren();
    }

    /**
     * Expects the current page's view to be present in mChildViews.
     */
    public void setUpScrollToSearchBoxForCurrentPage() {
        PageView p = mChildViews.get(mCurrent);
        p.setScrollToSearchBox(true);
        p.setCurrent(true);
    }

    /**
     * Makes the next page the search page and advances its match index forwards. The page is
     * marked current so the coming scroll targets its box.
     */
    public void setUpScrollToSearchBoxForNextPage() {
        mCurrentSearchPageNumber = mCurrent + 1;
        PageView p = mChildViews.get(mCurrent + 1);
        p.getPage().nextSearchBox(1);
        p.setScrollToSearchBox(true);
        p.setCurrent(true);
    }

    /**
     * The backwards counterpart: the previous page becomes the search page and its match index
     * steps back by one.
     */
    public void setUpScrollToSearchBoxForPrevPage() {
        mCurrentSearchPageNumber = mCurrent - 1;
        PageView p = mChildViews.get(mCurrent - 1);
        p.setScrollToSearchBox(true);
        p.getPage().nextSearchBox(-1);
        p.setCurrent(true);
    }

    /**
     * May create the current page view if it is missing.
     */
    public boolean hasNextSearchBox(final int direction) {
        return getOrCreateChild(mCurrent).hasNextSearchBox(direction);
    }

    public void nextSearchBox(final PageView page, final int direction) {
        page.getPage().nextSearchBox(direction);
    }

    public void changeSearchBoxIndex(int plus) {
        getOrCreateChild(mCurrent).changeSearchBoxIndex(plus);
    }

    /**
     * Pages outside the document's page count report no matches; a page in range may have its view
     * created just for this check.
     */
    public boolean hasNextPageSearchBoxes(int direction) {
        int newPageNumber = mCurrent + direction;
        if (newPageNumber >= 0 && newPageNumber < mAdapter.getDecoder().getDocument().getPageCount()) {
            PageView p = getOrCreateChild(newPageNumber);
            return p.hasNextSearchBox(direction);
        } else return false;
    }

    public boolean isHighLightMode() {
        return mHighLightMode;
    }

    /**
     * Listeners hear start or stop only when the mode really changes. Turning the mode on always
     * creates a fresh HighLightMode. Turning it off restores the plain gesture handler, clears
     * edit boxes, reloads highlights from the document and refreshes every page.
     */
    public void setHighLightMode(boolean mHighLightMode) {
        if (this.mHighLightMode != mHighLightMode) {
            if (mHighLightMode) {
                fireStartHl();
            } else {
                fireStopHl();

            }
        }
        this.mHighLightMode = mHighLightMode;
        if (this.mHighLightMode) {
            mHighLightModel = new HighLightMode();
            mBaseGestureListener = mHighLightModel;
        } else {
            mBaseGestureListener = new BaseGestureListenerImplementation();
            clearEditHighLightsBoxes();
            final PdfPageAdapter adapter = getAdapter();
            if (adapter != null) {
                final Decoder decoder = adapter.getDecoder();
                if (decoder != null) {
                    MuPdfDocument doc = decoder.getDocument();
                    if (doc != null) {
                        doc.loadHighlights();
                    }
                }
            }
            refreshHighLight();
            invalidate();
        }
    }

    /**
     * The cursors are drawn after the children, so they appear above the pages.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHighLightMode) {
            mHighLightModel.drawHighLight(canvas);
        }
    }

    public void setSearchListener(SearchListener mSearchListener) {
        this.mSearchListener = mSearchListener;
    }

    /**
     * A repeated pattern first moves to the next match on the current page, then to the next page
     * that has matches, and only then starts a background search from the adjacent page. A new
     * pattern searches from the current page. The guard flag blocks overlapping calls while a
     * request is in progress.
     */
    public void search(String pattern, int direction) {
        if (mProcessSearch) {
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
                mSearchTask = null;
            }

            mProcessSearch = false;
            mSearchDirection = direction;
            getAdapter().getDecoder().setSearchEnabled(true);
            int startSearchPageIndex = getDisplayedViewIndex();
            boolean equals = pattern.equals(mLastSearchPattern);
            if (equals) {
                // When a listener is set, the current page's match index steps before the page is
                // marked to scroll to it.
                if (hasNextSearchBox(direction)) {
                    if (mSearchListener != null) {
                        nextSearchBox(mChildViews.get(mCurrent), direction);
                    }
                    setUpScrollToSearchBoxForCurrentPage();
                    requestLayout();
                    mProcessSearch = true;
                    return;
                } else if (hasNextPageSearchBoxes(direction)) {
                    switch (direction) {
                        case -1:
                            setUpScrollToSearchBoxForPrevPage();
                            moveToPrevious();
                            break;
                        case 1:
                            setUpScrollToSearchBoxForNextPage();
                            moveToNext();
                            break;
                    }
                    requestLayout();
                    mProcessSearch = true;
                    return;
                } else {
                    // No more matches are on screen in this direction, so the decoder search
                    // starts one page further on.
                    startSearchPageIndex += direction;
                }
            } else {
                mLastSearchPattern = pattern;
            }
            // Any earlier task was cancelled above; the direction travels as the execute
            // parameter.
            mSearchTask = new SearchTask(pattern, startSearchPageIndex);
            mSearchTask.execute(direction);
        }
    }

    public void setHighLightListener(HighLightListener highLightListener) {
        this.mHighLightListener = highLightListener;
    }

    public void killSearch() {
        mAdapter.getDecoder().cancelSearch();
    }

    /**
     * onProgress receives the index of the page being searched.
     */
    public interface SearchListener {
        void onStart();

        void onComplete();

        void onError(int errorCode);

        void onProgress(int currentPageIndex);

        void onStop();
    }

    /**
     * doInBackground runs on a worker thread and calls the decoder search with a listener. That
     * listener reports to mSearchListener, jumps to the page found and clears mSearchTask when
     * done.
     */
    private class SearchTask extends AsyncTask<Integer, Integer, Void> {
        private String mPattern;
        private boolean mSearchComplete;
        private boolean mCurrentPage;
        private int mStartSearchPageIndex;

        private SearchTask(String pattern, int startSearchPageIndex) {
            mPattern = pattern;
            mSearchComplete = false;
            mCurrentPage = false;
            mStartSearchPageIndex = startSearchPageIndex;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            if (mSearchListener != null) {
                mSearchListener.onStart();
                mSearchListener.onProgress(mStartSearchPageIndex);
            }
            // The search runs forwards when no direction is passed.
            int direction = 1;
            if (params.length > 0) {
                direction = params[0];
            }
            mAdapter.getDecoder().search(mPattern, mStartSearchPageIndex, direction, new Decoder.DecoderListener<MuPdfPage>() {
                @Override
                public void onStop() {
                    if (mSearchListener != null) {
                        mSearchListener.onStop();
                    }
                    mProcessSearch = true;
                    super.onStop();
                }

                @Override
                public void onProgress(int pageNumber) {
                    if (mSearchListener != null) {
                        mSearchListener.onProgress(pageNumber);
                    }

                    super.onProgress(pageNumber);
                }

                // A page found becomes the search page and is shown with a full rebuild and a jump
                // to its search box. mSetSearchBoxIndex then lets clearIndexIfNeed select its
                // first match. A null page only ends the task.
                @Override
                public void onCompleted(MuPdfPage page) {
                    if (page != null) {
                        mCurrentSearchPageNumber = page.getPageNumber();
                        setDisplayedViewIndex(page.getPageNumber(), true);
                        if (mSearchListener != null) {
                            mSearchListener.onComplete();
                        }
                        mSetSearchBoxIndex = true;
                    }
                    mSearchTask = null;
                    super.onCompleted(page);
                }

                @Override
                public int getPriority() {
                    return Decoder.SEARCH_PRIORITY;
                }

                // A cancellation is not reported to the listener; other errors are reported,
                // redraw the view and end the task.
                @Override
                public void onError(int errCode) {
                    super.onError(errCode);
                    if (errCode != Decoder.CANCEL) {
                        if (mSearchListener != null) {
                            mSearchListener.onError(errCode);
                        }
                        invalidate();
                        mSearchTask = null;
                    }
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mSearchComplete) {
                if (mCurrentPage) {
                    setUpScrollToSearchBoxForCurrentPage();
                }
                requestLayout();
                invalidate();
            }

            super.onPostExecute(result);
        }


    }

    /**
     * Builds the highlighted text from pages that are already loaded. For example, start page 3 at
     * character 10 and end page 5 at character 40 give getTextFrom(10) on page 3, the full text of
     * page 4 and getTextTill(40) on page 5. If any page in the range has no view or no page, the
     * decoder extracts the text instead and the insert happens in its callback.
     */
    public void saveEditHighLight(long bookId) {
        boolean needToRefresh = false;
        StringBuffer buffer = new StringBuffer();
        final int startPage = mHighLightModel.mEditingPdfHighlight.getPage();
        final int endPage = mHighLightModel.mEditingPdfHighlight.getEndPage();
        final int startIndex = mHighLightModel.mEditingPdfHighlight.getCharacter();
        final int endIndex = mHighLightModel.mEditingPdfHighlight.getEndCharacter();
        // A highlight whose range is still unset, with page -1 as in its initial value, is not
        // saved.
        if (startPage < 0 || endPage < 0) {
            return;
        }

        for (int i = startPage; i <= endPage; i++) {
            PageView page = mChildViews.get(i);
            if (page == null) {
                needToRefresh = true;
                break;
            }
            MuPdfPage muPdfPage = page.getPage();
            if (muPdfPage == null) {
                needToRefresh = true;
                break;
            }
            if (i == startPage) {
                if (startPage == endPage) {
                    buffer.append(muPdfPage.getText(startIndex, endIndex));
                } else {
                    buffer.append(muPdfPage.getTextFrom(startIndex));
                }
            } else if (i == endPage) {
                buffer.append(muPdfPage.getTextTill(endIndex));
            } else {
                buffer.append(muPdfPage.getText());
            }
        }
        mHighLightModel.mEditingPdfHighlight.setBookId(bookId);

        if (needToRefresh) {
            // some pages are not loaded, so the decoder extracts the text
            mAdapter.getDecoder().getHighLightText(startPage, startIndex, endPage, endIndex, new Decoder.DecoderListener<String>() {
                @Override
                public void onCompleted(String result) {
                    mHighLightModel.mEditingPdfHighlight.setText(result);
                    getAdapter().getDecoder().getDocument().insert(mHighLightModel.mEditingPdfHighlight);
                    refreshHighLight();

                    super.onCompleted(result);
                }
            });
            return;
        } else {
            mHighLightModel.mEditingPdfHighlight.setText(buffer.toString());
            getAdapter().getDecoder().getDocument().insert(mHighLightModel.mEditingPdfHighlight);
            refreshHighLight();
        }
    }

    /**
     * In highlight mode the edited highlight is first passed to the document's edit, and then
     * every held page reloads its highlights.
     */
    public void refreshHighLight() {
        int n = mChildViews.size();
        if (mBaseGestureListener == mHighLightModel) {
            getAdapter().getDecoder().getDocument().edit(mHighLightModel.mEditingPdfHighlight);
        }
        for (int i = 0; i < n; i++) {
            int pageNumber = mChildViews.keyAt(i);
            PageView page = mChildViews.get(pageNumber);
            refreshPageHighLights(page);
        }
        requestLayout();
    }

    /**
     * Clears edit boxes, loads the document's highlights for the page number and rescales them to
     * the page's current size. Null pages are ignored.
     */
    public void refreshPageHighLights(PageView page) {
        if (page != null) {
            page.clearEditHighLights();
            MuPdfPage pdfPage = page.getPage();
            if (pdfPage != null) {
                pdfPage.setHighLights(getAdapter().getDecoder().getDocument().getHighLightsByPageNumber(page.getPageNumber()));
            }
            page.rescaleHighLightBoxes();
        }
    }

    /**
     * While editing, the start page gets the start index, pages in between are covered edge to
     * edge, and the end page gets the end index. Each cursor shows only if its page view exists. A
     * change in page width since the cursors were last anchored forces re-anchoring.
     */
    private void refreshEditHighLights() {
        if (mHighLightModel != null) {
            final int startPage = mHighLightModel.mEditingPdfHighlight.getPage();
            final int endPage = mHighLightModel.mEditingPdfHighlight.getEndPage();
            if (mBaseGestureListener == mHighLightModel) {
                PageView page = mChildViews.get(startPage);
                if (page != null) {
                    page.setEditHighLightStartIndex(mHighLightModel.mEditingPdfHighlight.getCharacter());
                    // if page change size then set up points
                    if (mHighLightModel.mLastBounds.width() != page.getBounds().width()) {
                        mHighLightModel.mSetUpPoint1 = true;
                    }
                    mHighLightModel.mShowStartPoint = true;
                } else {
                    mHighLightModel.mShowStartPoint = false;
                }
                for (int i = startPage + 1; i < endPage; i++) {
                    page = mChildViews.get(i);
                    if (page != null) {
                        page.setEditHighLightIndexesByEdge();
                    }
                }
                page = mChildViews.get(endPage);
                if (page != null) {
                    page.setEditHighLightEndIndex(mHighLightModel.mEditingPdfHighlight.getEndCharacter());
                    if (mHighLightModel.mLastBounds.width() != page.getBounds().width()) {
                        mHighLightModel.mSetUpPoint2 = true;
                    }
                    mHighLightModel.mShowEndPoint = true;
                } else {
                    mHighLightModel.mShowEndPoint = false;
                }
                // set up cursor start
                mHighLightModel.setUpEditHighLightStartPoint();
                // set up cursor end
                mHighLightModel.setUpEditHighLightEndPoint();
                // At this point page holds the end page's view, so after anchoring mLastBounds
                // records that page's bounds for the width check.
                if (mHighLightModel.mSetUpPoint1) {
                    mHighLightModel.mSetUpPoint1 = false;
                    if (page != null) {
                        mHighLightModel.mLastBounds.set(page.getBounds());
                    }
                }
                if (mHighLightModel.mSetUpPoint2) {
                    mHighLightModel.mSetUpPoint2 = false;
                    if (page != null) {
                        mHighLightModel.mLastBounds.set(page.getBounds());
                    }
                }
            } else {
                // The model exists but is no longer the active handler, so edit boxes across its
                // old range are cleared.
                for (int i = startPage; i <= endPage; i++) {
                    PageView page = mChildViews.get(i);
                    if (page != null) {
                        page.clearEditHighLights();
                    }
                }
            }
            invalidate();
        }
    }

    /**
     * Deletes the edited highlight's record from the library, if an editing highlight exists.
     */
    public void removingEditingHighLight() {
        if (mHighLightModel != null && mHighLightModel.mEditingPdfHighlight != null) {
            Library.getInstance(getContext()).deleteRecord(mHighLightModel.mEditingPdfHighlight);
        }
    }

    private void clearEditHighLightsBoxes() {
        int n = mChildViews.size();
        for (int i = 0; i < n; i++) {
            PageView page = mChildViews.get(mChildViews.keyAt(i));
            page.clearEditHighLights();
        }
    }

    /**
     * Draws the cursors before the view's own content when the highlight handler is active.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mBaseGestureListener == mHighLightModel) {
            ELog.v(20955, "ReaderView::onDraw(...)");
            mHighLightModel.drawHighLight(canvas);
        }
        super.onDraw(canvas);
    }

    public interface HighLightListener {
        void onStartHL();

        void onStopHL();

        void onStartMovingHL();

        void onStopMovingHL();
    }

    private void fireStartHl() {
        if (mHighLightListener != null) {
            mHighLightListener.onStartHL();
        }
    }

    private void fireStopHl() {
        if (mHighLightListener != null) {
            mHighLightListener.onStopHL();
        }
    }

    /**
     * Listeners hear onStartMovingHL once per movement; the flag is set even without a listener
     * and only fireStopMovingHl clears it.
     */
    private void fireStartMovingHl() {
        if (mHighLightListener != null && !isFiredOnStartMovingHl) {
            mHighLightListener.onStartMovingHL();
        }
        isFiredOnStartMovingHl = true;
    }

    private void fireStopMovingHl() {
        if (mHighLightListener != null) {
            mHighLightListener.onStopMovingHL();
        }
        isFiredOnStartMovingHl = false;
    }

    /**
     * Results of directionOfTravel, used by onFling and withinBoundsInDirectionOfTravel.
     */
    private static final int MOVING_DIAGONALLY = 0;
    private static final int MOVING_LEFT = 1;
    private static final int MOVING_RIGHT = 2;
    private static final int MOVING_UP = 3;
    private static final int MOVING_DOWN = 4;

    /**
     * Returns the page containing the given y, or the nearest page
     */
    private PageView getPageByPoint(int x, int y) {
        // Only y is checked. Pages are visited in ascending index order, and with equal distances
        // the earlier page wins because the test is strict. Null is returned when no page is held
        // or every page is farther than the view's larger dimension.
        int n = mChildViews.size();
        PageView result = null;

        int distance = Math.max(getHeight(), getWidth());
        for (int i = 0; i < n; i++) {
            PageView v = mChildViews.get(mChildViews.keyAt(i));

            if (v.getTop() <= y && y <= v.getBottom()) {
                result = v;
                break;
            }
            int d1 = Math.min(
                    Math.abs(v.getTop() - y),
                    Math.abs(y - v.getBottom())
            );

            if (d1 < distance) {
                result = v;
                distance = d1;
            }
        }

        return result;
    }

    /**
     * Shared result of setUpTouchPointFromEvent, read by the gesture handlers right after each
     * call.
     */
    private PageView mTouchPointPageView;
    private PointOnPage mTouchPoint = new PointOnPage();
    private Rect mTouchPointRect = new Rect();

    /**
     * Resets the point to page -1 and char -1 and the rectangle to -1s, then fills them from the
     * page under the touch. The character rectangle is moved from page coordinates to view
     * coordinates by the page's left and top.
     */
    private void setUpTouchPointFromEvent(MotionEvent event) {
        mTouchPoint.set(event);
        mTouchPoint.pageNumber = -1;
        mTouchPoint.charIndex = -1;
        mTouchPointRect.set(-1, -1, -1, -1);
        mTouchPointPageView = getPageByPoint(mTouchPoint.x, mTouchPoint.y);
        if (mTouchPointPageView != null) {
            mTouchPoint.pageNumber = mTouchPointPageView.getPageNumber();
            mTouchPoint.charIndex = mTouchPointPageView.getNearestCharIndex(mTouchPoint);
            if (mTouchPoint.charIndex >= 0) {
                mTouchPointPageView.setUpEditHighlightPoint(mTouchPointRect, mTouchPoint.charIndex);
                mTouchPointRect.offset(mTouchPointPageView.getLeft(), mTouchPointPageView.getTop());
            }
        }
    }

    /**
     * Inset view area set in onLayout; a character rectangle must lie inside it for highlight
     * gestures.
     */
    private Rect mBound = new Rect();

    /**
     * Receives every callback from both detectors. Pinch callbacks are handled here; the rest go
     * to whichever handler mBaseGestureListener holds at the time of each call, so a mode switch
     * takes effect at once.
     */
    private class MidleListener implements BaseGestureListener {
        private static final int DELAY_TO_SET_SCALING_FALSE = 500;
        public boolean mIgnoreLongPress;
        private SetScalingFalseTask mActionToSetScalingFalse;

        /**
         * In highlight mode both cursors are re-anchored after the zoom. For example, mScale 1.5
         * with a factor of 1.2 asks for 1.8.
         */
        public boolean onScale(float detectorFactor, float focusX, float focusY) {
            if (mBaseGestureListener == mHighLightModel) {
                mHighLightModel.mSetUpPoint1 = true;
                mHighLightModel.mSetUpPoint2 = true;
            }
            final float newScale = mScale * detectorFactor;
            ReaderView.this.onScale(newScale, focusX, focusY);
            return true;
        }


        /**
         * A pending reset is cancelled, so a second pinch within the delay keeps scaling active.
         * Pending scroll is dropped and scrolling is blocked for the pinch.
         */
        public boolean onScaleBegin() {
            if (mActionToSetScalingFalse != null) {
                removeCallbacks(mActionToSetScalingFalse);
            }
            mIgnoreLongPress = true;
            mScaling = true;
            // Cancel touch moves
            mXScroll = mYScroll = 0;
            mScrollDisabled = true;
            return true;
        }

        /**
         * The scaling flag and long-press block stay on for DELAY_TO_SET_SCALING_FALSE ms after
         * the pinch, so events in that window reach neither the gesture detector nor onLongPress.
         */
        public void onScaleEnd() {
            mAfterScaling = true;
            mActionToSetScalingFalse = new SetScalingFalseTask();
            if (mHighLightModel == mBaseGestureListener) {
                mHighLightModel.mSetUpPoint1 = true;
                mHighLightModel.mSetUpPoint2 = true;
            }
            postDelayed(mActionToSetScalingFalse, DELAY_TO_SET_SCALING_FALSE);
        }

        public boolean onDown(final MotionEvent e) {
            return mBaseGestureListener.onDown(e);
        }

        public void onShowPress(final MotionEvent e) {
            mBaseGestureListener.onShowPress(e);
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return mBaseGestureListener.onSingleTapUp(e);
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return mBaseGestureListener.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * Long presses are ignored during a pinch and for the delay after it.
         */
        public void onLongPress(MotionEvent e) {
            if (!mIgnoreLongPress) {
                mBaseGestureListener.onLongPress(e);
            }
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return mBaseGestureListener.onFling(e1, e2, velocityX, velocityY);
        }

        public boolean onDrag(MotionEvent e1, MotionEvent e2) {
            return mBaseGestureListener.onDrag(e1, e2);
        }

        public boolean onScrollEnd(MotionEvent e1, MotionEvent e2) {
            return mBaseGestureListener.onScrollEnd(e1, e2);
        }

        public boolean onDragEnd(MotionEvent e1, MotionEvent e2) {
            return mBaseGestureListener.onDragEnd(e1, e2);
        }

        /**
         * Clears the pinch state once the delay has passed.
         */
        private final class SetScalingFalseTask implements Runnable {
            @Override
            public void run() {
                mScaling = false;
                mIgnoreLongPress = false;
                mScaling = false;
            }
        }
    }

    /**
     * Default reader behaviour: drag scrolls, fling moves or glides, taps hit the zones, and a
     * long press on text starts highlighting.
     */
    private class BaseGestureListenerImplementation implements BaseGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        /**
         * A horizontal fling with the page edge reached slides the neighbour in: left brings the
         * next page, right the previous one. Otherwise the Scroller flings within the bounds. It
         * returns true in every case.
         */
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            if (!mScrollDisabled) {
                final View v = mChildViews.get(mCurrent);
                if (v != null) {
                    Rect bounds = getScrollBounds(v);
                    switch (directionOfTravel(velocityX, velocityY)) {
                        case MOVING_LEFT:
                            if (bounds.left >= 0) {
                                // Fling off to the left bring next view onto screen
                                final PageView vl = mChildViews.get(mCurrent + 1);

                                if (vl != null) {
                                    slideViewOntoScreen(vl);
                                    return true;
                                }
                            }
                            break;
                        case MOVING_RIGHT:
                            if (bounds.right <= 0) {
                                // Fling off to the right bring previous view onto screen
                                final PageView vr = mChildViews.get(mCurrent - 1);
                                if (vr != null) {
                                    slideViewOntoScreen(vr);
                                    return true;
                                }
                            }
                    }

                    mScrollerLastX = mScrollerLastY = 0;
                    // If the page has been dragged out of bounds then
                    // we want to spring back nicely. fling jumps back
                    // into bounds instantly, so we don't want to use
                    // fling in that case. We do do a fling if we are
                    // moving within the permitted area in the current
                    // direction though.
                    Rect expandedBounds = new Rect(bounds);
                    // The fling runs only if the page is in bounds in the direction of travel and
                    // the origin lies within FLING_MARGIN (100 px) of the bounds. A page dragged
                    // further out is left to slide back through redrawCurrentPage.
                    expandedBounds.inset(-FLING_MARGIN, -FLING_MARGIN);
                    if (withinBoundsInDirectionOfTravel(bounds, velocityX, velocityY) && expandedBounds.contains(0, 0)) {
                        // The bounds limit the fling, so the animation cannot carry the page
                        // beyond the allowed shifts; run() applies each frame.
                        mScroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds.right, bounds.top, bounds.bottom);
                        post(ReaderView.this);
                    }
                }
            }

            return true;
        }

        /**
         * distanceX and distanceY are the previous position minus the current one, so they are
         * subtracted. Dragging a finger 30 px down gives distanceY -30 and adds 30 to mYScroll.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!mScrollDisabled) {
                mXScroll -= distanceX;
                mYScroll -= distanceY;
                requestLayout();
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * A tap is reported to every zone that contains it, and false is returned.
         */
        public boolean onSingleTapUp(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();

            if (mPreviousPageTouchZone.contains(x, y)) {
                mReaderSingleTapListener.onSingleTapUp();
            }
            if (mNextPageTouchZone.contains(x, y)) {
                mReaderSingleTapListener.onSingleTapDown();
            }

            if (mCenterMenuTouchZone.contains(x, y)) {
                mReaderSingleTapListener.onSingleTapCenter();
            }
            return false;
        }

        /**
         * Highlighting starts only on a page with characters while search is off, and when a
         * character was found or its rectangle lies inside mBound. setHighLightMode creates the
         * model that editHighLightByEvent then fills from the shared touch point.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            setUpTouchPointFromEvent(e);
            if (mTouchPointPageView.hasPageChars() && !mAdapter.getDecoder().isSearchEnabled()) {
                if (mTouchPoint.charIndex != -1 || mBound.contains(mTouchPointRect)) {
                    setHighLightMode(true);
                    mHighLightModel.editHighLightByEvent(e);
                    performLongClick();
                }
            }
        }

        @Override
        public boolean onScale(float detectorFactor, float focusX, float focusY) {
            final float newScale = mScale * detectorFactor;
            ReaderView.this.onScale(newScale, focusX, focusY);
            return true;
        }

        @Override
        public void onScaleEnd() {

        }

        @Override
        public boolean onScaleBegin() {
            mScaling = true;
            mXScroll = mYScroll = 0;
            mScrollDisabled = true;
            return true;
        }

        @Override
        public boolean onDrag(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        @Override
        public boolean onScrollEnd(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        @Override
        public boolean onDragEnd(MotionEvent e1, MotionEvent e2) {
            return false;
        }
    }

    /**
     * One interface for both scale and gesture callbacks, so a single object can take everything
     * MidleListener forwards.
     */
    private interface BaseGestureListener extends ComportableOnScaleGestureListener, ExtendedOnGestureListener {

    }


    /**
     * A view-coordinate point that also carries its page number and character index, with -1
     * meaning none.
     */
    public static class PointOnPage extends Point {
        public int pageNumber;
        public int charIndex;

        public void set(PointOnPage p) {
            this.x = p.x;
            this.y = p.y;
            this.pageNumber = p.pageNumber;
            this.charIndex = p.charIndex;
        }

        /**
         * Only x and y change; page number and character index keep their values.
         */
        public void set(MotionEvent e) {
            this.x = (int) e.getX();
            this.y = (int) e.getY();
        }

        public void set(int x, int y, int pageNumber, int charIndex) {
            set(x, y);
            this.pageNumber = pageNumber;
            this.charIndex = charIndex;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %d %d", super.toString(), pageNumber, charIndex);
        }
    }

    private Drawable mLeftHighLightCursorDrawable;
    private Drawable mRightHighLightCursorDrawable;

    /**
     * Edits one highlight through two cursors: mPoint1 is the start and mPoint2 the end as they
     * follow the finger. mOldPoint1 and mOldPoint2 are their resting places, used to tell which
     * cursor a drag grabbed. mSetUpPoint1 and mSetUpPoint2 ask the next refreshEditHighLights to
     * re-anchor a cursor from its character.
     */
    class HighLightMode implements BaseGestureListener {
        /**
         * Cursors are drawn only after this is set, and setStarted fires onStartHL once per model.
         */
        boolean isStarted = false;

        private boolean mShowStartPoint = false;
        private boolean mShowEndPoint = false;

        /**
         * Starts with page and character -1, which saveEditHighLight treats as an unset range.
         */
        private PdfHighlight mEditingPdfHighlight = new PdfHighlight(-1, -1, -1, -1, -1, -1, "", new Date(System.currentTimeMillis()));

        private PointOnPage mPoint1 = new PointOnPage();
        private PointOnPage mPoint2 = new PointOnPage();

        private PointOnPage mOldPoint1 = new PointOnPage();
        private PointOnPage mOldPoint2 = new PointOnPage();

        /**
         * Scratch points used to swap the live and resting pairs without allocating.
         */
        private PointOnPage mOldPointBuf = new PointOnPage();
        private PointOnPage mBuffer = new PointOnPage();


        private List<PointOnPage> mPoints = new ArrayList<PointOnPage>();

        /**
         * Orders points with compare: by page, then by character.
         */
        Comparator<PointOnPage> mPointComparator = new Comparator<PointOnPage>() {
            @Override
            public int compare(PointOnPage lhs, PointOnPage rhs) {
                return HighLightMode.this.compare(lhs, rhs);
            }
        };

        private boolean mSetUpPoint1;
        private boolean mSetUpPoint2;

        /**
         * A touch counts as grabbing a cursor within a tenth of the view's smaller side, measured
         * when the model is created; for example, 108 px on a 1080x1920 view.
         */
        private int mRadiusOfTouchZone;
        private Rect mStartRectForDrawHighLightCursors;
        private Rect mEndRectForDrawHighLightCursors;

        /**
         * Page bounds recorded when the cursors were last anchored; a different width later forces
         * re-anchoring.
         */
        private Rect mLastBounds;


        /**
         * Once a marker exists, dragging away from both cursors no longer starts a new highlight.
         */
        private boolean mAlreadyShowMarker;

        private HighLightMode() {
            mPoints.add(mPoint1);
            mPoints.add(mPoint2);
            mSetUpPoint1 = false;
            mSetUpPoint2 = false;
            mRadiusOfTouchZone = Math.min(getHeight(), getWidth()) / 10;
            mStartRectForDrawHighLightCursors = new Rect();
            mEndRectForDrawHighLightCursors = new Rect();
            // Replaces the view's shared touch rectangle; setUpTouchPointFromEvent refills it on
            // every touch.
            mTouchPointRect = new Rect();
            mLastBounds = new Rect();
            mAlreadyShowMarker = false;
        }

        /**
         * Uses the touch point filled just before by setUpTouchPointFromEvent. If the document
         * returns an existing highlight at that character, both cursors take its range; otherwise
         * a one-character highlight starts there. Both cursors are re-anchored on the next layout.
         */
        public void editHighLightByEvent(MotionEvent e) {
            setStarted();
            PdfHighlight highlight = getAdapter().getDecoder().getDocument().edit(mTouchPoint.pageNumber, mTouchPoint.charIndex);
            if (highlight != null) {
                mEditingPdfHighlight = highlight;
                mOldPoint1.pageNumber = highlight.getPage();
                mOldPoint1.charIndex = highlight.getCharacter();

                mOldPoint2.pageNumber = highlight.getEndPage();
                mOldPoint2.charIndex = highlight.getEndCharacter();

                mPoint1.set(mOldPoint1);
                mPoint2.set(mOldPoint2);
            } else {
                setNewHighLight(mTouchPoint, mTouchPointPageView);
            }
            mSetUpPoint1 = true;
            mSetUpPoint2 = true;
            mHighLightModel.mAlreadyShowMarker = true;
            requestLayout();
        }

        /**
         * Collapses the range to the touched character and fires start and stop moving together,
         * so listeners see a complete movement.
         */
        private void setNewHighLight(PointOnPage p, PageView page) {
            mEditingPdfHighlight.setPage(p.pageNumber);
            mEditingPdfHighlight.setEndPage(p.pageNumber);
            mEditingPdfHighlight.setCharacter(p.charIndex);
            mEditingPdfHighlight.setEndCharacter(p.charIndex);
            fireStartMovingHl();
            fireStopMovingHl();
        }

        private PageView getPageViewByTouchPoint() {
            return getPageViewByPoint(mTouchPoint);
        }

        /**
         * Straight-line distance in pixels; a point 3 px right and 4 px below the touch gives 5.
         */
        private double getDistance(Point point1, MotionEvent e) {
            int xP = point1.x - (int) e.getX();
            int yP = point1.y - (int) e.getY();
            return Math.sqrt(Math.pow(xP, 2) + Math.pow(yP, 2));
        }

        /**
         * Strictly closer than mRadiusOfTouchZone.
         */
        private boolean isNear(PointOnPage point, MotionEvent e) {
            return getDistance(point, e) < mRadiusOfTouchZone;
        }

        /**
         * When re-anchoring, the end cursor is placed below and after the last character;
         * afterwards the rectangle simply follows mPoint2. With w 40 and a shifted character
         * rectangle of 500,300 to 520,330, mPoint2 becomes 480,310, the rectangle 480,300 to
         * 520,370, and offsetTo(480, 310 - 70 + 60) keeps its top at 300.
         */
        private void setUpEditHighLightEndPoint() {
            PageView page = mChildViews.get(mEditingPdfHighlight.getEndPage());
            int w = mLeftHighLightCursorDrawable.getIntrinsicWidth();

            if (page != null) {
                if (mHighLightModel.mSetUpPoint2) {
                    setUpEndPointRectangle(page, mHighLightModel.mEditingPdfHighlight.getEndCharacter());
                    mPoint2.set(mEndRectForDrawHighLightCursors.left - w / 2, mEndRectForDrawHighLightCursors.bottom - w / 2, page.getPageNumber(), mEditingPdfHighlight.getEndCharacter());
                    mOldPoint2.set(mPoint2);
                    mEndRectForDrawHighLightCursors.bottom = mEndRectForDrawHighLightCursors.bottom + w;
                    mEndRectForDrawHighLightCursors.left = mEndRectForDrawHighLightCursors.right - w;
                }
                mEndRectForDrawHighLightCursors.offsetTo(mPoint2.x, mPoint2.y - mEndRectForDrawHighLightCursors.height() + 3 * w / 2);
                mRightHighLightCursorDrawable.setBounds(mEndRectForDrawHighLightCursors);
            }
        }

        /**
         * The character's rectangle is moved one character width right, so the cursor follows the
         * last character, and then from page to view coordinates.
         */
        private void setUpEndPointRectangle(PageView page, int charEndIndex) {
            page.setUpEditHighlightPoint(mEndRectForDrawHighLightCursors, charEndIndex);
            mEndRectForDrawHighLightCursors.offset(mEndRectForDrawHighLightCursors.width(), 0);
            mEndRectForDrawHighLightCursors.offset(page.getLeft(), page.getTop());
        }

        /**
         * The start cursor hangs above the first character. With w 40 and a shifted rectangle of
         * 480,300 to 500,330, mPoint1 becomes 520,300, the rectangle 460,300 to 500,370, and
         * offsetTo(480, 260) gives 480,260 to 520,330.
         */
        private void setUpEditHighLightStartPoint() {
            PageView page = mChildViews.get(mEditingPdfHighlight.getPage());
            if (page != null) {
                int w = mLeftHighLightCursorDrawable.getIntrinsicWidth();
                if (mHighLightModel.mSetUpPoint1) {
                    setUpStartPointRectangle(page, mHighLightModel.mEditingPdfHighlight.getCharacter());
                    mPoint1.set(mStartRectForDrawHighLightCursors.right + w / 2, mStartRectForDrawHighLightCursors.top, page.getPageNumber(), mEditingPdfHighlight.getCharacter());
                    mOldPoint1.set(mPoint1);
                    mStartRectForDrawHighLightCursors.bottom = mStartRectForDrawHighLightCursors.bottom + w;
                    mStartRectForDrawHighLightCursors.left = mStartRectForDrawHighLightCursors.right - w;
                }
                mStartRectForDrawHighLightCursors.offsetTo(mPoint1.x - w, mPoint1.y - w);
                mLeftHighLightCursorDrawable.setBounds(mStartRectForDrawHighLightCursors);
            }
        }

        /**
         * The character's rectangle is moved one character width left, so the cursor sits before
         * the first character, and then into view coordinates.
         */
        private void setUpStartPointRectangle(PageView page, int charStartIndex) {
            page.setUpEditHighlightPoint(mStartRectForDrawHighLightCursors, charStartIndex);
            mStartRectForDrawHighLightCursors.offset(-mStartRectForDrawHighLightCursors.width(), 0);
            mStartRectForDrawHighLightCursors.offset(page.getLeft(), page.getTop());
        }

        /**
         * Reloads highlights on every page of the edited range, covers the middle pages edge to
         * edge, sets the start and end indexes on the outer pages and starts the cursors.
         */
        public void setUpPageViewsToShowEditHighLight() {
            final int startPageNumber = mEditingPdfHighlight.getPage();
            final int endPageNumber = mEditingPdfHighlight.getEndPage();
            PageView pageView = mChildViews.get(startPageNumber);
            PageView page = null;
            refreshPageHighLights(pageView);

            for (int pageNumber = startPageNumber + 1; pageNumber < endPageNumber; pageNumber++) {
                page = mChildViews.get(pageNumber);
                if (page != null) {
                    page.setEditHighLightIndexesByEdge();
                    refreshPageHighLights(page);
                    page.rescaleEditHighLightBoxes();
                }
            }
            page = mChildViews.get(endPageNumber);
            if (startPageNumber != endPageNumber) {
                refreshPageHighLights(page);
            }
            if (pageView != null) {
                pageView.setEditHighLightStartIndex(mEditingPdfHighlight.getCharacter());
                pageView.rescaleHighLightBoxes();
            }

            if (page != null) {
                page.setEditHighLightEndIndex(mEditingPdfHighlight.getEndCharacter());
                page.rescaleHighLightBoxes();
            }
            setStarted();
            requestLayout();
        }

        private PageView getPageViewByPoint(Point p) {
            return getPageByPoint(p.x, p.y);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap on a page with text restarts the highlight at the tapped character, as long as
            // a character was found or the rectangle is inside mBound.
            setUpTouchPointFromEvent(e);
            if (mTouchPointPageView.hasPageChars()) {
                if (mTouchPoint.charIndex != -1 || mBound.contains(mTouchPointRect)) {
                    setNewHighLight(mTouchPoint, mTouchPointPageView);
                    setStarted();
                    mSetUpPoint1 = true;
                    mSetUpPoint2 = true;
                    requestLayout();
                }
            }
            return false;
        }

        public void setStarted() {
            if (!isStarted) {
                isStarted = true;
                fireStartHl();
            }
        }

        /**
         * e1 is where the drag began and e2 where it is now. The drag counts only when a character
         * is found and its rectangle lies inside mBound. The cursor whose resting place is near
         * the start moves; if both are near, the nearer one moves. A drag away from both starts a
         * new highlight unless a marker already exists. It returns false on a page without
         * characters.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            boolean handled = true;
            setUpTouchPointFromEvent(e2);
            if (!mTouchPointPageView.hasPageChars()) {
                handled = false;
            } else if (mTouchPoint.charIndex != -1 && mBound.contains(mTouchPointRect)) {


                boolean dragP1 = isNear(mOldPoint1, e1);
                boolean dragP2 = isNear(mOldPoint2, e1);
                if (dragP1 && dragP2) {
                    double length1 = getDistance(mOldPoint1, e1);
                    double length2 = getDistance(mOldPoint2, e1);
                    if (length1 > length2) {
                        mPoint2.set(mTouchPoint);
                    } else {
                        mPoint1.set(mTouchPoint);
                    }
                } else if (dragP1) {
                    mPoint1.set(mTouchPoint);
                    mPoint1.pageNumber = mTouchPoint.pageNumber;
                } else if (dragP2) {
                    mPoint2.set(mTouchPoint);
                } else {
                    if (!mAlreadyShowMarker) {
                        PageView page = getPageViewByTouchPoint();
                        setNewHighLight(mTouchPoint, page);
                        setStarted();
                        mPoint1.set(mTouchPoint);
                        mPoint2.set(mTouchPoint);
                        mSetUpPoint1 = true;
                        mSetUpPoint2 = true;
                        mAlreadyShowMarker = true;
                    }
                }
                // When the dragged start passes the end, the live points and the resting points
                // swap. mPoint1 then stays the start and mPoint2 the end.
                if (compare(mPoint1, mPoint2) == 1) {
                    Log.POINT();
                    mBuffer.set(mPoint1);
                    mPoint1.set(mPoint2);
                    mPoint2.set(mBuffer);

                    mOldPointBuf.set(mOldPoint1);
                    mOldPoint1.set(mOldPoint2);
                    mOldPoint2.set(mOldPointBuf);

                    // Only the cursor that is not dragged is re-anchored from its character after
                    // a swap. The dragged one keeps following the touch.
                    mSetUpPoint1 = dragP1;
                    mSetUpPoint2 = dragP2;
                }
                // The live points are copied into the highlight's range, and then the highlight's
                // sort is called.
                calculateHighLightsStartPoint();
                calculateHighLightsEndPoint();
                mHighLightModel.mEditingPdfHighlight.sort();

                fireStartMovingHl();
                requestLayout();
            }
            return handled;
        }

        /**
         * The start is taken only when the page under the point's y matches the point's page and a
         * character was found, so a point between pages leaves the range unchanged.
         */
        private void calculateHighLightsStartPoint() {

            PageView pageView = getPageViewByPoint(mPoint1);
            if (pageView != null) {
                // only if on current page
                if (mPoint1.pageNumber == pageView.mPageNumber && mPoint1.charIndex != -1) {
                    mHighLightModel.mEditingPdfHighlight.setPage(mPoint1.pageNumber);
                    mHighLightModel.mEditingPdfHighlight.setCharacter(mPoint1.charIndex);
                }
            }

        }

        /**
         * Same rule for the end point as calculateHighLightsStartPoint applies to the start.
         */
        private void calculateHighLightsEndPoint() {
            PageView pageView = getPageViewByPoint(mPoint2);
            if (pageView != null) {
                // only if on current page
                if (mPoint2.pageNumber == pageView.mPageNumber && mPoint2.charIndex != -1) {
                    mHighLightModel.mEditingPdfHighlight.setEndPage(mPoint2.pageNumber);
                    mHighLightModel.mEditingPdfHighlight.setEndCharacter(mPoint2.charIndex);
                }
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScale(float detectorFactor, float focusX, float focusY) {
            return false;
        }

        @Override
        public boolean onScaleBegin() {
            return false;
        }

        @Override
        public void onScaleEnd() {

        }

        /**
         * Each drawable was given its bounds by setUpEditHighLightStartPoint or
         * setUpEditHighLightEndPoint.
         */
        public void drawHighLight(Canvas canvas) {
            if (isStarted) {
                if (mShowStartPoint) {
                    mLeftHighLightCursorDrawable.draw(canvas);
                }
                if (mShowEndPoint) {
                    mRightHighLightCursorDrawable.draw(canvas);
                }
            }
        }

        /**
         * Orders by page, then by character, and returns -1, 0 or 1. For example, page 2 char 50
         * against page 3 char 0 gives -1, and page 2 char 50 against page 2 char 10 gives 1.
         */
        private int compare(PointOnPage p1, PointOnPage p2) {
            if (p1.pageNumber == p2.pageNumber) {
                return p1.charIndex >= p2.charIndex ? p1.charIndex == p2.charIndex ? 0 : 1 : -1;
            }
            return p1.pageNumber >= p2.pageNumber ? 1 : -1;
        }

        /**
         * After a pinch, the positions are read back from the cursor rectangles' corners and the
         * pages from the highlight; character indices are left unchanged.
         */
        public void setUpPoints() {
            if (mEditingPdfHighlight != null) {
                mPoint1.pageNumber = mEditingPdfHighlight.getPage();
                mPoint2.pageNumber = mEditingPdfHighlight.getEndPage();
            }
            mPoint1.set(mStartRectForDrawHighLightCursors.left, mStartRectForDrawHighLightCursors.top);
            mPoint2.set(mEndRectForDrawHighLightCursors.left, mEndRectForDrawHighLightCursors.bottom);
        }


        @Override
        public boolean onDrag(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        /**
         * At the end of a drag the resting points take the live points in start-before-end order,
         * and the live points snap back to them. Both cursors are then re-anchored from their
         * characters on the next layout.
         */
        @Override
        public boolean onScrollEnd(MotionEvent e1, MotionEvent e2) {

            if (compare(mPoint1, mPoint2) == 1) {
                mOldPoint1.set(mPoint2);
                mOldPoint2.set(mPoint1);
            } else {
                mOldPoint1.set(mPoint1);
                mOldPoint2.set(mPoint2);
            }
            mPoint1.set(mOldPoint1);
            mPoint2.set(mOldPoint2);
            fireStopMovingHl();
            mSetUpPoint1 = true;
            mSetUpPoint2 = true;
            requestLayout();
            return true;
        }

        @Override
        public boolean onDragEnd(MotionEvent e1, MotionEvent e2) {
            return false;
        }


    }

}
