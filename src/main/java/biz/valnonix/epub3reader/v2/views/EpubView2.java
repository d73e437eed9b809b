/*
 * Shows an EPUB book as a horizontal strip of page views, one view per spine item, keyed by spine
 * index in a SparseArray that keeps the current spine and its immediate neighbours. A behaviour
 * object measures, lays out, scrolls and snaps those views; it is reflowable or prepaginated
 * according to the book's isFormatted flag. Every scroll path (gestures, scrollBy, the Scroller
 * animation, external scrollTo) goes through the behaviour, which switches spine via setSelection
 * when the screen centre lands in a neighbour. The reading position is persisted per book file and
 * reported through EpubBroadcastSender. Commands arrive as broadcasts while attached, and jumps
 * requested before onLoadFinished are queued.
 */
package biz.valnonix.epub3reader.v2.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.Toast;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.action.EpubActions;
import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.adapters.EpubAdapter3;
import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.epub.model.EpubBookHtmlPageInfo;
import biz.valnonix.epub3reader.epub.model.EpubBookPagesPositionInfo;
import biz.valnonix.epub3reader.highlights.Highlight;
import biz.valnonix.epub3reader.highlights.SymbolNode;
import biz.valnonix.epub3reader.utils.CheckDevice;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.epub3reader.utils.Util;
import biz.valnonix.epubview.EpubBookBehaivor;
import biz.valnonix.epubview.HiddenWebView;
import biz.valnonix.epubview.utils.CustomGestureDetector;
import biz.valnonix.epubview.utils.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.commons.io.FilenameUtils;

public class EpubView2 extends AdapterView<EpubAdapter3> {

    /**
     * Keys inside the per-book preferences file that hold the last spine index and the spine
     * progress.
     */
    private static final String PREF_SPINE_INDEX = "spine-index";
    private static final String PREF_SPINE_PROGRESS = "spine-progress";
    /**
     * Prefix of the preferences file name; getPosPrefs appends the book's file name, so each book
     * file keeps its own position.
     */
    private static final String PREFS_LASTPOS = "epub-position:";

    /**
     * Pixels subtracted per screen page by calculateCorrection on 213 dpi displays; for example,
     * page 5 of a spine gives a 3.0 px correction.
     */
    private static final float CORRECTION_PER_PAGE_FOR_TVDPI = 0.6f;

    /**
     * Spine progress is fixed-point, with this value standing for the whole spine: 2500 is a
     * quarter of the way in and 9999 is the last position before the end.
     */
    public static final int PERCENT_FACTOR = 10000;

    /**
     * Sentinel for "no spine" or "no percent". The restore methods also return it when nothing is
     * saved or no adapter is set.
     */
    private static final int NO_PAGE_INDEX = -1;

    /**
     * Index of the screen-width page inside the current spine that was last reported as reading
     * progress. setSelectionInner resets it so the next reflowable scrollTo reports again.
     */
    private int mCurrentPageInSpine;
    /**
     * Key of the current spine in mEpubHtmlPageViews. It is written only by saveSpineIndex, apart
     * from the constructor, and it decides what getCurrentPageView returns.
     */
    private int mSpineIndex;
    /**
     * Current progress inside the spine in PERCENT_FACTOR units. It is written by
     * saveSpineProgress and stays -1 until the first save.
     */
    private int mSpinePercent;
    /**
     * Supplied from outside through setTotalPages; sendPositionChangedDramatically sends no
     * broadcast while it is zero.
     */
    private int mTotalPages;

    /**
     * Set by showMargin. While true, onTouchEvent shifts every event down by the same 40 dp that
     * showMargin uses as the top margin.
     */
    private boolean mMarginsShown;

    /**
     * Pinch zoom factor that multiplies the sizes the behaviours measure with. onScale keeps it at
     * 1 for reflowable books and clamps it to 1..5 for formatted ones.
     */
    private float mScaleFactor;

    /**
     * Raised by onConfigurationChanged, by showMargin when reloading, and by the measure path on
     * Blackberry devices. onLayout reloads every page view while it is raised and clears it only
     * after the behaviour has laid out, because the prepaginated layout also reads it.
     */
    private boolean mIsConfigurationChanged;

    /**
     * Replaced when the adapter's data set is invalidated and in reSetupBookBehaivor; every
     * measure, layout, scroll and snap goes through it.
     */
    private EpubBookBehaivor mBookBehaivor;

    private CustomGestureDetector mCustomGestureDetector;
    private Scroller mScroller;
    /**
     * Animation step that re-posts itself for as long as mScroller reports a running scroll.
     */
    private Runnable mOuterScroll;
    /**
     * Up to three page views that were detached from the strip, held weakly for reuse by
     * getEpubPageViewByIndex; offer drops a view when the queue is full.
     */
    private Queue<WeakReference<EpubHtmlPageView>> mEpubPageViewBuffer;
    private TouchZoneDetector mTouchZoneDetector;

    /**
     * Only read and written through its getter and setter here.
     */
    private boolean mSwitchEpubPages;

    /**
     * Scratch rectangle reused by the reflowable scrollTo on every scroll step.
     */
    private Rect mTempRect;

    private DataSetObserver mDataSetObserver;
    private BroadcastReceiver mReflowableReceiver;

    private EpubAdapter3 mAdapter;
    /**
     * Live page views keyed by spine index; neighbour views are laid out to the left and right of
     * the current one.
     */
    private SparseArray<EpubHtmlPageView> mEpubHtmlPageViews;

    private Decrypter mDecrypter;

    private HiddenWebView mHiddenWebView;
    private HiddenWebView.OnBookCalculatingListener mBookCalculatingListener;

    /**
     * Told that a recalculation is starting before the hidden web view recalculates the book.
     */
    private OnDocumentSizeChangeListener mDocumentSizeChangeListener;

    /**
     * Flipped by the hidden web view's calculation listener; long presses start highlighting only
     * while it is true.
     */
    private boolean isBookCalculated;
    /**
     * Spine percent to scroll to once the current spine's view is calculated, or -1 when nothing
     * is pending. setSelectionInner sets it to 9999 when paging backwards without a percent, so
     * the previous spine opens at its end. moveToOtherPageInSpineIfNeed consumes it.
     */
    private int mSpinePercentWhereShouldScrollAfterCurrentSpineLoading;

    @SuppressWarnings({"UnusedDeclaration"})
    public interface OnBookInformationObtainListener {
        void onValidated();

        void onInvalidated();
    }

    /**
     * Callback with a single start notification, fired from
     * fireOnDocumentSizeChangeListenerStartCalculating.
     */
    private interface OnDocumentSizeChangeListener {
        void startCalculating();
    }

    /**
     * Builds the gesture, scroll and buffer machinery, the hidden web view, the data set observer
     * and the broadcast receiver; the three constructors run the same initialisation.
     */
    public EpubView2(Context context) {
        super(context);
        // mAdapter is still null here, so getPosPrefs returns null and this yields NO_PAGE_INDEX;
        // the first setSelectionInner with a negative index restores the saved position once an
        // adapter exists.
        mSpineIndex = restoreSpineIndex();
        mSpinePercent = -1;
        mScaleFactor = 1.0f;
        // Default until the adapter's book is known; the data set observer swaps in the
        // prepaginated behaviour for formatted books.
        mBookBehaivor = new HorizontalReflowableEpubBehavior();
        mCustomGestureDetector = new CustomGestureDetector(getContext(),
                new OnCustomGestureListenerImplementation());
        // The ease-out interpolator makes snap animations start fast and settle slowly.
        mScroller = new Scroller(getContext(), new ScrollerInterpolator());
        mOuterScroll = new OuterScroller();
        mEpubPageViewBuffer = new ArrayBlockingQueue<WeakReference<EpubHtmlPageView>>(3);
        mTempRect = new Rect();
        // Adds the hidden web view as a child without requesting a layout.
        initHiddenWebView();
        mTouchZoneDetector = new TouchZoneDetector(true);
        // setAdapter calls notifyDataSetInvalidated, so this observer runs as soon as an adapter
        // is attached. It picks the behaviour from the book's formatted flag and recalculates book
        // information only after onLoadFinished.
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onInvalidated() {
                if (mAdapter != null && mAdapter.getEpubBook() != null) {
                    if (isBookFormatted()) {
                        mBookBehaivor = new EpubView2.HorizontalPrepaginationEpubBehavior();
                    } else {
                        mBookBehaivor = new EpubView2.HorizontalReflowableEpubBehavior();
                    }
                    if (mLoadFinished) {
                        mHiddenWebView.calculateBookInformation(mAdapter.getEpubBook());
                    }
                }
                requestLayout();
            }
        };

        // Initial capacity only; the SparseArray grows when needed.
        mEpubHtmlPageViews = new SparseArray<EpubHtmlPageView>(6);

        setHapticFeedbackEnabled(false);


        mOldHeightMeasureSpecSize = 0;

