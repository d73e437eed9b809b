/*
 * Pages reflowable EPUB spine items sideways: the current spine item is one page view, and the
 * previous and next items are laid out flush against its left and right edges. scrollTo is the
 * hub. It records each requested scrollX and clamps it to the book's ends. It then derives the
 * page number and spine percent from the current page's left edge, broadcasts page changes, and
 * corrects by the change in getCurrentOffset. onPause calls snapToPage, which measures how far the
 * view sits past a page boundary; computeSnapDistance then picks the distance to the same, next or
 * previous boundary from the scroll history and an orientation-based slop. currentPage,
 * lastScrollX and scrollHistory are the state shared between these calls.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.utils.UtilsEpub;
import com.evderio.ebookreader.utils.UtilsMath;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal paging behavior for reflowable EPUB content.
 */
class HorizontalReflowableEpubBehavior extends HorizontalEpubBehavior {

    /**
     * Page number within the current spine item last broadcast by scrollTo. onResume sets it to -1
     * so that the first scroll afterwards broadcasts even when it lands on page 0.
     */
    protected int currentPage;
    /**
     * Last getCurrentOffset value seen by scrollTo. It is reset to 0 when scrollX is 0
     * and on release.
     */
    private int lastScrollX = 0;
    /**
     * Every scrollX passed to scrollTo, oldest first. getScrollDirection compares only
     * the first and last entries, and the list is cleared when a snap or a page turn starts.
     */
    private final List<Integer> scrollHistory = new ArrayList<>();

    public HorizontalReflowableEpubBehavior(EpubView2 view) {
        super(view);
    }

    /**
     * Places the next spine item's page to start at the given left edge, using that page's
     * getPageScrollOffset as its width.
     */
    private static void layoutNextPage(EpubView2 epubView,
                                       int left, int top, int bottom,
                                       EpubPageView epubPageView) {
        int right = left + epubView.getPageScrollOffset(epubPageView);
        epubPageView.layout(left, top, right, bottom);
    }

    /**
     * Scrolls the current page to the given percent; posted to the view's message queue.
     *
     * @param percent percent of the spine, scaled by 10000
     */
    private void scrollToPercentDeferred(int percent) {
        scrollToSpinePercent(percent);
    }

    /**
     * Lays out the current page, then its neighbours around it. A page already calculated keeps
     * its own left and top; otherwise it starts at the parent's uncorrected scrollX and current
     * scrollY. Its right edge is its left plus the page's getPageScrollOffset, and its height is
     * its measured height.
     */
    private void layoutCurrentPage(EpubView2 epubView2, EpubPageView epubPageView) {
        boolean isScrolled = epubPageView.isCalculated();

        int parentLeft = epubView2.getPageScrollOffset(epubPageView);
        int parentRight = epubView2.getScrollXWithoutCorrection();
        int parentTop = epubView2.getScrollY();

        int left = isScrolled ? epubPageView.getLeft() : parentRight;
        int top = isScrolled ? epubPageView.getTop() : parentTop;
        int right = parentLeft + left;
        int bottom = top + epubPageView.getMeasuredHeight();

        // Once the font has loaded, the spine percent is read now and the scroll back to it is
        // posted to the message queue, so it runs after this layout call returns; markFontLoaded
        // follows.
        if (epubView2.isFontLoadComplete()) {
            int spinePercent = epubView2.getSpinePercent();
            epubView2.post(() -> scrollToPercentDeferred(spinePercent));
            epubView2.markFontLoaded();
        }
        epubPageView.layout(left, top, right, bottom);

        // The previous page is placed to end at this page's left edge, and the next page to start
        // at its right edge.
        layoutAdjacentPages(epubView2, left, top, right, bottom);
    }

