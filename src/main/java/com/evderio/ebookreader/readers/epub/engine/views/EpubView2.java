/*
 * Hosts an EPUB book's spines as horizontally laid-out page views supplied by an adapter, moves
 * through them with a swappable book behaviour (prepaginated or reflowable), and reports the
 * reading position through broadcasts. Navigation requests such as goToPosition, goToAnchor,
 * goToLocalPage, goToRange and goToSearchResult are queued by runWhenLoaded until onLoadFinished,
 * then reach scrollToPage, which sets anchor and scrollMode only for the duration of its
 * navigateTo call so the base class callbacks can read them. Targets that cannot be applied at
 * once are carried in toPage and pendingPercent, applied in onLayout when the current page view is
 * calculated, and otherwise kept in pendingScrollX or pendingProgress until onSpineLoaded. The
 * position is spineIndex plus spinePercent, where spinePercent runs 0 to 10000 across the spine's
 * content width and survives instance-state saving. Font, margin and configuration changes restart
 * the EpubPaginator on a separate utility web view.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.engine.EpubBookBehavior;
import com.evderio.ebookreader.readers.epub.engine.EpubPaginator;
import com.evderio.ebookreader.readers.epub.engine.UtilityWebView;
import com.evderio.ebookreader.readers.epub.engine.action.EpubBroadcastSender;
import com.evderio.ebookreader.readers.epub.engine.adapters.EpubAdapter3;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBookHtmlPageInfo;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBookPaginationInfo;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubLocalPage;
import com.evderio.ebookreader.readers.epub.engine.highlights.Highlight;
import com.evderio.ebookreader.readers.epub.engine.utils.CustomScaleGestureDetector;
import com.evderio.ebookreader.readers.epub.engine.views.pageview.EpubPageViewCorrection;
import com.evderio.ebookreader.readers.epub.models.EpubElementTextCursor;
import com.evderio.ebookreader.readers.epub.models.EpubPositionTextCursor;
import com.evderio.ebookreader.readers.epub.utils.UtilsEpub;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.plugins.Epub2ReaderView;
import com.evderio.ebookreader.readers.plugins.ReaderReceiver;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.utils.CheckDevice;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsDisplay;
import com.evderio.ebookreader.utils.UtilsLang;
import com.evderio.ebookreader.utils.UtilsMath;
import com.evderio.ebookreader.utils.UtilsMisc;
import com.evderio.ebookreader.utils.UtilsScrollFactor;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.UtilsView;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import java8.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

import rx.functions.Action1;

public class EpubView2 extends Epub2ReaderView<EpubPageView, EpubAdapter3> {

    /**
     * Set to false by the paginator's onStart and to true by its onFinished; isPaginating returns
     * it and onLongPress only starts highlighting while it is true.
     */
    private boolean paginationRunning;

    /**
     * Runs pagination on utilityWebView and reports through the listener built in initView;
     * stopped and set to null when the view leaves the window.
     */
    private EpubPaginator paginator;

    /**
     * Receives all scroll, selection and page-binding work; replaced through setBookBehavior so
     * the adapter always gets the same instance.
     */
    private EpubBookBehavior bookBehavior;

    private EpubAdapter3 adapter;

    /**
     * Read by applyMargins, which multiplies it by the display density; zero unless the Samsung
     * Slook feature check passes.
     */
    private float verticalMargin;

    /**
     * Becomes true in onLoadFinished; before that, runWhenLoaded queues actions, scrollToPage
     * skips its position broadcast and the data observer does not restart pagination.
     */
    private boolean loaded = false;

    private int pendingScrollX;  // pagination of the chapter we scrolled to is not ready yet

    private int pendingProgress; // Progress to scroll to when chapter loaded

    private boolean measureRequested; // if we should recalculate pagination

    private UtilityWebView utilityWebView;

    /**
     * Non-null only while scrollToPage is inside navigateTo; loadSpineHighlights,
     * onSamePageNavigated and onPageChanging read it during that call.
     */
    private String anchor;

    private Decrypter decrypter;

    /**
     * The offset given to scrollToPage, kept only for the duration of navigateTo; -111 before the
     * first navigation and -10000 between calls. onNavigated copies it into pendingPercent, where
     * -1 means no explicit percent.
     */
    private int scrollMode;

    /**
     * Search rectangles waiting for the current page view; applySearchHighlights draws them once
     * and resets the start list to null, which marks nothing pending.
     */
    private List<Rect> searchStartRects = null;
    private List<Rect> searchEndRects = null;

    private CustomScaleGestureDetector scaleDetector;  // also handles single tap

    /**
     * Flags that are set with certain postponed operations.
     */

    private boolean skipBroadcast;           // suppresses the next reading progress broadcast
    private int toPage;                   // page within the spine we should move to

    /**
     * Values above zero are applied by applyPendingMove and then reset to -1; 9999 is set by
     * onNavigated for a forward jump with mode -1, placing the view just before the 10000 end of
     * the spine.
     */
    private int pendingPercent;     // scroll pos in percent to move to (see `scrollMode` for details)

    private int screenOrientation;

    /**
     * Configured through setCorrection and consulted by getOffsetForPercent for the current page
     * view.
     */
    private EpubPageViewCorrection pageCorrection;

    /**
     * -1 means no spine is current; reloadCurrentSpine and resetSpineAndScroll set it to -1 before
     * scrollToPage so no valid target index equals the current one.
     */
    private int spineIndex = -1;

    /**
     * Position inside the current spine in units of 1/10000 of its content width, or -1 while
     * unknown; restored from SavedState.
     */
    private int spinePercent = -1;

    private float scaleFactor = 1.0f;

    /**
     * Animated with easeOutQuint and stepped frame by frame by scrollFrameRunnable; onDown
     * force-finishes it.
     */
    private Scroller scroller;

    /**
     * Text such as "to next" or "to pos: ..." describing the most recent navigation request.
     */
    private String lastNavigationInfo = null;

    /**
     * Runs one frame of a smooth scroll and re-posts itself until the Scroller finishes. When it
     * finishes, if the horizontal centre of the viewport lies inside the page view of a different
     * spine, that spine becomes current with mode -1, its percent read at once, before the slider
     * is refreshed. Scroll-completed is broadcast only when there is a current page view.
     */
    private final Runnable scrollFrameRunnable = new Runnable() {
        // True when the pair is a page view for another spine whose left-to-right span contains x.
        private static boolean isOtherPageInView(int spineIndex, int x, Pair<Integer, EpubPageView> pair) {
            int otherIndex = pair.getKey();
            int left = pair.getValue().getLeft();
            int right = pair.getValue().getRight();
            return spineIndex != otherIndex && UtilsMath.inRange(x, left, right);
        }

        // Makes the spine current with mode -1 and recomputes spinePercent at once so the
        // broadcast that follows uses the new spine.
        private void scrollToSpineIndex(Integer integer) {
            scrollToPage(integer, -1, null);
            updateScrollState();
        }

        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                bookBehavior.release();
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                updateScrollState();

                post(this);
            } else {
                invalidateIfNeeded();

                Optional<EpubPageView> currentPageView = getCurrentPageView();
                if (currentPageView.isPresent()) {

                    int curIndex = getSpineIndex();
                    int xPos = getScrollXWithoutCorrection() + getWidth() / 2;
                    streamViews()
                            .filter(pair -> isOtherPageInView(curIndex, xPos, pair))
                            .findFirst()
                            .map(Pair::getKey)
                            .ifPresent(this::scrollToSpineIndex);

                    EpubBroadcastSender.sendScrollCompleted(getContext());
                }
            }
        }
    };

    /**
     * Used only to post receiverRunnable with a delay from onLayout.
     */
    private Handler handler;

    /**
     * Posted 600 ms after a layout until the receiver has started; onLayout removes the earlier
     * post first, so a series of layouts delays it until layouts stop for 600 ms.
     */
    private Runnable receiverRunnable = () -> startReceiver();

    /**
     * Paired with fontChangePending: changeFontProperties sets pending true and ready false,
     * onSpineLoaded for the current spine sets ready, markFontLoaded clears pending.
     */
    private boolean spineReady;

    private boolean fontChangePending;

    /**
     * Makes startReceiver send the book-loaded signal at most once per view.
     */
    private boolean receiverStarted;

    /**
     * Last height measure size seen on the BlackBerry path of onMeasure; a different height
     * triggers repagination.
     */
    int lastMeasuredSize;

    /**
     * Both constructors build the same handler, eased scroller and gesture detector before
     * initView, which needs them in place.
     */
    public EpubView2(Context context, AttributeSet attrs, int screenOrientation) {
        super(context, attrs);
        handler = new Handler();
        scroller = new Scroller(context, input -> easeOutQuint(input));
        scaleDetector = new CustomScaleGestureDetector(context, new CustomScaleGestureListenerImpl());
        lastMeasuredSize = 0;

        initView(context, screenOrientation);
    }

    public EpubView2(Context context, int screenOrientation) {
        super(context);
        handler = new Handler();
        scroller = new Scroller(context, input -> easeOutQuint(input));
        scaleDetector = new CustomScaleGestureDetector(context, new CustomScaleGestureListenerImpl());
        lastMeasuredSize = 0;

        initView(context, screenOrientation);
    }

    /**
     * Puts every pending-navigation field into its "nothing pending" state, starts with reflowable
     * behaviour until the adapter's book says otherwise, and wires the paginator's events to
     * broadcasts.
     */
    private void initView(@NonNull Context context, int screenOrientation) {
        Logs.lifecycleLog.debug("EV2.init()");

        this.screenOrientation = screenOrientation;

        pageCorrection = new EpubPageViewCorrection();

        // -111 marks that no navigation has set a mode yet; scrollToPage later resets it to -10000
        // after each call.
        scrollMode = -111;
        pendingProgress = -1;
        toPage = -1;
        pendingScrollX = -1;
        skipBroadcast = false;

        // Installed before any adapter exists, so setBookBehavior only stores it; setAdapter
        // passes it on later.
        setBookBehavior(new HorizontalReflowableEpubBehavior(this));
        this.verticalMargin = UtilsMisc.isSamsungSlookFeatureEnabled() ? context.getResources().getDimension(R.dimen.reflowable_webview_margin_vertical) : 0;

        // Each paginator event is turned into the matching broadcast; progress is forwarded
        // unchanged as a float.
        paginator = new EpubPaginator(new EpubPaginator.Listener() {
            @Override
            public void onFinished() {
                Context innerContext = EpubView2.this.getContext();
                EpubBroadcastSender.sendEndCalculatePages(innerContext);
                paginationRunning = true;
            }

            @Override
            public void onProgress(float progress) {
                Context innerContext = EpubView2.this.getContext();
                EpubBroadcastSender.sendPercentCalculating(innerContext, progress);
            }

            @Override
            public void onStart() {
                paginationRunning = false;
                Context innerContext = EpubView2.this.getContext();
                EpubBroadcastSender.sendBeginCalculatePages(innerContext);
            }
        });

        // The utility web view is added as a child without a layout pass and is the one the
        // paginator measures the book in.
        addWebView(context);
        setHapticFeedbackEnabled(false);
    }

    /**
     * Maps elapsed fraction t to 1 + (t - 1)^5: input 0.5 gives t = -0.5, t^5 = -0.03125, so
     * 0.96875 of the distance is covered by half the time. With the Lenovo menu flag it returns 1,
     * making every smooth scroll jump straight to its end.
     */
    private static float easeOutQuint(float input) {
        if (FeatureFlags.Controls.lenovoMenuControls) {
            return 1.0f;
        } else {
            float t = input - 1.0f;
            return 1.0f + t * t * t * t * t;
        }
    }

    private void startReceiver() {
        if (!receiverStarted) {
            receiverStarted = true;
            ReaderReceiver.sendBookLoaded();
        }
    }

    /**
     * Marks the next progress broadcast as suppressed before selecting, since selectByUri sends
     * its own progress; the view argument is not used.
     */
    @SuppressWarnings("ConstantConditions")
    private void selectAnchor(String anchor, EpubView2 view) {
        skipBroadcast = true;
        setSelection(anchor);
    }

    /**
     * Scans the page infos in order and acts on the first whose label occurs inside uri. For
     * "ch3.xhtml#sec2" against label "ch3.xhtml" the anchor becomes "sec2"; an exact match gives a
     * null anchor. With no match nothing moves and nothing is broadcast.
     */
    private void selectByUri(String uri, EpubBook book) {
        EpubBookPaginationInfo epubBookPaginationInfo = book.pagination;
        final int totalPageInfo = epubBookPaginationInfo.getPageInfoCount();
        for (int i = 0; i < totalPageInfo; i++) {
            EpubBookHtmlPageInfo htmlPageInfo = epubBookPaginationInfo.getPageInfo(i);
            String label = htmlPageInfo.label;
            if (uri.contains(label)) {
                Logs.navigationLog.verboseFormat("EV2.setSelection() [uri: %s]", uri);
                // Compares spine i against the still-current spine, so a jump to another spine
                // broadcasts the position being left.
                broadcastPageChange(i, getMinSpinePercent(), false);
                String anchor = uri.equals(label) ? null : uri.substring(uri.lastIndexOf("#") + 1);
                scrollToPage(i, 0, anchor);
                // Converts the start of spine i (percent 0) into a book-wide offset for the
                // progress broadcast.
                int progress = epubBookPaginationInfo.percentToOffset(i, 0);
                EpubBroadcastSender.sendReadingProgress(getContext(), progress);
                return;
            }
        }
    }

    /**
     * A page becoming visible drops overlays such as search rectangles left from earlier.
     */
    @Override
    protected void onPageVisible(int position, EpubPageView pageView) {
        pageView.clearOverlays();
    }

    /**
     * Loads the spine's URL before binding and attaching the view, then starts the decrypted load;
     * the page is added as a child if not already present.
     */
    @Override
    protected void onPageCreated(int position, EpubPageView pageView) {
        getEpubBook().ifPresent(epubBook -> loadSpineHighlights(pageView, position, epubBook));
        attachPageView(pageView);
        pageView.load(decrypter);
    }

    private void loadSpineHighlights(EpubPageView pageView, int position, EpubBook epubBook) {
        String pageLabel = epubBook.pagination.getPageLabel(position);
        // The anchor is passed only to the page for the current spine, and anchor is non-null only
        // while scrollToPage is running.
        String anchor = position == spineIndex ? EpubView2.this.anchor : null;
        pageView.loadPageUrl(pageLabel, anchor);
    }

    /**
     * Posted from onSpineLoaded so the scroll happens after the current layout or load callback
     * has returned.
     */
    private void scrollToSpinePos(int newPos) {
        SLogBase.combineLoggers(Logs.navigationLog).debugFormat("EV2.onSpineLoaded() [posting scroll to pos %d]", newPos);
        scrollTo(newPos, getScrollY());
    }

    private void scrollToSpineProgress(int newProgress) {
        SLogBase.combineLoggers(Logs.navigationLog).debugFormat("EV2.onSpineLoaded() [posting scroll to progress %d]", newProgress);
        scrollToProgressInSpine(newProgress);
    }

    /**
     * A forward jump (old position below the current spine) with mode -1 lands near the end of the
     * spine at 9999; every other case keeps the requested mode as the pending percent.
     */
    @Override
    protected void onNavigated(int oldPosition) {
        if (oldPosition < spineIndex && scrollMode == -1) {
            pendingPercent = 9999;
        } else {
            pendingPercent = scrollMode;
        }

    }

    @Override
    protected void onSamePageNavigated(int position) {
        // When the target spine is already current no page is created, so the anchor script is run
        // on the existing view.
        if (!TextUtils.isEmpty(anchor)) {
            findView(spineIndex).ifPresent(this::applyAnchor);
        }
    }

    @Override
    protected void onPageChanging(int position) {
        // Updated before the behaviour is released and before anchors are applied, so
        // findView(position) and the getters below refer to the new spine.
        spineIndex = position;
        bookBehavior.release();
        // A neighbouring spine laid out already gets no new page, so it takes the anchor here.
        if (!TextUtils.isEmpty(anchor)) {
            findView(position).filter(EpubPageView::isCalculated).ifPresent(this::applyAnchor);
        }

        // In prepaginated books the new current page schedules a web view refresh and both
        // neighbours finish theirs.
        if (isPrepaginated()) {
            getCurrentPageView().ifPresent(EpubPageView::scheduleWebViewRefresh);
            getPrevPageView().ifPresent(EpubPageView::finishWebViewRefresh);
            getNextPageView().ifPresent(EpubPageView::finishWebViewRefresh);
        }
    }

    @Override
    public int getCurrentChildIndex() {
        return spineIndex;
    }

    /**
     * Converts spineIndex and spinePercent to a book-wide offset through the pagination info;
     * negative values count as 0, and without an adapter or book the result is 0.
     */
    public int getCurrentPage() {
        int spine = spineIndex >= 0 ? spineIndex : 0;
        int progress = spinePercent >= 0 ? spinePercent : 0;
        EpubAdapter3 adapter = this.adapter;
        if (adapter != null) {
            EpubBook epubBook = adapter.getBook();
            if (epubBook != null) {
                return epubBook.pagination.percentToOffset(spine, progress);
            }
        }
        return 0;
    }

    public Optional<EpubPageView> getCurrentPageView() {
        return findView(spineIndex);
    }

    /**
     * Empty when no adapter is set or the adapter has no book yet.
     */
    protected Optional<EpubBook> getEpubBook() {
        return adapter == null ? Optional.empty() : Optional.ofNullable(adapter.getBook());
    }

    @Override
    public EpubAdapter3 getAdapter() {
        return adapter;
    }

    /**
     * Spine percent at the right edge of the viewport, or 10000 when there is no current page view
     * or its content width is zero.
     */
    public int getMaxSpinePercent() {
        return computeSpinePercent(getWidth(), 10000);
    }

    /**
     * Spine percent at the left edge of the viewport, or 0 in the same fallback cases.
     */
    public int getMinSpinePercent() {
        return computeSpinePercent(0, 0);
    }

    protected Optional<EpubPageView> getNextPageView() {
        return findView(spineIndex + 1);
    }

    protected Optional<EpubPageView> getPrevPageView() {
        return findView(spineIndex - 1);
    }

    protected float getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public int getScreenOrientation() {
        return this.screenOrientation;
    }

    /**
     * Adds the behaviour's getSpineIndex() value to the raw horizontal scroll; all position and
     * range arithmetic in this class uses this sum.
     */
    public int getScrollXWithoutCorrection() {
        return getScrollX() + (bookBehavior != null ? bookBehavior.getSpineIndex() : 0);
    }

    public int getSpineIndex() {
        return spineIndex;
    }

    public int getSpinePercent() {
        return spinePercent;
    }

    public UtilityWebView getUtilityWebView() {
        return utilityWebView;
    }

    protected float getCurrentOffset() {
        return getOffsetForPercent(spinePercent);
    }

    /**
     * Delegates to pageCorrection with the current page view, which may be empty.
     */
    protected float getOffsetForPercent(int percent) {
        return pageCorrection.computeCorrection(getCurrentPageView(), percent);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        Logs.lifecycleLog.debug("EV2.onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // Makes the next onLayout repaginate and reload page views, while pendingPercent lets
        // applyPendingMove return to the same spot; a percent of 0 is not restored since
        // applyPendingMove acts only on values above 0.
        measureRequested = true;
        pendingPercent = spinePercent;
        refreshAllPageViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Page web views are destroyed and the paginator stopped before super so nothing keeps
        // working on a detached view.
        streamViews().forEach(EpubView2::destroyPageView);
        if (paginator != null) {
            paginator.stop();
            paginator = null;
        }
        if (utilityWebView != null) {
            utilityWebView.destroy();
            utilityWebView = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Laid out over the whole bounds given to this view, which the paginator needs to measure
        // pages at screen size.
        if (utilityWebView != null) {
            utilityWebView.layout(l, t, r, b);
        }
        // A requested re-measure restarts pagination, reloads every page view with the decrypter,
        // and refreshes a prepaginated current page, then clears the request so it runs once per
        // request.
        if (measureRequested) {
            if (paginator != null) {
                getEpubBook().ifPresent(this::loadPagination);
            }
            streamViews().forEach(this::applyDecrypter);
            if (isPrepaginated()) {
                getCurrentPageView().ifPresent(EpubPageView::scheduleWebViewRefresh);
            }
            this.measureRequested = false;
        }

        // The behaviour gets the new bounds on every layout, not only when they change.
        this.bookBehavior.setSelection(l, t, r, b);

        // Pending page or percent targets are applied only once the current spine has been
        // calculated; otherwise they stay pending for a later layout.
        getCurrentPageView().filter(EpubPageView::isCalculated).ifPresent(pageView -> moveToOtherPage());

        if (!receiverStarted) {
            handler.removeCallbacks(receiverRunnable);
            handler.postDelayed(receiverRunnable, 600);
        }
    }

    /**
     * On BlackBerry devices a height change is checked before measuring; every page view is then
     * bound to the behaviour with the same measure specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (CheckDevice.isBlackBerry())
            getEpubBook().ifPresent(book -> this.handleMeasureSize(heightMeasureSpec, book));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (utilityWebView != null) {
            utilityWebView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        Logs.lifecycleLog.verboseFormat("onMeasure() [size: (%d, %d)]", View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        streamViews().forEach((pair) -> measureChildPage(widthMeasureSpec, heightMeasureSpec, pair));
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only a SavedState carries the spine fields; any other state goes straight to super and
        // the position stays as it was.
        if (state instanceof SavedState) {
            SavedState epubViewSavedState = (SavedState) state;
            super.onRestoreInstanceState(epubViewSavedState.getSuperState());
            spineIndex = epubViewSavedState.savedSpineIndex;
            spinePercent = epubViewSavedState.savedSpinePercent;
            Logs.lifecycleLog.debugFormat("EV2.onRestoreInstanceState() [spine: (%d, %d)]", spineIndex, spinePercent);
        } else {
            Logs.lifecycleLog.debug("EV2.onRestoreInstanceState() [wrong state]");
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Logs.lifecycleLog.debugFormat("EV2.onSaveInstanceState() [spine: (%d, %d)]", spineIndex, spinePercent);
        // Write order here and in the SavedState parcel methods must stay the same.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.savedSpineIndex = spineIndex;
        savedState.savedSpinePercent = spinePercent;
        return savedState;
    }

    /**
     * Every touch is intercepted, so page views never get events directly; onTouchEvent routes
     * them to the gesture detector or to a page in highlight mode.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        Logs.inputLog.verbose("EV2.onTouchEvent()");
        // Touches are consumed only while the current page view is ready; with no page or an
        // unready one the method returns false and the gesture is dropped.
        return getCurrentPageView().filter(EpubPageView::isReady).map(epubPageView -> dispatchScaleEvent(event, epubPageView)).orElse(false);
    }

    public boolean isPaginating() {
        return paginationRunning;
    }

    /**
     * False while there is no book.
     */
    private boolean isPrepaginated() {
        return getEpubBook()
                .map(EpubView2::getPrepaginatedFlag)
                .orElse(false);
    }

    /**
     * Skipped while the page is in highlight mode.
     */
    public void updateDomwalkerRange() {
        getCurrentPageView().filter(UtilsLang.not(EpubPageView::isHighlightMode)).ifPresent(this::positionPageView);
    }

    /**
     * Rebuilds the behaviour from the book's prepaginated flag; margins apply only to reflowable
     * books and also trigger repagination on the next layout.
     */
    public void refreshBookBehavior() {
        boolean prepaginated = isPrepaginated();
        setBookBehavior(prepaginated ? new HorizontalPrepaginatedEpubBehavior(this) : new HorizontalReflowableEpubBehavior(this));
        applyMargins(!prepaginated);
    }

    public void reloadCurrentSpine() {
        // Saved first because spineIndex is cleared to -1, which makes scrollToPage treat the same
        // spine as a new target at the same percent.
        int spine = spineIndex;
        spineIndex = -1;
        scrollToPage(spine, spinePercent, null);
    }

    public void stopHighlight() {
        getCurrentPageView().ifPresent(EpubPageView::endHighlightMode);
    }

    /**
     * Only overlays are cleared; page content stays loaded.
     */
    public void refreshAllPageViews() {
        streamViews().forEach(EpubView2::resetPageView);
    }

    public boolean isCurrentPageLoaded() {
        return getCurrentPageView().map(EpubPageView::isHighlightMode).orElse(false);
    }

    protected void markFontLoaded() {
        fontChangePending = false;
        spineReady = true;
    }

    public void resetSpineAndScroll(int spine, int scroll) {
        spineIndex = -1;
        scrollToPage(spine, scroll, null);
    }

    public void scrollToNext() {
        lastNavigationInfo = UtilsString.format("to next");

        // With the Lenovo flag a whole screen width is scrolled and the behaviour is paused at
        // once.
        if (FeatureFlags.Controls.lenovoMenuControls) {
            scrollBy(getWidth(), 0);
            bookBehavior.onPause();
        } else {
            // Two thirds of the width is scrolled at once and the remaining third is handed to the
            // behaviour; for width 1080 that is 720 now and 360 by goToSpine.
            int scrollByX = getWidth() * 2 / 3;

            scrollBy(scrollByX, 0);
            int dX = getWidth() - scrollByX;
            bookBehavior.goToSpine(dX);
        }
    }

    public void scrollToPrev() {
        lastNavigationInfo = UtilsString.format("to prev");

        if (FeatureFlags.Controls.lenovoMenuControls) {
            scrollBy(-getWidth(), 0);
            bookBehavior.onPause();
        } else {
            // Mirror of scrollToNext; for width 1000, -2000 / 3 truncates to -666, so dX = -1000 +
            // 666 = -334 and the total is still -1000.
            int scrollByX = -getWidth() * 2 / 3;

            scrollBy(scrollByX, 0);
            int dX = -getWidth() - scrollByX;
            bookBehavior.goToSpine(dX);
        }
    }

    public void scrollToProgressInSpine(int progress) {
        Logs.navigationLog.verboseFormat("EV2.scrollToProgressInSpine() [progress: %d]", progress);
        bookBehavior.scrollToSpinePercent(progress);
    }

    /**
     * Broadcasts only when the target is another spine or outside the currently visible percent
     * range, and it sends the current position, not the target; for a visible range of 2000 to
     * 3000 in the same spine, percent 2500 sends nothing.
     */
    public void broadcastPageChange(int spine, int percent, boolean force) {
        if (spine != spineIndex || percent < getMinSpinePercent() || percent >= getMaxSpinePercent()) {
            EpubBroadcastSender.sendPositionChangedDramatically(getContext(), spineIndex, spinePercent, getCurrentPage(), force);
        }
    }

    /**
     * Highlights go to the current page view whatever spine number is given; with no current view
     * they are dropped.
     */
    public void setHighlights(int spine, List<Highlight> highlights) {
        getCurrentPageView().ifPresent(view -> applyStoredHighlights(spine, highlights, view));
    }

    public void applySpineOffsets(int spineWidth, int spineHeight) {
        // Passes the width and height to each page view's setColors.
        streamViews().forEach(pair -> applyPageSize(spineWidth, spineHeight, pair));
    }

    public void setCorrection(int spineIndex, float percentage) {
        pageCorrection.configure(spineIndex, percentage);
    }

    protected boolean isFontLoadComplete() {
        return fontChangePending && spineReady;
    }

    protected boolean isMeasureRequested() {
        return measureRequested;
    }

    /**
     * Reuses existing layout params when present, otherwise creates centred full-size ones, and
     * sets only top and bottom margins. For example verticalMargin 8 at density 2.0 gives 16 px
     * above and below.
     */
    public void applyMargins(boolean marginsMode) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
        }
        DisplayMetrics dm = UtilsDisplay.getDisplayMetrics(getContext());
        if (marginsMode) {
            int margin;
            margin = Math.round(verticalMargin * dm.density);
            params.setMargins(0, margin, 0, margin);
        } else {
            params.setMargins(0, 0, 0, 0);
        }
        setLayoutParams(params);
        // The margin change alters the page height, so pagination is redone on the next layout.
        measureRequested = true;
        requestLayout();
    }

    protected void startSmoothScroll(int startX, int startY, int dx, int dy) {
        scroller.startScroll(startX, startY, dx, dy);
        // The first frame is posted rather than run, so it starts after the caller returns.
        post(scrollFrameRunnable);
    }

    /**
     * Goes straight to View.scrollTo, bypassing this class's override and the book behaviour.
     */
    protected void scrollToRaw(int scrollX, int scrollY) {
        super.scrollTo(scrollX, scrollY);
    }

    protected void broadcastIfNotSuppressed(int progress) {
        // Suppression is one-shot: the flag is cleared whether or not a broadcast was sent.
        if (!skipBroadcast)
            EpubBroadcastSender.sendReadingProgress(getContext(), progress);
        skipBroadcast = false;
    }

    /**
     * Initiates navigation to a new spine.
     *
     * @param toSpine spine index being navigated to.  Current spine `spineIndex` is still old at this moment.
     */
    private void scrollToPage(int toSpine, int offset, String anchor) {
        int count = adapter.getCount();
        // A target past the end is moved into range, so spine 12 in a 10-spine book becomes 9.
        toSpine = UtilsMath.clamp(toSpine, 0, count - 1);
        bookBehavior.onResume();
        if (loaded) {
            Context context = getContext();
            EpubBroadcastSender.sendPositionChanged(context, toSpine, offset);
        }
        // anchor and scrollMode are visible only during navigateTo; afterwards they return to null
        // and -10000 so later callbacks see no stale request.
        this.anchor = anchor;
        scrollMode = offset;
        navigateTo(toSpine);
        this.anchor = null;
        scrollMode = -10000;
    }

    public void startHighlightMode() {
        // A null event starts highlight mode without a touch point; dispatchTouchToView handles
        // the null.
        dispatchTouchToCurrentPage(null);
    }

    private void applySearchHighlights() {
        if (searchStartRects != null) {
            getCurrentPageView().ifPresent(this::applySearchRectsToView);
            // Cleared even when there is no current page view, so the rectangles are shown at most
            // once.
            searchStartRects = null;
        }
    }

    @Override
    protected void setSpine(int index) {
        spineIndex = index;
    }

    protected void setSpinePercent(int percent) {
        if (spinePercent != percent) {
            Logs.navigationLog.verboseFormat("EV2.setSpinePercent() [progress: %d -> %d]", spinePercent, percent);
        }
        spinePercent = percent;
    }

    public String describeCursorState() {
        return UtilsString.format("cur: %3d; %s", spineIndex, describeCurrentPage());
    }

    public String describeCurrentPage() {
        // Lists each page view sorted by spine index and joined with ", ", or "[none]" when there
        // are no page views.
        Optional<String> stringNone = streamViews()
                .map(Pair::getRight)
                .sorted(EpubView2::compareSpineIndex)
                .map(EpubView2::describePageView)
                .reduce(EpubView2::joinStrings)
                ;
        return stringNone.orElse("[none]");
    }

    @Override
    public void scrollTo(int x, int y) {
        // Compares against the position without correction and only forwards to the behaviour when
        // it differs, so repeated calls with the same target do nothing.
        if (getScrollXWithoutCorrection() != x || getScrollY() != y) {
            this.bookBehavior.scrollTo(x, y);
        }
    }

    public void setAdapter(EpubAdapter3 adapter) {
        Logs.lifecycleLog.debug("EV2.setAdapter()");
        // The old adapter is unregistered first so it can no longer notify this view after the
        // switch.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (this.bookBehavior != null) {
            adapter.setBehavior(this.bookBehavior);
        }
        this.adapter.registerDataSetObserver(dataObserver);
        // The invalidation runs the data observer at once, which picks the behaviour for the new
        // book before the old children are removed.
        this.adapter.notifyDataSetInvalidated();
        // This removes every child, including the utility web view, which onMeasure and onLayout
        // still measure and lay out through its field.
        removeAllViewsInLayout();
        requestLayout();
    }

    public void setDecrypter(Decrypter decrypter) {
        this.decrypter = decrypter;
        // Page views already shown get the decrypter only when reloaded, either on creation or on
        // a layout after measureRequested.
        utilityWebView.setDecrypter(decrypter);
    }

    public void setFontFamily(Optional<String> fontFamily) {
        // Each of these setters clears overlays, applies its value to every page view, then
        // repaginates through changeFontProperties.
        streamViews().forEach((pair) -> applyFontFamily(fontFamily, pair));
        changeFontProperties();
    }

    public void setFontSize(float fontSize) {
        streamViews().forEach((pair) -> applyFontSize(fontSize, pair));
        changeFontProperties();
    }

    public void setLineHeight(int value) {
        streamViews().forEach((pair) -> applyLineHeight(value, pair));
        changeFontProperties();
    }

    public void setPadding(int value) {
        streamViews().forEach((pair) -> applyPadding(value, pair));
        changeFontProperties();
    }

    public void setPaginationCache(File paginationCache) {
        paginator.setCacheFile(paginationCache);
    }

    public void setSelection(int spineIndex) {
        // Mode -1 means the spine opens with no explicit percent.
        scrollToPage(spineIndex, -1, null);
        bookBehavior.onPause();
    }

    private void selectLocalPage(EpubLocalPage localPage, EpubView2 view) {
        // Suppresses the next progress broadcast before selecting; the view argument is not used.
        skipBroadcast = true;
        setSelection(localPage);
    }

    public void goToLocalPage(int pageNo, EpubLocalPage page) {
        // Records the page as 1-based, both book-wide and within the spine.
        lastNavigationInfo = UtilsString.format("to page: gl %d, loc %d,%d", pageNo + 1, page.spineIndex, page.pageIndex + 1);
        runWhenLoaded(view -> selectLocalPage(page, view));
    }

    private void addWebView(Context context) {
        UtilityWebView utilityWebView = new UtilityWebView(context);
        utilityWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        utilityWebView.setScrollbarFadingEnabled(false);
        // The true argument matches what attachPageView passes for reflowable pages.
        ViewGroup.LayoutParams params = new EpubViewLayoutParams(true);
        addViewInLayout(utilityWebView, -1, params);
        this.utilityWebView = utilityWebView;
    }

    private void applySearchRects(EpubView2 view) {
        applySearchHighlights();
    }

    @SuppressWarnings("ConstantConditions")
    private void dispatchTouchToCurrentPage(MotionEvent event) {
        Optional<EpubPageView> optional = getCurrentPageView();
        // Does nothing when the page is already in highlight mode, so a second long press does not
        // restart it.
        optional.filter(UtilsLang.not(EpubPageView::isHighlightMode)).ifPresent(pageView -> dispatchTouchToView(event, pageView));
    }

    private void dispatchTouchToView(MotionEvent event, EpubPageView pageView) {
        // beginHighlight gets a copy that is recycled right after, leaving the caller's event
        // untouched; the domwalker range is sent first so the highlight sees the visible area.
        MotionEvent startHighlightEvent = event != null ? MotionEvent.obtain(event) : null;
        positionPageView(pageView);
        pageView.beginHighlight(startHighlightEvent);
        if (startHighlightEvent != null) {
            startHighlightEvent.recycle();
        }
    }

    private Boolean dispatchScaleEvent(MotionEvent e, EpubPageView pageView) {
        // In highlight mode the page view gets the event unchanged.
        if (pageView.isHighlightMode())
            return pageView.dispatchTouchEvent(e);

        int[] offsetEvaluated = new int[2];
        getLocationOnScreen(offsetEvaluated);
        // Shifts the caller's event into screen coordinates in place before the detector sees it;
        // the listener later subtracts the web view's screen location.
        e.offsetLocation(offsetEvaluated[0], offsetEvaluated[1]);
        return scaleDetector.onTouchEvent(e);
    }

    private void positionPageView(EpubPageView pageView) {
        // Sends the viewport relative to the page view: scroll 3200 with page left 2160 and width
        // 1080 gives x 1040.
        int invisiblePartLeft = pageView.getLeft();
        int invisiblePartTop = pageView.getTop();
        pageView.sendDomwalkerRange(getScrollXWithoutCorrection() - invisiblePartLeft, getScrollY() - invisiblePartTop, getWidth(), getHeight());
    }

    /**
     * Runs the action now if loading is complete, otherwise once it completes.
     */
    public void runWhenLoaded(Action1<EpubView2> action) {
        if (loaded) {
            action.call(this);
        } else {
            // Queued actions run in FIFO order.
            pendingActions.add(action);
        }
    }

    public void onLoadFinished() {
        Logs.lifecycleLog.debug("EV2.onLoadFinished()");
        loaded = true;
        Action1<EpubView2> action;
        // Drains the queue in order; loaded is already true, so an action that calls runWhenLoaded
        // runs at once instead of being queued.
        while ((action = pendingActions.poll()) != null) {
            action.call(this);
        }
    }

    private Queue<Action1<EpubView2>> pendingActions = new LinkedList<>();

    protected void changeFontProperties() {
        Logs.viewLog.debug("onChangeFontProperties()");
        // Marks a font change in progress and the spine as not yet ready until onSpineLoaded or
        // markFontLoaded.
        fontChangePending = true;
        spineReady = false;
        paginator.startPagination(utilityWebView, adapter.getBook(), true);

        // 213 is DisplayMetrics.DENSITY_TV; on such screens the scroll is nudged 600 ms after
        // repagination starts.
        if (UtilsDisplay.getDensityDpi(getContext()) == 213) {
            postDelayed(this::nudgeScroll, 600);
        }
    }

    private void nudgeScroll() {
        // A one-pixel scroll through the behaviour followed by a pause.
        scrollBy(1, 0);
        bookBehavior.onPause();
    }

    public void goToPosition(PositionTextCursor cursor, boolean withBroadcast) {
        lastNavigationInfo = UtilsString.format("to pos: %s", cursor.toString());
        Logs.viewLog.debugFormat("EV2.goToPosition() [pos: %s]", cursor.toString());
        // withBroadcast becomes the force flag in goToCursorPosition, which decides whether
        // broadcastPageChange runs.
        runWhenLoaded(view -> goToCursorPosition(cursor, withBroadcast, view));
    }

    /**
     * Position at one of current page's anchors
     * @param anchor cannot be null
     */
    public void goToAnchor(String anchor) {
        // The navigation text keeps only the part after the last '#', or the whole string when
        // there is none.
        lastNavigationInfo = UtilsString.format("to url: anc [%s]", anchor.substring(anchor.lastIndexOf("#") + 1));
        runWhenLoaded(view -> selectAnchor(anchor, view));
    }

    public void goToRange(PositionTextCursor start) {
        lastNavigationInfo = UtilsString.format("to rng: %s", start.toString());
        Logs.viewLog.debugFormat("EV2.goToRangeStart() [pos: %s]", start.toString());
        runWhenLoaded(view -> goToRangeStart(start, view));
    }

    public void onSpineLoaded(int spineIndex, EpubPageView pageView) {
        // Loads of other spines, such as preloaded neighbours, are ignored.
        if (spineIndex == this.spineIndex) {
            if (fontChangePending && !spineReady) {
                Logs.navigationLog.verboseFormat("EV2.onSpineLoaded [spine: %d]", spineIndex);
                spineReady = true;
            }

            SLogBase.combineLoggers(Logs.navigationLog).debugFormat("EV2.onSpineLoaded() [scrollToX: %d, spinePercent: %d]", pendingScrollX, pendingProgress);
            // A pending x position wins over a pending percent; both are cleared before posting so
            // each is applied once, and an x of 0 is not applied.
            if (pendingScrollX > 0) {
                int newPos = pendingScrollX;
                pendingScrollX = -1;
                post(() -> scrollToSpinePos(newPos));
            } else if (pendingProgress >= 0) {
                int newProgress = pendingProgress;
                pendingProgress = -1;
                post(() -> scrollToSpineProgress(newProgress));
            }
        }
    }

    public void goToSearchResult(PositionTextCursor start, List<Rect> startRects, List<Rect> endRects) {
        lastNavigationInfo = UtilsString.format("to srch: %s", start.toString());
        // Old overlays go first so only the new result's rectangles are shown.
        refreshAllPageViews();
        int spineIndex = EpubPositionTextCursor.getChapterIndex(start);
        int offset = EpubPositionTextCursor.getOffset(start);
        broadcastPageChange(spineIndex, offset, false);
        scrollToPage(spineIndex, offset, null);

        this.searchStartRects = startRects;
        this.searchEndRects = endRects;

        // If loading is already done the rectangles are drawn at once on the current page view.
        runWhenLoaded(view -> applySearchRects(view));
    }

    private void goToCursorPosition(PositionTextCursor initialCursor, boolean force, EpubView2 view) {
        // The cursor supplies the spine and a percent within it; the progress broadcast afterwards
        // converts that pair to a book-wide offset.
        int initialSpine = EpubPositionTextCursor.getChapterIndex(initialCursor);
        int offset = EpubPositionTextCursor.getOffset(initialCursor);
        if (force) {
            broadcastPageChange(initialSpine, offset, false);
        }
        scrollToPage(initialSpine, offset, null);
        getEpubBook().ifPresent(epubBook -> broadcastPosition(initialSpine, offset, epubBook));
    }

    private void goToRangeStart(PositionTextCursor start, EpubView2 view) {
        // Uses an element index within the spine rather than a percent, and opens the spine at
        // progress 0 before the page scrolls to the element.
        int scrollSpine = EpubElementTextCursor.getChapterIndex(start);
        int index = EpubElementTextCursor.getIndex(start);
        scrollToElement(scrollSpine, index, 0);
    }

    private void scrollToElement(int scrollSpine, int index, int progress) {
        scrollToPage(scrollSpine, progress, null);
        bookBehavior.onPause();
        // Only runs when the target spine already has a page view after navigation.
        findView(scrollSpine).ifPresent(view -> layoutPage(index, progress, view));
    }

    private void broadcastPosition(int initialSpine, int offset, EpubBook epubBook) {
        int progress = epubBook.pagination.percentToOffset(initialSpine, offset);
        EpubBroadcastSender.sendReadingProgress(getContext(), progress);
    }

    private void setSelection(String uri) {
        // Resets the horizontal scroll before searching for the URI target.
        setScrollX(0);
        getEpubBook().ifPresent(epubBook -> selectByUri(uri, epubBook));
    }

    private void setSelection(EpubLocalPage page) {
        setScrollX(0);
        // Applied later by applyPendingMove, which acts only when it is above 0; page 0 is already
        // the spine start.
        toPage = page.pageIndex;
        broadcastPageChange(page.spineIndex, getMinSpinePercent(), false);
        scrollToPage(page.spineIndex, 0, null);
    }

    private void loadPagination(EpubBook epubBook) {
        paginator.startPagination(utilityWebView, epubBook, true);
    }

    /**
     * Returns (scroll - page left + screenX) * 10000 / content width. Scroll 3240, left 2160,
     * width 5400 and screenX 540 give 1620 * 10000 / 5400 = 3000. With no page view or zero width
     * it returns defaultValue.
     */
    private int computeSpinePercent(int screenX, int defaultValue) {
        Optional<EpubPageView> optionalPageView = getCurrentPageView();
        if (optionalPageView.isPresent()) {
            EpubPageView ePubPageView = optionalPageView.get();
            int contentWidth = UtilsEpub.getViewWidth(ePubPageView);
            if (contentWidth == 0) {
                return defaultValue;
            }
            int x = getScrollXWithoutCorrection();
            return (x - ePubPageView.getLeft() + screenX) * 10000 / contentWidth;
        } else {
            return defaultValue;
        }
    }

    private DataSetObserver dataObserver = new DataSetObserver() {
        // Picks prepaginated or reflowable behaviour from book.prepaginated. Pagination is restarted
        // only after loading has finished and while a paginator exists.
        @Override
        public void onInvalidated() {
            Logs.lifecycleLog.debug("EV2.DSO.onInvalidated()");

            if (adapter != null) {
                EpubBook book = adapter.getBook();
                if (book != null) {
                    setBookBehavior(book.prepaginated ? new HorizontalPrepaginatedEpubBehavior(EpubView2.this) : new HorizontalReflowableEpubBehavior(EpubView2.this));
                    if (loaded && paginator != null) {
                        paginator.startPagination(utilityWebView, book, true);
                    }
                }
            }
            // Layout is requested even when there is no adapter or book.
            requestLayout();
        }
    };

    private void setBookBehavior(EpubBookBehavior bookBehavior) {
        this.bookBehavior = bookBehavior;
        if (adapter != null) {
            // The adapter must hold the same behaviour instance this view uses.
            adapter.setBehavior(bookBehavior);
        }
    }

    private void invalidateIfNeeded() {
        // Only with the Lenovo EPUB flag; the invalidate is posted so it runs after the current
        // frame work.
        if (FeatureFlags.Epub.lenovoEpub) {
            post(this::invalidate);
        }
    }

    private void handleMeasureSize(int heightMeasureSpec, EpubBook book) {
        // Reflowable books only. The size is recorded only when spinePercent is known, so an
        // unknown percent leaves the check to repeat on the next measure.
        if (!book.prepaginated) {
            final int size = View.MeasureSpec.getSize(heightMeasureSpec);
            if (lastMeasuredSize != size) {
                final int percent = spinePercent;
                if (percent >= 0) {
                    lastMeasuredSize = size;
                    measureRequested = true;
                    pendingPercent = percent;
                }
            }
        }
    }

    private void measureChildPage(int widthMeasureSpec, int heightMeasureSpec, Pair<Integer, EpubPageView> pair) {
        final EpubPageView epubPageView = pair.getValue();
        GenericEpub3WebView innerWebView = epubPageView.getEpub3WebView();
        // The behaviour sizes the page view, and the inner web view is told the parent's
        // dimensions from the same specs.
        bookBehavior.bindPageView(epubPageView, widthMeasureSpec, heightMeasureSpec);
        innerWebView.setParentWidth(View.MeasureSpec.getSize(widthMeasureSpec));
        innerWebView.setParentHeight(View.MeasureSpec.getSize(heightMeasureSpec));
    }

    private void moveToOtherPage() {
        getCurrentPageView().ifPresent(this::applyPendingMove);
    }

    private void applyPendingMove(EpubPageView view) {
        SLogBase.combineLoggers(Logs.navigationLog).debugFormat("EV2.moveToOther...() [start; toPage: %d, toPercent: %d]", toPage, pendingPercent);
        // Page target: x = toPage * width + page left, so toPage 3 with width 1080 and left 4320
        // gives 7560. Both targets are cleared so a page jump also drops any pending percent.
        if (toPage > 0) {
            int xPos = toPage * getWidth() + view.getLeft();
            toPage = -1;
            pendingPercent = -1;
            SLogBase.combineLoggers(Logs.navigationLog).debugFormat("EV2.moveToOther...() [to page; calculated: %b, left: %d, sX: %d]", view.isCalculated(), view.getLeft(), xPos);
            if (view.isCalculated()) {
                scrollTo(xPos, getScrollY());
            } else {
                pendingScrollX = xPos;
            }
        } else if (pendingPercent > 0) {
            SLogBase.combineLoggers(Logs.navigationLog).infoFormat("EV2.moveToOther...() [to percent; %d]", pendingPercent);
            spinePercent = pendingPercent;
            pendingPercent = -1;
            if (view.isCalculated()) {
                scrollToProgressInSpine(spinePercent);
            } else {
                pendingProgress = spinePercent;
            }
        }
        // Recomputes spinePercent from the new scroll position after either move.
        updateScrollState();
        invalidateIfNeeded();
        Logs.viewLog.debugFormat("EV2.moveToOtherPageInSpineIfNeed() [%s]", describeCursorState());
    }

    private void applySearchRectsToView(EpubPageView epubPageView) {
        epubPageView.showRectOverlays(searchStartRects, searchEndRects);
    }

    private void attachPageView(EpubPageView pageView) {
        if (pageView == null) return;
        // Binds with exact specs of the current size, so it fits even before the next measure
        // pass.
        bookBehavior.bindPageView(pageView, View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(getHeight(), View.MeasureSpec.EXACTLY));
        // Adds the page only once; the final argument adds it without a new layout request.
        if (indexOfChild(pageView) == -1) {
            ViewGroup.LayoutParams params = new EpubViewLayoutParams(!isPrepaginated());
            addViewInLayout(pageView, -1, params, true);
        }
    }

    private void updateScrollState() {
        // The percent of the current spine at the middle of the screen, as the behaviour measures
        // it; a centre outside the spine keeps the last one.
        int percent = computeSpinePercent(getWidth() / 2, spinePercent);
        // Values outside the range leave spinePercent unchanged.
        if (UtilsMath.isInRange(percent, 0, 10000)) {
            setSpinePercent(percent);
        }
    }

    private static void destroyPageView(Pair<Integer, EpubPageView> pair) {
        pair.getValue().destroyWebView();
    }

    private void applyDecrypter(Pair<Integer, EpubPageView> pair) {
        pair.getValue().load(decrypter);
    }

    private static void resetPageView(Pair<Integer, EpubPageView> pair) {
        pair.getValue().clearOverlays();
    }

    private static void applyFontFamily(Optional<String> fontFamily, Pair<Integer, EpubPageView> pair) {
        pair.getValue().clearOverlays();
        pair.getValue().setFontFamily(fontFamily);
    }

    private static void applyFontSize(float fontSize, Pair<Integer, EpubPageView> pair) {
        pair.getValue().clearOverlays();
        pair.getValue().applyTextZoom(fontSize);
    }

    private static void applyLineHeight(int value, Pair<Integer, EpubPageView> pair) {
        pair.getValue().clearOverlays();
        pair.getValue().setLineHeight(value);
    }

    private static void applyPadding(int value, Pair<Integer, EpubPageView> pair) {
        pair.getValue().clearOverlays();
        pair.getValue().setPadding(value);
    }

    private void applyAnchor(EpubPageView view) {
        view.runCoreScript(anchor);
    }

    private static int compareSpineIndex(EpubPageView left, EpubPageView right) {
        // Subtraction is enough because spine indices are small and non-negative.
        return left.getSpineIndex() - right.getSpineIndex();
    }

    private static void layoutPage(int index, int progress, EpubPageView view) {
        view.scrollToPosition(index, progress);
    }

    private static void applyStoredHighlights(int spine, List<Highlight> highlights, EpubPageView epubPageView) {
        epubPageView.setStoredHighlights(spine, highlights);
        Logs.navigationLog.verboseFormat("EpubView2.setStoredHighlights [spine: %d, listSize: %d]", spine, highlights.size());
    }

    private static void applyPageSize(int spineWidth, int spineHeight, Pair<Integer, EpubPageView> pair) {
        pair.getValue().setColors(spineWidth, spineHeight);
    }

    private static String describePageView(EpubPageView pageView) {
        return UtilsString.format("[%3d, %8d (%8d:%8d)]", pageView.getSpineIndex(), pageView.getWidth(), pageView.getLeft(), pageView.getRight());
    }

    private static String joinStrings(String left, String right) {
        return left + ", " + right;
    }

    private static Boolean getPrepaginatedFlag(EpubBook epubBook) {
        return epubBook.prepaginated;
    }

    private static EpubBookPaginationInfo getPaginationInfo(EpubBook epubBook) {
        return epubBook.pagination;
    }

    /**
     * A book with zero total pages makes getPageScrollOffset fall back to one page.
     */
    private static boolean hasSpines(EpubBookPaginationInfo paginationInfo) {
        return paginationInfo.getTotalPages() > 0;
    }

    private static Integer getSpinePageIndex(EpubPageView epubPageView, EpubBookPaginationInfo epubBookPaginationInfo) {
        // Page count of that spine from pagination info, or 1 when there is no info for it.
        return Optional.ofNullable(epubBookPaginationInfo.getPageInfo(epubPageView.getSpineIndex())).map(EpubBookHtmlPageInfo::getPageCount).orElse(1);
    }

    /**
     * A calculated page uses its content width snapped to whole pages; otherwise the spine's page
     * count from pagination times the width, e.g. 5 pages at width 1080 give 5400.
     */
    protected int getPageScrollOffset(EpubPageView view) {
        if (view.isCalculated()) {
            int contentWidth = view.getEpub3WebView().getContentWidth();
            int pageWidth = getWidth();
            return snapToPage(contentWidth, pageWidth);
        } else {
            return getEpubBook()
                    .map(EpubView2::getPaginationInfo)
                    .filter(EpubView2::hasSpines)
                    .map(spinePaginationInfo -> getSpinePageIndex(view, spinePaginationInfo))
                    .orElse(1)
                    * getWidth();
        }
    }

    /**
     * Prepaginated spines are one page wide. Otherwise 5300 at page width 1080 rounds 4.91 to 5
     * and gives 5400, while 400 rounds to 0, becomes 1 and gives 1080.
     */
    protected int snapToPage(int contentWidth, int pageWidth) {
        if (isPrepaginated()) {
            return pageWidth;
        }
        int rounding = (int) Math.round(((double) contentWidth) / pageWidth);
        rounding = rounding == 0 ? 1 : rounding;
        return rounding * pageWidth;
    }

    /**
     * Parcelable holder for spineIndex and spinePercent on top of the base view state.
     */
    protected static final class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int savedSpineIndex;
        private int savedSpinePercent;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            savedSpineIndex = in.readInt();
            savedSpinePercent = in.readInt();
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedSpineIndex);
            out.writeInt(savedSpinePercent);
        }

    }

    /**
     * Translates detector callbacks into actions: taps and downs are passed to the current page's
     * web view in its own coordinates, drags scroll this view, and flings and scales are consumed
     * without effect.
     */
    private final class CustomScaleGestureListenerImpl implements CustomScaleGestureDetector.Listener {

        private MotionEvent lastDownEvent;

        private Optional<SpineEpub3WebView> currentWebView() {
            return getCurrentPageView().map(EpubPageView::getEpub3WebView);
        }

        private static void dispatchToWebView(MotionEvent event, SpineEpub3WebView webView) {
            webView.dispatchTouchEvent(event);
        }

        /**
         * Dispatches to the current web view if any, then recycles the event; always returns null.
         */
        private MotionEvent dispatchAndRecycle(MotionEvent event) {
            if (event != null) {
                currentWebView().ifPresent(webView -> dispatchToWebView(event, webView));
                event.recycle();
            }
            return null;
        }

        private static Point zeroPoint() {
            return new Point(0, 0);
        }

        private MotionEvent translateEvent(MotionEvent event) {

            // Falls back to (0, 0) when there is no current web view, leaving coordinates as
            // given.
            Point offset = currentWebView().map(UtilsView::getLocationOnScreen).orElseGet(EpubView2.CustomScaleGestureListenerImpl::zeroPoint);

            // Builds a single-pointer event at the position relative to the web view; the caller
            // must recycle it.
            return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX() - offset.x, event.getY() - offset.y, event.getMetaState());
        }


        @Override
        public boolean onActionUp(MotionEvent e) {
            // Lifting the finger pauses the behaviour, which ends the drag-driven movement.
            bookBehavior.onPause();
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Logs.inputLog.verbose("EV2.CGDL.onDown()");
            dispatchAndRecycle(lastDownEvent = translateEvent(e));
            // A new touch stops any smooth scroll in progress.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Only while paginationRunning is true does a long press start highlight mode.
            if (paginationRunning)
                dispatchTouchToCurrentPage(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logs.inputLog.verboseFormat("EV2.CGDL.onScroll() [distance: (%.2f, %.2f)]", distanceX, distanceY);

            // Dragging is ignored for reflowable books when the preference disables EPUB
            // scrolling.
            if (ReaderPreferences.isEpubScrollDisabled() && EpubView2.this.bookBehavior instanceof HorizontalReflowableEpubBehavior)
                return true;

            // The horizontal distance is multiplied by a scroll factor and divided by 10,
            // truncated to int: distance 30 with factor 20 gives 60 px. The vertical distance is
            // used as is.
            int dx = (int) (distanceX * (FeatureFlags.Epub.useLegacyRenderer ? UtilsScrollFactor.getScrollFactor(EpubView2.this.getContext()) : FeatureFlags.Epub.scrollFactor) / 10);
            int dy = (int) distanceY;
            scrollBy(dx, dy);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Logs.inputLog.verbose("EV2.CGDL.onSingleTapUp()");
            dispatchAndRecycle(translateEvent(e));
            // Returns false so the tap is not reported as consumed.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

    }

}
