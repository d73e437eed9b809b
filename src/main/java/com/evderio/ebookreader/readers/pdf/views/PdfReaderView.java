/*
 * Shows a PDF as a vertical stack of page views from a PdfPageAdapter. At most the current page
 * and its two neighbours stay attached, and they are positioned around shared scroll offsets.
 * Touch events go to a ScaleGestureDetector and an ExtendedGestureDetector, both wired to
 * MiddleListener, which forwards to whatever gestureListener holds. The base listener scrolls,
 * flings, follows links and enters highlight mode on long press; HighlightMode turns drags into
 * the range of a highlight annotation with start and end pins. onLayout consumes offsetX/offsetY,
 * moves the current index when a page edge crosses mid-height, recycles distant pages and stacks
 * neighbours 20 pixels apart. Searches run through the adapter's decoder in a SearchTask and land
 * through goToPage, which forces a full relayout.
 */
package com.evderio.ebookreader.readers.pdf.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.readers.Logs;
import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.pdf.R;
import com.evderio.ebookreader.readers.pdf.adapters.PdfPageAdapter;
import com.evderio.ebookreader.readers.pdf.codec.PdfDocument;
import com.evderio.ebookreader.readers.pdf.codec.PdfPage;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.models.PdfElementTextCursor;
import com.evderio.ebookreader.readers.pdf.models.PdfLink;
import com.evderio.ebookreader.readers.pdf.models.PdfPositionTextCursor;
import com.evderio.ebookreader.readers.pdf.views.hgtext.pdf.PdfHighlightCoordinate;
import com.evderio.ebookreader.readers.pdf.views.hgtext.pdf.PdfHighlightRange;
import com.evderio.ebookreader.readers.pdf.views.hgtext.pdf.PdfHighlightTextRetriever;
import com.evderio.ebookreader.utils.UtilsMath;
import com.evderio.ebookreader.views.ExtendedGestureDetector;

import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;

public class PdfReaderView extends AdapterView<PdfPageAdapter> {
    /**
     * Page index treated as current and the key into pageViews. onLayout changes it when a page
     * edge crosses mid-height; goToPage, search stepping and the restore methods also set it.
     */
    private int currentViewIndex;
    /**
     * Attached page views keyed by page index. Outside a full relayout, onLayout trims this to
     * currentViewIndex - 1 .. currentViewIndex + 1.
     */
    private final SparseArray<PdfPageView> pageViews = new SparseArray<>(3);
    /**
     * Detached page views that getCached hands back to adapter.getView as the view to reuse.
     */
    private final LinkedList<PdfPageView> recycledViews = new LinkedList<>();
    private PdfReaderView.OnLinkClickedListener linkListener;
    /**
     * Pending scroll shift in pixels, added by onScroll, scrollRunnable and zoomAtFocus. onLayout
     * adds it to the current page's position and then resets it to zero.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Left and top of the current page as a percentage of this view's width and height. Recomputed
     * on every layout, saved in SavedState, and used to place the page on a full layout when
     * usePercentOffset is set.
     */
    private int percentX;
    private int percentY;
    private PdfReaderView.OnPdfPageChangeListener pageChangeListener;
    /**
     * When true, the next full layout places the current page from percentX/percentY, then clears
     * the flag.
     */
    private boolean usePercentOffset;
    /**
     * Zoom factor applied on top of fit-to-width in measurePageView; setScale keeps it in 1..5.
     */
    private float scale = 1.0F;
    /**
     * Set by a full relayout so the first layout after it places the page at lastPagePosition,
     * scaled by the change in page width.
     */
    private boolean needsRestorePosition;
    /**
     * Position and measured width of the current page at the end of the last layout, used by
     * needsRestorePosition.
     */
    private Point lastPagePosition;
    private int lastPageWidth;
    /**
     * Last scroller position already applied. Every startScroll and fling begins at 0,0, so these
     * are reset to zero before each one.
     */
    private int lastScrollX;
    private int lastScrollY;
    /**
     * Background search in flight, or null once it completes or fails with a reported error.
     */
    private PdfReaderView.SearchTask searchTask;
    /**
     * Query of the last search started. A repeat of it steps through hits instead of starting
     * over.
     */
    private String searchQuery;
    private PdfPageAdapter adapter;
    /**
     * Direction of the latest search, used by applySearchToPage to pick the hit on a freshly found
     * page.
     */
    private int searchDirection;
    /**
     * Set when a background search finds a page; applySearchToPage consumes it once that page has
     * no current hit.
     */
    private boolean hasPendingSearchResult;
    /**
     * Makes the next layout flag the current page to scroll to its search hit; goToPage sets it
     * for search results.
     */
    private boolean scrollToSearchResult = false;
    private boolean highlightModeEnabled;
    private Drawable startPinDrawable;
    private Drawable endPinDrawable;
    /**
     * HighlightMode created when highlight mode is enabled. Highlight behaviour checks
     * gestureListener == highlightMode to know that it is active.
     */
    private PdfReaderView.HighlightMode highlightMode;
    /**
     * Listener that MiddleListener forwards gestures to; swapped between the base listener and
     * HighlightMode.
     */
    private BaseGestureListener gestureListener;
    private PdfReaderView.HighlightListener highlightListener;
    private PdfReaderView.SearchProcessListener searchProcessListener;
    /**
     * Makes the next onLayout drop offsets, recycle every page and rebuild around
     * currentViewIndex.
     */
    private boolean needsFullRelayout;
    /**
     * Set at the end of a pinch so the next layout in highlight mode resyncs the pin points from
     * their bounds.
     */
    private boolean pendingHighlightRefresh;
    /**
     * Page whose search hit is kept. applySearchToPage clears the current hit on every other page.
     */
    private int notifiedPageIndex;
    /**
     * While true, onTouchEvent skips the gesture detector so a pinch does not also scroll or
     * fling.
     */
    private boolean scaleInProgress;
    /**
     * Blocks base scrolling and flinging from pinch start until the finger lifts.
     */
    private boolean pinchZoomActive;
    private ExtendedGestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Scroller scroller;
    private boolean touchDown;
    /**
     * Guards searchText against overlapping searches. It is cleared when a search starts and set
     * again when stepping finishes inline or the decoder reports stop.
     */
    private boolean searchIdle;
    /**
     * Makes onSelectionStart and onSelectionEnd alternate: each fires only when this flag flips.
     */
    private boolean highlightNotified;
    private PdfHighlightTextRetriever textRetriever;

    /**
     * This view's area inset on every side by the pin's intrinsic width. Highlight touches count
     * only when the touched character's rect lies inside it.
     */
    private Rect visibleBounds;
    /**
     * Scratch results of setUpTouchPointFromEvent, shared by the gesture handlers.
     */
    private PdfPageView touchedPageView;
    private PdfReaderView.PointOnPage touchPoint;
    private Rect touchRect;
    /**
     * When set, the next anchored layout of pendingAnnotationPage places that page so the point of
     * pendingAnnotationCharacter lands at the view's top-left, then clears all three.
     */
    private boolean pendingAnnotationPlacement;
    private int pendingAnnotationPage;
    private int pendingAnnotationCharacter;

    private AppAnnotationListener annotationListener = null;

