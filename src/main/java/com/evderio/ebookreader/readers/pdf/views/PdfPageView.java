/*
 * Shows one PDF page as a ViewGroup. It asks the Decoder to open a page by number, then fits the
 * page into viewSize, renders a full-page bitmap and splits the view into a grid of PagePartImage
 * tiles. onLayout works out which part of the page is visible and which tiles to draw, and onDraw
 * paints the bitmap, then the tiles, then search, highlight, link and selection rectangles scaled
 * from page units to view pixels. The usual order is setPage(int), then resetPage, then
 * decoder.openPage, then OpenPageDecoderListener.onCompleted, then setNewPage. A render result is
 * kept only if its listener's hash still equals pendingRenderId.
 */
package com.evderio.ebookreader.readers.pdf.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.pdf.Logs;
import com.evderio.ebookreader.readers.pdf.R;
import com.evderio.ebookreader.readers.pdf.adapters.PagePartImage;
import com.evderio.ebookreader.readers.pdf.codec.PdfPage;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.models.PageMatrix;
import com.evderio.ebookreader.readers.pdf.models.PdfLink;

import java.util.ArrayList;
import java.util.List;

public class PdfPageView extends ViewGroup {
    /**
     * One listener instance is set on every tile in rebuildParts, so any tile that finishes
     * loading triggers onPartLoaded.
     */
    private final PagePartImage.OnPartImageLoaderListener partListener = partRect -> PdfPageView.this.onPartLoaded(partRect);

    /**
     * Last layout bounds in parent coordinates, filled in onLayout and returned by getBounds.
     */
    private final Rect bounds = new Rect();
    /**
     * Source rectangle for drawMatrix: the size of the full-page bitmap, set when a render
     * completes.
     */
    private final RectF bitmapRect = new RectF();
    /**
     * This view's own size, updated in onLayout; rebuildParts slices it into tiles.
     */
    private final RectF viewRect = new RectF();
    private final Matrix drawMatrix = new Matrix();

    protected PdfPage page;

    protected Decoder decoder;
    protected int pageNumber;

    private DayNightMode dayNightMode;

    final Paint searchPaint = new Paint();
    final Paint currentSearchPaint = new Paint();
    final Paint linkPaint = new Paint();
    protected final Point size = new Point();

    /**
     * recycle() sets this to null, which makes the next onLayout rebuild the grid.
     */
    private PagePartImage[] parts = new PagePartImage[]{};
    /**
     * Tiles whose updateVisibility() returned true in the last layout; only these are drawn.
     */
    private List<PagePartImage> visibleParts = new ArrayList<>();
    /**
     * Visible part of the page in view coordinates. The same instance is passed to every tile
     * built in rebuildParts.
     */
    private Rect clipRect = new Rect();

    /**
     * Stays true until setNewPage installs a page; while true, onDraw skips rescaling overlays and
     * drawing search hits.
     */
    private volatile boolean pageLoading = true;

    /**
     * Fit-to-viewSize scale from page units to the pixels of size; computeScale adjusts it for the
     * actual laid-out width.
     */
    protected float zoom;
    /**
     * Scale last applied to the overlay rectangle lists; onDraw compares it with computeScale to
     * decide whether to rescale them.
     */
    float initialZoom;

    /**
     * The no-argument Handler uses the constructing thread's Looper; it is used only to delay
     * showing the progress bar.
     */
    private final Handler handler = new Handler();
    /**
     * The four overlay lists hold rectangles in view pixels, scaled from the page's page-unit
     * rectangles.
     */
    private final List<RectF> linkRects = new ArrayList<>();
    private final List<RectF> searchRects = new ArrayList<>();
    private final List<RectF> highlightRects = new ArrayList<>();
    private final List<RectF> editRects = new ArrayList<>();

    private boolean visible;
    /**
     * Hash of the listener for the latest full-page render (handle -1); renderId plays the same
     * role for handle 1. -1 means no render is pending.
     */
    protected int pendingRenderId = -1;
    protected int renderId = -1;