    /**
     * Converts a spine percent (scaled by 10000) to the left edge of the whole viewport page that
     * holds it. Example: content width 5000, percent 4500 and view width 1000 give scrollPosX
     * 2250, page 2, and a scroll to the page's left plus 2000. A zero view width scrolls to the
     * page's left.
     */
    private void scrollToPercentOnPage(int percent, EpubView2 epubView, EpubPageView epubPageView) {
        int scrollPosX = epubPageView.getContentWidth() * percent / 10000;
        int pageWidth = epubView.getWidth();
        int currentPageNum = pageWidth == 0 ? 0 : scrollPosX / epubView.getWidth();
        int scrollPos = (int) (epubPageView.getLeft() + currentPageNum * pageWidth - 0.0F);
        scrollTo(scrollPos, 0);
    }

    /**
     * Maps the spine index plus the page within that spine item to the book-wide page number held
     * by the book's pagination.
     */
    private static Integer lookupPageNumber(EpubView2 epubView2, int currentPageNum, EpubBook epubBook) {
        return epubBook.pagination.toAbsoluteOffset(epubView2.getSpineIndex(), currentPageNum);
    }

    /**
     * scrollPosition is how far the view sits past the last page boundary of the current spine
     * item. Java's % keeps the sign of the dividend, so it is negative when the view is left of
     * the page's left edge. Example: left 0, width 1000 and scrollX 2300 give 300. At 0 the view
     * is already aligned and is only invalidated. A zero width returns before the modulo, which
     * would otherwise throw.
     */
    private void snapToPage(EpubView2 epubView, EpubPageView epubPageView) {
        int pageSize = epubView.getWidth();
        if (pageSize == 0) {
            invalidateView(epubView);
            return;
        }
        int pageOffset = epubView.getScrollXWithoutCorrection();
        int scrollY = epubView.getScrollY();
        int scrollPosition = (pageOffset - epubPageView.getLeft()) % pageSize;
        if (scrollPosition != 0) {
            int targetScrollX = computeSnapDistance(pageSize, scrollPosition,
                    (int) epubView.getCurrentOffset());
            // Clearing the history means the next gesture is judged only from positions recorded
            // after this snap starts.
            scrollHistory.clear();
            epubView.startSmoothScroll(pageOffset, scrollY, targetScrollX, 0);
        } else {
            invalidateView(epubView);
        }
    }

    private static void scrollToPage(EpubView2 epubView, int index, EpubPageView epubPageView) {
        epubView.startSmoothScroll(
                epubView.getScrollXWithoutCorrection(),
                epubView.getScrollY(),
                index,
                0);
    }

    private static void layoutAdjacentPages(EpubView2 epubView, int left, int top, int right, int bottom) {
        epubView.getPrevPageView().ifPresent(page -> layoutPreviousPage(epubView, left, top, bottom, page));
        epubView.getNextPageView().ifPresent(page -> layoutNextPage(epubView, right, top, bottom, page));
    }

    /**
     * Returns the signed distance to the boundary the view should settle on. To turn the page, the
     * current offset plus slop times the distance past the boundary must exceed the page width;
     * otherwise the view returns to the boundary behind it. Example with width 1000 and offset 0:
     * being 300 past while moving FORWARD (slop 10) gives 3000 > 1000 and a distance of 700 to the
     * next page. With no direction (slop 2) it gives 600, which is not past, so the result is
     * -300.
     */
    private int computeSnapDistance(int pageSize, int scrollPosition, int offset) {
        int adjustedScrollDiff;
        ScrollDirection scrollDirection = getScrollDirection();
        boolean pastThreshold = (offset + (getScrollThreshold(scrollDirection) * Math.abs(scrollPosition))) > pageSize;
        if (!pastThreshold) {
            adjustedScrollDiff = -scrollPosition;
        } else {
            // Only NONE reaches the default branch; it turns toward the neighbour on the side
            // given by the sign of scrollPosition.
            switch (scrollDirection) {
                case FORWARD:
                    if (scrollPosition > 0) {
                        // starting to scroll forward (to the right, chronologically later)
                        adjustedScrollDiff = pageSize - scrollPosition;
                    } else {
                        // scrolled to be close to the previous page (backwards, towards chronologically previous pages)
                        adjustedScrollDiff = scrollPosition - pageSize;
                    }
                    break;
                case BACKWARD:
                    // Example for BACKWARD with width 1000: being 300 past gives -300, back to the
                    // boundary behind; being at -300 gives -700.
                    if (scrollPosition > 0) {
                        // starting to scroll backwards (to the left, chronologically earlier pages)
                        adjustedScrollDiff = -scrollPosition;
                    } else {
                        // scrolled to be close to the next page (forwards, towards chronologically later pages)
                        adjustedScrollDiff = -(pageSize + scrollPosition);
                    }
                    break;
                default:
                    adjustedScrollDiff = scrollPosition > 0 ? pageSize - scrollPosition : -(pageSize + scrollPosition);
                    break;
            }
        }
        return adjustedScrollDiff;
    }