        // Handles commands sent to this view. onAttachedToWindow registers exactly the Inbox
        // constant names, so valueOf finds a constant for every action that reaches here.
        mReflowableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent != null) {
                    final EpubActions.Inbox action = EpubActions.Inbox.valueOf(intent.getAction());
                    switch (action) {
                        case FONT_SIZE_ACTION:
                            // A missing extra gives a multiplier of 0.
                            float multiplier = intent.getFloatExtra(BundleKeys.FONT_SIZE.name(), 0);
                            // Every live page view, the neighbours included, drops its search
                            // rectangles, since their positions no longer match, and applies the
                            // new text size.
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).resetSearchRects();
                                mEpubHtmlPageViews.valueAt(i).resizeText(multiplier);
                            }
                            // Arms the font-change flags so that, once SPINE_LOADED marks the
                            // current spine as resized, the reflowable layout scrolls back to the
                            // saved spine percent.
                            onChangeFontSizeOrType();
                            // Page counts change with the font size, so the hidden web view
                            // recalculates the book.
                            fireOnDocumentSizeChangeListenerStartCalculating();

                            // tvdpi (213 dpi) displays
                            if (
                                    DisplayUtils.getDisplayDensityDpi(getContext())
                                    ==
                                            213.0F
                                    ) {
                                // On 213 dpi displays, after 600 ms the view is moved by one pixel
                                // through the behaviour and then snapped to a page boundary by
                                // setUpScroller.
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollBy(1, 0);
                                        mBookBehaivor.setUpScroller();
                                    }
                                }, 600);
                            }
                            break;
                        // Same sequence as a size change, because a new font family also reflows
                        // the text.
                        case FONT_TYPE_ACTION:
                            String fontFamily = intent.getStringExtra(
                                    BundleKeys.FONT_TYPE.name()
                            );
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).resetSearchRects();
                                mEpubHtmlPageViews.valueAt(i).setFontFamily(fontFamily);
                            }
                            onChangeFontSizeOrType();
                            fireOnDocumentSizeChangeListenerStartCalculating();
                            break;
                        case FONT_SETTINGS_ACTION:
                            // Colours do not change the layout, so no recalculation and no
                            // re-scroll are armed here.
                            String textColor = intent.getStringExtra(
                                    BundleKeys.TEXT_COLOR.name()
                            );
                            String backColor = intent.getStringExtra(
                                    BundleKeys.BACK_COLOR.name()
                            );
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).setFontSettings(
                                        textColor,
                                        backColor
                                );
                            }
                            break;

                        case REQUEST_TO_START_HIGHLIGHT_MODE:
                            // A null event starts highlight mode without a touch point.
                            prepareHighlightMode(null);
                            break;
                        case REQUEST_TO_CANCEL_HIGHLIGHT_MODE:
                            // false cancels the highlight being edited on the current page and
                            // true stores it.
                            getCurrentPageView().saveHighlight(false);
                            break;
                        case REQUEST_TO_SAVE_HIGHLIGHT:
                            getCurrentPageView().saveHighlight(true);
                            break;

                        case GO_TO_URL:
                            // Only acts when a page URL extra is present; the horizontal scroll is
                            // reset to 0 through the behaviour before the URL is resolved to a
                            // spine.
                            if (intent.getExtras().containsKey(BundleKeys.PAGE_URL.name())) {
                                scrollTo(0, getScrollY());
                                final String uri = intent.getStringExtra(BundleKeys.PAGE_URL.name());
                                setSelection(uri);
                            }
                            break;

                        case RESPONSE_STORED_HIGHLIGHTS:
                            // Stored highlights come back with the spine they belong to, and the
                            // current page view receives both; nothing happens when there is no
                            // current view.
                            if (intent.getExtras().containsKey(BundleKeys.STORED_HIGHLIGHTS.name())) {
                                @SuppressWarnings("unchecked")
                                final ArrayList<Highlight> hlList = (ArrayList<Highlight>) intent.getSerializableExtra(BundleKeys.STORED_HIGHLIGHTS.name());
                                int spineIndex = intent.getIntExtra(BundleKeys.CURRENT_SPINE.name(), NO_PAGE_INDEX);
                                final EpubHtmlPageView view = getCurrentPageView();
                                if (view != null) {
                                    view.setStoredHighlights(spineIndex, hlList);
                                    ELog.v(46001, "RESPONSE_STORED_HIGHLIGHTS %d %d", spineIndex, hlList.size());
                                }
                            }
                            break;

                        case GO_TO_PROGRESS:
                            // The book's page position info converts whole-book progress into a
                            // spine index and a percent inside it.
                            int progress = intent.getIntExtra(BundleKeys.PROGRESS.name(), 0);
                            EpubBookPagesPositionInfo info = mAdapter.getEpubBook().pagePositionInfo;

                            int spineIndex = info.getSpineByProgress(progress);
                            int spinePercent = info.getSpinePercentByProgress(progress);

                            ELog.v(2501, "GO_TO_PROGRESS: spine: {%d, %d}", spineIndex, spinePercent);

                            // Runs before the selection changes, so the broadcast carries the
                            // position being left, which is still in mSpineIndex and
                            // mSpinePercent.
                            sendPositionChangedDramatically(spineIndex, spinePercent);
                            setSelectionInner(spineIndex, spinePercent, null);
                            // setSelectionInner does not snap, so the snap to a page boundary
                            // follows here.
                            mBookBehaivor.setUpScroller();

                            break;
                        case GO_TO_PAGE:
                            // Missing extras default to spine 0 at percent 0.
                            spineIndex = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), 0);
                            spinePercent = intent.getIntExtra(BundleKeys.SPINE_PERCENT.name(), 0);
                            boolean updateLastBackAction = intent.getBooleanExtra(BundleKeys.UPDATE_LAST_BACK_ACTION.name(), false);
                            sendPositionChangedDramatically(spineIndex, spinePercent, updateLastBackAction);
                            setSelectionInner(spineIndex, spinePercent, null);

                            EpubAdapter3 adapter = getAdapter();
                            if (adapter != null) {
                                final EpubBook book = adapter.getEpubBook();
                                if (book != null) {
                                    // Reports the absolute page of the target so listeners see the
                                    // new reading progress before any scroll happens.
                                    int desirablePage = book.getAbsPageNumber(spineIndex, spinePercent);
                                    EpubBroadcastSender.setReadingProgress(getContext(), desirablePage);
                                }
                            }
                            break;
                        case GO_TO_POSITION:
                            // Moves to a character position: the spine opens at its start, and the
                            // page view is asked to highlight the given node and character.
                            int spine = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), 0);
                            int node = intent.getIntExtra(BundleKeys.NODE_INDEX.name(), 0);
                            int character = intent.getIntExtra(BundleKeys.CHAR_INDEX.name(), 0);
                            setSelection(spine, node, character);
                            break;
                        case SPINE_LOADED:
                            // Only the current spine's load counts, and only while a font change
                            // is waiting for its resize. Marking it resized lets the next
                            // reflowable layout post the scroll back to the saved percent.
                            spineIndex = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), NO_PAGE_INDEX);
                            if (
                                    spineIndex == mSpineIndex
                                            &&
                                            mCheckScrollAfterChangeFontSizeOrType
                                            &&
                                            !mCurrentViewResizedAfterChangeFontSizeOrType
                                    ) {
                                ELog.v(59685, "SPINE_LOADED %d", spineIndex);
                                mCurrentViewResizedAfterChangeFontSizeOrType = true;
                                // touch zones of the loaded chapter
                                mTouchZoneDetector.setCustomZone(
                                        getCurrentPageView().getPageTouchZones()
                                );
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Set when the current spine has reloaded after a font change; together with the flag below it
     * lets the reflowable layout post one re-scroll.
     */
    private boolean mCurrentViewResizedAfterChangeFontSizeOrType;
    /**
     * Set by onChangeFontSizeOrType and cleared by the reflowable layoutViews once it has posted
     * the re-scroll.
     */
    private boolean mCheckScrollAfterChangeFontSizeOrType;

    /**
     * Same initialisation as the single-argument constructor, with attributes passed to the
     * superclass.
     */
    public EpubView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpineIndex = restoreSpineIndex();
        mSpinePercent = -1;
        mScaleFactor = 1.0f;
        mBookBehaivor = new HorizontalReflowableEpubBehavior();
        mCustomGestureDetector = new CustomGestureDetector(getContext(),
                new OnCustomGestureListenerImplementation());
        mScroller = new Scroller(getContext(), new ScrollerInterpolator());
        mOuterScroll = new OuterScroller();
        mEpubPageViewBuffer = new ArrayBlockingQueue<WeakReference<EpubHtmlPageView>>(3);
        mTempRect = new Rect();
        initHiddenWebView();
        mTouchZoneDetector = new TouchZoneDetector(true);
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onInvalidated() {
                if (mAdapter != null && mAdapter.getEpubBook() != null) {
                    if (isBookFormatted()) {
                        mBookBehaivor = new EpubView2.HorizontalPrepaginationEpubBehavior();
                    } else {
                        mBookBehaivor = new EpubView2.HorizontalReflowableEpubBehavior();
                    }
                    if (mLoadFinished) {
                        mHiddenWebView.calculateBookInformation(mAdapter.getEpubBook());
                    }
                }
                requestLayout();
            }
        };

        mEpubHtmlPageViews = new SparseArray<EpubHtmlPageView>(6);

        setHapticFeedbackEnabled(false);


        mOldHeightMeasureSpecSize = 0;

        // Handles the same broadcasts in the same way as the receiver built by the single-argument
        // constructor.
        mReflowableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent != null) {
                    final EpubActions.Inbox action = EpubActions.Inbox.valueOf(intent.getAction());
                    switch (action) {
                        case FONT_SIZE_ACTION:
                            float multiplier = intent.getFloatExtra(BundleKeys.FONT_SIZE.name(), 0);
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).resetSearchRects();
                                mEpubHtmlPageViews.valueAt(i).resizeText(multiplier);
                            }
                            onChangeFontSizeOrType();
                            fireOnDocumentSizeChangeListenerStartCalculating();

                            // tvdpi (213 dpi) displays
                            if (
                                    DisplayUtils.getDisplayDensityDpi(getContext())
                                            ==
                                            213.0F
                                    ) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollBy(1, 0);
                                        mBookBehaivor.setUpScroller();
                                    }
                                }, 600);
                            }
                            break;
                        case FONT_TYPE_ACTION:
                            String fontFamily = intent.getStringExtra(
                                    BundleKeys.FONT_TYPE.name()
                            );
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).resetSearchRects();
                                mEpubHtmlPageViews.valueAt(i).setFontFamily(fontFamily);
                            }
                            onChangeFontSizeOrType();
                            fireOnDocumentSizeChangeListenerStartCalculating();
                            break;
                        case FONT_SETTINGS_ACTION:
                            String textColor = intent.getStringExtra(
                                    BundleKeys.TEXT_COLOR.name()
                            );
                            String backColor = intent.getStringExtra(
                                    BundleKeys.BACK_COLOR.name()
                            );
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).setFontSettings(
                                        textColor,
                                        backColor
                                );
                            }
                            break;

                        case REQUEST_TO_START_HIGHLIGHT_MODE:
                            prepareHighlightMode(null);
                            break;
                        case REQUEST_TO_CANCEL_HIGHLIGHT_MODE:
                            getCurrentPageView().saveHighlight(false);
                            break;
                        case REQUEST_TO_SAVE_HIGHLIGHT:
                            getCurrentPageView().saveHighlight(true);
                            break;

                        case GO_TO_URL:
                            if (intent.getExtras().containsKey(BundleKeys.PAGE_URL.name())) {
                                scrollTo(0, getScrollY());
                                final String uri = intent.getStringExtra(BundleKeys.PAGE_URL.name());
                                setSelection(uri);
                            }
                            break;

                        case RESPONSE_STORED_HIGHLIGHTS:
                            if (intent.getExtras().containsKey(BundleKeys.STORED_HIGHLIGHTS.name())) {
                                @SuppressWarnings("unchecked")
                                final ArrayList<Highlight> hlList = (ArrayList<Highlight>) intent.getSerializableExtra(BundleKeys.STORED_HIGHLIGHTS.name());
                                int spineIndex = intent.getIntExtra(BundleKeys.CURRENT_SPINE.name(), NO_PAGE_INDEX);
                                final EpubHtmlPageView view = getCurrentPageView();
                                if (view != null) {
                                    view.setStoredHighlights(spineIndex, hlList);
                                    ELog.v(46001, "RESPONSE_STORED_HIGHLIGHTS %d %d", spineIndex, hlList.size());
                                }
                            }
                            break;

                        case GO_TO_PROGRESS:
                            int progress = intent.getIntExtra(BundleKeys.PROGRESS.name(), 0);
                            EpubBookPagesPositionInfo info = mAdapter.getEpubBook().pagePositionInfo;

                            int spineIndex = info.getSpineByProgress(progress);
                            int spinePercent = info.getSpinePercentByProgress(progress);

                            ELog.v(2501, "GO_TO_PROGRESS: spine: {%d, %d}", spineIndex, spinePercent);

                            sendPositionChangedDramatically(spineIndex, spinePercent);
                            setSelectionInner(spineIndex, spinePercent, null);
                            mBookBehaivor.setUpScroller();

                            break;
                        case GO_TO_PAGE:
                            spineIndex = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), 0);
                            spinePercent = intent.getIntExtra(BundleKeys.SPINE_PERCENT.name(), 0);
                            boolean updateLastBackAction = intent.getBooleanExtra(BundleKeys.UPDATE_LAST_BACK_ACTION.name(), false);
                            sendPositionChangedDramatically(spineIndex, spinePercent, updateLastBackAction);
                            setSelectionInner(spineIndex, spinePercent, null);

                            EpubAdapter3 adapter = getAdapter();
                            if (adapter != null) {
                                final EpubBook book = adapter.getEpubBook();
                                if (book != null) {
                                    int desirablePage = book.getAbsPageNumber(spineIndex, spinePercent);
                                    EpubBroadcastSender.setReadingProgress(getContext(), desirablePage);
                                }
                            }

                            break;
                        case GO_TO_POSITION:
                            int spine = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), 0);
                            int node = intent.getIntExtra(BundleKeys.NODE_INDEX.name(), 0);
                            int character = intent.getIntExtra(BundleKeys.CHAR_INDEX.name(), 0);
                            setSelection(spine, node, character);
                            break;
                        case SPINE_LOADED:
                            spineIndex = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), NO_PAGE_INDEX);
                            if (
                                    spineIndex == mSpineIndex
                                            &&
                                            mCheckScrollAfterChangeFontSizeOrType
                                            &&
                                            !mCurrentViewResizedAfterChangeFontSizeOrType
                                    ) {
                                ELog.v(59685, "SPINE_LOADED %d", spineIndex);
                                mCurrentViewResizedAfterChangeFontSizeOrType = true;
                                // touch zones of the loaded chapter
                                mTouchZoneDetector.setCustomZone(
                                        getCurrentPageView().getPageTouchZones()
                                );
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Same initialisation as the single-argument constructor, with attributes and default style
     * passed to the superclass.
     */
    public EpubView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSpineIndex = restoreSpineIndex();
        mSpinePercent = -1;
        mScaleFactor = 1.0f;
        mBookBehaivor = new HorizontalReflowableEpubBehavior();
        mCustomGestureDetector = new CustomGestureDetector(getContext(),
                new OnCustomGestureListenerImplementation());
        mScroller = new Scroller(getContext(), new ScrollerInterpolator());
        mOuterScroll = new OuterScroller();
        mEpubPageViewBuffer = new ArrayBlockingQueue<WeakReference<EpubHtmlPageView>>(3);
        mTempRect = new Rect();
        initHiddenWebView();
        mTouchZoneDetector = new TouchZoneDetector(true);
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onInvalidated() {
                if (mAdapter != null && mAdapter.getEpubBook() != null) {
                    if (isBookFormatted()) {
                        mBookBehaivor = new EpubView2.HorizontalPrepaginationEpubBehavior();
                    } else {
                        mBookBehaivor = new EpubView2.HorizontalReflowableEpubBehavior();
                    }
                    if (mLoadFinished) {
                        mHiddenWebView.calculateBookInformation(mAdapter.getEpubBook());
                    }
                }
                requestLayout();
            }
        };

        mEpubHtmlPageViews = new SparseArray<EpubHtmlPageView>(6);

        setHapticFeedbackEnabled(false);


        mOldHeightMeasureSpecSize = 0;

        // Handles the same broadcasts in the same way as the receiver built by the single-argument
        // constructor.
        mReflowableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent != null) {
                    final EpubActions.Inbox action = EpubActions.Inbox.valueOf(intent.getAction());
                    switch (action) {
                        case FONT_SIZE_ACTION:
                            float multiplier = intent.getFloatExtra(BundleKeys.FONT_SIZE.name(), 0);
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).resetSearchRects();
                                mEpubHtmlPageViews.valueAt(i).resizeText(multiplier);
                            }
                            onChangeFontSizeOrType();
                            fireOnDocumentSizeChangeListenerStartCalculating();

                            // tvdpi (213 dpi) displays
                            if (
                                    DisplayUtils.getDisplayDensityDpi(getContext())
                                            ==
                                            213.0F
                                    ) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollBy(1, 0);
                                        mBookBehaivor.setUpScroller();
                                    }
                                }, 600);
                            }
                            break;
                        case FONT_TYPE_ACTION:
                            String fontFamily = intent.getStringExtra(
                                    BundleKeys.FONT_TYPE.name()
                            );
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).resetSearchRects();
                                mEpubHtmlPageViews.valueAt(i).setFontFamily(fontFamily);
                            }
                            onChangeFontSizeOrType();
                            fireOnDocumentSizeChangeListenerStartCalculating();
                            break;
                        case FONT_SETTINGS_ACTION:
                            String textColor = intent.getStringExtra(
                                    BundleKeys.TEXT_COLOR.name()
                            );
                            String backColor = intent.getStringExtra(
                                    BundleKeys.BACK_COLOR.name()
                            );
                            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                                mEpubHtmlPageViews.valueAt(i).setFontSettings(
                                        textColor,
                                        backColor
                                );
                            }
                            break;

                        case REQUEST_TO_START_HIGHLIGHT_MODE:
                            prepareHighlightMode(null);
                            break;
                        case REQUEST_TO_CANCEL_HIGHLIGHT_MODE:
                            getCurrentPageView().saveHighlight(false);
                            break;
                        case REQUEST_TO_SAVE_HIGHLIGHT:
                            getCurrentPageView().saveHighlight(true);
                            break;

                        case GO_TO_URL:
                            if (intent.getExtras().containsKey(BundleKeys.PAGE_URL.name())) {
                                scrollTo(0, getScrollY());
                                final String uri = intent.getStringExtra(BundleKeys.PAGE_URL.name());
                                setSelection(uri);
                            }
                            break;

                        case RESPONSE_STORED_HIGHLIGHTS:
                            if (intent.getExtras().containsKey(BundleKeys.STORED_HIGHLIGHTS.name())) {
                                @SuppressWarnings("unchecked")
                                final ArrayList<Highlight> hlList = (ArrayList<Highlight>) intent.getSerializableExtra(BundleKeys.STORED_HIGHLIGHTS.name());
                                int spineIndex = intent.getIntExtra(BundleKeys.CURRENT_SPINE.name(), NO_PAGE_INDEX);
                                final EpubHtmlPageView view = getCurrentPageView();
                                if (view != null) {
                                    view.setStoredHighlights(spineIndex, hlList);
                                    ELog.v(46001, "RESPONSE_STORED_HIGHLIGHTS %d %d", spineIndex, hlList.size());
                                }
                            }
                            break;

                        case GO_TO_PROGRESS:
                            int progress = intent.getIntExtra(BundleKeys.PROGRESS.name(), 0);
                            EpubBookPagesPositionInfo info = mAdapter.getEpubBook().pagePositionInfo;

                            int spineIndex = info.getSpineByProgress(progress);
                            int spinePercent = info.getSpinePercentByProgress(progress);

                            ELog.v(2501, "GO_TO_PROGRESS: spine: {%d, %d}", spineIndex, spinePercent);

                            sendPositionChangedDramatically(spineIndex, spinePercent);
                            setSelectionInner(spineIndex, spinePercent, null);
                            mBookBehaivor.setUpScroller();

                            break;
                        case GO_TO_PAGE:
                            spineIndex = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), 0);
                            spinePercent = intent.getIntExtra(BundleKeys.SPINE_PERCENT.name(), 0);
                            boolean updateLastBackAction = intent.getBooleanExtra(BundleKeys.UPDATE_LAST_BACK_ACTION.name(), false);
                            sendPositionChangedDramatically(spineIndex, spinePercent, updateLastBackAction);
                            setSelectionInner(spineIndex, spinePercent, null);

                            EpubAdapter3 adapter = getAdapter();
                            if (adapter != null) {
                                final EpubBook book = adapter.getEpubBook();
                                if (book != null) {
                                    int desirablePage = book.getAbsPageNumber(spineIndex, spinePercent);
                                    EpubBroadcastSender.setReadingProgress(getContext(), desirablePage);
                                }
                            }

                            break;
                        case GO_TO_POSITION:
                            int spine = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), 0);
                            int node = intent.getIntExtra(BundleKeys.NODE_INDEX.name(), 0);
                            int character = intent.getIntExtra(BundleKeys.CHAR_INDEX.name(), 0);
                            setSelection(spine, node, character);
                            break;
                        case SPINE_LOADED:
                            spineIndex = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), NO_PAGE_INDEX);
                            if (
                                    spineIndex == mSpineIndex
                                            &&
                                            mCheckScrollAfterChangeFontSizeOrType
                                            &&
                                            !mCurrentViewResizedAfterChangeFontSizeOrType
                                    ) {
                                ELog.v(59685, "SPINE_LOADED %d", spineIndex);
                                mCurrentViewResizedAfterChangeFontSizeOrType = true;
                                // touch zones of the loaded chapter
                                mTouchZoneDetector.setCustomZone(
                                        getCurrentPageView().getPageTouchZones()
                                );
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Last height spec size seen by onMeasure on Blackberry devices. It starts at 0, so the first
     * measure after a percent exists counts as a change.
     */
    int mOldHeightMeasureSpecSize;

    /**
     * The hidden web view is an invisible child used only to compute book page information; its
     * listener sets isBookCalculated to false at the start and true at the end of each
     * calculation.
     */
    private void initHiddenWebView() {
        mHiddenWebView = new HiddenWebView(getContext());
        addViewInLayout(mHiddenWebView, -1, new EpubViewLayoutParams(true));
        mHiddenWebView.setVisibility(INVISIBLE);

        mBookCalculatingListener = new HiddenWebView.OnBookCalculatingListener() {

            @Override
            public void onStart() {
                isBookCalculated = false;
            }

            @Override
            public void onFinish() {
                isBookCalculated = true;
            }
        };

        mHiddenWebView.setOnBookCalculatingListener(mBookCalculatingListener);
    }

	/*
     * Layout and measurement
	 */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Touch zones depend on the view size, so they are recomputed on every layout pass.
        mTouchZoneDetector.calculate(getWidth(), getHeight());
        if (mHiddenWebView != null) {
            // The hidden web view gets the same bounds as this view so that its calculations use
            // the real page size.
            mHiddenWebView.layout(left, top, right, bottom);
        }

        // After a configuration or margin change, book information is recalculated and every live
        // page view is reloaded with the current behaviour's scripts and decrypter; a formatted
        // book also restarts its current page.
        if (mIsConfigurationChanged) {
            final int pageViewCount = mEpubHtmlPageViews.size();
            if (mHiddenWebView != null) {
                mHiddenWebView.calculateBookInformation(getEpubBook());
            }
            for (int i = 0; i < pageViewCount; i++) {
                ELog.v(3901, "EpubView2.onLayout %s", mBookBehaivor);
                mEpubHtmlPageViews.valueAt(i).setScripts(mBookBehaivor.getScripts());
                mEpubHtmlPageViews.valueAt(i).load(mDecrypter);
            }
            if (isBookFormatted()) {
                getCurrentPageView().startPage();
            }
        }

        // Runs after the reload so that the prepaginated layout still sees the raised flag and
        // re-centres the current page.
        mBookBehaivor.layoutViews(left, top, right, bottom);
        if (mIsConfigurationChanged) {
            mIsConfigurationChanged = false;
        }
        ELog.v(1202, "EpubView2 onLayout [%d,%d]", right - left, bottom - top);
        if (mHiddenWebView != null) {
            ELog.v(1230, "mHiddenWebView size [%5d,%5d]",
                    mHiddenWebView.getWidth(),
                    mHiddenWebView.getHeight()
            );
        }

        // Once the current spine's content is calculated, any pending spine percent, for example
        // one stored by onConfigurationChanged, is applied.
        if (mEpubHtmlPageViews != null) {
            EpubHtmlPageView epubHtmlPageView = mEpubHtmlPageViews.get(mSpineIndex);
            if (epubHtmlPageView != null) {
                if (epubHtmlPageView.isCalculated()) {
                    moveToOtherPageInSpineIfNeed();
                }
            }
        }
    }

    public boolean isSwitchEpubPages() {
        return mSwitchEpubPages;
    }

    public void setSwitchEpubPages(boolean switchEpubPages) {
        this.mSwitchEpubPages = switchEpubPages;
    }

    public EpubBookBehaivor getScrollBehaivor() {
        return mBookBehaivor;
    }

    public void setScrollBehaivor(EpubBookBehaivor scrollBehaivor) {
        this.mBookBehaivor = scrollBehaivor;
    }


    /**
     * Returns null while no view exists for mSpineIndex, for example before the first selection,
     * when the index is still -1.
     */
    public EpubHtmlPageView getCurrentPageView() {
        return mEpubHtmlPageViews.get(mSpineIndex);
    }

    public int getCurrentPageIndex() {
        return mSpineIndex;
    }

    /**
     * Null when there is no adapter or the adapter has no book.
     */
    public EpubBook getEpubBook() {
        EpubBook result = null;
        if (mAdapter != null && mAdapter.getEpubBook() != null) {
            result = mAdapter.getEpubBook();
        }
        return result;
    }

    /**
     * False without an adapter or book, so callers fall back to the reflowable path.
     */
    public boolean isBookFormatted() {
        boolean formatted = false;
        EpubAdapter3 adapter = getAdapter();
        if (adapter != null) {
            EpubBook book = adapter.getEpubBook();
            if (book != null) {
                formatted = book.isFormatted;
            }
        }
        return formatted;
    }

    /**
     * True as soon as any live page view's web view reports valid content; with no page views it
     * is false.
     */
    public boolean isBookValid() {
        int size = mEpubHtmlPageViews.size();
        for (int i = 0; i < size; i++) {
            EpubHtmlPageView page = mEpubHtmlPageViews.valueAt(i);
            AbstractEpub3WebView webView = page.getBaseEpub3WebView();
            if (webView.isContentValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * There is no single selected child, so this always returns null.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public EpubAdapter3 getAdapter() {
        return mAdapter;
    }

    /**
     * Swaps the observer to the new adapter and invalidates at once, so the behaviour is chosen
     * before the next layout. It then drops every child view in layout.
     */
    @Override
    public void setAdapter(EpubAdapter3 adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mAdapter.notifyDataSetInvalidated();

        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Every touch is taken by this view; the gesture listener forwards translated copies to the
     * current web view itself.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Touches are ignored until the current page is ready. In highlight mode they go straight to
     * the page view, and exceptions from that path are swallowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = false;
        EpubHtmlPageView epubHtmlPageView = getCurrentPageView();
        if (
                epubHtmlPageView != null
                        &&
                        epubHtmlPageView.isPageReadyToDisplay()
                ) {
            try {
                if (epubHtmlPageView.isHighlightMode()) {
                    return epubHtmlPageView.dispatchTouchEvent(e);
                }
            } catch (Exception ex) {
                // ignore
            }
            // With margins shown, the event is moved down by 40 dp, which matches the top margin
            // set by showMargin; at density 2 that is 80 px.
            if (mMarginsShown) {
                final float density = DisplayUtils.getDisplayDensity(getContext());
                final float xOffset = 0 * density;
                final float yOffset = 40 * density;
                e.offsetLocation(xOffset, yOffset);
            }
            result = mCustomGestureDetector.onTouchEvent(e);
        }
        return result;
    }

    /**
     * Opens a spine with no percent, so a backward move lands at the end of the spine, and then
     * snaps to a page boundary.
     */
    @Override
    public void setSelection(int position) {
        setSelectionInner(position, NO_PAGE_INDEX, null);
        mBookBehaivor.setUpScroller();
    }

    /**
     * Unlike the single-argument form, this does not snap afterwards.
     */
    public void setSelection(final int spineIndex, final int spinePercent) {
        setSelectionInner(spineIndex, spinePercent, null);
    }

    /**
     * The spine opens at percent 0 and is snapped; the page view then looks up the node and
     * character. This relies on setSelectionInner having created the view, which only happens for
     * an index inside the adapter's range.
     */
    public void setSelection(final int spine, final int node, final int character) {
        setSelectionInner(spine, 0, null);
        mBookBehaivor.setUpScroller();
        EpubHtmlPageView epubHtmlPageView = mEpubHtmlPageViews.get(spine);
        epubHtmlPageView.requestHighlightSpineProgress(
                node,
                character
        );
    }

    /**
     * Uses the first spine whose URL occurs in the given URI. For "ch1.xhtml#sec2" against
     * "ch1.xhtml", the text after the last '#', "sec2", becomes the anchor. When the URI has extra
     * text but no '#', lastIndexOf gives -1 and the whole URI is passed as the anchor.
     */
    public void setSelection(String uri) {
        ELog.v(100001, "setSelection: %s", uri);
        if (mAdapter != null && mAdapter.getEpubBook() != null) {
            final List<EpubBookHtmlPageInfo> epubBookHtmlPageInfos = mAdapter.getEpubBook().epubBookHtmlPageInfos;
            int i = 0;
            for (EpubBookHtmlPageInfo epubBookHtmlPageInfo : epubBookHtmlPageInfos) {
                if (uri.contains(epubBookHtmlPageInfo.url)) {
                    ELog.v(94878, "%s", uri);
                    // Passing the current minimum percent means a link into the spine already
                    // shown sends no broadcast; a link to another spine reports the position being
                    // left.
                    sendPositionChangedDramatically(i, getMinSpinePercent());
                    if (!uri.equals(epubBookHtmlPageInfo.url)) {
                        int lastIndexOf = uri.lastIndexOf("#");
                        final String anchor = uri.substring(lastIndexOf + 1, uri.length());
                        setSelectionInner(i, 0, anchor);
                    } else {
                        setSelectionInner(i, 0, null);
                    }

                    // The reported progress is the absolute page at the start of the target spine.
                    final int desirablePage = getAdapter().getEpubBook().getAbsPageNumber(i, 0);
                    EpubBroadcastSender.setReadingProgress(getContext(), desirablePage);

                    break;
                }
                ++i;
            }
        }
    }

    /**
     * Central navigation step: it records the target percent, rebuilds the window of live views
     * around the target spine, and switches the current spine. Actual scrolling happens in
     * moveToOtherPageInSpineIfNeed, either now or on a later layout once the content is
     * calculated.
     */
    private void setSelectionInner(int spineIndex, int spinePercent, String anchor) {
        ELog.v(678910, "setSelectionInner %d %d; current %d", spineIndex, spinePercent, mSpineIndex);

        // A negative index means "resume": the saved spine is restored (0 when none exists) along
        // with its saved percent, which may be -1.
        if (spineIndex < 0) {
            spineIndex = restoreSpineIndex();
            if (spineIndex < 0) {
                spineIndex = 0;
            }
            spinePercent = restoreSpineProgress();
        }

        // Forces the reflowable scrollTo to report reading progress on its next call, even if the
        // screen page index comes out the same.
        mCurrentPageInSpine = NO_PAGE_INDEX;
        mSpinePercentWhereShouldScrollAfterCurrentSpineLoading = spinePercent;
        if (mLoadFinished) {
            // The position broadcast is sent only after onLoadFinished; the percent may still be
            // -1 here.
            EpubBroadcastSender.positionChanged(this.getContext(), spineIndex, spinePercent);
        }
        // An index outside the adapter's range changes nothing beyond the pending percent and the
        // progress reset above.
        if (mAdapter != null && spineIndex >= 0 && spineIndex < mAdapter.getCount()) {
            if (mSpineIndex != spineIndex) {
                // destroy not required items
                int minIndex = Math.max(spineIndex - 1, 0);
                int maxIndex = Math.min(spineIndex + 1, mAdapter.getCount() - 1);

                int size = mEpubHtmlPageViews.size();
                for (int i = 0; i < size; ++i) {
                    int keyAt = mEpubHtmlPageViews.keyAt(i);
                    if (keyAt < minIndex || maxIndex < keyAt) {
                        // Removing an entry shifts the later entries down by one slot, so both the
                        // size and the index step back to revisit the same slot.
                        removeAndMoveToBuffer(keyAt);
                        --size;
                        // the next entry has moved into this position
                        --i;
                    }
                }

                for (int i = minIndex; i <= maxIndex; i++) {
                    if (mEpubHtmlPageViews.get(i) == null) {
                        // A missing view is taken from the buffer or created by the adapter, and
                        // only the target spine gets the anchor.
                        EpubHtmlPageView newView = getEpubPageViewByIndex(i, i == spineIndex ? anchor : null);
                        mEpubHtmlPageViews.append(i, newView);
                    } else if (i == spineIndex && !TextUtils.isEmpty(anchor)) {
                        mEpubHtmlPageViews.get(i).goToAnchor(anchor);
                    }
                    // Search rectangles are cleared on every view in the window, because the shown
                    // position is changing.
                    mEpubHtmlPageViews.get(i).resetSearchRects();
                }

                if (spineIndex != mSpineIndex) {
                    // Moving backwards with no percent means stepping back a page, so the previous
                    // spine opens at 9999, its last screen page.
                    if (spineIndex < mSpineIndex && mSpinePercentWhereShouldScrollAfterCurrentSpineLoading == NO_PAGE_INDEX) {
                        mSpinePercentWhereShouldScrollAfterCurrentSpineLoading = 9999;
                    }
                    // Must run after the neighbour views are created. From here on
                    // getCurrentPageView returns the new spine.
                    saveSpineIndex(spineIndex);
                    // A formatted book starts the new current page and stops its neighbours;
                    // mSpineIndex already holds the new spine at this point.
                    if (isBookFormatted()) {
                        EpubHtmlPageView pageView = getCurrentPageView();
                        pageView.startPage();

                        EpubHtmlPageView view = mEpubHtmlPageViews.get(mSpineIndex - 1);
                        if (view != null) {
                            view.stopPage();
                        }
                        view = mEpubHtmlPageViews.get(mSpineIndex + 1);
                        if (view != null) {
                            view.stopPage();
                        }
                    }
                }
                // touch zones of the new chapter
                if (getCurrentPageView().isCalculated()) {
                    mTouchZoneDetector.setCustomZone(
                            getCurrentPageView().getPageTouchZones());
                }
            } else {
                // Same spine: only an anchor, if given, moves the view.
                if (!TextUtils.isEmpty(anchor)) {
                    mEpubHtmlPageViews.get(mSpineIndex).goToAnchor(anchor);
                }
            }
            EpubHtmlPageView pageView = mEpubHtmlPageViews.get(mSpineIndex);
            // If the content is not calculated yet, onLayout applies the pending percent later.
            if (pageView.isCalculated()) {
                moveToOtherPageInSpineIfNeed();
            }
            requestLayout();
        }
    }

    /**
     * Consumes the pending percent. It is saved first because the behaviour reads mSpinePercent;
     * for example a pending 9999 becomes the saved progress, and the reflowable behaviour then
     * scrolls to the last screen page of the spine.
     */
    private void moveToOtherPageInSpineIfNeed() {
        if (mSpinePercentWhereShouldScrollAfterCurrentSpineLoading >= 0) {
            ELog.v(180220141, "moveToOtherPageInSpinIfNeed: [%d, %d] percent %d",
                    getCurrentPageView().getWidth(),
                    getCurrentPageView().getHeight(),
                    mSpinePercentWhereShouldScrollAfterCurrentSpineLoading
            );
            saveSpineProgress(mSpinePercentWhereShouldScrollAfterCurrentSpineLoading);
            mSpinePercentWhereShouldScrollAfterCurrentSpineLoading = -1;
            mBookBehaivor.moveToPercentPositionInSpine(mSpinePercent);
        }
    }

    /**
     * Assumes the parent supplies FrameLayout.LayoutParams, or none. Shown margins are 0 dp at the
     * sides and 40 dp at the top and bottom, so at density 1.5 that is 60 px each. A reload
     * request raises the configuration flag so the next onLayout reloads the web views.
     */
    public void showMargin(boolean show, boolean reloadWebViews) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) (getLayoutParams());
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            lp.gravity = Gravity.CENTER;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager systemService = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = systemService.getDefaultDisplay();
        display.getMetrics(metrics);

        if (show) {
            int marginHorizontal = Math.round(0 * metrics.density);
            int marginVertical = Math.round(40 * metrics.density);
            lp.setMargins(
                    marginHorizontal,
                    marginVertical,
                    marginHorizontal,
                    marginVertical
            );
        } else {
            lp.setMargins(0, 0, 0, 0);
        }
        setLayoutParams(lp);
        mMarginsShown = show;
        if (reloadWebViews) {
            mIsConfigurationChanged = true;
        }

        requestLayout();
    }

    public boolean areMarginsShown() {
        return mMarginsShown;
    }

    /**
     * Measures the child at this view's exact size through the behaviour, adds it once with layout
     * params marked by the inverse of the formatted flag, then shows it and starts loading with
     * the decrypter. A null child is ignored.
     */
    private void addAndMeasureChild(EpubHtmlPageView child) {
        if (child != null) {
            final int width = getWidth();
            final int height = getHeight();
            mBookBehaivor.measure(
                    child,
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
            if (indexOfChild(child) == -1) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new EpubViewLayoutParams(!isBookFormatted());
                }
                addViewInLayout(child, -1, params, true);
            }
            child.setVisibility(VISIBLE);
            child.load(mDecrypter);
        }
    }

    /**
     * Quintic ease-out f(t) = (t - 1)^5 + 1: f(0) = 0, f(1) = 1, and f(0.5) = 0.96875, so most of
     * the distance is covered in the first half of the animation.
     */
    private final class ScrollerInterpolator implements Interpolator {

        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    }


    /**
     * Drives mScroller frame by frame through the behaviour's scrollTo, so clamping and spine
     * switching also apply during animations. It stops when the scroller finishes or is forced to
     * finish.
     */
    private final class OuterScroller implements Runnable {

        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int positionX = mScroller.getCurrX();
                int positionY = mScroller.getCurrY();
                mBookBehaivor.scrollTo(positionX, positionY);
                post(this);
            }
        }
    }


    private void userStopInteract() {
        // When the finger lifts, the behaviour animates to the nearest page boundary or centres
        // the page.
        mBookBehaivor.setUpScroller();
    }

    private void userStartInteract() {
        // A new touch stops any running snap animation so the finger takes over from the current
        // position.
        mScroller.forceFinished(true);
    }


    /**
     * Turns gestures into scrolling, paging and highlight actions, and forwards copies of some
     * events to the current web view in that view's own coordinates.
     */
    private final class OnCustomGestureListenerImplementation
            implements CustomGestureDetector.OnCustomGestureListener {

        @Override
        public boolean onUp(MotionEvent e) {
            userStopInteract();
            return true;
        }

        /**
         * mPrevMotionEvent keeps the last translated scroll event until a fling forwards it;
         * sendAndRecycle returns null so each field is cleared when its event is sent.
         */
        private MotionEvent mPrevMotionEvent;
        private MotionEvent mCurrentMotionEvent;
        private MotionEvent mOnDownMotionEvent;

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * View.scrollBy goes through the overridden scrollTo, so the behaviour clamps the move and
         * may switch spine.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ELog.v(70, "OnCustomGestureListenerImplementation.onScroll(%f,%f)", distanceX, distanceY);
            mPrevMotionEvent = transformAndObtain(e2);
            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        /**
         * Fling velocity is not used for scrolling. Only prepaginated web views receive the saved
         * scroll event and the final event, and the snap comes from onUp.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            EpubHtmlPageView epubHtmlPageView = getCurrentPageView();

            if (epubHtmlPageView.getBaseEpub3WebView() instanceof PrepaginatedEpub3WebView) {
                mPrevMotionEvent = sendAndRecycle(mPrevMotionEvent);
                mCurrentMotionEvent = transformAndObtain(e2);
                mCurrentMotionEvent = sendAndRecycle(mCurrentMotionEvent);
            }
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
            // Highlighting needs calculated book information, so long presses are ignored while
            // the hidden web view is still calculating.
            if (isBookCalculated()) {
                prepareHighlightMode(e);
            }
        }

        @Override
        public boolean onDown(MotionEvent e) {
            mOnDownMotionEvent = transformAndObtain(e);

            sendAndRecycle(mOnDownMotionEvent);

            userStartInteract();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Reflowable books keep a scale of 1. For formatted books the factor accumulates and is
         * clamped: 4 * 1.5 = 6 becomes 5, and 0.8 * 0.9 becomes 1. Every live page is then
         * remeasured with this view's measured specs.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!isBookFormatted()) {
                mScaleFactor = 1f;
            } else {
                mScaleFactor *= detector.getScaleFactor();

                if (mScaleFactor < 1f) {
                    mScaleFactor = 1f;
                } else if (mScaleFactor > 5f) {
                    mScaleFactor = 5f;
                }

                for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                    EpubHtmlPageView epubHtmlPageView = mEpubHtmlPageViews.valueAt(i);
                    mBookBehaivor.measure(
                            epubHtmlPageView, EpubView2.this.getMeasuredWidthAndState(),
                            EpubView2.this.getMeasuredHeightAndState()
                    );
                }

                requestLayout();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The tap is forwarded to the web view before the zone check, so page content sees it
            // in every zone.
            sendAndRecycle(transformAndObtain(e));

            if (mTouchZoneDetector != null) {
                TouchZoneDetector.TouchZone tz = mTouchZoneDetector.checkTouch(
                        e.getX(), e.getY()
                );
                // Right and left zones turn the page and the centre zone asks for the menu; a
                // custom zone or any other result returns false.
                switch (tz) {
                    case RIGHT:
                        scrollToNextPage();
                        return true;
                    case LEFT:
                        scrollToPreviousPage();
                        return true;
                    case CENTER:
                        EpubBroadcastSender.tapOnMenuZone(getContext());
                        return true;
                    case CUSTOM_ZONE:
                        ELog.v(25852, "CUSTOM_ZONE");
                        break;
                    default:
                        break;
                }
            }
            return false;
        }

        /**
         * Returns a new single-pointer event at the touch's screen point shifted by the current web
         * view's screen position.
         * The caller must recycle it.
         */
        private MotionEvent transformAndObtain(MotionEvent e) {
            int[] location = new int[]{0, 0};
            getWebView().getLocationOnScreen(location);
            ELog.v(799, "left %d; top %d; x %f; y %f ", location[0], location[1], e.getX(), e.getY());
            return MotionEvent.obtain(
                    e.getDownTime(),
                    e.getEventTime(),
                    e.getAction(),
                    e.getRawX() - location[0],
                    e.getRawY() - location[1],
                    e.getMetaState()
            );
        }

        /**
         * Always returns null so callers can clear their field in one assignment; the event is
         * recycled even when there is no web view to receive it.
         */
        private MotionEvent sendAndRecycle(MotionEvent motionEvent) {
            WebView webView = getWebView();
            if (webView != null && motionEvent != null) {
                webView.dispatchTouchEvent(motionEvent);
            }
            if (motionEvent != null) {
                motionEvent.recycle();
            }
            return null;
        }

        /**
         * The current page's web view, or null when there is no current page view.
         */
        private WebView getWebView() {
            return (getCurrentPageView() != null) ? getCurrentPageView().getBaseEpub3WebView() : null;
        }
    }

    /**
     * Reuses a buffered view, skipping references already cleared by the garbage collector. The
     * caller passes the anchor only for the target spine. NO_PAGE_INDEX yields null, which
     * addAndMeasureChild ignores.
     */
    private EpubHtmlPageView getEpubPageViewByIndex(int index, String anchor) {
        EpubHtmlPageView result = null;
        if (index != NO_PAGE_INDEX) {
            // Skips buffered references whose views have been garbage-collected, and stops at the
            // first live one.
            while (result == null && !mEpubPageViewBuffer.isEmpty()) {
                result = mEpubPageViewBuffer.poll().get();
            }

            // The adapter fills the reused view, or gets null when none is left, for the given
            // spine.
            result = mAdapter.getView(index, result, this, mBookBehaivor, anchor);
        }
        addAndMeasureChild(result);
        return result;
    }

    /**
     * The entry leaves the map in every case, but only a view that is still a child is detached,
     * collapsed to an empty rectangle, cleared and offered to the buffer.
     */
    private void removeAndMoveToBuffer(int posInEpubHtmlPageViewSparseArray) {
        final EpubHtmlPageView child = mEpubHtmlPageViews.get(posInEpubHtmlPageViewSparseArray);
        mEpubHtmlPageViews.remove(posInEpubHtmlPageViewSparseArray);
        if (child != null && indexOfChild(child) != -1) {
            removeViewInLayout(child);
            child.layout(0, 0, 0, 0);
            child.clear();
            mEpubPageViewBuffer.offer(new WeakReference<EpubHtmlPageView>(child));
        }
    }

    /**
     * Applies only at 213 dpi. Pages = ceil(web view width / view width), page = pages * percent /
     * PERCENT_FACTOR, and the result is page * 0.6. With a 7200 px web view, an 800 px view and
     * percent 5000, that gives 9 pages, page 4 and 2.4 px. Any exception, such as a missing
     * current view, gives 0.
     */
    private float calculateCorrection(final int spinePercent) {
        float result = 0;
        try {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            if (metrics.densityDpi == 213) {

                final int pagesCountInCurrentSpine = (int) Math.ceil((double) getCurrentPageView().getBaseEpub3WebView().getWidth() / getWidth());
                final int pageNumberInCurrentSpine = pagesCountInCurrentSpine * spinePercent / PERCENT_FACTOR;

                result = pageNumberInCurrentSpine * CORRECTION_PER_PAGE_FOR_TVDPI;
                ELog.v(19110, "page %d of %d, dx: %f (%f per page)", pageNumberInCurrentSpine, pagesCountInCurrentSpine, result, CORRECTION_PER_PAGE_FOR_TVDPI);
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * Moves the view directly, bypassing the overridden scrollTo that delegates to the behaviour;
     * the behaviours call this after clamping.
     */
    private void superScrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    /**
     * For reflowable books, the content width is rounded to the nearest whole number of screens,
     * with at least one: 2350 px content on an 800 px screen gives 2.94, so 3 screens and 2400 px,
     * while 300 px gives 800 px. Formatted books get the desired size unchanged.
     */
    private int calculatePageSize(int contentSize, int desirableSize) {
        int result = desirableSize;
        if (!isBookFormatted()) {
            int roundedValue = (int) Math.round((double) contentSize / desirableSize);
            if (roundedValue == 0) {
                roundedValue = 1;
            }
            result = desirableSize * roundedValue;
        }
        return result;
    }

    private void prepareHighlightMode(final MotionEvent e) {
        // Does nothing if highlight mode is already on; a copy of the event is handed over and
        // recycled afterwards.
        if (!getCurrentPageView().isHighlightMode()) {
            MotionEvent ev = null;
            if (e != null) {
                ev = MotionEvent.obtain(e);
            }
            int currentPageViewLeft = getCurrentPageView().getLeft();
            int currentPageViewTop = getCurrentPageView().getTop();
            // The visible area is given relative to the page view: with scrollX 2400 and the
            // page's left edge at 1600, left is 800.
            int left = getScrollX() - currentPageViewLeft;
            int top = getScrollY() - currentPageViewTop;
            getCurrentPageView().prepareHighlightMode(ev, left, top, getWidth(), getHeight());
            if (ev != null) {
                ev.recycle();
            }
        }
    }

    /**
     * Both behaviours in this class extend HorizontalEpubBookBehaivor. The step is two thirds of a
     * screen, 533 px at width 800, which the reflowable snap rounds on to the next page boundary
     * because it is more than half a screen.
     */
    public void scrollToNextPage() {
        if (mBookBehaivor instanceof EpubView2.HorizontalEpubBookBehaivor) {
            scrollBy(getWidth() * 2 / 3, 0);
        }
    }

    public void scrollToPreviousPage() {
        if (mBookBehaivor instanceof EpubView2.HorizontalEpubBookBehaivor) {
            scrollBy(-getWidth() * 2 / 3, 0);
        }
    }

    /**
     * Shared base of the two horizontal behaviours: spine boundary checks, neighbour lookup by
     * left edge, and a default layout that both subclasses replace.
     */
    public abstract class HorizontalEpubBookBehaivor implements EpubBookBehaivor {

        /**
         * Places the current view at the origin with its measured size; the previous view gets the
         * same width and ends where the current one starts, and the next view starts at the
         * current view's right edge with its own measured width.
         */
        public void layoutViews(int left, int top, int right, int bottom) {
            int currentLeft = 0;
            int currentTop = 0;
            int currentRight = 0;
            int currentBottom = 0;

            EpubHtmlPageView homePageView = getCurrentPageView();
            if (homePageView != null) {
                currentLeft = 0;
                currentTop = 0;
                currentRight = homePageView.getMeasuredWidth();
                currentBottom = homePageView.getMeasuredHeight();
                ELog.v(
                        110,
                        "layoutViews [%d,%d] #%d",
                        currentRight,
                        currentBottom,
                        homePageView.hashCode()
                );
                homePageView.layout(
                        currentLeft,
                        currentTop,
                        currentRight,
                        currentBottom
                );
            }

            EpubHtmlPageView leftSide = mEpubHtmlPageViews.get(mSpineIndex - 1);
            if (leftSide != null) {
                leftSide.layout(currentLeft - currentRight, currentTop,
                        currentLeft, currentBottom);
            }

            EpubHtmlPageView rightSide = mEpubHtmlPageViews.get(mSpineIndex + 1);
            if (rightSide != null) {
                currentLeft = currentRight;
                currentRight = currentLeft + rightSide.getMeasuredWidth();
                rightSide.layout(currentLeft, currentTop,
                        currentRight, currentBottom);
            }
        }

        public int getScreenPageNumberInHtmlPage(int screenWidth, int screenHeight,
                                                 int htmlWidth, int htmlHeight) {
            // Integer division, so partial pages are dropped: 2400 / 800 gives 3 and 2350 / 800
            // gives 2.
            return htmlWidth / screenWidth;
        }

        /**
         * Blocks leftward moves at the first spine and rightward moves at the last; everything
         * else is allowed.
         */
        public boolean canScrollPage(int x, int y) {
            boolean result = true;
            if (mSpineIndex == 0 && x < 0) {
                result = false;
            } else if (mSpineIndex == mAdapter.getCount() - 1 && x > 0) {
                result = false;
            }
            return result;
        }

        /**
         * Returns the spine of the first non-current view whose left edge equals x, or -1 when
         * there is none.
         */
        public int getNewPageNumber(int x, int y) {
            int result = -1;
            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                int left = mEpubHtmlPageViews.valueAt(i).getLeft();
                int key = mEpubHtmlPageViews.keyAt(i);
                if (x == left && key != mSpineIndex) {
                    result = key;
                    break;
                }
            }
            return result;
        }

        public boolean isJustStartScrolling() {
            // True while the scroll position sits exactly on the current view's left edge.
            return getScrollX() == getCurrentPageView().getLeft();
        }

    }

    /**
     * Each spine is one wide web view whose content runs in screen-width columns. Scrolling moves
     * across those columns and into neighbour spines, and snapping aligns to whole screens.
     */
    private class HorizontalReflowableEpubBehavior extends EpubView2.HorizontalEpubBookBehaivor {

        /**
         * The given specs are ignored; the child gets this view's measured size times the scale
         * factor, which stays 1 for reflowable books.
         */
        public void measure(EpubHtmlPageView child, int widthMeasureSpec, int heightMeasureSpec) {
            int width = (int) (getMeasuredWidth() * mScaleFactor);
            int height = (int) (getMeasuredHeight() * mScaleFactor);
            child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            );
        }

        /**
         * No extra script is injected into reflowable pages.
         */
        public String getScripts() {
            return "";
        }

        /**
         * Snaps to the nearest screen boundary. resultX is the offset inside the current screen
         * and keeps the sign of the scroll offset. With width 800 and left 0, scrollX 2900 gives
         * 500 and snaps forward by 300 to 3200, scrollX 2600 gives 200 and snaps back to 2400, and
         * scrollX -300 snaps back to 0. Each target is reduced by the 213 dpi correction.
         */
        public void setUpScroller() {
            EpubHtmlPageView epubHtmlPageView = getCurrentPageView();
            int scrollWidth = getWidth();
            ELog.v(1209, "setUpScroller spine: %d, width: %d, height: %d, scrollX: %d, left: %d",
                    mSpineIndex,
                    scrollWidth,
                    getHeight(),
                    getScrollX(),
                    epubHtmlPageView == null ? -1 : epubHtmlPageView.getLeft()
            );
            // A zero width gives 0 instead of dividing by zero.
            int resultX = (scrollWidth == 0) ? 0 : (getScrollX() - epubHtmlPageView.getLeft()) % scrollWidth;
            int dx = getWidth() - resultX;
            final float correction = calculateCorrection(mSpinePercent);
            if (resultX != 0) {
                if (Math.abs(resultX) * 2 > scrollWidth) {
                    if (resultX > 0) {
                        ELog.v(12091, "\t\tpos > 0. pos: %d, dx: %d, correction: %f, to: %d", resultX, dx, correction, (int) (dx - correction));
                        mScroller.startScroll(
                                getScrollX(),
                                getScrollY(),
                                (int) (dx - correction),
                                0
                        );
                    } else {
                        ELog.v(12091, "\t\tpos < 0. pos: %d, dx: %d, correction: %f, to: %d", resultX, dx, correction, (int) (-dx - correction));
                        mScroller.startScroll(
                                getScrollX(),
                                getScrollY(),
                                (int) (-dx - correction),
                                0
                        );
                    }
                } else {
                    ELog.v(12091, "\t\t2 * Math.abs(pos) <= width. pos: %d, dx: correction: %f, to: %d", resultX, correction, (int) (-correction));
                    mScroller.startScroll(
                            getScrollX(),
                            getScrollY(),
                            (int) (-resultX - correction),
                            0
                    );
                }
                // Nothing is animated when the view is already on a boundary.
                post(mOuterScroll);
            }
        }

        /**
         * Lays out the current spine and places the previous spine directly to its left and the
         * next spine directly to its right, each sized by calculatePageSize.
         */
        public void layoutViews(int left, int top, int right, int bottom) {
            EpubHtmlPageView epubHtmlPageView = getCurrentPageView();

            if (epubHtmlPageView != null) {
                // current page
                final int contentWidth = epubHtmlPageView
                        .getBaseEpub3WebView().getContentWidth();

                int pageWidth = calculatePageSize(
                        contentWidth,
                        getWidth()
                );

                final int epubHtmlPageViewLeft;
                final int epubHtmlPageViewTop;
                final int epubHtmlPageViewRight;
                final int epubHtmlPageViewBottom;

                // Until its content is calculated, the current view covers exactly the visible
                // screen at the current scroll position, so loading happens in view. After that it
                // keeps its left edge and takes its rounded content width.
                if (!epubHtmlPageView.isCalculated()) {
                    epubHtmlPageViewLeft = getScrollX();
                    epubHtmlPageViewTop = getScrollY();
                    epubHtmlPageViewRight = epubHtmlPageViewLeft + getWidth();
                } else {
                    epubHtmlPageViewLeft = epubHtmlPageView.getLeft();
                    epubHtmlPageViewTop = epubHtmlPageView.getTop();
                    epubHtmlPageViewRight = epubHtmlPageViewLeft + pageWidth;
                }

                epubHtmlPageViewBottom = epubHtmlPageViewTop + epubHtmlPageView.getMeasuredHeight();

                if (mCheckScrollAfterChangeFontSizeOrType) {
                    ELog.v(
                            59685,
                            "layout w: %d mW: %d",
                            epubHtmlPageView.getWidth(),
                            epubHtmlPageView.getMeasuredWidth()
                    );
                }
                // After a font change has reloaded the current spine, the scroll back to the saved
                // percent is posted so that it runs after this layout has set the new width. The
                // posted position is rounded down to a screen boundary: left 0, width 4000,
                // percent 5500 and screen 800 give 2200, then 1600.
                if (
                        mCheckScrollAfterChangeFontSizeOrType
                                &&
                                mCurrentViewResizedAfterChangeFontSizeOrType
                        ) {
                    final EpubHtmlPageView visibleEpubHtmlPageView = epubHtmlPageView;
                    // The percent is captured now because later scrolls rewrite mSpinePercent
                    // before the posted runnable runs.
                    final int bufSpinePercent = mSpinePercent;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            int newScrollXPosition = visibleEpubHtmlPageView.getLeft()
                                    + visibleEpubHtmlPageView.getWidth()
                                    * bufSpinePercent / PERCENT_FACTOR
                                    / getWidth() * getWidth();
                            mBookBehaivor.scrollTo(
                                    newScrollXPosition,
                                    getScrollY()
                            );
                        }
                    });
                    // Cleared so that the re-scroll is posted only once per font change.
                    mCheckScrollAfterChangeFontSizeOrType = false;
                    mCurrentViewResizedAfterChangeFontSizeOrType = true;
                }

                epubHtmlPageView.layout(
                        epubHtmlPageViewLeft,
                        epubHtmlPageViewTop,
                        epubHtmlPageViewRight,
                        epubHtmlPageViewBottom
                );
                ELog.v(5200, "HorizontalReflowableEpubBehavior layoutViews [%d,%d] - [%d,%d]",
                        epubHtmlPageViewLeft,
                        epubHtmlPageViewTop,

                        epubHtmlPageViewRight,
                        epubHtmlPageViewRight

                );

                // previous page
                final EpubHtmlPageView previousPageView = mEpubHtmlPageViews.get(
                        mSpineIndex - 1
                );
                if (previousPageView != null) {
                    int prevPageSize = calculatePageSize(
                            previousPageView.getBaseEpub3WebView()
                                    .getContentWidth(), getWidth()
                    );
                    // The previous spine ends exactly at the current spine's left edge, whatever
                    // its own width.
                    int spineLeftPosition = epubHtmlPageViewLeft - prevPageSize;
                    previousPageView.layout(
                            spineLeftPosition,
                            epubHtmlPageViewTop,
                            epubHtmlPageViewLeft,
                            epubHtmlPageViewBottom
                    );
                }

                // next page
                epubHtmlPageView = mEpubHtmlPageViews.get(
                        mSpineIndex + 1
                );
                if (epubHtmlPageView != null) {
                    pageWidth = calculatePageSize(
                            epubHtmlPageView.getBaseEpub3WebView()
                                    .getContentWidth(), getWidth()
                    );
                    epubHtmlPageView.layout(
                            epubHtmlPageViewRight,
                            epubHtmlPageViewTop,
                            epubHtmlPageViewRight + pageWidth,
                            epubHtmlPageViewBottom
                    );
                }
            }
        }

        /**
         * Clamps at the book's edges, scrolls horizontally only, switches spine when the screen
         * centre enters a neighbour, then derives and saves the progress inside the current spine.
         */
        public void scrollTo(int desirableX, int y) {
            EpubHtmlPageView epubHtmlPageView = getCurrentPageView();

            if (epubHtmlPageView != null) {
                // At the first spine the screen cannot start before the current view; at the last
                // spine its right edge cannot pass the view's right edge.
                if (mSpineIndex == 0) {
                    desirableX = Math.max(
                            desirableX,
                            epubHtmlPageView.getLeft()
                    );
                }
                if (mSpineIndex == mAdapter.getCount() - 1) {
                    desirableX = Math.min(
                            desirableX,
                            epubHtmlPageView.getRight() - getWidth()
                    );
                }
                superScrollTo(desirableX, 0);

                final int epubHtmlPageViewsCount = mEpubHtmlPageViews.size();

                final int epubViewCenterX = getScrollX() + getWidth() / 2;
                final int epubViewCenterY = getScrollY() + getHeight() / 2;

                for (int i = 0; i < epubHtmlPageViewsCount; i++) {
                    EpubHtmlPageView epubItem = mEpubHtmlPageViews.valueAt(i);
                    mTempRect.set(
                            epubItem.getLeft(),
                            epubItem.getTop(),
                            epubItem.getRight(),
                            epubItem.getBottom()
                    );
                    final int key = mEpubHtmlPageViews.keyAt(i);

                    // The first neighbour that contains the screen centre becomes current through
                    // setSelection, which also starts a snap.
                    if (mTempRect.contains(epubViewCenterX, epubViewCenterY)) {
                        if (key != mSpineIndex) {
                            setSelection(key);
                            break;
                        }
                    }
                }


                // Determine the displayed page
                epubHtmlPageView = getCurrentPageView();

                final float currentScrollPosition = getScrollX() - epubHtmlPageView.getLeft();
                // Screen page index inside the spine, rounded to the nearest page: 1500 / 800
                // gives 1.875, which rounds to 2.
                final int newSpinePageIndex = Math.round(currentScrollPosition / getWidth());
                int spineWidth = (epubHtmlPageView.getRight() - epubHtmlPageView.getLeft());

                // A view with no width yet falls back to the display width, so the division below
                // never divides by zero.
                if (spineWidth == 0) {
                    spineWidth = DisplayUtils.getDisplaySize(getContext()).x;
                }

                // Progress is measured at the screen centre: scroll offset 1600, width 800 and
                // spine width 4000 give (1600 + 400) * 10000 / 4000 = 5000.
                saveSpineProgress(
                        (int) ((currentScrollPosition + getWidth() / 2) * PERCENT_FACTOR / spineWidth)
                );

                // Reading progress and a request for stored highlights go out only when the screen
                // page changes, not on every scroll step; getCurrentPage already sees the percent
                // saved above.
                if (mCurrentPageInSpine != newSpinePageIndex && newSpinePageIndex >= 0) {
                    int newPageNumber = getCurrentPage();
                    mCurrentPageInSpine = newSpinePageIndex;
                    ELog.v(
                            8525,
                            "new page set %d spine: %d spine percent: %d",
                            newPageNumber,
                            mSpineIndex,
                            mSpinePercent
                    );
                    EpubBroadcastSender.setReadingProgress(
                            getContext(),
                            newPageNumber
                    );
                    requestStoredHighlights();
                }

                getCurrentPageView().setSpinePercent(mSpinePercent);
            }
        }

        public int getType() {
            return HORIZONTAL_REFLOWABLE;
        }

        /**
         * Percent to pixels, then down to a screen boundary, then minus the 213 dpi correction.
         * Content width 4000 and percent 9999 give 3999, then 3200, the last screen page.
         */
        public void moveToPercentPositionInSpine(int spinePercent) {
            ELog.v(8400, "moveToPercentPositionInSpine %d", spinePercent);
            int percent = getCurrentPageView().getContentWidth() * spinePercent / PERCENT_FACTOR;
            int scrollPosX = getCurrentPageView().getLeft() +
                    (percent / getWidth()) * getWidth();
            ELog.v(8400, "percent %d wi%d wo%d",
                    percent,
                    getCurrentPageView().getContentWidth(),
                    getWidth()
            );
            ELog.v(8400, "SPINE_LOADED spine: %d scrollPosX: %d oldPos: %d left: %d",
                    mSpineIndex,
                    scrollPosX,
                    getScrollX(),
                    getCurrentPageView().getLeft()
            );
            float correction = calculateCorrection(spinePercent);
            scrollTo(
                    (int) (scrollPosX - correction),
                    0
            );
            ELog.v(8400, "SPINE_LOADED spine: %d getScrollX: %d left: %d",
                    mSpineIndex,
                    getScrollX(),
                    getCurrentPageView().getLeft()
            );
        }

    }

    /**
     * Each spine is one fixed page, measured at most the view size times the zoom and centred in
     * the screen; neighbours sit about a screen width away, and scrolling past half a screen
     * switches spine.
     */
    private class HorizontalPrepaginationEpubBehavior extends EpubView2.HorizontalEpubBookBehaivor {

        public void measure(EpubHtmlPageView child, int widthMeasureSpec,
                            int heightMeasureSpec) {
            // Uses the sizes from the specs times the scale, and AT_MOST lets the page be smaller;
            // an 800 px view at scale 2 allows up to 1600 px.
            final int width = (int) (MeasureSpec.getSize(widthMeasureSpec) * mScaleFactor);
            final int height = (int) (MeasureSpec.getSize(heightMeasureSpec) * mScaleFactor);

            child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
            );
        }

        public void moveToPercentPositionInSpine(int spinePercent) {
            // nothing to do for prepaginated pages
        }

        /**
         * Animates so the current page ends up centred: dx = (left - scrollX) - (width -
         * pageWidth) / 2. With left 1000, scrollX 900, width 800 and page 600, that is 100 - 100 =
         * 0. The animation is posted even when dx is 0.
         */
        public void setUpScroller() {
            EpubHtmlPageView epubHtmlPageView = getCurrentPageView();
            int pageWidth = epubHtmlPageView.getMeasuredWidth();
            int dx = (epubHtmlPageView.getLeft() - getScrollX()) - (getWidth() - pageWidth) / 2;
            ELog.v(5300, " w1: %d w2 %d s %d l %d dx %d", getWidth(), pageWidth, getScrollX(), epubHtmlPageView.getLeft(), dx);
            mScroller.startScroll(
                    getScrollX(),
                    getScrollY(),
                    dx,
                    0
            );
            post(mOuterScroll);
        }

        /**
         * Injected into prepaginated pages; it passes the document's scroll width, scroll height
         * and device pixel ratio to a JavaScript interface named JSInterface.
         */
        public String getScripts() {
            return "JSInterface.getContentSize(document.documentElement.scrollWidth,"
                    + "document.documentElement.scrollHeight,"
                    + "window.devicePixelRatio" + ");";
        }

        public void layoutViews(int left, int top, int right, int bottom) {
            int epubViewWidth = right - left;
            int epubViewHeight = bottom - top;
            EpubHtmlPageView epubHtmlPageView = getCurrentPageView();
            if (epubHtmlPageView != null) {

                final int epubHtmlPageViewLeft;
                final int epubHtmlPageViewTop;
                final int epubHtmlPageViewRight;
                final int epubHtmlPageViewBottom;

                ELog.v(5600, "layoutViews [%d,%d,%d,%d] - [%d,%d]- {%d,%d}[%d,%d] scale %f cIc: %b",
                        epubHtmlPageView.getLeft(),
                        epubHtmlPageView.getTop(),
                        epubHtmlPageView.getRight(),
                        epubHtmlPageView.getBottom(),
                        epubHtmlPageView.getMeasuredWidth(),
                        epubHtmlPageView.getMeasuredHeight(),
                        getScrollX(),
                        getScrollY(),
                        epubViewWidth,
                        epubViewHeight,
                        mScaleFactor,
                        mIsConfigurationChanged
                );
                // On the first layout, when the width is still 0, or after a configuration change,
                // the page is centred in the visible area at the current scroll; otherwise it
                // keeps its position.
                if (epubHtmlPageView.getWidth() == 0 || mIsConfigurationChanged) {
                    epubHtmlPageViewLeft = getScrollX() + (epubViewWidth - epubHtmlPageView.getMeasuredWidth()) / 2;
                    epubHtmlPageViewTop = getScrollY() + (epubViewHeight - epubHtmlPageView.getMeasuredHeight()) / 2;
                } else {
                    epubHtmlPageViewLeft = epubHtmlPageView.getLeft();
                    epubHtmlPageViewTop = epubHtmlPageView.getTop();
                }
                epubHtmlPageViewRight = epubHtmlPageViewLeft + epubHtmlPageView.getMeasuredWidth();
                epubHtmlPageViewBottom = epubHtmlPageViewTop + epubHtmlPageView.getMeasuredHeight();

                epubHtmlPageView.layout(
                        epubHtmlPageViewLeft,
                        epubHtmlPageViewTop,
                        epubHtmlPageViewRight,
                        epubHtmlPageViewBottom
                );
                ELog.v(8405, "layoutViews [%d,%d] - [%d,%d]",
                        epubHtmlPageViewLeft,
                        epubHtmlPageViewTop,

                        epubHtmlPageViewRight,
                        epubHtmlPageViewRight

                );

                epubHtmlPageView = mEpubHtmlPageViews.get(
                        mSpineIndex - 1
                );
                if (epubHtmlPageView != null) {
                    // A neighbour narrower than the screen is offset by exactly one screen width
                    // from the current page's left edge; a wider one abuts the current page. With
                    // screen 800, current left 100 and a 600 px previous page, the previous page
                    // spans -700..-100.
                    if (epubHtmlPageView.getMeasuredWidth() < epubViewWidth) {
                        epubHtmlPageView.layout(
                                epubHtmlPageViewLeft - epubViewWidth,
                                epubHtmlPageViewTop,
                                epubHtmlPageViewLeft - epubViewWidth + epubHtmlPageView.getMeasuredWidth(),
                                epubHtmlPageViewBottom
                        );
                    } else {
                        epubHtmlPageView.layout(
                                epubHtmlPageViewLeft - epubHtmlPageView.getMeasuredWidth(),
                                epubHtmlPageViewTop,
                                epubHtmlPageViewLeft,
                                epubHtmlPageViewBottom
                        );
                    }
                }
                epubHtmlPageView = mEpubHtmlPageViews.get(
                        mSpineIndex + 1
                );
                if (epubHtmlPageView != null) {
                    if (epubHtmlPageView.getMeasuredWidth() < epubViewWidth) {
                        epubHtmlPageView.layout(
                                epubHtmlPageViewLeft + epubViewWidth,
                                epubHtmlPageViewTop,
                                epubHtmlPageViewLeft + epubViewWidth + epubHtmlPageView.getMeasuredWidth(),
                                epubHtmlPageViewBottom
                        );
                    } else {
                        epubHtmlPageView.layout(
                                epubHtmlPageViewRight,
                                epubHtmlPageViewTop,
                                epubHtmlPageViewRight + epubHtmlPageView.getMeasuredWidth(),
                                epubHtmlPageViewBottom
                        );
                    }

                }
            }
        }

        /**
         * Clamps scrolling, starts the neighbour coming into view, and switches spine once the
         * screen centre is more than half a screen away from the current page's centre.
         */
        public void scrollTo(int desirableX, int desirableY) {
            EpubHtmlPageView epubHtmlPageView = getCurrentPageView();
            int extraHeight = epubHtmlPageView.getHeight() - getHeight();
            int extraWidth = epubHtmlPageView.getWidth() - getWidth();

            int homePageLeftCorrection = 0;
            // A page narrower than the screen gets half the gap as a correction, so the limit is
            // the centred position: a 600 px page on an 800 px screen gives 100.
            if (extraWidth < 0) {
                homePageLeftCorrection = -extraWidth / 2;
            }

            if (mSpineIndex == 0) {
                desirableX = Math.max(
                        desirableX,
                        epubHtmlPageView.getLeft() - homePageLeftCorrection
                );
            }
            if (mSpineIndex == mAdapter.getCount() - 1) {
                desirableX = Math.min(
                        desirableX,
                        epubHtmlPageView.getLeft() - homePageLeftCorrection
                );
            }
            // Vertical scrolling exists only for pages taller than the screen, between the page
            // top and top plus the overflow; otherwise y stays 0.
            int scrollPosY = extraHeight > 0 ? Util.clamp(desirableY, epubHtmlPageView.getTop(),
                    epubHtmlPageView.getTop() + extraHeight) : 0;

            superScrollTo(desirableX, scrollPosY);

            int halfScreenWidth = getWidth() / 2;
            int screenCenter = getScrollX() + halfScreenWidth;

            int pageCenter = (epubHtmlPageView.getRight() + epubHtmlPageView.getLeft()) / 2;

            int direction;
            if (screenCenter > pageCenter) {
                direction = 1;
            } else if (screenCenter < pageCenter) {
                direction = -1;
            } else {
                direction = 0;
            }
            // The neighbour on the side the screen centre has moved towards is started before it
            // becomes current.
            if (direction != 0) {
                EpubHtmlPageView adjacentView = mEpubHtmlPageViews.get(mSpineIndex + direction);
                if (adjacentView != null) {
                    adjacentView.startPage();
                }
            }
            // Picks the live page whose centre is closest to the screen centre, starting with a
            // limit of two screen widths. If none is that close, it moves to the next spine and
            // stops the running animation. For example, a screen centre at 1500 against a page
            // centre at 400 with half width 400 triggers the switch.
            if (Math.abs(screenCenter - pageCenter) > halfScreenWidth) {
                final int size = mEpubHtmlPageViews.size();
                int spineIndex = -1;
                int minAbsDistance = getWidth() * 2;
                ELog.v(
                        5400,
                        "HPrepagEpubBehavior.scrollTo: halfScreenWidth: %d, screenCenterX: %d, pageCenterX: %d, absMinDistance: %d",
                        halfScreenWidth,
                        screenCenter,
                        pageCenter,
                        minAbsDistance
                );
                for (int i = 0; i < size; i++) {
                    EpubHtmlPageView epubPage = mEpubHtmlPageViews.valueAt(i);
                    int newPageCenter = (epubPage.getRight() + epubPage.getLeft()) / 2;
                    int newDistance = Math.abs(newPageCenter - screenCenter);

                    ELog.v(
                            5400,
                            "\tpage %d of %d, distance: %d, pageCenterX: %d",
                            i,
                            size,
                            newDistance,
                            (epubPage.getRight() + epubPage.getLeft()) / 2
                    );
                    if (newDistance < minAbsDistance) {
                        spineIndex = mEpubHtmlPageViews.keyAt(i);
                        minAbsDistance = newDistance;
                    }
                }
                if (spineIndex < 0) {
                    spineIndex = mSpineIndex + 1;
                    mScroller.forceFinished(true);
                }
                ELog.v(5400, "HPrepagEpubBehavior.scrollTo: spine: %d -> %d", mSpineIndex, spineIndex);
                setSelection(spineIndex);

                // In this behaviour the spine index itself is sent as the reading progress.
                EpubBroadcastSender.setReadingProgress(
                        getContext(),
                        spineIndex
                );
            }
        }

        public int getType() {
            return HORIZONTAL_PREPAGINATED;
        }

    }

    /**
     * Parcels only the current spine index on top of the superclass state.
     */
    protected static final class SavedState extends BaseSavedState {
        private int mCurrentEpubPageViewIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            mCurrentEpubPageViewIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mCurrentEpubPageViewIndex);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.mCurrentEpubPageViewIndex = mSpineIndex;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Writes the restored index to the book's preferences (when an adapter exists and the
            // index is not negative) as well as to mSpineIndex.
            saveSpineIndex(ss.mCurrentEpubPageViewIndex);
        } else
            super.onRestoreInstanceState(state);
    }

    /**
     * On Blackberry devices, a height change for a reflowable book with a known percent is treated
     * like a configuration change, and the percent is kept to scroll back to after the reload.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (CheckDevice.isBlackberryDevice()) {
            final EpubAdapter3 adapter = getAdapter();
            if (adapter != null) {
                final EpubBook book = adapter.getEpubBook();
                if (book != null && !book.isFormatted) {
                    final int heightMeasureSpecSize = MeasureSpec.getSize(heightMeasureSpec);
                    if (mOldHeightMeasureSpecSize != heightMeasureSpecSize && mSpinePercent >= 0) {
                        mOldHeightMeasureSpecSize = heightMeasureSpecSize;
                        mIsConfigurationChanged = true;
                        mSpinePercentWhereShouldScrollAfterCurrentSpineLoading = mSpinePercent;
                    }
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The hidden web view is measured with the same specs as this view, so its page
        // calculations match the visible pages.
        mHiddenWebView.measure(widthMeasureSpec, heightMeasureSpec);

        final int epubHtmlPageViewsCount = mEpubHtmlPageViews.size();
        for (int i = 0; i < epubHtmlPageViewsCount; i++) {
            EpubHtmlPageView epubHtmlPageView = mEpubHtmlPageViews.valueAt(i);
            mBookBehaivor.measure(
                    mEpubHtmlPageViews.valueAt(i),
                    widthMeasureSpec,
                    heightMeasureSpec
            );
            // Each web view also learns the parent's size from the specs.
            epubHtmlPageView.getBaseEpub3WebView().setParentWidth(MeasureSpec.getSize(widthMeasureSpec));
            epubHtmlPageView.getBaseEpub3WebView().setParentHeight(MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    protected void onFinishInflate() {
        ELog.v(66, "onFinishInflate [%d, %d]", getWidth(), getHeight());
        super.onFinishInflate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        ELog.v(66, "onVisibilityChanged [%s, %d]", changedView, visibility);
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Every scroll entry point, including View.scrollBy and the animation runnable, ends up in the
     * behaviour, which clamps and may switch spine.
     */
    @Override
    public void scrollTo(int x, int y) {
        mBookBehaivor.scrollTo(x, y);
    }

    /**
     * Unregisters the receiver registered in onAttachedToWindow and destroys every page web view
     * and the hidden web view.
     */
    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(mReflowableReceiver);
        int size = mEpubHtmlPageViews.size();
        for (int i = 0; i < size; ++i) {
            mEpubHtmlPageViews.valueAt(i).destroyWebView();
        }
        if (mHiddenWebView != null) {
            mHiddenWebView.destroy();
            mHiddenWebView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        // The filter lists every Inbox constant name, which the receiver's valueOf relies on.
        IntentFilter filter = new IntentFilter();
        final EpubActions.Inbox[] values = EpubActions.Inbox.values();
        for (EpubActions.Inbox action : values) {
            filter.addAction(action.name());
        }

        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(mReflowableReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(mReflowableReceiver, filter);
        }
        ELog.v(66, " onAttachedToWindow [%d,%d] ", getWidth(), getHeight());
        super.onAttachedToWindow();
    }

    public void setDocumentSizeChangeListener(final OnDocumentSizeChangeListener documentSizeChangeListener) {
        this.mDocumentSizeChangeListener = documentSizeChangeListener;
    }

    /**
     * The listener is told first, then the hidden web view recalculates; an adapter must already
     * be set.
     */
    private void fireOnDocumentSizeChangeListenerStartCalculating() {
        if (mDocumentSizeChangeListener != null) {
            mDocumentSizeChangeListener.startCalculating();
        }
        mHiddenWebView.calculateBookInformation(mAdapter.getEpubBook());
    }

    /**
     * The decrypter is used for every page load and for the hidden web view's calculations.
     */
    public void setDecrypter(final Decrypter decrypter) {
        mDecrypter = decrypter;
        mHiddenWebView.setDecrypter(decrypter);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The next onLayout reloads all pages, and the current percent is restored once the
        // current spine has been recalculated.
        mIsConfigurationChanged = true;
        mSpinePercentWhereShouldScrollAfterCurrentSpineLoading = mSpinePercent;
        resetAllSearchResults();
    }

    private void resetAllSearchResults() {
        if (mEpubHtmlPageViews != null) {
            for (int i = 0; i < mEpubHtmlPageViews.size(); i++) {
                mEpubHtmlPageViews.valueAt(i).resetSearchRects();
            }
        }
    }

    /**
     * Negative spine or percent count as 0; without a book the result is 0.
     */
    public int getCurrentPage() {
        int spine = mSpineIndex;
        int percent = mSpinePercent;
        if (spine < 0) {
            spine = 0;
        }
        if (percent < 0) {
            percent = 0;
        }
        int result = 0;
        final EpubAdapter3 adapter = getAdapter();
        if (adapter != null) {
            final EpubBook book = adapter.getEpubBook();
            if (book != null) {
                result = book.getAbsPageNumber(spine, percent);
            }
        }
        return result;
    }

    public int getSpinePercent() {
        return mSpinePercent;
    }

    /**
     * Progress at the screen's left edge: offset 1600 in a 4000 px spine gives 4000. It is 0 when
     * there is no view or the width is zero.
     */
    public int getMinSpinePercent() {
        int result = 0;
        final EpubHtmlPageView pageView = getCurrentPageView();

        if (pageView != null) {
            final int spineWidth = (pageView.getRight() - pageView.getLeft());

            if (spineWidth != 0) {
                final int currentScrollPosition = getScrollX() - pageView.getLeft();
                result = currentScrollPosition * PERCENT_FACTOR / spineWidth;
            }
        }
        return result;
    }

    /**
     * Progress at the screen's right edge: offset 1600 plus width 800 in a 4000 px spine gives
     * 6000. It falls back to 10000.
     */
    public int getMaxSpinePercent() {
        int result = 10000;
        final EpubHtmlPageView pageView = getCurrentPageView();

        if (pageView != null) {
            final int spineWidth = (pageView.getRight() - pageView.getLeft());

            if (spineWidth != 0) {
                final int currentScrollPosition = getScrollX() - pageView.getLeft();
                result = (currentScrollPosition + getWidth()) * PERCENT_FACTOR / spineWidth;
            }
        }
        return result;
    }

    public boolean isBookCalculated() {
        return isBookCalculated;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public void setTotalPages(int totalPages) {
        this.mTotalPages = totalPages;
    }

    public void requestStoredHighlights() {
        EpubHtmlPageView currentEpubPageView = getCurrentPageView();
        if (currentEpubPageView != null) {
            currentEpubPageView.requestStoredHighlights();
        }
    }

    public boolean isHighlightMode() {
        EpubHtmlPageView currentEpubPageView = getCurrentPageView();
        return currentEpubPageView != null && currentEpubPageView.isHighlightMode();

    }

    /**
     * Margins are shown only for reflowable books; the reload flag is passed on to showMargin.
     */
    public void reSetupBookBehaivor(boolean reloadWebViews) {
        final boolean prepaginated = isBookFormatted();
        if (prepaginated) {
            mBookBehaivor = new EpubView2.HorizontalPrepaginationEpubBehavior();
        } else {
            mBookBehaivor = new EpubView2.HorizontalReflowableEpubBehavior();
        }
        showMargin(!prepaginated, reloadWebViews);
    }

    protected void onChangeFontSizeOrType() {
        // A later SPINE_LOADED for the current spine completes the pair, and the reflowable layout
        // then posts the scroll back.
        ELog.v(59685, "onChangeFontSizeOrType cS %d cSp%d", mSpineIndex, mCurrentPageInSpine);
        mCheckScrollAfterChangeFontSizeOrType = true;
        mCurrentViewResizedAfterChangeFontSizeOrType = false;
    }

    /**
     * Page numbers are shown starting from 1: (4, 10, 40.0) gives "40.00% - Page 5 of 10".
     */
    public static String formatProgressString(int currentPage, int totalPages, double percent) {
        return String.format(
                Locale.US,
                "%.2f%% - Page %d of %d",
                percent, (currentPage + 1), totalPages
        );
    }


    public boolean sendPositionChangedDramatically(int spineIndex, int spinePercent) {
        return sendPositionChangedDramatically(spineIndex, spinePercent, false);
    }

    /**
     * Returns false only when the target lies on the currently visible screen of the current
     * spine, that is the same spine with a percent from the minimum up to but excluding the
     * maximum. Otherwise it broadcasts the current position, which is the one being left; page 25
     * of 200 gives progress 1250 and "12.50% - Page 26 of 200". It returns true even when no
     * broadcast is sent because the total is 0.
     */
    public boolean sendPositionChangedDramatically(int spineIndex, int spinePercent, boolean updateLastBackAction) {
        if (spineIndex == mSpineIndex
                &&
                spinePercent >= getMinSpinePercent()
                &&
                spinePercent < getMaxSpinePercent()) {
            return false;
        } else {
            int pageNumber = getCurrentPage();
            int totalPages = getTotalPages();
            if (totalPages > 0) {
                int progress = pageNumber * PERCENT_FACTOR / totalPages;
                double progressPercent = pageNumber * 100d / totalPages;
                String progressString = formatProgressString(pageNumber, totalPages, progressPercent);
                EpubBroadcastSender.positionChangedDramatically(
                        getContext(),
                        mSpineIndex,
                        mSpinePercent,
                        progress,
                        progressString,
                        updateLastBackAction
                );
            }
            return true;
        }
    }

    /**
     * Runs the script in the current page's web view, or shows a toast when there is no current
     * page.
     */
    public void runScriptOnCurrentWebView(String script) {
        EpubHtmlPageView epubHtmlPageView = getCurrentPageView();
        if (epubHtmlPageView == null) {
            Toast.makeText(
                    getContext(),
                    "Current EpubHtmlPageView == null, nowhere to run script.",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            AbstractEpub3WebView webView = epubHtmlPageView.getBaseEpub3WebView();
            Scripts.run(webView, script);
        }
    }

    /**
     * Search rectangles waiting to be applied, held until loading has finished.
     */
    private List<Rect> mSearchRects = null;

    /**
     * Clears old results on every view, reports the jump, moves there, and applies the new
     * rectangles now or in onLoadFinished.
     */
    public void goToSearchResult(int spineIndex, int spinePercent, List<Rect> searchRects) {
        resetAllSearchResults();
        sendPositionChangedDramatically(spineIndex, spinePercent);
        setSelectionInner(spineIndex, spinePercent, null);
        mSearchRects = searchRects;
        if (mLoadFinished) {
            setSearchRects();
        }
    }

    private void setSearchRects() {
        // The rectangles are handed over at most once and then dropped, even when there is no
        // current view to receive them.
        if (mSearchRects != null) {
            EpubHtmlPageView pageView = getCurrentPageView();
            if (pageView != null) {
                pageView.setSearchRects(mSearchRects);
            }
            mSearchRects = null;
        }
    }

    /**
     * Pending jump requests; a new request of the same kind replaces the earlier one.
     */
    private SymbolNode mGoToPosition = null;
    private SymbolNode mGoToPage = null;
    private String mGoToUrl = null;
    private boolean mLoadFinished = false;

    /**
     * Hands the first pending request, in the order position, page, URL, to EpubBroadcastSender
     * and clears it; any others stay pending until goTo runs again.
     */
    public void goTo() {
        Context context = getContext();
        if (mGoToPosition != null) {
            EpubBroadcastSender.goToPosition(
                    context,
                    mGoToPosition.getSpine(),
                    mGoToPosition.getNode(),
                    mGoToPosition.getCharacter()
            );
            mGoToPosition = null;
        } else if (mGoToPage != null) {
            EpubBroadcastSender.goToPage(
                    context,
                    mGoToPage.getSpine(),
                    mGoToPage.getNode(),
                    false
            );
            mGoToPage = null;
        } else if (mGoToUrl != null) {
            EpubBroadcastSender.goToUrl(
                    context,
                    mGoToUrl
            );
            mGoToUrl = null;
        }
    }

    /**
     * Kept until onLoadFinished if loading has not finished yet.
     */
    public void goToPosition(int spine, int node, int character) {
        mGoToPosition = new SymbolNode(spine, node, character);
        if (mLoadFinished) {
            goTo();
        }
    }

    public void goToPage(int spine, int node) {
        mGoToPage = new SymbolNode(spine, node);
        if (mLoadFinished) {
            goTo();
        }
    }

    public void goToUrl(String url) {
        mGoToUrl = url;
        if (mLoadFinished) {
            goTo();
        }
    }

    /**
     * A one-way switch: once set, search results and jump requests are applied at once instead of
     * being queued; any queued search rectangles and one pending jump are flushed now.
     */
    public void onLoadFinished() {
        mLoadFinished = true;

        if (mSearchRects != null) {
            setSearchRects();
        }
        if (mGoToPosition != null || mGoToPage != null || mGoToUrl != null) {
            goTo();
        }
    }

    /**
     * One preferences file per book file name, without the directory: "/sdcard/books/novel.epub"
     * uses "epub-position:novel.epub". Without an adapter it returns null and nothing is saved or
     * restored.
     */
    private SharedPreferences getPosPrefs() {
        SharedPreferences result = null;
        if (mAdapter != null) {
            final String fname = FilenameUtils.getName(
                    mAdapter.getEpubBook()
                            .bookPath
            );
            result = getContext().getSharedPreferences(
                    PREFS_LASTPOS + fname, Context.MODE_PRIVATE
            );
        }
        return result;
    }

    /**
     * Negative values are not persisted, but the field is still set in every case.
     */
    private void saveSpineIndex(int spineIndex) {
        if (spineIndex >= 0) {
            final SharedPreferences prefs = getPosPrefs();
            if (prefs != null) {
                prefs.edit().putInt(PREF_SPINE_INDEX, spineIndex).apply();
            }
        }
        mSpineIndex = spineIndex;
    }

    /**
     * Same rule as saveSpineIndex: only non-negative progress is persisted, but mSpinePercent
     * always takes the value.
     */
    private void saveSpineProgress(int spineProgress) {
        if (spineProgress >= 0) {
            final SharedPreferences prefs = getPosPrefs();
            if (prefs != null) {
                prefs.edit().putInt(PREF_SPINE_PROGRESS, spineProgress).apply();
            }
        }
        mSpinePercent = spineProgress;
    }

    /**
     * NO_PAGE_INDEX when nothing is saved or no adapter is set; setSelectionInner then falls back
     * to spine 0.
     */
    private int restoreSpineIndex() {
        final SharedPreferences prefs = getPosPrefs();
        if (prefs != null) {
            return prefs.getInt(PREF_SPINE_INDEX, NO_PAGE_INDEX);
        } else {
            return NO_PAGE_INDEX;
        }
    }

    /**
     * NO_PAGE_INDEX when nothing is saved or no adapter is set; that value leaves no pending
     * scroll in moveToOtherPageInSpineIfNeed.
     */
    private int restoreSpineProgress() {
        final SharedPreferences prefs = getPosPrefs();
        if (prefs != null) {
            return prefs.getInt(PREF_SPINE_PROGRESS, NO_PAGE_INDEX);
        } else {
            return NO_PAGE_INDEX;
        }
    }
}