    private ProgressBar progressBar;
    private Bitmap renderedBitmap;
    /**
     * The caller's Point object is kept, so setViewSize changes it for the caller as well.
     */
    private final Point viewSize;
    private boolean scrollToSearchBox;
    private boolean current;

    private final Point visibleOffset = new Point();
    private final Rect visibleRect = new Rect();
    private final Rect pageRect = new Rect();
    private final Paint highlightPaint = new Paint();


    public PdfPageView(Context context, Point viewSize, Decoder decoder, int pageIndex, DayNightMode dayNightMode) {
        super(context);
        this.decoder = decoder;
        this.viewSize = viewSize;
        setPage(pageIndex);
        // zoom is read here, when setPage may not have installed a page yet; onDraw later resyncs
        // initialZoom with computeScale.
        this.initialZoom = this.zoom;
        // The 0x88 alpha byte makes highlights semi-transparent so the text under them stays
        // visible.
        highlightPaint.setColor(0x88ABD1FF);
        searchPaint.setColor(ContextCompat.getColor(context, R.color.reader_search));
        currentSearchPaint.setColor(ContextCompat.getColor(context, R.color.reader_search_current));
        setDayNightMode(dayNightMode);
    }

    /**
     * Tolerates a null array, which recycle() leaves behind.
     */
    private void recycleParts() {
        if (parts != null) {
            for (PagePartImage part : parts) {
                part.recycle();
            }
        }
    }

    /**
     * The rectangle is ignored. requestLayout reruns onLayout, which refreshes visibleParts so the
     * newly loaded tile gets drawn.
     */
    private void onPartLoaded(Rect rect) {
        requestLayout();
    }

    /**
     * Multiplies every edge by the same factor; for example, (10,20,30,40) at scale 2 becomes
     * (20,40,60,80).
     */
    private void scaleRect(RectF rect, RectF scaledRect, float scale) {
        scaledRect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }

    /**
     * Reuses the existing RectF objects when both lists have the same size, and otherwise rebuilds
     * dest. Callers that clear dest first reach the reuse path only when src is empty.
     */
    private void scaleRects(List<RectF> src, List<RectF> dest, float scale) {
        if (src.size() == dest.size()) {
            int len = src.size();
            int i = 0;
            while (i < len) {
                scaleRect(src.get(i), dest.get(i), scale);
                i++;
            }
            return;
        }
        dest.clear();
        for (RectF rect : src) {
            RectF scaled = new RectF();
            scaleRect(rect, scaled, scale);
            dest.add(scaled);
        }
    }

    /**
     * Remembers the requested page index so that a completion arriving after the view has been
     * reset to another page is ignored.
     */
    private final class OpenPageDecoderListener implements Decoder.DecoderListener<PdfPage> {
        private final int pageIndex;

        private OpenPageDecoderListener(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        @Override
        public void onStart() {
        }

        @Override
        public int getPriority() {
            return Decoder.URGENT;
        }

        @Override
        public void onCompleted(PdfPage openedPdfPage) {
            // pageNumber is the outer view's current page; a mismatch means resetPage has moved on
            // since the request.
            if (this.pageIndex == pageNumber) {
                setNewPage(openedPdfPage);
            }
        }

        @Override
        public void onError(int errorCode) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onStop() {
        }
    }

    /**
     * Each full-page render gets its own instance. Its hash acts as the render token compared with
     * pendingRenderId, and retried allows at most one re-render.
     */
    private final class RenderPageDecoderListener implements Decoder.DecoderListener<Bitmap> {
        private boolean retried;

        private RenderPageDecoderListener() {
        }

        @Override
        public void onStart() {
            // The old bitmap is recycled before the new one arrives; onDraw checks isRecycled, so
            // it draws nothing from it in the meantime.
            if (renderedBitmap != null && !renderedBitmap.isRecycled()) {
                renderedBitmap.recycle();
            }
            // The bar is added invisible and shown only after 200 ms, so fast renders never flash
            // it. resetPage usually creates one already, in which case this is skipped.
            if (progressBar == null) {
                progressBar = new ProgressBar(getContext());
                progressBar.setIndeterminate(true);
                addView(progressBar);
                progressBar.setVisibility(INVISIBLE);
                handler.postDelayed(() -> this.showProgress(), 200);
            }
        }