    /**
     * Keeps scrollX within the book. On the first spine item it cannot go below the page's left
     * edge, and on the last it cannot go beyond the right edge minus the viewport width. Example
     * on the last item with right 5000 and width 1000: 4600 becomes 4000. With a single spine item
     * both limits apply, the lower one first.
     */
    protected static int clampScrollX(int scrollX, EpubView2 epubView, EpubPageView fromPage) {
        // prevent scrolling past the beginning of the first spine item or the end of the last one
        int spineIndex = epubView.getSpineIndex();
        int minScrollX = spineIndex == 0
                ? Math.max(scrollX, fromPage.getLeft())
                : scrollX;
        int maxScrollX = spineIndex == epubView.getAdapter().getCount() - 1
                ? Math.min(minScrollX, fromPage.getRight() - epubView.getWidth())
                : minScrollX;
        return maxScrollX;
    }

    /**
     * Invalidation is posted to the view's queue and happens only when the feature flag checked
     * here is set; otherwise snapToPage's no-move paths do nothing.
     */
    private void invalidateView(EpubView2 view) {
        if (FeatureFlags.Epub.lenovoEpub)
            view.post(view::invalidate);
    }

    /**
     * Slop per direction and orientation: 10 while moving FORWARD or BACKWARD and 2 with no known
     * direction, so a much shorter drag turns the page once a direction is known. Portrait and
     * landscape values are equal.
     */
    private enum ScrollDirection {
        FORWARD(10.f, 10.f),
        BACKWARD(10f, 10f),
        NONE(2f, 2f);
        float portraitSlop;
        float landscapeSlop;

        ScrollDirection(float portraitSlop, float landscapeSlop) {
            this.portraitSlop = portraitSlop;
            this.landscapeSlop = landscapeSlop;
        }
    }

    /**
     * Judges the gesture from the net change between the first and last recorded scrollX. Fewer
     * than two entries give NONE, and a net change of zero or less counts as BACKWARD. Example:
     * 100, 150, 120 give +20, which is FORWARD.
     */
    private ScrollDirection getScrollDirection() {
        if (scrollHistory.size() < 2)
            return ScrollDirection.NONE;

        int cumulativeDiff = scrollHistory.get(scrollHistory.size() - 1) - scrollHistory.get(0);

        return cumulativeDiff > 0
                ? ScrollDirection.FORWARD
                : ScrollDirection.BACKWARD;
    }

