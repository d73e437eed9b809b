/*
 * Horizontal behaviour for pre-paginated books, where each spine item is a page view laid out side
 * by side with its neighbours. setSelection lays out the current page, centring it when it has no
 * width yet or a measure is pending, and places the previous and next pages to its left and right.
 * scrollTo clamps the position so the first and last spines stay centred and vertical scrolling
 * stays within a tall page. It then selects the neighbour the view centre has moved toward once it
 * is more than half a view width away. onPause smoothly recentres the current page.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import android.webkit.JavascriptInterface;

import com.evderio.ebookreader.readers.epub.engine.BaseJSInterface;
import com.evderio.ebookreader.readers.epub.utils.UtilsEpub;
import com.evderio.ebookreader.utils.UtilsMath;

import java8.util.Optional;

public class HorizontalPrepaginatedEpubBehavior extends HorizontalEpubBehavior {
    public HorizontalPrepaginatedEpubBehavior(EpubView2 view) {
        super(view);
    }

    @Override
    public void scrollTo(int x, int y) {
        EpubView2 view = getView();
        Optional<EpubPageView> current = view.getCurrentPageView();

        current.ifPresent(page -> applyPosition(x, view, y, page));
    }

    @Override
    public void goToSpine(int spineIndex) {
        EpubView2 view = getView();
        Optional<EpubPageView> currentPage = view.getCurrentPageView();

        currentPage.ifPresent(page -> scrollToX(view, spineIndex, page));
    }

    private static void centerPage(EpubView2 view, EpubPageView page) {
        int width = page.getMeasuredWidth();
        int scrollX = view.getScrollX();

        // offset is the side margin that centres the page. Example: view 1080, page 800 at left
        // 2000, scrollX 1500 give offset 140 and deltaX 360, ending at 1860 with the page on
        // screen at 140..940.
        int offset = (view.getWidth() - width) / 2;

        int start = scrollX;

        int deltaX = page.getLeft() - start - offset;
        int deltaY = 0;

        view.startSmoothScroll(start, view.getScrollY(), deltaX, deltaY);
    }

    @Override
    public void onPause() {
        EpubView2 view = getView();
        Optional<EpubPageView> page = view.getCurrentPageView();

        page.ifPresent(p -> centerPage(view, p));
    }

    private static void scrollToX(EpubView2 view, int x, EpubPageView targetPageView) {
        int scrollX = view.getScrollX();
        int scrollY = view.getScrollY();

        int deltaX = x;
        int deltaY = 0;

        view.startSmoothScroll(scrollX, scrollY, deltaX, deltaY);
    }

    private static final class PrepaginatedJSInterface extends BaseJSInterface {
        private final GenericEpub3WebView mWebView;

        public PrepaginatedJSInterface(GenericEpub3WebView webView) {
            mWebView = webView;
        }

        @JavascriptInterface
        public void getContentSize(String perspectiveWidth, String perspectiveHeight, String gridVerticalWidth, String gridHorizontalWidth) {
            // JavaScript interface methods run off the UI thread; post queues loadContent on the
            // view's thread.
            mWebView.post(mWebView::loadContent);
        }
    }

    protected static int clampPageLeft(int x, EpubView2 view, EpubPageView page) {
        int offset = (view.getWidth() - page.getWidth()) / 2;
        // Floored at 0 so a page wider than the view aligns to its left edge.
        offset = Math.max(0, offset);

        // Don't scroll before the centered position of the first spine
        if (view.getSpineIndex() == 0) {
            // Example: view 1080, page 800 at left 0 on the first spine gives offset 140, so x
            // cannot go below -140.
            x = Math.max(x, page.getLeft() - offset);
        }

        // Don't scroll past the centered position of the last spine
        if  (view.getSpineIndex() == view.getAdapter().getCount() - 1) {
            // In a one-spine book both clamps apply, pinning x to page.getLeft() - offset.
            x = Math.min(x, page.getLeft() - offset);
        }

        return x;
    }

    /**
     * Constrains the given Y position to the bounds of the given page.
     *
     * If the page is not taller than the view, 0 is returned.
     *
     * If the page is taller than the view, the view can scroll down to the bottom of the page.
     *
     * @param y The desired position.
     * @param view The epub view.
     * @param page The page the epub view is trying to display.
     *
     * @return The clamped Y point.
     */
    protected static int clampPageTop(int y, EpubView2 view, EpubPageView page) {
        int desiredMaxScroll = page.getHeight() - view.getHeight();

        if (desiredMaxScroll <= 0) {
            return 0;
        }

        // Example: a page 2400 tall at top 0 in an 1800 view allows 600 of scroll, so y 900
        // becomes 600.
        return UtilsMath.clamp(
                y,
                page.getTop(),
                page.getTop() + desiredMaxScroll);
    }

    private static void layoutPrevPage(int width, int left, int top, int bottom, EpubPageView page) {
        int pageWidth = page.getMeasuredWidth();

        // A narrower page starts one view width left of the current page's left edge; a wider one
        // ends exactly at that edge. Example: left 140, width 1080, page 800 lay out at
        // -940..-140.
        if (pageWidth < width) {
            int x = left - width;

            page.layout(x, top, x + pageWidth, bottom);
        } else {
            page.layout(left - pageWidth, top, left, bottom);
        }
    }

    private static void layoutNextPage(int width, int left, int top, int bottom, int right, EpubPageView page) {
        int contentWidth = page.getMeasuredWidth();

        // A narrower page starts one view width right of the current page's left edge, so left 140
        // and width 1080 give 1220; a wider one starts at the current page's right edge.
        if (contentWidth < width) {
            int x = left + width;

            page.layout(x, top, x + contentWidth, bottom);
        } else {
            page.layout(right, top, right + contentWidth, bottom);
        }
    }

    private void layoutAdjacentPages(int left, int top, int right, int bottom) {
        EpubView2 view = getView();

        // The view's measured width serves as the slot width for both neighbours.
        int pageWidth = view.getMeasuredWidth();

        Optional<EpubPageView> nextPage = view.getNextPageView();
        Optional<EpubPageView> previousPage = view.getPrevPageView();

        previousPage.ifPresent(page -> layoutPrevPage(pageWidth, left, top, bottom, page));
        nextPage.ifPresent(page -> layoutNextPage(pageWidth, left, top, bottom, right, page));
    }

    private static void updateSelection(int scrollX, int pageX, EpubView2 view, EpubPageView page) {
        // A refresh is scheduled on every call, even when the selection stays the same.
        page.scheduleWebViewRefresh();

        // Example: in a 1080 view, centres 600 apart exceed 540, so this page's spine is selected
        // and passed to broadcastIfNotSuppressed.
        if (Math.abs(scrollX - pageX) > view.getWidth() / 2) {
            int spineIndex = page.getSpineIndex();

            view.setSelection(spineIndex);
            view.broadcastIfNotSuppressed(spineIndex);
        }
    }

    @Override
    public void setSelection(int width, int height, int pageWidth, int pageHeight) {
        EpubView2 view = getView();
        int viewWidth = view.getMeasuredWidth();
        int viewHeight = view.getMeasuredHeight();

        Optional<EpubPageView> currentPageView = view.getCurrentPageView();

        // Only the current page is laid out here; its neighbours follow from its bounds in
        // layoutPage.
        currentPageView.ifPresent(page -> layoutPage(view, viewWidth, viewHeight, page));
    }

    private void layoutPage(EpubView2 view, int width, int height, EpubPageView page) {
        // Recentre when the page has never been laid out (width 0) or a measure is pending;
        // otherwise the page keeps its position.
        boolean reCenter = page.getWidth() == 0 || view.isMeasureRequested();

        int x, y;

        if (reCenter) {
            // Example: scrollX 2000, view 1080, page 800 give x 2140, centred in the visible area.
            x = view.getScrollX() + (width - page.getMeasuredWidth()) / 2;
            y = view.getScrollY() + (height - page.getMeasuredHeight()) / 2;
        } else {
            x = page.getLeft();
            y = page.getTop();
        }

        int pageWidth = page.getMeasuredWidth();
        int pageHeight = page.getMeasuredHeight();

        int contentWidth = pageWidth;
        int contentHeight = pageHeight;

        page.layout(x, y, x + contentWidth, y + contentHeight);
        layoutAdjacentPages(x, y, x + contentWidth, y + contentHeight);
    }

    @Override
    public Optional<BaseJSInterface> getJsInterface(GenericEpub3WebView view) {
        return Optional.of(new PrepaginatedJSInterface(view));
    }

    private void applyPosition(int x, EpubView2 view, int y, EpubPageView page) {
        x = clampPageLeft(x, view, page);
        y = clampPageTop(y, view, page);

        // Runs the base raw scroll with the clamped values.
        super.scrollTo(x, y);

        int viewCenter = UtilsEpub.getScrollCenterX(view);
        int pageCenter = UtilsEpub.getCenterX(page);

        if (viewCenter != pageCenter) {
            // The view centre lying right of the page centre picks the next page; lying left picks
            // the previous one.
            Optional<EpubPageView> adjacent = viewCenter > pageCenter ? view.getNextPageView() : view.getPrevPageView();
            adjacent.ifPresent(pageView -> updateSelection(viewCenter, pageCenter, view, pageView));
        }
    }
}