        private void showProgress() {
            // onCompleted may already have removed and cleared the bar before the delayed call
            // runs.
            if (progressBar != null) {
                progressBar.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public int getPriority() {
            return Decoder.URGENT;
        }

        @Override
        public void onCompleted(Bitmap bm) {
            // Inside this inner class, hashCode() is the listener's own, so a result from a
            // superseded or reset render is dropped.
            if (pendingRenderId == hashCode()) {
                removeView(progressBar);
                progressBar = null;
                renderedBitmap = bm;
                // The bitmap's size becomes the source rectangle that onDraw maps onto viewRect.
                bitmapRect.set(0, 0, bm.getWidth(), bm.getHeight());
                requestLayout();
            }
        }

        @Override
        public void onError(int errorCode) {
            // Any error code except CANCEL re-issues the full-page render once, while a page is set,
            // with this same listener, so its id stays the pending one.
            if (errorCode != Decoder.CANCEL && page != null && !retried) {
                retried = true;
                renderPage(-1, size.x, size.y, 0, 0, size.x, size.y, dayNightMode, this);
            }
        }

        @Override
        public void onStop() {
        }
    }

    /**
     * Page width and height are in page units; zoom and size turn them into pixels.
     */
    private void setNewPage(PdfPage page) {
        this.page = page;
        // Cleared here because refreshSearchRects does not clear the list itself.
        searchRects.clear();
        // Picks the smaller axis ratio so the whole page fits. For a 1080x1920 view and a 612x792
        // page, the ratios are 1.7647 and 2.4242, so zoom is 1.7647 and size is 1080x1397.
        this.zoom = Math.min(((float) this.viewSize.x) / ((float) page.getPageWidth()), ((float) this.viewSize.y) / ((float) page.getPageHeight()));
        this.size.set((int) (((float) page.getPageWidth()) * this.zoom), (int) (((float) page.getPageHeight()) * this.zoom));
        // computeScale uses getWidth(), which is 0 before the first layout, so these rectangles
        // can collapse to zero size until onDraw rescales them.
        refreshLinkRects();
        refreshSearchRects();
        refreshHighlightRects();
        // Cleared before rendering so that onDraw already draws overlays while the bitmap is still
        // on its way.
        pageLoading = false;
        renderPage(-1, size.x, size.y, 0, 0, size.x, size.y, dayNightMode, new PdfPageView.RenderPageDecoderListener());
        rebuildParts();
        // Annotations are attached only now, so the highlight rectangles are refreshed a second
        // time to include them.
        page.setAnnotations(decoder.getDocument().getAnnotationsOnPage(pageNumber));
        refreshHighlightRects();
    }

    /**
     * Finds the scroll shift that brings the current search hit into view. Vertically, it puts the
     * hit's bottom at the middle of viewSize; for example, with viewSize.y of 1920 and a hit
     * bottom at 1500, y is -540. Horizontally, it shifts by a pad of size.x/20 past the nearest
     * edge, so with size.x of 1080 and rect.left of -100, x is 154.
     */
    private Point computeSearchScrollOffset() {
        Point offset = new Point();
        int left = getLeft();
        int top = getTop();
        if (!searchRects.isEmpty()) {
            // The current hit index from the page selects the matching entry in searchRects,
            // shifted into parent coordinates by the view's position.
            RectF rect = new RectF(searchRects.get(page.getCurrentHit()));
            rect.offset((float) left, (float) top);
            offset.y = (int) ((float) ((viewSize.y / 2) - rect.bottom));
            int pad = size.x / 20;
            if (rect.left < 0) {
                offset.x = (int) ((-rect.left) + pad);
            } else if (rect.left > ((float) size.x) - rect.width()) {
                offset.x = (int) ((((float) size.x) - rect.width()) - rect.left - ((float) pad));
            }
        }
        return offset;
    }

    /**
     * Only clears the selection start, and only when a page is set.
     */
    public void stopRendering() {
        if(page != null) {
            page.clearSelectionStart();
        }
    }

    /**
     * Clears both ends of the selection and the edit rectangles; the page itself stays installed.
     */
    public void resetPageState() {
        stopRendering();
        closePage();
        editRects.clear();
    }

    public boolean isPageReady() {
        return page != null && page.hasText();
    }

    public boolean hasNoPage() {
        return page == null;
    }

    public boolean isScrollToSearchBox() {
        return scrollToSearchBox;
    }

    /**
     * Turns the page's selection rectangles into view pixels for onDraw.
     */
    public void refreshEditRects() {
        editRects.clear();
        if (page != null) {
            float scale = computeScale();
            scaleRects(page.getSelectionRects(), editRects, scale);
        }
    }

    public void refreshHighlightRects() {
        highlightRects.clear();
        if (page != null) {
            float scale = computeScale();
            scaleRects(page.getAnnotationRects(), highlightRects, scale);
        }
    }

    public void refreshLinkRects() {
        linkRects.clear();
        if (page != null) {
            float scale = computeScale();
            scaleRects(page.getLinkRects(), linkRects, scale);
        }
    }

    /**
     * Unlike the other refresh methods, it keeps the list's RectF objects so they can be rescaled
     * in place.
     */
    public void refreshSearchRects() {
        if (page != null) {
            float scale = computeScale();
            scaleRects(page.getHitRects(), searchRects, scale);
        }
    }

    /**
     * Selects from the first character to the last symbol index; with no symbols, the end becomes
     * -1.
     */
    public void selectAllText() {
        if (!hasNoPage()) {
            getPage().setSelectionStart(0);
            getPage().setSelectionEnd(page.getChars().getSymbols().length - 1);
            refreshEditRects();
        }
    }

    /**
     * point is in parent coordinates. It is made local to this view, then scaled by the page/view
     * size ratio; for example, with a 1080-pixel-wide view and a 612-unit page, local x 540
     * becomes 306.
     */
    public int getCharIndexAt(Point point) {
        if (hasNoPage()) {
            return -1;
        }
        float x = (float) (point.x - getLeft());
        float y = (float) (point.y - getTop());
        return page.findNearestChar(x * page.getPageWidth() / getWidth(), y * page.getPageHeight() / getHeight());
    }

    /**
     * Maps a parent-space point to page units, or returns null when it falls outside the page. For
     * example, with getLeft() of 0, a width of 1080 and a page 612 wide, x 540 gives cx 0.5 and tx
     * 306.
     */
    public PointF toPageCoords(PointF point) {
        PdfPage page = getPage();
        if (page == null) {
            return null;
        }
        float x = point.x;
        float y = point.y;
        int viewW = getWidth();
        int viewH = getHeight();
        int actualW = page.getPageWidth();
        int actualH = page.getPageHeight();
        float cx = (((float) (-getLeft())) + x) / ((float) viewW);
        float cy = (((float) (-getTop())) + y) / ((float) viewH);
        float tx = cx * ((float) actualW);
        float ty = cy * ((float) actualH);
        if (tx < 0 || tx >= ((float) actualW) || ty < 0 || ty >= ((float) actualH)) {
            return null;
        }
        return new PointF(tx, ty);
    }

    /**
     * Returns the first link, in page order, whose area contains the touch once it has been
     * converted to page units.
     */
    public PdfLink getLinkAt(float xTouch, float yTouch) {
        PointF point = toPageCoords(new PointF(xTouch, yTouch));
        if (point != null) {
            for(PdfLink link: getPage().getLinks()) {
                if(link.contains(point.x, point.y)) {
                    return link;
                }
            }
        }
        return null;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public PdfPage getPage() {
        return this.page;
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public Point getScrollYToShowSearchText() {
        return computeSearchScrollOffset();
    }

    public Point getSize() {
        return this.size;
    }

    /**
     * renderedBitmap is recycled but not nulled, which is why onDraw tests isRecycled. Setting
     * parts to null makes the next onLayout rebuild the tiles.
     */
    public void recycle() {
        setBackgroundResource(0);
        if (renderedBitmap != null) {
            renderedBitmap.recycle();
        }
        if (parts != null) {
            for (PagePartImage part : parts) {
                part.recycle();
                part.setHighPriority();
                part.clearLoaderListener();
            }
        }
        parts = null;
    }

    /**
     * Resetting both render ids to -1 makes any in-flight render completion fail its id check.
     * Unlike onStart, the progress bar added here is visible at once.
     */
    public void resetPage(int pageIndex) {
        this.pageLoading = true;
        this.pageNumber = pageIndex;
        if (page != null) {
            page.closePage();
        }
        page = null;
        renderId = pendingRenderId = -1;
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            addView(progressBar);
        }
        editRects.clear();
        searchRects.clear();
        linkRects.clear();
        highlightRects.clear();
        scrollToSearchBox = false;
        recycle();
    }

    /**
     * Only stores the size; it takes effect at the next setNewPage, layout or rebuildParts.
     */
    public void setViewSize(int width, int height) {
        viewSize.set(width, height);
    }

    /**
     * @noinspection SameParameterValue
     */
    protected void renderPage(int handle, int width, int height, int patchX, int patchY, int patchWidth, int patchHeight, DayNightMode dayNightMode, Decoder.DecoderListener<Bitmap> listener) {
        // With no page, the listener sees start, stop and error 0. RenderPageDecoderListener does
        // not retry in that case, because its retry needs a page.
        if (page == null) {
            listener.onStart();
            listener.onStop();
            listener.onError(0);
            return;
        }
        // Handle -1 marks a full-page render and 1 marks another render id; any other handle
        // leaves both ids unchanged.
        if (handle == -1) {
            pendingRenderId = listener.hashCode();
        } else if (handle == 1) {
            renderId = listener.hashCode();
        }

        // The patch is turned into fractions of the full size; a full render of (0,0,w,h) gives
        // the rectangle (0,0,1,1), and patchX 540 with width 540 on a 1080-wide page gives 0.5 to
        // 1.0.
        float scaleWidth = ((float) patchX) / ((float) width);
        float scaleHeight = ((float) patchY) / ((float) height);

        float zx0 = scaleWidth;
        float zy0 = scaleHeight;
        float zx1 = ((float) (patchX + patchWidth)) / ((float) width);
        float zy1 = ((float) (patchY + patchHeight)) / ((float) height);

        RectF zoom = new RectF(zx0, zy0, zx1, zy1);

        // The first six values returned by the page build the PageMatrix passed to the decoder.
        float[] points = page.computeMatrix(patchWidth, patchHeight, zoom);
        PageMatrix matrix = new PageMatrix(points[0], points[1], points[2], points[3], points[4], points[5]);

        // The decoder receives the view's own hashCode, not the listener's.
        this.decoder.renderPage(page, hashCode(), handle, matrix, patchWidth, patchHeight, dayNightMode, listener);
    }

    /**
     * Writes the character's box, in view pixels truncated to int, into rect. It writes a zero
     * rectangle when there is no page and leaves rect untouched when the page has no box for that
     * index.
     */
    public void getTextRectInto(Rect rect, int index) {
        if(page != null) {
            RectF dest = new RectF();
            float scale = computeScale();
            RectF rectF = page.getCharRect(index);
            if(rectF == null) {
                return;
            }
            scaleRect(rectF, dest, scale);
            rect.set((int)dest.left, (int)dest.top, (int)dest.right, (int)dest.bottom);
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderedBitmap != null && !renderedBitmap.isRecycled()) {
            // ScaleToFit.START keeps the bitmap's aspect ratio and aligns it top-left within
            // viewRect.
            drawMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.START);
            canvas.drawBitmap(renderedBitmap, drawMatrix, null);
        }

        // Tiles are drawn after the full-page bitmap, so loaded tiles cover it.
        for (int i = 0, visiblePartSize = visibleParts.size(); i < visiblePartSize; ++i) {
            PagePartImage part = visibleParts.get(i);
            Bitmap bm = part.getBitmap();
            if (bm != null) {
                canvas.drawBitmap(bm, part.getLeft(), part.getTop(), null);
            }
        }

        if (!pageLoading) {
            float zoomLevel = computeScale();
            // initialZoom holds the scale last used for the overlay rects. When the view width
            // changes they are rescaled here, once the page has loaded.
            if (initialZoom != zoomLevel) {
                initialZoom = zoomLevel;
                refreshLinkRects();
                refreshSearchRects();
                refreshHighlightRects();
            }
        }

        if (!pageLoading && decoder.isSearchEnabled()) {

            // Compared by object identity below, so only the current hit uses currentSearchPaint;
            // a hit index of -1 means no current hit.
            RectF current = (searchRects.isEmpty() || page.getCurrentHit() == -1) ? null : searchRects.get(page.getCurrentHit());

            for (RectF rect : searchRects) {
                if (current == rect) {
                    canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, currentSearchPaint);
                } else {
                    canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, searchPaint);
                }
            }
        }