    /**
     * Portrait and reverse portrait use portraitSlop; every other orientation value uses
     * landscapeSlop.
     */
    private float getScrollThreshold(ScrollDirection scrollDirection) {
        return (getView().getScreenOrientation() == SCREEN_ORIENTATION_PORTRAIT ||
                getView().getScreenOrientation() == SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                ? scrollDirection.portraitSlop
                : scrollDirection.landscapeSlop;
    }

    /**
     * Places the previous spine item's page to end at the given right edge, with its width taken
     * from getPageScrollOffset.
     */
    private static void layoutPreviousPage(EpubView2 epubView,
                                           int right, int top, int bottom,
                                           EpubPageView epubPageView) {
        int left = right - epubView.getPageScrollOffset(epubPageView);
        epubPageView.layout(left, top, right, bottom);
    }

    @Override
    public void scrollTo(int scrollX, int scrollY) {
        // Every requested scrollX is recorded for getScrollDirection before clamping; with no
        // current page nothing moves.
        scrollHistory.add(scrollX);
        EpubView2 epubView = getView();
        epubView.getCurrentPageView()
                .ifPresent(curView ->
                        super.scrollTo(clampScrollX(scrollX, epubView, curView), 0)
                );

        epubView.getCurrentPageView().ifPresent(currentPage -> {
            // This is the viewport's position inside the current page, taken from the uncorrected
            // scrollX. The page number rounds it to whole view widths, and the percent measures
            // the viewport's centre against the page width. Example: offset 2000, width 1000 and
            // page width 5000 give page 2 and (2000 + 500) * 10000 / 5000 = 5000, i.e. 50%.
            float currentAutomaticOffset = epubView.getScrollXWithoutCorrection() -
                    currentPage.getLeft();
            int pageNumber = Math.round(currentAutomaticOffset / epubView.getWidth());
            int pageWidth = UtilsEpub.getViewWidthOrDisplay(getViewContext(), currentPage);
            int percent = (int) ((currentAutomaticOffset + (epubView.getWidth() / 2)) * 10000f / pageWidth);
            // Percents outside 0 to 10000 are not stored on the view or the page.
            if (UtilsMath.isInRange(percent, 0, 10000)) {
                epubView.setSpinePercent(percent);
                currentPage.setSpinePercent(percent);
            }

            // trigger event if page number has changed
            if (this.currentPage != pageNumber &&
                    pageNumber >= 0) {
                this.currentPage = pageNumber;
                int currentPageNum = this.currentPage;
                // Broadcasts the book-wide page number, or 0 when the view has no book.
                epubView.broadcastIfNotSuppressed(
                        epubView.getEpubBook()
                                .map(epubBook -> lookupPageNumber(epubView, currentPageNum, epubBook))
                                .orElse(0));
            }

            int curX = (int) epubView.getCurrentOffset();

            // A scroll to 0 resets the baseline, so the next offset change is measured from zero,
            // and applies no correction.
            if (scrollX == 0) {
                lastScrollX = 0;
                return;
            }

            // Only the change in offset since the last call is subtracted, so an offset that stays
            // the same corrects only once. Example: a last offset of 40 and a current one of 60
            // give 20, and a second scroll to scrollX - 20, clamped again.
            int offsetDiff = curX - lastScrollX;
            lastScrollX = curX;

            if (offsetDiff != 0) {
                super.scrollTo(clampScrollX(scrollX - offsetDiff, epubView, currentPage), 0);
            }
        });
    }

    @Override
    public void goToSpine(int position) {
        EpubView2 epubView = getView();
        // A page turn is a gesture of its own: the next one is judged from fresh entries, as after a snap.
        scrollHistory.clear();
        // With no current page the request is dropped.
        epubView.getCurrentPageView().ifPresent(currentPage -> scrollToPage(epubView, position, currentPage));
    }

    @Override
    public void scrollToSpinePercent(int percent) {
        EpubView2 epubView2 = getView();
        // Does nothing without a current page; the percent is scaled by 10000.
        epubView2.getCurrentPageView()
                .ifPresent(currentPageView -> scrollToPercentOnPage(percent, epubView2, currentPageView));
    }

    @Override
    public void onResume() {
        currentPage = -1;
    }

    @Override
    public void onPause() {
        EpubView2 epubView = getView();
        // Snaps the current page to a page boundary through snapToPage.
        epubView.getCurrentPageView().ifPresent(page -> snapToPage(epubView, page));
    }

    @Override
    public void setSelection(int start, int end, int paddingLeft, int paddingTop) {
        EpubView2 epubView2 = getView();
        // Re-lays out the current page and its neighbours, including the deferred scroll after a
        // font load.
        epubView2.getCurrentPageView().ifPresent(currentPage -> layoutCurrentPage(epubView2, currentPage));
    }

    @Override
    public int getSpineIndex() {
        return lastScrollX;
    }

    @Override
    public void release() {
        // Resets only the offset baseline; scrollHistory and currentPage keep their values.
        lastScrollX = 0;
    }
}