    // Applies the scroller's progress to the layout offsets until the scroll is finished.
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!scroller.isFinished()) {
                scroller.computeScrollOffset();
                int currX = scroller.getCurrX();
                int currY = scroller.getCurrY();
                // The scroller reports absolute positions from its 0,0 start, so only the change
                // since the last frame is added. For example, currX 30 then 50 adds 30 and then
                // 20, which leaves room for finger scrolls to accumulate in the same offsets.
                offsetX += currX - lastScrollX;
                offsetY += currY - lastScrollY;
                lastScrollX = currX;
                lastScrollY = currY;
                requestLayout();
                // Reposts itself each frame until the scroller finishes; every frame relays out
                // with the new offset.
                post(this);
            }
        }
    };

    public PdfReaderView(Context context) {
        super(context);
        // Reading mode is the initial gesture target; setHighlightMode swaps it later.
        gestureListener = new BaseGestureListenerImplementation();
        searchIdle = true;
        highlightNotified = false;
        visibleBounds = new Rect();
        touchPoint = new PdfReaderView.PointOnPage();
        touchRect = new Rect();

        init(context);
    }

    /**
     * These static helpers read and write the page and character of the annotation range's start
     * and end cursors through PdfElementTextCursor. The highlight code keeps the annotation range
     * as the record of the selection.
     */
    private static void setStartCharacter(ReaderAnnotation highlightAnnotation, int value) {
        PdfElementTextCursor.setCharacter(highlightAnnotation.range.start, value);
    }

    /**
     * Receives the text fetched by fetchHighlightText, stores it as the annotation label and adds
     * the annotation to the document. commitHighlightAnnotation then reloads annotations into the
     * attached pages and relays out.
     */
    private void updateHighlightText(String value) {
        highlightMode.annotation.label = value;
        PdfDocument doc = getAdapter().getDecoder().getDocument();
        doc.addAnnotation(getContext(), highlightMode.annotation);
        commitHighlightAnnotation();
    }

    private static int getStartPage(ReaderAnnotation highlightAnnotation) {
        return PdfElementTextCursor.getPage(highlightAnnotation.range.start);
    }

    private static void setStartPage(ReaderAnnotation highlightAnnotation, int value) {
        PdfElementTextCursor.setPage(highlightAnnotation.range.start, value);
    }

    /**
     * One axis must exceed twice the other, or the fling counts as diagonal (0). Horizontal gives
     * 2 for positive and 1 for negative velocityX; vertical gives 4 for positive and 3 for
     * negative velocityY. For example, (1000, 300) gives 2, while (1000, 600) gives 0.
     */
    private static int getFlingDirection(float velocityX, float velocityY) {
        if (Math.abs(velocityX) > Math.abs(velocityY) * 2.0F) {
            return velocityX > 0.0F ? 2 : 1;
        } else if (Math.abs(velocityY) > Math.abs(velocityX) * 2.0F) {
            return velocityY > 0.0F ? 4 : 3;
        } else {
            return 0;
        }
    }

    /**
     * Margin that centres a page smaller than this view, and 0 on any axis where the page is
     * larger. For example, view width 1080 with page width 900 gives x = 90.
     */
    private Point getCenteredOffset(View page) {
        int newOffsetX = Math.max((getWidth() - page.getMeasuredWidth()) / 2, 0);
        int newOffsetY = Math.max((getHeight() - page.getMeasuredHeight()) / 2, 0);
        return new Point(newOffsetX, newOffsetY);
    }

    /**
     * Picks the attached page whose vertical span contains y; otherwise it picks the page with the
     * nearest top or bottom edge. Distances start at the larger view side, so pages farther away
     * than that are never picked, and the result is null if none qualify.
     */
    private PdfPageView getPageViewAt(int y) {
        PdfPageView result = null;
        int distance = Math.max(getHeight(), getWidth());
        int N = pageViews.size();

        for(int i = 0; i < N; ++i) {
            int key = pageViews.keyAt(i);
            PdfPageView pageView = pageViews.get(key);
            if (UtilsMath.isBetween(y, pageView.getTop(), pageView.getBottom())) {
                result = pageView;
                break;
            }

            int currentDistance = Math.min(Math.abs(pageView.getTop() - y), Math.abs(y - pageView.getBottom()));
            if (currentDistance < distance) {
                distance = currentDistance;
                result = pageView;
            }
        }

        return result;
    }

    private void notifyHighlightModeEnabled() {
        if (highlightListener != null) {
            highlightListener.onHighlightModeEnabled();
        }

    }

    /**
     * bounds is the allowed shift range from computeClampedRect. Each direction checks that the
     * range still reaches past zero on that side; a diagonal fling needs 0,0 inside the range.
     */
    private static boolean isFlingAllowed(Rect bounds, float velocityX, float velocityY) {
        int direction = getFlingDirection(velocityX, velocityY);
        switch(direction) {
            case 0:
                return bounds.contains(0, 0);
            case 1:
                return bounds.left <= 0;
            case 2:
                return bounds.right >= 0;
            case 3:
                return bounds.top <= 0;
            case 4:
                return bounds.bottom >= 0;
            default:
                throw new NoSuchElementException();
        }
    }

    /**
     * With no scroll animation running, scrollToPage settles the page; while one runs, the page is
     * recentered from its current place.
     */
    private void scrollToCurrentView() {
        PdfPageView v = pageViews.get(currentViewIndex);
        if (v != null) {
            if (scroller.isFinished()) {
                scrollToPage(v);
            } else {
                scrollToPageCentered(v);
            }
        }

    }

    /**
     * In highlight mode, pushes the annotation range into the page views: the start index on the
     * start page, full selection on pages in between, and the end index on the end page. A pin is
     * visible only while its page is attached. A change in page width against previousBounds means
     * the zoom changed, so that pin's rect is marked for recompute. Outside highlight mode the
     * pages in the range are reset instead.
     */
    private void refreshHighlightViews() {
        if (highlightMode != null && highlightMode.annotation != null) {
            int startPage = getStartPage(highlightMode.annotation);
            int endPage = getEndPage(highlightMode.annotation);
            if (gestureListener == highlightMode) {
                PdfPageView startView = pageViews.get(startPage);
                int startCharacter;
                if (startView != null) {
                    startCharacter = getStartCharacter(highlightMode.annotation);
                    startView.setEditHighlightStartIndex(startCharacter);
                    if (highlightMode.previousBounds.width() != startView.getBounds().width()) {
                        highlightMode.startBoundsDirty = true;
                    }

                    highlightMode.startHandleVisible = true;
                } else {
                    highlightMode.startHandleVisible = false;
                }

                for(int i = startPage + 1; i < endPage; ++i) {
                    PdfPageView pageView = pageViews.get(i);
                    if (pageView != null) {
                        pageView.selectAllText();
                    }
                }

                PdfPageView endView = pageViews.get(endPage);
                if (endView != null) {
                    int endCharacter = getEndCharacter(highlightMode.annotation);
                    endView.setEditHighlightEndIndex(endCharacter);
                    if (highlightMode.previousBounds.width() != endView.getBounds().width()) {
                        highlightMode.endBoundsDirty = true;
                    }

                    highlightMode.endHandleVisible = true;
                } else {
                    highlightMode.endHandleVisible = false;
                }

                highlightMode.layoutStartHandle();
                highlightMode.layoutEndHandle();
                // The width of the bounds used for the pins is remembered so the next refresh can
                // detect a zoom.
                if (highlightMode.startBoundsDirty) {
                    highlightMode.startBoundsDirty = false;
                    if (startView != null) {
                        highlightMode.previousBounds.set(startView.getBounds());
                    }
                }

                if (highlightMode.endBoundsDirty) {
                    highlightMode.endBoundsDirty = false;
                    if (endView != null) {
                        highlightMode.previousBounds.set(endView.getBounds());
                    }
                }
            } else {
                for(int i = startPage; i <= endPage; ++i) {
                    PdfPageView pageView = pageViews.get(i);
                    if (pageView != null) {
                        pageView.resetPageState();
                    }
                }
            }

            invalidate();

            for(int i = 0; i < pageViews.size(); ++i) {
                int key = pageViews.keyAt(i);
                PdfPageView v = pageViews.get(key);
                v.invalidate();
            }
        }
    }

    /**
     * Fires only on the transition into a selection, so repeated drags report one start.
     */
    private void notifySelectionStart() {
        if (highlightListener != null && !highlightNotified) {
            highlightListener.onSelectionStart();
        }

        highlightNotified = true;
    }

    private void clearSearchQuery() {
        this.searchQuery = null;
    }
    private void notifyHighlightModeDisabled() {
        if (highlightListener != null) {
            highlightListener.onHighlightModeDisabled();
        }

    }

    /**
     * Kept for reuse by getOrCreatePageView, detached without a layout pass, then recycled.
     * Callers also remove the page from pageViews.
     */
    private void recyclePageView(PdfPageView page) {
        if (page != null) {
            recycledViews.add(page);
            removeViewInLayout(page);
            page.recycle();
        }
    }

    /**
     * Clamps 0 into the allowed shift range and returns the shift needed to bring the page into
     * range. For example, left -50 and right -10 give x = min(max(0, -50), -10) = -10.
     */
    private Point getClampedOffset(Rect bounds) {
        int x = Math.min(Math.max(0, bounds.left), bounds.right);
        int y = Math.min(Math.max(0, bounds.top), bounds.bottom);
        return new Point(x, y);
    }

    private View getCached() {
        return recycledViews.size() == 0 ? null : recycledViews.removeFirst();
    }

    /**
     * For a page spanning left..right, the horizontal range runs from width - right (right edges
     * aligned) to -left (left edges aligned). With width 1000 and a page at -200..1300, the range
     * is -300..200. A page narrower than the view collapses both ends to their midpoint, which
     * centres it: 0..800 gives 200 and 0, so the shift is 100. A page shorter than the view only
     * gets minY set to 0.
     */
    private Rect computeClampedRect(int left, int top, int right, int bottom) {
        int minX = getWidth() - right;
        int maxX = -left;
        int minY = getHeight() - bottom;
        int maxY = -top;
        if (minX > maxX) {
            maxX = minX = (minX + maxX) / 2;
        }

        if (minY > maxY) {
            minY = 0;
        }

        return new Rect(minX, minY, maxX, maxY);
    }

    /**
     * Adds the pending offsets to the page's laid-out position before computing the shift range.
     */
    private Rect getViewBounds(View page) {
        int left = page.getLeft() + offsetX;
        int top = page.getTop() + offsetY;
        int right = page.getLeft() + offsetX + page.getMeasuredWidth();
        int bottom = page.getTop() + offsetY + page.getMeasuredHeight();
        return computeClampedRect(left, top, right, bottom);
    }

    private static int getEndCharacter(ReaderAnnotation highlightAnnotation) {
        return PdfElementTextCursor.getCharacter(highlightAnnotation.range.end);
    }

    private void notifySelectionEnd() {
        if (highlightListener != null && highlightNotified) {
            highlightListener.onSelectionEnd();
        }

        highlightNotified = false;
    }

    /**
     * Reuses the attached view or asks the adapter for one, passing a recycled view if any. A new
     * view is attached, measured and laid out at the origin until onLayout positions it.
     * canNavigateBy and the search path rely on this to create neighbours on demand.
     */
    private PdfPageView getOrCreatePageView(int pageIndex) {
        PdfPageView view = pageViews.get(pageIndex);
        if (view == null) {
            view = adapter.getView(pageIndex, getCached(), this);
            attachPageView(pageIndex, view);
            view.layout(0, 0, view.getWidth(), view.getHeight());
        }

        return view;
    }

    private static void setEndCharacter(ReaderAnnotation highlightAnnotation, int value) {
        PdfElementTextCursor.setCharacter(highlightAnnotation.range.end, value);
    }

    /**
     * Resets the page, reloads its annotations from the document by page number when both the page
     * and document exist, and rebuilds its highlight rects.
     */
    public void refreshPageView(PdfPageView page) {
        if (page != null) {
            page.resetPageState();
            PdfPage pdfPage = page.getPage();
            PdfDocument doc = getAdapter().getDecoder().getDocument();
            if (pdfPage != null && doc != null) {
                pdfPage.setAnnotations(doc.getAnnotationsOnPage(page.getPageNumber()));
            }

            page.refreshHighlightRects();
        }
    }

    private void resetAllPageViews() {
        for(int i = 0; i < pageViews.size(); ++i) {
            int key = pageViews.keyAt(i);
            PdfPageView page = pageViews.get(key);
            page.resetPageState();
        }

    }

    /**
     * Clamps the target to 1..5 and works with the ratio of the new scale to the old. The focus
     * point is measured from the page origin, including the pending offset, and the offset moves
     * by origin * (1 - ratio) so the content under the focus stays put. For example, at ratio 2
     * with the focus 300 px from the page's left, offsetX drops by 300.
     */
    private void zoomAtFocus(float targetScale, float focusX, float focusY) {
        float oldScale = this.getScale();
        this.setScale(Math.min(Math.max(targetScale, 1.0F), 5.0F));
        float newScale = this.getScale() / oldScale;
        PdfPageView v = this.pageViews.get(this.currentViewIndex);
        if (v != null) {
            int originX = (int)focusX;
            originX -= v.getLeft() + this.offsetX;
            int originY = (int)focusY;
            originY -= v.getTop() + this.offsetY;
            this.offsetX = (int)((float)this.offsetX + ((float) originX - (float)originX * newScale));
            this.offsetY = (int)((float)this.offsetY + ((float) originY - newScale * (float) originY));
            this.requestLayout();
        }

    }

    private static int getEndPage(ReaderAnnotation highlightAnnotation) {
        return PdfElementTextCursor.getPage(highlightAnnotation.range.end);
    }

    /**
     * Passed to the text retriever as a lookup of attached page views.
     */
    private PdfPageView findPageView(int position) {
        return pageViews.get(position);
    }

    /**
     * Uses wrap-content params (-2) when the view has none, and adds it at child index 0 without
     * requesting a layout. It then registers and measures the view immediately so onLayout can use
     * its size.
     */
    private void attachPageView(int pageIndex, PdfPageView view) {
        LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LayoutParams(-2, -2);
        }

        addViewInLayout(view, 0, params, true);
        pageViews.append(pageIndex, view);
        measurePageView(view);
    }

    /**
     * Resets page and character to -1 and touchRect to -1 coordinates, so a miss reads as no
     * character. The page is chosen by y alone. The character's rect is shifted by the page's left
     * and top into this view's coordinates.
     */
    private void setUpTouchPointFromEvent(MotionEvent e) {
        touchPoint.setFromEvent(e);
        touchPoint.page = -1;
        touchPoint.character = -1;
        touchRect.set(-1, -1, -1, -1);
        touchedPageView = getPageViewAt(touchPoint.y);
        if (touchedPageView != null) {
            touchPoint.page = touchedPageView.getPageNumber();
            touchPoint.character = touchedPageView.getCharIndexAt(touchPoint);
            if (touchPoint.character >= 0) {
                touchedPageView.getTextRectInto(touchRect, touchPoint.character);
                touchRect.offset(touchedPageView.getLeft(), touchedPageView.getTop());
            }
        }

    }

    /**
     * Both detectors share one MiddleListener so scale events and gestures reach the same
     * forwarding object. setWillNotDraw(false) lets onDraw run for the pins.
     */
    private void init(Context context) {
        startPinDrawable = ContextCompat.getDrawable(context, R.drawable.rm_pin_end);
        endPinDrawable = ContextCompat.getDrawable(context, R.drawable.rm_pin_end);

        MiddleListener gestureListenerImplementation = new MiddleListener();
        gestureDetector = new ExtendedGestureDetector(context, gestureListenerImplementation);

        scaleDetector = new ScaleGestureDetector(context, gestureListenerImplementation);

        scroller = new Scroller(context);
        lastPagePosition = new Point(0, 0);
        setWillNotDraw(false);
        setBackgroundResource(R.color.reader_empty);
    }

    /**
     * Created per adapter because it holds that adapter's decoder; it reads text from attached
     * pages through findPageView.
     */
    private void createTextRetriever() {
        textRetriever = new PdfHighlightTextRetriever(getContext(), adapter.getDecoder(), this::findPageView);
    }

    private static void setEndPage(ReaderAnnotation highlightAnnotation, int value) {
        PdfElementTextCursor.setPage(highlightAnnotation.range.end, value);
    }

    /**
     * Away from page 0 and outside search-result scrolling, this defers to scrollToPageCentered.
     * Otherwise it animates, over 400 ms, the smallest shift that brings the page within its
     * allowed range.
     */
    private void scrollToPage(PdfPageView page) {
        if (this.currentViewIndex != 0 && !this.scrollToSearchResult) {
            this.scrollToPageCentered(page);
        } else {
            Rect bounds = this.getViewBounds(page);
            Point d = this.getClampedOffset(bounds);
            if (d.x != 0 || d.y != 0) {
                this.lastScrollX = this.lastScrollY = 0;
                this.scroller.startScroll(0, 0, d.x, d.y, 400);
                this.postScrollRunnable();
            }
        }

    }

    /**
     * deltaY starts as the index gap times the page height plus a single 20 px gap. For example,
     * current index 5, page 4 and height 1500 give 1520. Later steps override it in order: the
     * search hit position, the last-page case, and the first or last page gaps. The last
     * applicable step wins.
     */
    private void scrollToPageCentered(PdfPageView page) {
        int deltaY = page.getHeight() * (currentViewIndex - page.pageNumber);
        deltaY += (int) Math.signum(deltaY) * 20;
        Rect bounds = getViewBounds(page);
        int top = bounds.top;
        int dX = Math.min(Math.max(0, bounds.left), bounds.right);
        // A page flagged for a search hit scrolls to the point of that hit; page 0 instead aligns
        // its top with the view top. The flag is consumed here.
        if (page.isScrollToSearchBox() && page.getPage() != null && page.getPage().getCurrentHit() != -1) {
            Point point = page.getScrollYToShowSearchText();
            if (page.pageNumber == 0) {
                deltaY = -page.getTop();
            } else {
                deltaY = point.y;
                dX = point.x;
            }

            page.setScrollToSearchBox(false);
        }

        // On the last page, once its top is above the view top (bounds.bottom = -top > 0), the
        // scroll is replaced by the range height when minY is 0, or by minY when it is positive.
        if (currentViewIndex == getAdapter().getCount() - 1 && bounds.bottom > 0) {
            if (top == 0) {
                deltaY = bounds.height();
            } else if (top > 0) {
                deltaY = top;
            }
        }

        // Closes a gap above the first page or below the last page. For example, a last page
        // ending at 1800 in a 2000-pixel view moves down by 200.
        if (page.pageNumber == 0 && page.getTop() > 0) {
            deltaY = -page.getTop();
        } else if (page.pageNumber == this.getAdapter().getCount() - 1 && page.getBottom() < this.getHeight()) {
            deltaY = this.getHeight() - page.getBottom();
        }

        if (dX != 0 || deltaY != 0) {
            lastScrollY = 0;
            lastScrollX = 0;
            scroller.startScroll(0, 0, dX, deltaY, 400);
            postScrollRunnable();
        }

    }

    private static int getStartCharacter(ReaderAnnotation highlightAnnotation) {
        return PdfElementTextCursor.getCharacter(highlightAnnotation.range.start);
    }

    protected void invalidatePageViews() {
        for(int i = 0; i < pageViews.size(); ++i) {
            PdfPageView pageView = pageViews.valueAt(i);
            pageView.invalidate();
        }

    }

    /**
     * Ignored while a search is running or when query is null. Repeating the same query first
     * steps to the next hit on the current page, then into the neighbour page in that direction
     * through canNavigateBy. Only after both fail does it start a background search from the
     * following page. A new query is searched from the current page. The switch handles direction
     * -1 and 1.
     */
    public void searchText(String query, int direction) {
        if (searchIdle && query != null) {
            if (searchTask != null) {
                searchTask.cancel(true);
                this.searchTask = null;
            }

            searchIdle = false;
            searchDirection = direction;
            adapter.getDecoder().setSearchEnabled(true);
            int startIndex = currentViewIndex;
            if (query.equals(this.searchQuery)) {
                if (searchCurrentPageForDirection(direction)) {
                    if (this.searchProcessListener != null) {
                        setSearchPosition(getPageView(this.currentViewIndex), direction);
                    }

                    showSearchBox();
                    requestLayout();
                    searchIdle = true;
                    return;
                }

                if (canNavigateBy(direction)) {
                    switch (direction) {
                        case -1:
                            retreatSearchResult();
                            scrollToPreviousPage();
                            break;
                        case 1:
                            advanceSearchResult();
                            this.scrollToNextPage();
                    }

                    // Moves the index directly, so the page-change listener is not told here;
                    // notifiedPageIndex was already set by the advance or retreat call.
                    currentViewIndex += direction;
                    requestLayout();
                    searchIdle = true;
                    return;
                }

                // The current page's hits are used up, so the background search starts one page
                // further along.
                startIndex += direction;
            } else {
                this.searchQuery = query;
            }

            this.searchTask = new SearchTask(query, startIndex);
            this.searchTask.execute(new Integer[]{direction});
        }

    }

    public boolean isHighlightModeEnabled() {
        return highlightModeEnabled;
    }

    public void cancelSearch() {
        adapter.getDecoder().cancelSearch();
    }

    public void scrollToNextPage() {
        PdfPageView v = pageViews.get(currentViewIndex + 1);
        if (v != null) {
            scrollToPage(v);
        }

    }

    public void scrollToPreviousPage() {
        PdfPageView v = pageViews.get(currentViewIndex - 1);
        if (v != null) {
            scrollToPage(v);
        }

    }

    /**
     * Clears the current hit on every page except notifiedPageIndex. On that page, the first
     * layout after a background search finds it selects a hit in searchDirection, once.
     */
    public void applySearchToPage(PdfPageView view) {
        PdfPage pdfPage = view.getPage();
        if (pdfPage != null) {
            if (view.getPageNumber() != notifiedPageIndex) {
                view.getPage().setCurrentHit(-1);
            } else if (view.getPage().getCurrentHit() == -1 && hasPendingSearchResult) {
                view.getPage().navigateHit(searchDirection);
                hasPendingSearchResult = false;
            }
        }

    }

    /**
     * Forgets the query so the next searchText starts a fresh background search, then tells the
     * search listener.
     */
    public void clearSearch() {
        clearSearchQuery();
        searchProcessListener.onSearchReset();
    }

    /**
     * Makes the next layout recompute both pin rects from the annotation.
     */
    public void markHighlightBoundsDirty() {
        if (gestureListener == highlightMode) {
            highlightMode.startBoundsDirty = true;
            highlightMode.endBoundsDirty = true;
        }

        requestLayout();
    }

    public PdfPageView getPageView(int position) {
        return pageViews.get(position);
    }

    /**
     * In highlight mode, removes the annotation being edited from the document. It then reloads
     * every attached page's annotations and highlight rects, redraws and relays out. Every
     * anchored layout ends by calling this.
     */
    public void commitHighlightAnnotation() {
        int N = pageViews.size();
        if (gestureListener == highlightMode) {
            PdfPageAdapter adapter = getAdapter();
            if (adapter != null) {
                Decoder decoder = adapter.getDecoder();
                if (decoder != null) {
                    PdfDocument doc = decoder.getDocument();
                    if (doc != null) {
                        if (highlightMode != null) {
                            doc.removeAnnotation(highlightMode.annotation);
                        }
                    }
                }
            }
        }

        for(int i = 0; i < N; ++i) {
            int key = pageViews.keyAt(i);
            PdfPageView v = pageViews.get(key);
            refreshPageView(v);
        }

        invalidatePageViews();
        requestLayout();
    }

    /**
     * Hands deletion to the app's annotation listener; the document is not touched here.
     */
    public void deleteHighlightAnnotation() {
        if (highlightMode != null && highlightMode.annotation != null) {
            if (annotationListener != null) {
                annotationListener.deleteAnnotation(this.getContext(), highlightMode.annotation);
            }
        }

    }

    /**
     * The first measure with spec 0 (unspecified) gets the page's natural size. The second fits
     * that size to this view's width times the zoom. For example, natural 600x800, view width 1200
     * and scale 1.5 give 1800x2400.
     */
    public void measurePageView(PdfPageView pageView) {
        pageView.measure(0, 0);
        float scaleFactor = (float)this.getWidth() / (float)pageView.getMeasuredWidth();
        pageView.measure(MeasureSpec.makeMeasureSpec((int)((float)pageView.getMeasuredWidth() * scaleFactor * this.scale), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)((float)pageView.getMeasuredHeight() * scaleFactor * this.scale), MeasureSpec.EXACTLY));
        pageView.setViewSize(this.getMeasuredWidth(), this.getMeasuredHeight());
    }

    /**
     * Also sets usePercentOffset so the next full layout places the page from the saved
     * percentages.
     */
    public void notifyPageChanged() {
        notifiedPageIndex = currentViewIndex;
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(currentViewIndex);
        }

        usePercentOffset = true;
    }

    /**
     * The pins are drawn after the child pages so they appear above the page content.
     */
    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        super.dispatchDraw(canvas);
        if (highlightModeEnabled) {
            highlightMode.drawHandles(canvas);
        }
    }

    public void postScrollRunnable() {
        post(scrollRunnable);
    }

    /**
     * Checks the target index against the document's page count; creating and attaching the
     * neighbour page view is a side effect.
     */
    public boolean canNavigateBy(int direction) {
        int nextPageIndex = currentViewIndex + direction;
        if (nextPageIndex >= 0 && nextPageIndex < adapter.getDecoder().getDocument().getPageCount()) {
            PdfPageView v = getOrCreatePageView(nextPageIndex);
            return v.canNavigateHit(direction);
        } else {
            return false;
        }
    }

    /**
     * Acts only when both ends of the range have a page (not -1). The text arrives through the
     * retriever's subscription and is stored by updateHighlightText.
     */
    public void fetchHighlightText() {
        if (highlightMode == null) {
            return;
        }

        int startPage = getStartPage(highlightMode.annotation);
        int endPage = getEndPage(highlightMode.annotation);
        int startChar = getStartCharacter(highlightMode.annotation);
        int endChar = getEndCharacter(highlightMode.annotation);
        if (startPage >= 0 && endPage >= 0) {
            PdfHighlightRange highlightRange = new PdfHighlightRange(
                    new PdfHighlightCoordinate(startPage, startChar),
                    new PdfHighlightCoordinate(endPage, endChar)
            );

            textRetriever.retrieveText(highlightRange).subscribe(this::updateHighlightText);
        }

    }

    public PdfPageView getDisplayedView() {
        return pageViews.get(currentViewIndex);
    }

    public int getDisplayedViewIndex() {
        return currentViewIndex;
    }

    public int getPercentX() {
        return percentX;
    }

    public int getPercentY() {
        return percentY;
    }

    public float getScale() {
        return scale;
    }

    /**
     * The next layout of the current page scrolls to its search hit.
     */
    public void showSearchBox() {
        PdfPageView view = pageViews.get(currentViewIndex);
        view.setScrollToSearchBox(true);
        view.setCurrent(true);
    }

    /**
     * Moves the kept hit to the next page and selects its first hit forward. The next page must be
     * attached, which canNavigateBy ensures in searchText.
     */
    public void advanceSearchResult() {
        notifiedPageIndex = currentViewIndex + 1;
        PdfPageView page = pageViews.get(notifiedPageIndex);
        page.getPage().navigateHit(1);
        page.setScrollToSearchBox(true);
        page.setCurrent(true);
    }

    /**
     * Mirror of advanceSearchResult for the previous page, stepping backward.
     */
    public void retreatSearchResult() {
        notifiedPageIndex = currentViewIndex - 1;
        PdfPageView page = pageViews.get(notifiedPageIndex);
        page.setScrollToSearchBox(true);
        page.getPage().navigateHit(-1);
        page.setCurrent(true);
    }

    public boolean searchCurrentPageForDirection(int direction) {
        PdfPageView v = getOrCreatePageView(currentViewIndex);
        return v.canNavigateHit(direction);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gestureListener == highlightMode) {
            highlightMode.drawHandles(canvas);
        }

        super.onDraw(canvas);
    }

    /**
     * Positions the current page from the pending offsets or from a saved position, then stacks
     * its neighbours above and below it. It also refreshes link, search and highlight rects and,
     * on ordinary layouts, recommits the highlight state. Layout is where scroll offsets become
     * positions, so every scroll, fling and zoom ends here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        PdfPageView currentPage = pageViews.get(currentViewIndex);
        // The pin's width serves as the inset of visibleBounds.
        int startPadding = startPinDrawable.getIntrinsicWidth();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        visibleBounds.set(startPadding, startPadding, viewWidth - startPadding, viewHeight - startPadding);
        // A layout that is not a full relayout anchors on the existing pages; only such layouts
        // place pending annotations and recommit highlights.
        boolean anchoredRestore = !needsFullRelayout;
        if (!needsFullRelayout) {
            if (currentPage != null) {
                Point offset = getCenteredOffset(currentPage);
                // Bottom edge after the pending offset, plus a 10 px margin. If it has risen above
                // mid-height, the next page becomes current. For example, height 2000, top -1500,
                // page height 2400 and offsetY -20 give 890, which is below 1000, so the index
                // advances.
                int pageEdge = currentPage.getTop() + currentPage.getMeasuredHeight() + offset.y + 10 + offsetY;
                if (pageEdge < viewHeight / 2 && currentViewIndex + 1 < adapter.getCount()) {
                    setCurrentViewIndex(currentViewIndex + 1);
                }

                // Top edge minus the margin: once it sinks to mid-height or below, the previous
                // page becomes current.
                pageEdge = currentPage.getTop() - offset.y - 10 + offsetY;
                if (pageEdge >= viewHeight / 2 && currentViewIndex > 0) {
                    setCurrentViewIndex(currentViewIndex - 1);
                }
            }

            // Iterates backward because entries are removed while walking the keys.
            for(int i = pageViews.size() - 1; i >= 0; --i) {
                int key = pageViews.keyAt(i);
                if (key < currentViewIndex - 1 || key > currentViewIndex + 1) {
                    recyclePageView(pageViews.get(key));
                    pageViews.remove(key);
                }
            }
        } else {
            // Full relayout: offsets are dropped and every page view is recycled, so all pages are
            // rebuilt from the adapter at the current index. A scroll still running (goToPage
            // starts one towards the page it goes to) would move the rebuilt pages on past it.
            needsFullRelayout = false;
            scroller.forceFinished(true);
            this.offsetX = this.offsetY = 0;

            for(int i = 0; i < pageViews.size(); ++i) {
                recyclePageView(pageViews.valueAt(i));
            }

            pageViews.clear();
            postScrollRunnable();
            needsRestorePosition = true;
        }

        // True after a full relayout or after the index moved beyond the attached neighbours; the
        // page then has no position of its own to keep.
        boolean fullLayout = pageViews.get(currentViewIndex) == null;
        currentPage = getOrCreatePageView(currentViewIndex);
        Point offset = getCenteredOffset(currentPage);
        int left;
        int top;
        if (fullLayout) {
            // Placement order: saved percentages first, then the restored position after a full
            // relayout, otherwise centred.
            if (usePercentOffset) {
                left = percentX * viewWidth / 100;
                top = percentY * viewHeight / 100;
                usePercentOffset = false;
            } else if (needsRestorePosition) {
                // Rescales the last position by the width change. For example, last width 1000 at
                // (-200, -3000) and new width 1500 give (-300, -4500).
                float defaultScaleFactor = (float)currentPage.getMeasuredWidth() / (float)lastPageWidth;
                left = (int)((float)lastPagePosition.x * defaultScaleFactor);
                top = (int)((float)lastPagePosition.y * defaultScaleFactor);
            } else {
                left = offset.x;
                top = offset.y;
            }
        } else {
            left = currentPage.getLeft() + offsetX;
            top = currentPage.getTop() + offsetY;
        }

        // The offsets are consumed by this layout.
        this.offsetX = this.offsetY = 0;
        if (pendingAnnotationPlacement && currentPage.getPageNumber() == pendingAnnotationPage && !currentPage.hasNoPage() && anchoredRestore) {
            Point annotationPosition = currentPage.getTextPoint(pendingAnnotationCharacter);
            if (annotationPosition != null && currentPage.pageNumber != 0) {
                top = -annotationPosition.y;
                left = -annotationPosition.x;
            }

            pendingAnnotationPlacement = false;
            pendingAnnotationPage = -1;
            pendingAnnotationCharacter = -1;
        }

        int right = currentPage.getMeasuredWidth() + left;
        int bottom = currentPage.getMeasuredHeight() + top;
        // Horizontally clamps a page that fits the width or has an edge inside the view, so it
        // stays centred or covering. Vertical position is not clamped here.
        if (currentPage.getMeasuredWidth() <= viewWidth || left > 0 || right < viewWidth) {
            Rect scrollBounds = computeClampedRect(left, top, right, bottom);
            int dX = getClampedOffset(scrollBounds).x;
            left += dX;
            right += dX;
        }

        // Integer percentages: left -270 in a 1080-pixel view gives -25.
        percentX = viewWidth == 0 ? 0 : left * 100 / viewWidth;
        percentY = viewHeight == 0 ? 0 : top * 100 / viewHeight;
        currentPage.layout(left, top, right, bottom);
        currentPage.setCurrent(true);
        currentPage.refreshLinkRects();
        currentPage.refreshHighlightRects();
        applySearchToPage(currentPage);
        if (scrollToSearchResult && !currentPage.hasNoPage()) {
            currentPage.setScrollToSearchBox(true);
            scrollToSearchResult = false;
        }

        // The first page has drifted down from the top with no finger down and no animation, so it
        // springs back.
        if (currentViewIndex == 0 && top > 0 && !touchDown && scroller.isFinished()) {
            scrollToPageCentered(currentPage);
        }

        if (currentPage.isScrollToSearchBox()) {
            scrollToPageCentered(currentPage);
            currentPage.setScrollToSearchBox(false);
        }

        // Recorded for the restore path of the next full relayout.
        needsRestorePosition = false;
        lastPagePosition.set(left, top);
        lastPageWidth = currentPage.getMeasuredWidth();
        // Neighbours are centred on the current page's horizontal centre with a 20 px gap above
        // and below.
        if (currentViewIndex > 0) {
            PdfPageView previousPage = getOrCreatePageView(currentViewIndex - 1);
            applySearchToPage(previousPage);
            int newLeft = (left + right - previousPage.getMeasuredWidth()) / 2;
            int newTop = top - previousPage.getMeasuredHeight() - 20;
            int newRight = (left + right + previousPage.getMeasuredWidth()) / 2;
            int newBottom = top - 20;
            previousPage.layout(newLeft, newTop, newRight, newBottom);
            previousPage.setCurrent(false);
            previousPage.refreshLinkRects();
            previousPage.refreshSearchRects();
            previousPage.refreshHighlightRects();
        }

        if (currentViewIndex + 1 < adapter.getCount()) {
            PdfPageView nextPage = getOrCreatePageView(currentViewIndex + 1);
            applySearchToPage(nextPage);
            nextPage.layout((left + right - nextPage.getMeasuredWidth()) / 2, bottom + 20,
                    (left + right + nextPage.getMeasuredWidth()) / 2, bottom + nextPage.getMeasuredHeight() + 20);
            nextPage.setCurrent(false);
            nextPage.refreshLinkRects();
            nextPage.refreshSearchRects();
            nextPage.refreshHighlightRects();
        }

        // While editing, the start and end pages rebuild their edit rects, and after a pinch the
        // pin points are resynced.
        if (highlightMode == gestureListener && highlightMode.annotation != null) {
            PdfPageView startPage = getPageView(getStartPage(highlightMode.annotation));
            if (startPage != null) {
                startPage.refreshEditRects();
            }

            PdfPageView endPage = getPageView(getEndPage(highlightMode.annotation));
            if (endPage != null) {
                endPage.refreshEditRects();
            }

            if (pendingHighlightRefresh) {
                highlightMode.syncPointsFromAnnotation();
                pendingHighlightRefresh = false;
            }
        }

        // A full relayout skips these; the rebuilt pages load their state on the next anchored
        // layout.
        if (anchoredRestore) {
            commitHighlightAnnotation();
            refreshHighlightViews();
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Every attached page is remeasured so a scale change takes effect on the next layout.
        super.onMeasure(widthSpec, heightSpec);
        int N = getChildCount();

        for(int i = 0; i < N; ++i) {
            PdfPageView pageView = (PdfPageView)this.getChildAt(i);
            measurePageView(pageView);
        }

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restores the page and percentages only; onLayout uses the percentages once
        // usePercentOffset is set.
        if (state instanceof SavedState) {
            PdfReaderView.SavedState savedState = (PdfReaderView.SavedState)state;
            super.onRestoreInstanceState(savedState.getSuperState());
            currentViewIndex = savedState.page;
            percentX = savedState.percentX;
            percentY = savedState.percentY;
            Logs.lifecycleLog.logf("PdfReaderView.onSaveInstanceState() [page: %d]", currentViewIndex);
        } else {
            Logs.lifecycleLog.log("PdfReaderView.onRestoreInstanceState() [wrong state]");
            super.onRestoreInstanceState(state);
        }

    }

    @Override
    public Parcelable onSaveInstanceState() {
        Logs.lifecycleLog.logf("PdfReaderView.onSaveInstanceState() [page: %d]", currentViewIndex);
        Parcelable superState = super.onSaveInstanceState();
        PdfReaderView.SavedState state = new PdfReaderView.SavedState(superState);
        state.page = currentViewIndex;
        state.percentX = percentX;
        state.percentY = percentY;
        return state;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent e) {
        // The scale detector sees every event; the gesture detector is skipped mid-pinch. On
        // finger up the pinch lock is released and the current page settles. The method always
        // returns true so the whole event stream arrives here.
        scaleDetector.onTouchEvent(e);
        if (!scaleInProgress) {
            gestureDetector.onTouchEvent(e);
        }

        int action = e.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                break;
            case MotionEvent.ACTION_UP:
                pinchZoomActive = false;
                touchDown = false;
                scrollToCurrentView();
                requestLayout();
        }

        return true;
    }

    /**
     * Zooms around the centre of the current page view's own size. In highlight mode both pins are
     * marked for recompute.
     */
    public void zoomToCenter(float newScale) {
        View view = pageViews.get(currentViewIndex);
        if (gestureListener == highlightMode) {
            highlightMode.startBoundsDirty = true;
            highlightMode.endBoundsDirty = true;
        }

        if (view != null) {
            zoomAtFocus(newScale, (float) (view.getWidth() / 2), (float) (view.getHeight() / 2));
        }

    }

    /**
     * Unlike onRestoreInstanceState, this notifies the page listener and enables percent placement
     * for the next full layout.
     */
    public void restorePosition(int position, int percentX, int percentY) {
        currentViewIndex = position;
        notifiedPageIndex = position;
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(position);
        }

        this.percentX = percentX;
        this.percentY = percentY;
        usePercentOffset = true;
    }

    public void setAnnotationListener(AppAnnotationListener listener) {
        annotationListener = listener;
    }

    /**
     * Updates the index and the kept search page and notifies the listener; no layout is
     * requested.
     */
    public void setCurrentViewIndex(int index) {
        currentViewIndex = index;
        notifiedPageIndex = index;
        if (pageChangeListener != null) {
            pageChangeListener.onPageChanged(index);
        }

    }

    /**
     * The full relayout rebuilds every page view with the new mode.
     */
    public void setDayNightMode(DayNightMode dayNightMode) {
        if (adapter != null) {
            adapter.setDayNightMode(dayNightMode);
        }

        needsFullRelayout = true;
        requestLayout();
    }

    public void setHighlightListener(PdfReaderView.HighlightListener highlightListener) {
        this.highlightListener = highlightListener;
    }

    /**
     * The listener hears only actual changes. Enabling always installs a fresh HighlightMode with
     * an empty selection. Disabling restores the reading listener, resets pages, reloads
     * annotations from the document and refreshes.
     */
    public void setHighlightMode(boolean enabled) {
        if (highlightModeEnabled != enabled) {
            if (enabled) {
                notifyHighlightModeEnabled();
            } else {
                notifyHighlightModeDisabled();
            }
        }

        highlightModeEnabled = enabled;
        if (highlightModeEnabled) {
            gestureListener = highlightMode = new PdfReaderView.HighlightMode();
        } else {
            gestureListener = new BaseGestureListenerImplementation();
            resetAllPageViews();
            PdfPageAdapter adapter = getAdapter();
            if (adapter != null) {
                Decoder decoder = adapter.getDecoder();
                if (decoder != null) {
                    PdfDocument doc = decoder.getDocument();
                    if (doc != null) {
                        doc.reloadAnnotations(getContext());
                    }
                }
            }

            commitHighlightAnnotation();
            this.invalidate();
        }

    }

    public void setLinkListener(PdfReaderView.OnLinkClickedListener listener) {
        linkListener = listener;
    }

    public void setOnUpdateListener(PdfReaderView.OnPdfPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setScale(float scale) {
        this.scale = Math.min(Math.max(scale, 1.0F), 5.0F);
    }

    public void setSearchProcessListener(PdfReaderView.SearchProcessListener searchProcessListener) {
        this.searchProcessListener = searchProcessListener;
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");
    }

    /**
     * Out-of-range pages are ignored. scrollToCurrentView runs against a still-attached view
     * before the full relayout rebuilds the pages around the destination.
     */
    public void goToPage(int destinationPage, boolean scrollToSearchResult) {
        if (destinationPage >= 0 && destinationPage < adapter.getCount()) {
            setCurrentViewIndex(destinationPage);
            needsFullRelayout = true;
            this.scrollToSearchResult = scrollToSearchResult;
            this.scrollToCurrentView();
            this.requestLayout();
        }
    }

    public void refreshAfterConfigChange(Configuration newConfig) {
        goToPage(currentViewIndex, false);
    }

    /**
     * Selects the next hit in the given direction on that page's PdfPage, which must be loaded.
     */
    public void setSearchPosition(PdfPageView page, int searchDirection) {
        page.getPage().navigateHit(searchDirection);
    }

    @Override
    public PdfPageAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(PdfPageAdapter adapter) {
        // The text retriever is rebuilt for the new decoder, and all attached views are dropped
        // without an extra layout pass.
        this.adapter = adapter;
        createTextRetriever();
        pageViews.clear();
        // Recycled views keep the decoder of the adapter that made them.
        recycledViews.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    public interface OnPdfPageChangeListener {
        void onPageChanged(int index);
    }

    public interface OnLinkClickedListener {
        void onLinkClicked(PdfLink link);
    }

    /**
     * SearchTask calls onStart and the first onProgress, with the start page index, from
     * doInBackground; later onProgress calls carry the decoder's percent values.
     */
    public interface SearchProcessListener {
        void onSearchResultFound();

        void onSearchReset();

        void onError(int error);

        void onProgress(int currentPage);

        void onStart();

        void onStop();
    }

    public interface HighlightListener {
        void onHighlightModeDisabled();

        void onSelectionStart();

        void onSelectionEnd();

        void onHighlightModeEnabled();
    }

    /**
     * Gesture listener while highlighting; it owns the annotation being edited and the two pins.
     * startPoint and endPoint follow the finger, while orderedStart and orderedEnd keep the pin
     * anchors used to decide which pin a drag grabs.
     */
    private class HighlightMode implements BaseGestureListener {
        /**
         * Grab radius around a pin, one tenth of the smaller view side: 1080x1920 gives 108.
         */
        private int handleRadius;
        private PdfReaderView.PointOnPage startPoint;
        private PdfReaderView.PointOnPage endPoint;
        /**
         * swapPoint and swapPoint2 are scratch points for exchanging the two ends.
         */
        private PdfReaderView.PointOnPage swapPoint;
        private PdfReaderView.PointOnPage orderedStart;
        private PdfReaderView.PointOnPage orderedEnd;
        private PdfReaderView.PointOnPage swapPoint2;
        private ReaderAnnotation annotation;
        /**
         * Pins are drawn only after ensureStarted.
         */
        boolean started;
        private Rect startHandleBounds;
        private Rect endHandleBounds;
        /**
         * When set, the next pin layout recomputes that pin's rect and point from the annotation's
         * character.
         */
        private boolean startBoundsDirty;
        private boolean endBoundsDirty;
        /**
         * Page bounds when the pins were last computed; a width change signals a zoom.
         */
        private Rect previousBounds;
        /**
         * Lets a drag away from both pins start a new selection only once.
         */
        private boolean selectionStarted;
        private boolean startHandleVisible;
        private boolean endHandleVisible;

        private HighlightMode() {
            startPoint = new PdfReaderView.PointOnPage();
            endPoint = new PdfReaderView.PointOnPage();
            swapPoint = new PdfReaderView.PointOnPage();
            orderedStart = new PdfReaderView.PointOnPage();
            orderedEnd = new PdfReaderView.PointOnPage();
            swapPoint2 = new PdfReaderView.PointOnPage();
            started = false;
            handleRadius = Math.min(getHeight(), getWidth()) / 10;
            startHandleBounds = new Rect();
            endHandleBounds = new Rect();
            startBoundsDirty = false;
            endBoundsDirty = false;
            previousBounds = new Rect();
            selectionStarted = false;
            startHandleVisible = false;
            endHandleVisible = false;
            // A new highlight on the displayed page, with both range cursors at -1 until something
            // is selected.
            annotation = new ReaderAnnotation();
            annotation.type = ReaderAnnotation.Type.HIGHLIGHT;
            annotation.label = "";
            annotation.position = PdfPositionTextCursor.create(getDisplayedViewIndex());
            annotation.range = new RangeTextCursor(PdfElementTextCursor.create(-1, -1), PdfElementTextCursor.create(-1, -1));
            annotation.markCreated();
            // Replaces the outer view's touchRect with a new rect.
            touchRect = new Rect();
        }

        private double distanceTo(Point a, MotionEvent b) {
            int xDiff = a.x - (int)b.getX();
            int yDiff = a.y - (int)b.getY();
            return Math.sqrt(Math.pow((double)xDiff, 2.0D) + Math.pow((double)yDiff, 2.0D));
        }

        /**
         * Orders by page first, then by character: page 2 char 5 precedes page 3 char 0.
         */
        private int comparePoints(PdfReaderView.PointOnPage p1, PdfReaderView.PointOnPage p2) {
            int result;
            if (p1.page == p2.page) {
                if (p1.character < p2.character) {
                    result = -1;
                } else if (p1.character > p2.character) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else if (p1.page < p2.page) {
                result = -1;
            } else {
                result = 1;
            }

            return result;
        }

        /**
         * The annotation's end moves only when the page under the point is the point's page and
         * the point is on a character; otherwise the range keeps its end.
         */
        private void updateEndHandle() {
            PdfPageView v = getPageViewAt(endPoint.y);
            if (v != null && endPoint.page == v.pageNumber && endPoint.character != -1) {
                setEndPage(highlightMode.annotation, endPoint.page);
                setEndCharacter(highlightMode.annotation, endPoint.character);
            }

        }

        /**
         * The character's rect, shifted one character width to the right and into this view's
         * coordinates.
         */
        private void computeEndHandleRect(PdfPageView pageView, int charIndex) {
            pageView.getTextRectInto(endHandleBounds, charIndex);
            endHandleBounds.offset(endHandleBounds.width(), 0);
            endHandleBounds.offset(pageView.getLeft(), pageView.getTop());
        }

        /**
         * Collapses the range to the single touched character; start and end notifications fire
         * back to back.
         */
        private void startSelectionAt(PdfReaderView.PointOnPage p) {
            PdfElementTextCursor.setPage(annotation.range.start, p.page);
            PdfElementTextCursor.setPage(annotation.range.end, p.page);
            PdfElementTextCursor.setCharacter(annotation.range.start, p.character);
            PdfElementTextCursor.setCharacter(annotation.range.end, p.character);
            notifySelectionStart();
            notifySelectionEnd();
        }

        private boolean isNearPoint(PdfReaderView.PointOnPage p, MotionEvent e) {
            return distanceTo(p, e) < (double)handleRadius;
        }

        private void updateStartHandle() {
            PdfPageView v = getPageViewAt(startPoint.y);
            if (v != null && startPoint.page == v.pageNumber && startPoint.character != -1) {
                setStartPage(highlightMode.annotation, startPoint.page);
                setStartCharacter(highlightMode.annotation, startPoint.character);
            }

        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * Orders the points so the start precedes the end, then marks both pins for recompute.
         */
        @Override
        public boolean onGestureEnd(MotionEvent e1, MotionEvent e2) {
            if (comparePoints(startPoint, endPoint) == 1) {
                orderedStart.copyFrom(endPoint);
                orderedEnd.copyFrom(startPoint);
            } else {
                orderedStart.copyFrom(startPoint);
                orderedEnd.copyFrom(endPoint);
            }

            startPoint.copyFrom(orderedStart);
            endPoint.copyFrom(orderedEnd);
            notifySelectionEnd();
            startBoundsDirty = true;
            endBoundsDirty = true;
            requestLayout();
            return true;
        }

        @Override
        public boolean onDragStart(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        @Override
        public boolean onDragMove(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        /**
         * When dirty, the end pin is derived from the end character. For example, with a 40 px pin
         * and a shifted rect of (500,300,520,340), endPoint becomes (480,320) and the rect becomes
         * (480,300,520,380). It is then moved so its top is endPoint.y - 80 + 60 = 300.
         */
        private void layoutEndHandle() {
            int handleWidth = startPinDrawable.getIntrinsicWidth();
            PdfPageView pageView = pageViews.get(getEndPage(annotation));
            if (pageView != null) {
                if (highlightMode.endBoundsDirty) {
                    computeEndHandleRect(pageView, getEndCharacter(highlightMode.annotation));
                    endPoint.setPosition(endHandleBounds.left - handleWidth / 2, endHandleBounds.bottom - handleWidth / 2, pageView.getPageNumber(), getEndCharacter(annotation));
                    orderedEnd.copyFrom(endPoint);
                    endHandleBounds.bottom += handleWidth;
                    endHandleBounds.left = endHandleBounds.right - handleWidth;
                }

                endHandleBounds.offsetTo(endPoint.x, endPoint.y - endHandleBounds.height() + handleWidth * 3 / 2);
                endPinDrawable.setBounds(endHandleBounds);
            }

        }

        /**
         * When dirty, the start pin is derived from the start character. For example, with a 40 px
         * pin and a shifted rect of (460,300,480,340), startPoint becomes (500,300) and the rect
         * becomes (440,300,480,380). It is then moved to start at x 460, y 300.
         */
        private void layoutStartHandle() {
            PdfPageView pageView = pageViews.get(getStartPage(annotation));
            if (pageView != null) {
                int handleWidth = startPinDrawable.getIntrinsicWidth();
                if (highlightMode.startBoundsDirty) {
                    computeStartHandleRect(pageView, getStartCharacter(highlightMode.annotation));
                    startPoint.setPosition(startHandleBounds.right + handleWidth / 2, startHandleBounds.top, pageView.getPageNumber(), getStartCharacter(this.annotation));
                    orderedStart.copyFrom(startPoint);
                    startHandleBounds.bottom += handleWidth;
                    startHandleBounds.left = startHandleBounds.right - handleWidth;
                }

                startHandleBounds.offsetTo(startPoint.x - handleWidth, startPoint.y);
                startPinDrawable.setBounds(startHandleBounds);
            }

        }

        /**
         * The character's rect, shifted one character width to the left and into this view's
         * coordinates.
         */
        private void computeStartHandleRect(PdfPageView pageView, int charIndex) {
            pageView.getTextRectInto(startHandleBounds, charIndex);
            startHandleBounds.offset(-startHandleBounds.width(), 0);
            startHandleBounds.offset(pageView.getLeft(), pageView.getTop());
        }

        /**
         * After a pinch, takes the points' pages from the annotation and their positions from the
         * pin rects' corners; characters are left unchanged.
         */
        public void syncPointsFromAnnotation() {
            if (annotation != null) {
                startPoint.page = getStartPage(annotation);
                endPoint.page = getEndPage(annotation);
            }

            startPoint.set(startHandleBounds.left, startHandleBounds.top);
            endPoint.set(endHandleBounds.left, endHandleBounds.bottom);
        }

        public void drawHandles(Canvas canvas) {
            if (started) {
                if (startHandleVisible) {
                    startPinDrawable.draw(canvas);
                }

                if (endHandleVisible) {
                    endPinDrawable.draw(canvas);
                }
            }

        }

        /**
         * A drag counts only over a character whose rect lies inside visibleBounds. Near both
         * pins, the closer one moves; near one, that pin moves. Near neither, a new selection
         * starts at the finger once. If the ends cross they swap, and only the dragged pin is
         * marked dirty. The range is then written back and normalized. The drag is consumed
         * whenever the page is ready, even if ignored.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setUpTouchPointFromEvent(e2);
            if (touchedPageView != null && touchedPageView.isPageReady()) {
                if (touchPoint.character != -1 && visibleBounds.contains(touchRect)) {
                    boolean isStartTouch = isNearPoint(orderedStart, e1);
                    boolean isEndTouch = isNearPoint(orderedEnd, e1);
                    if (isStartTouch && isEndTouch) {
                        if (distanceTo(orderedStart, e1) > distanceTo(orderedEnd, e1)) {
                            endPoint.copyFrom(touchPoint);
                        } else {
                            startPoint.copyFrom(touchPoint);
                        }
                    } else if (isStartTouch) {
                        startPoint.copyFrom(touchPoint);
                        startPoint.page = touchPoint.page;
                    } else if (isEndTouch) {
                        endPoint.copyFrom(touchPoint);
                    } else if (!selectionStarted) {
                        startSelectionAt(touchPoint);
                        ensureStarted();
                        startPoint.copyFrom(touchPoint);
                        endPoint.copyFrom(touchPoint);
                        startBoundsDirty = true;
                        endBoundsDirty = true;
                        selectionStarted = true;
                    }

                    if (comparePoints(startPoint, endPoint) == 1) {
                        swapPoint.copyFrom(startPoint);
                        startPoint.copyFrom(endPoint);
                        endPoint.copyFrom(swapPoint);
                        swapPoint2.copyFrom(orderedStart);
                        orderedStart.copyFrom(orderedEnd);
                        orderedEnd.copyFrom(swapPoint2);
                        startBoundsDirty = isStartTouch;
                        endBoundsDirty = isEndTouch;
                    }

                    updateStartHandle();
                    updateEndHandle();
                    highlightMode.annotation.range.normalize();
                    notifySelectionStart();
                    requestLayout();
                }

                return true;
            } else {
                return false;
            }
        }

        /**
         * Starts a one-character selection at the tapped character and marks both pins for
         * recompute. It always returns false.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            setUpTouchPointFromEvent(e);
            if (!touchedPageView.isPageReady()) {
                return false;
            } else {
                if (touchPoint.character == -1 && !visibleBounds.contains(touchRect)) {
                    return false;
                } else {
                    startSelectionAt(touchPoint);
                    ensureStarted();
                    startBoundsDirty = true;
                    endBoundsDirty = true;
                    requestLayout();
                    return false;
                }
            }
        }

        /**
         * Called from a long press. An annotation under the touch point is taken out of the
         * document and edited with its range; otherwise a one-character selection starts at the
         * touch.
         */
        public void startHighlight() {
            this.ensureStarted();
            PdfDocument doc = getAdapter().getDecoder().getDocument();
            ReaderAnnotation existingAnnotation = doc.removeAnnotationAt(touchPoint.page, touchPoint.character);
            if (existingAnnotation != null) {
                annotation = existingAnnotation;
                orderedStart.page = getStartPage(existingAnnotation);
                orderedStart.character = getStartCharacter(existingAnnotation);
                orderedEnd.page = getEndPage(existingAnnotation);
                orderedEnd.character = getEndCharacter(existingAnnotation);
                startPoint.copyFrom(orderedStart);
                endPoint.copyFrom(orderedEnd);
            } else {
                startSelectionAt(touchPoint);
            }

            startBoundsDirty = true;
            endBoundsDirty = true;
            highlightMode.selectionStarted = true;
            requestLayout();
        }

        /**
         * Turns pin drawing on and notifies the highlight listener once per HighlightMode.
         */
        public void ensureStarted() {
            if (!started) {
                started = true;
                notifyHighlightModeEnabled();
            }

        }
    }

    /**
     * Fields are written and read in the same order: page, then percentX, then percentY.
     */
    protected static final class SavedState extends BaseSavedState {
        public static final Creator<PdfReaderView.SavedState> CREATOR = new Creator<PdfReaderView.SavedState>() {
            @Override
            public PdfReaderView.SavedState createFromParcel(Parcel in) {
                return new PdfReaderView.SavedState(in);
            }

            @Override
            public PdfReaderView.SavedState[] newArray(int size) {
                return new PdfReaderView.SavedState[size];
            }
        };
        private int page;
        private int percentX;
        private int percentY;

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(page);
            out.writeInt(percentX);
            out.writeInt(percentY);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            page = in.readInt();
            percentX = in.readInt();
            percentY = in.readInt();
        }
    }

    /**
     * A touch position in this view's pixels, plus the page index and character index under it; -1
     * means none.
     */
    public static class PointOnPage extends Point {
        public int page;
        public int character;

        public PointOnPage() {
        }

        public void setPosition(int x, int y, int page, int character) {
            this.set(x, y);
            this.page = page;
            this.character = character;
        }

        /**
         * Updates only x and y; page and character are left for the caller.
         */
        public void setFromEvent(MotionEvent e) {
            x = (int)e.getX();
            y = (int)e.getY();
        }

        public void copyFrom(PdfReaderView.PointOnPage p) {
            super.x = p.x;
            super.y = p.y;
            page = p.page;
            character = p.character;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%s %d %d", super.toString(), page, character);
        }
    }

    /**
     * Reading-mode gestures: scroll, fling, pinch zoom, link taps, and long press to start
     * highlighting.
     */
    private class BaseGestureListenerImplementation implements BaseGestureListener {
        private BaseGestureListenerImplementation() {
        }

        @Override
        public boolean onGestureEnd(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        @Override
        public boolean onDragStart(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        @Override
        public boolean onDragMove(MotionEvent e1, MotionEvent e2) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling or settle animation so the finger catches the page.
            scroller.forceFinished(true);
            return true;
        }

        /**
         * Ignored during a pinch. A horizontal fling (direction 1 with bounds.left >= 0, or 2 with
         * bounds.right <= 0) jumps to the attached neighbour page. Otherwise the scroller flings
         * within the page's shift range. It does so only when the fling has room in its direction
         * and the page is within 100 px of that range.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (pinchZoomActive) {
                return true;
            } else {
                PdfPageView v = pageViews.get(currentViewIndex);
                if (v != null) {
                    Rect bounds = getViewBounds(v);
                    int flingDirection = getFlingDirection(velocityX, velocityY);
                    PdfPageView w;
                    switch(flingDirection) {
                        case 1:
                            if (bounds.left >= 0) {
                                w = pageViews.get(currentViewIndex + 1);
                                if (w != null) {
                                    scrollToPage(w);
                                    return true;
                                }
                            }
                            break;
                        case 2:
                            if (bounds.right <= 0) {
                                w = pageViews.get(currentViewIndex - 1);
                                if (w != null) {
                                    scrollToPage(w);
                                    return true;
                                }
                            }
                    }

                    lastScrollX = lastScrollY = 0;
                    Rect expandedBounds = new Rect(bounds);
                    expandedBounds.inset(-100, -100);
                    if (isFlingAllowed(bounds, velocityX, velocityY) && expandedBounds.contains(0, 0)) {
                        scroller.fling(0, 0, (int) velocityX, (int) velocityY, bounds.left, bounds.right, bounds.top, bounds.bottom);
                        PdfReaderView.this.postScrollRunnable();
                    }
                }

                return true;
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            setUpTouchPointFromEvent(e);
            // Needs a ready page, no active search, and a touched character. It then enters
            // highlight mode, starts editing at the touch and reports a long click.
            if (touchedPageView != null && touchedPageView.isPageReady() && !adapter.getDecoder().isSearchEnabled() && (touchPoint.character != -1 || visibleBounds.contains(touchRect))) {
                notifyHighlightModeEnabled();
                setHighlightMode(true);
                highlightMode.startHighlight();
                PdfReaderView.this.performLongClick();
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float tempScale = scale * detector.getScaleFactor();
            zoomAtFocus(tempScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleInProgress = true;
            offsetY = offsetX = 0;
            pinchZoomActive = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        /**
         * distanceX and distanceY are the previous position minus the current one, so subtracting
         * them makes the page follow the finger.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!pinchZoomActive) {
                offsetX = (int)((float)offsetX - distanceX);
                offsetY = (int)((float)offsetY - distanceY);
                requestLayout();
            }

            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * Checks the attached pages for a link under the tap; the first hit consumes the tap even
         * with no listener set.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int x = (int)e.getX();
            int y = (int)e.getY();

            for(int i = 0; i < pageViews.size(); ++i) {
                PdfPageView pageView = pageViews.valueAt(i);
                if (pageView != null) {
                    PdfLink link = pageView.getLinkAt(x, y);
                    if (link != null) {
                        if (linkListener != null) {
                            linkListener.onLinkClicked(link);
                        }

                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Registered with both detectors. Gestures are forwarded to the current gestureListener, so
     * switching modes needs no new detectors, while scaling is handled here for both modes.
     */
    private class MiddleListener implements BaseGestureListener {
        public boolean pinching;
        private SetScalingFalseTask scalingResetTask;

        private MiddleListener() {
        }

        @Override
        public boolean onGestureEnd(MotionEvent e1, MotionEvent e2) {
            return gestureListener.onGestureEnd(e1, e2);
        }

        @Override
        public boolean onDragStart(MotionEvent e1, MotionEvent e2) {
            return gestureListener.onDragStart(e1, e2);
        }

        @Override
        public boolean onDragMove(MotionEvent e1, MotionEvent e2) {
            return gestureListener.onDragMove(e1, e2);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return gestureListener.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return gestureListener.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press during a pinch is dropped.
            if (!pinching) {
                gestureListener.onLongPress(e);
            }

        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (gestureListener == highlightMode) {
                highlightMode.startBoundsDirty = true;
                highlightMode.endBoundsDirty = true;
            }

            // The detector's factor is relative to the previous event, so it multiplies the
            // current scale.
            float tempScale = scale * detector.getScaleFactor();
            zoomAtFocus(tempScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (scalingResetTask != null) {
                removeCallbacks(scalingResetTask);
            }

            pinching = true;
            scaleInProgress = true;
            // Pending offsets are cleared so only zoomAtFocus shifts them during the pinch.
            offsetY = offsetX = 0;
            pinchZoomActive = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // The next layout resyncs the pins after the zoom.
            pendingHighlightRefresh = true;
            scalingResetTask = new PdfReaderView.MiddleListener.SetScalingFalseTask();
            if (highlightMode == gestureListener) {
                highlightMode.startBoundsDirty = true;
                highlightMode.endBoundsDirty = true;
            }

            scaleInProgress = false;
            pinching = false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return gestureListener.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            gestureListener.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return gestureListener.onSingleTapUp(e);
        }

        private final class SetScalingFalseTask implements Runnable {
            @Override
            public void run() {
                scaleInProgress = false;
                pinching = false;
                scaleInProgress = false;
            }
        }
    }

    /**
     * Joins the scale and extended gesture listener interfaces so one object can serve both
     * detectors.
     */
    private interface BaseGestureListener extends ScaleGestureDetector.OnScaleGestureListener, ExtendedGestureDetector.ExtendedOnGestureListener {
    }

    /**
     * Runs one decoder search from startPageIndex. A found page is opened with goToPage and marked
     * so its first layout selects a hit; the decoder's stop event lets the next searchText
     * through.
     */
    private class SearchTask extends AsyncTask<Integer, Integer, Void> {

        private String searchQuery;
        private boolean hasResult;
        private boolean showSearchBox;
        private int startPageIndex;

        @Override
        protected Void doInBackground(Integer... params) {
            if (searchProcessListener != null) {
                searchProcessListener.onStart();
                searchProcessListener.onProgress(startPageIndex);
            }

            // The direction defaults to 1 when none is passed.
            int direction = params.length > 0 ? params[0] : 1;
            adapter.getDecoder().search(searchQuery, startPageIndex, direction, new Decoder.DecoderListener<Decoder.SearchResult>() {
                @Override
                public void onProgress(int percent) {
                    if (searchProcessListener != null) {
                        searchProcessListener.onProgress(percent);
                    }

                }

                @Override
                public void onStart() {
                }

                @Override
                public void onCompleted(Decoder.SearchResult result) {
                    if (result != null) {
                        // With hasPendingSearchResult, this makes applySearchToPage select a hit
                        // in searchDirection on the found page.
                        PdfReaderView.this.notifiedPageIndex = result.pageIndex;
                        goToPage(result.pageIndex, true);
                        if (searchProcessListener != null) {
                            searchProcessListener.onSearchResultFound();
                        }

                        hasPendingSearchResult = true;
                    }

                    searchTask = null;
                }

                @Override
                public void onError(int errorCode) {
                    // Every error code except CANCEL is reported, redraws the view and clears the task.
                    if (errorCode != Decoder.CANCEL) {
                        if (searchProcessListener != null) {
                            searchProcessListener.onError(errorCode);
                        }

                        invalidate();
                        searchTask = null;
                    }
                }

                @Override
                public void onStop() {
                    if (searchProcessListener != null) {
                        searchProcessListener.onStop();
                    }

                    // Lets the next searchText start.
                    searchIdle = true;
                }

                @Override
                public int getPriority() {
                    return Decoder.SEARCH_PRIORITY;
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Acts only when hasResult is set, and shows the search box only when showSearchBox is
            // also set.
            if (hasResult) {
                if (showSearchBox) {
                    showSearchBox();
                }

                requestLayout();
                invalidate();
            }

            super.onPostExecute(result);
        }

        private SearchTask(String query, int startIndex) {
            this.searchQuery = query;
            this.hasResult = false;
            this.showSearchBox = false;
            this.startPageIndex = startIndex;
        }
    }
}