        // Drawn after search hits, so highlights, then links, then the selection sit on top in
        // that order.
        for (RectF rect : highlightRects) {
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, highlightPaint);
        }

        linkPaint.setColor(0x88FFFF00);

        for (RectF rect : linkRects) {
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, linkPaint);

        }

        for (RectF rect : editRects) {
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom, searchPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
        int vwidth = right - left;
        int vheight = bottom - top;

        // The grid is rebuilt only when the size changes or after recycle() has cleared parts.
        if (viewRect.width() != vwidth || viewRect.height() != vheight || parts == null) {
            viewRect.set(0, 0, vwidth, vheight);
            if (page != null) {
                rebuildParts();
            }
        }

        // Fix the rectangle in view space to be in page space.
        clipRect.set(0, 0, viewSize.x, viewSize.y);

        // Page space, but within-page coordinates and not yet scaled.
        clipRect.offset(-left, -top);

        // Intersect with the page in page space.
        if (clipRect.left < 0) {
            // Example: with left 0, top -500, a 1080x1920 viewSize and a 1080x1397 view, the
            // offset gives (0,500,1080,2420), which is clamped to (0,500,1080,1397).
            clipRect.left = 0;
        }

        if (clipRect.top < 0) {
            clipRect.top = 0;
        }

        if (clipRect.right > viewRect.width()) {
            clipRect.right = (int) viewRect.width();
        }

        if (clipRect.bottom > viewRect.height()) {
            clipRect.bottom = (int) viewRect.height();
        }

        visibleOffset.set(0, 0);
        visibleRect.set(0, 0, vwidth, vheight);

        // getChildVisibleRect reduces visibleRect to the part of this view that shows in its
        // parent and fills visibleOffset, so the progress bar can be centred on the visible area.
        getParent().getChildVisibleRect(PdfPageView.this, visibleRect, visibleOffset);

        if (progressBar != null) {
            int width = progressBar.getMeasuredWidth() / 2;
            int height = progressBar.getMeasuredHeight() / 2;
            progressBar.layout(
                    visibleRect.centerX() - width - visibleOffset.x,
                    visibleRect.centerY() - height - visibleOffset.y,
                    visibleRect.centerX() + width - visibleOffset.x,
                    visibleRect.centerY() + height - visibleOffset.y);
            progressBar.invalidate();
        }

        pageRect.set(0, 0, viewSize.x, viewSize.y);
        if (page != null) {
            // The visible clip goes to the page in page units by dividing out the current scale.
            float scale = computeScale();
            page.setDirtyRect(
                    clipRect.left / scale,
                    clipRect.top / scale,
                    clipRect.right / scale,
                    clipRect.bottom / scale
            );
        }

        // The view counts as visible when its parent-space bounds overlap the viewport rectangle
        // anchored at the origin; only then are tiles checked.
        visible = pageRect.intersects(left, top, right, bottom);
        visibleParts.clear();

        if (visible && parts != null) {
            for (PagePartImage part : parts) {
                // The current mode is pushed to every tile on each layout, before its visibility
                // is evaluated.
                part.setDayNightMode(dayNightMode);
                if (part.updateVisibility()) {
                    visibleParts.add(part);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // EXACTLY and AT_MOST both take the given size; only UNSPECIFIED falls back to the page's
        // pixel size.
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec)
                : size.x;

        int height = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(heightMeasureSpec)
                : size.y;

        setMeasuredDimension(width, height);

        if (progressBar != null) {
            // OR-ing AT_MOST sets the mode bits of a MeasureSpec; a 1080x1920 viewSize limits the
            // bar to at most 540 pixels.
            int defaultSize = Math.min(viewSize.x, viewSize.y) / 2;
            defaultSize |= MeasureSpec.AT_MOST;
            progressBar.measure(defaultSize, defaultSize);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only logs touches that land inside a link rectangle; the event is then passed to the
        // default handling.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            Logs.pdfLog.debugf("PageView touch: (%.2f, %.2f)", event.getX(), event.getY());
            List<RectF> linkRects = page.getLinkRects();
            for(RectF rect : linkRects) {
                if(rect.contains(event.getX(), event.getY())) {
                    Logs.pdfLog.debug("Link clicked.");
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the top-left of the character's box in view pixels. It returns null when the page
     * has no box for that index, and (0,0) when no page is set.
     */
    public Point getTextPoint(int index) {
        Point point = new Point();
        if(page != null) {
            RectF dest = new RectF();
            float scale = computeScale();
            RectF rectF = page.getCharRect(index);
            if(rectF == null) {
                return null;
            }
            scaleRect(rectF, dest, scale);
            point.set((int)dest.left, (int)dest.top);
        }
        return point;
    }

    public void rebuildParts() {
        final int maxAllocation = viewSize.x * viewSize.y;
        // Cuts is 1 plus the integer square root of four times the view area divided by the
        // viewSize area. For a 1080x1397 view and a 1080x1920 viewSize, that is 6035040/2073600 =
        // 2, sqrt gives 1, so cuts is 2.
        final int viewAllocation = (int)(viewRect.width() * viewRect.height() * 4f);
        int cuts = 1;
        try {
            cuts += (int) Math.sqrt(viewAllocation / maxAllocation);
        } catch(ArithmeticException err) {
            if(viewAllocation != 0) {
                cuts = 2;
            }
        }
        // Old tiles are dropped and recycled before the array is replaced.
        visibleParts.clear();
        recycleParts();
        final int partW = (int) (viewRect.width() / cuts);
        final int partH = (int) (viewRect.height() / cuts);
        // A dimension that does not divide evenly gets an extra column or row. With 2 cuts, width
        // 1080 gives 2 columns of 540, while height 1397 gives partH 698 and 3 rows.
        final int partsW = partW * cuts == (int) viewRect.width() ? cuts : cuts + 1;
        final int partsH = partH * cuts == (int) viewRect.height() ? cuts : cuts + 1;
        final int lastCol = partsW - 1;
        final int lastRow = partsH - 1;
        parts = new PagePartImage[partsW * partsH];
        // The slots are filled in row-major order: interior cells first, then the last column, the
        // last row and the corner. Together they fill all partsW*partsH slots.
        for (int y = 0; y < lastRow; ++y) {
            for (int x = 0; x < lastCol; ++x) {
                int index = (y * partsW) + x;
                parts[index] = new PagePartImage(
                        decoder,
                        clipRect,
                        page,
                        viewRect.width(),
                        viewRect.height(),
                        new Rect(x * partW, y * partH, (x + 1) * partW, (y + 1) * partH),
                        index);
                parts[index].setLoaderListener(partListener);
                parts[index].setDayNightMode(dayNightMode);
            }
        }
        // The last column and last row run from the end of the regular grid to the view edge. In
        // the 1397-pixel example, the last row spans 1396 to 1397.
        final int colRemainder = (int) (partW * lastCol);
        final int rowRemainder = (int) (partH * lastRow);
        for (int y = 0; y < lastRow; ++y) {
            int index = (y * partsW) + lastCol;
            parts[index] = new PagePartImage(
                    decoder,
                    clipRect,
                    page,
                    viewRect.width(),
                    viewRect.height(),
                    new Rect(colRemainder, y * partH, (int) viewRect.width(), (y + 1) * partH),
                    index
            );

            parts[index].setLoaderListener(partListener);
            parts[index].setDayNightMode(dayNightMode);
        }
        for (int x = 0; x < lastCol; ++x) {
            int index = (lastRow * partsW) + x;
            parts[index] = new PagePartImage(
                    decoder,
                    clipRect,
                    page,
                    viewRect.width(),
                    viewRect.height(),
                    new Rect(x * partW, rowRemainder, (x + 1) * partW, (int) viewRect.height()),
                    index);

            parts[index].setLoaderListener(partListener);
            parts[index].setDayNightMode(dayNightMode);
        }
        // With a single cut and exact sizes, this corner is the only tile and covers the whole
        // view.
        int corner = (lastRow * partsW) + lastCol;
        parts[corner] = new PagePartImage(
                decoder,
                clipRect,
                page,
                viewRect.width(),
                viewRect.height(),
                new Rect(colRemainder, rowRemainder, (int) viewRect.width(), (int) viewRect.height()),
                corner);
        parts[corner].setLoaderListener(partListener);
        parts[corner].setDayNightMode(dayNightMode);
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    @Override
    public boolean isOpaque() {
        // Reporting opaque lets the framework skip drawing behind this view; setDayNightMode
        // supplies a solid background for DAY and NIGHT.
        return true;
    }

    public void setDayNightMode(DayNightMode dayNightMode) {
        this.dayNightMode = dayNightMode;
        // Modes other than DAY and NIGHT leave the background unchanged.
        switch(dayNightMode) {
            case DAY:
                setBackgroundColor(0xFFffffff);
                break;
            case NIGHT:
                setBackgroundColor(0xFF000000);
                break;
        }
    }

    /**
     * Moves the selection end, then rebuilds the edit rectangles that onDraw paints.
     */
    public void setEditHighlightEndIndex(int index) {
        if (!hasNoPage()) {
            getPage().setSelectionEnd(index);
            refreshEditRects();
        }
    }

    public void setEditHighlightStartIndex(int index) {
        if (!hasNoPage()) {
            getPage().setSelectionStart(index);
            refreshEditRects();
        }
    }

    /**
     * Uses the page's own number for the reset, then installs the already-opened page without
     * asking the decoder.
     */
    public void setPage(PdfPage page) {
        resetPage(page.getPageNumber());
        setNewPage(page);
    }

    public void setScrollToSearchBox(boolean scrollToSearchBox) {
        this.scrollToSearchBox = scrollToSearchBox;
    }

    /**
     * Equals zoom when the laid-out width matches size.x; with zoom 1.7647, size.x 1080 and a
     * width of 2160, it gives about 3.529.
     */
    public float computeScale() {
        return zoom * getWidth() / size.x;
    }

    public boolean canNavigateHit(int direction) {
        return page != null && page.canNavigateHit(direction);
    }

    /**
     * Only clears the selection end, and only when a page is set.
     */
    public void closePage() {
        if(page != null) {
            page.clearSelectionEnd();
        }
    }

    /**
     * Opening is asynchronous: the page appears only when OpenPageDecoderListener completes and
     * pageNumber still matches.
     */
    public void setPage(int pageNumber) {
        resetPage(pageNumber);
        decoder.openPage(hashCode(), pageNumber, new OpenPageDecoderListener(pageNumber));
    }
}
