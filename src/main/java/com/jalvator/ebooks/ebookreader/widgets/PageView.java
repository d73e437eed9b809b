/*
 * Displays one document page as an Android view group that stacks a low-quality bitmap of the
 * whole page, a grid of high-quality tile images, and overlays for search hits, saved highlights
 * and an in-progress highlight selection. setPage(int) blanks the view and asks the Decoder to
 * open the page. The open listener then calls setNewPage, which fits the page to the parent size,
 * requests the low-quality render through the subclass's drawPage and builds the tile grid.
 * onLayout rebuilds the grid when the size changes and works out which part of the page and which
 * tiles the parent shows; onDraw paints the bitmaps first and then the overlays. Coordinates move
 * between parent pixels, view pixels (parent minus getLeft/getTop) and page units (via
 * calculateScale).
 */
package com.jalvator.ebooks.ebookreader.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.jalvator.ebooks.ebookreader.adapters.pageimageadapter.PagePartImage;
import com.jalvator.ebooks.ebookreader.model.Decoder;

import java.util.ArrayList;
import java.util.List;

import org.melrodex.droids.mupdf.codec.MuPdfPage;

/**
 * Subclasses supply drawPage, which starts a render task and reports the bitmap to a decoder
 * listener, and getLinkInfo; everything else about loading and drawing a page lives here.
 */
public abstract class PageView extends ViewGroup {
    /**
     * Milliseconds before a busy indicator created in RenderPageDecoderListener.onStart is shown.
     * A render that completes sooner removes and nulls the indicator, so the delayed runnable
     * finds null and never shows it.
     */
    private static final int PROGRESS_DIALOG_DELAY = 200;
    private static final int BACKGROUND_DAY_COLOR = Color.WHITE;
    private static final int BACKGROUND_NIGHT_COLOR = Color.BLACK;
    /**
     * Fill for the current search hit; every other hit is drawn with mPaint.
     */
    private static final int CURENT_SEARCH_BOX_COLOR = 0xAAC25A10;
    /**
     * Marker for "nothing selected", used for the search box index, the decoder listener hashes
     * and the edit highlight points.
     */
    private static final int NO_INDEX = -1;
    public static final int DIRECTION_NO = 0;
    /**
     * DIRECTION_PREV and DIRECTION_NEXT are added directly to a search box index when stepping
     * through hits.
     */
    public static final int DIRECTION_PREV = -1;
    public static final int DIRECTION_NEXT = 1;
    /**
     * Task codes passed as drawPage's first argument; setNewPage and the render retry both request
     * the low-quality task.
     */
    public static final int LQ_RENDER_TASK = -1;
    public static final int HQ_RENDER_TASK = 1;

    protected Decoder mDecoder;
    /**
     * A Handler created this way posts to the looper of the thread that builds the view; it is
     * used only for the delayed showing of the busy indicator.
     */
    private final Handler mHandler = new Handler();
    final Paint mPaint = new Paint();
    final Paint mCurrentPaint = new Paint();
    /**
     * blank() resets both to NO_INDEX. RenderPageDecoderListener keeps a low-quality result only
     * when mHashLqDecoderListener equals the listener's own hashCode(), so a render that finishes
     * after a blank is dropped.
     */
    protected int mHashLqDecoderListener = NO_INDEX;
    protected int mHashHqDecoderListener = NO_INDEX;
    /**
     * Edit selection endpoints in view pixels (parent point minus getLeft/getTop); (-1, -1) means
     * unset.
     */
    private final Point mEditHighLightStartPoint;
    private final Point mEditHighLightEndPoint;
    /**
     * Scratch point reused by switchPoints so a swap allocates nothing.
     */
    private final Point bufferToSwapPoints = new Point();

    private ProgressBar mBusyIndicator;
    private boolean isCurrent;

    /**
     * Each tile calls this once its bitmap is loaded; requestLayout reruns onLayout, which
     * rebuilds mVisiblePagePartImages, the list onDraw paints.
     */
    private final PagePartImage.OnPartImageLoaderListener mOnPartImageLoaderListener = new PagePartImage.OnPartImageLoaderListener() {
        @Override
        public void onLoaded(Rect bounds) {
            requestLayout();
        }
    };

    private final Rect bufferRect = new Rect();
    /**
     * Overlay boxes in view pixels. The RectF objects here are reused while the box count stays
     * the same, which lets onDraw pick the current hit by object identity.
     */
    private final List<RectF> mScaledSearchBoxes = new ArrayList<RectF>();
    private final List<RectF> mScaledHighLightBoxes = new ArrayList<RectF>();
    private final List<RectF> mEditScaledHighLightBoxes = new ArrayList<RectF>();

    protected int mPageNumber;
    /**
     * Whole-page render at the fit-to-parent size. onDraw stretches it over mScaledPageRectangle
     * beneath the sharper tiles.
     */
    private Bitmap mLowQualityPageBitmap;
    protected MuPdfPage mPage;
    private boolean mScrollToSearchBox;
    /**
     * volatile makes writes visible across threads. It is true from blank() until setNewPage, and
     * while it is true onDraw skips search boxes.
     */
    private volatile boolean mIsBlank = true;
    /**
     * The caller's Point, kept by reference. setParentSize changes it in place, and it serves as
     * the viewport size in parent coordinates.
     */
    private final Point mParentSize;
    /**
     * Both are filled by getChildVisibleRect in onLayout and used only to centre the busy
     * indicator.
     */
    private final Point mPageViewOffset = new Point();
    private final Rect mPageViewViewZone = new Rect();
    private final Rect mParentRect = new Rect();
    private final Matrix mMatrix = new Matrix();
    private final Rect mBounds = new Rect();

    /**
     * The current laid-out size as a rectangle at the origin; the tile grid is cut from it.
     */
    private final RectF mScaledPageRectangle = new RectF();
    /**
     * The low-quality bitmap's own size, the source rectangle for the scaling matrix in onDraw.
     */
    private final RectF mLowQualityRectangle = new RectF();
    private List<PagePartImage> mVisiblePagePartImages = new ArrayList<PagePartImage>();
    /**
     * Parent viewport expressed in view pixels and clamped to the page. The same Rect object is
     * handed to every tile and updated in place by onLayout.
     */
    private Rect mVisibleRectRelativeToScaledPage = new Rect();
    /**
     * Row-major tile grid (index = line * columns + column). blankImages sets it to null, which
     * forces onLayout to rebuild it.
     */
    private PagePartImage[] mPagePartImages = new PagePartImage[0];
    private boolean mVisible;
    /**
     * Scale that fits the page's own units into the parent size; mSize is the page size times this
     * scale.
     */
    protected float mSourceScale;
    /**
     * Initialised while mSourceScale is still 0, so the first search-enabled draw with a non-zero
     * scale always rescales the boxes.
     */
    float mCurrentScale = mSourceScale;
    private Drawable mHighLightBackgroundDrawable;
    private boolean mDaySettings;

    /**
     * updateBackground runs while mDaySettings is still false, then setPage blanks the view, and
     * blankImages removes that background until setDaySettings is called. The page number path
     * opens the page asynchronously through the decoder.
     */
    public PageView(final Context context, final Point parentSize,
            final Decoder decoder, final int aPageNumber) {
        super(context);
        mEditHighLightStartPoint = new Point(-1, -1);
        mEditHighLightEndPoint = new Point(-1, -1);
        mHighLightBackgroundDrawable = context.getResources().getDrawable(R.drawable.ic_highlight_bg_opacity);
        updateBackground();
        mDecoder = decoder;
        this.mParentSize = parentSize;
        setPage(aPageNumber);
    }

    /**
     * The page is already open, so setPage sets up sizes, the low-quality render and tiles
     * synchronously.
     */
    public PageView(final Context context, final Point parentSize,
            final Decoder decoder, final MuPdfPage aPage) {
        super(context);
        mEditHighLightStartPoint = new Point(-1, -1);
        mEditHighLightEndPoint = new Point(-1, -1);
        mHighLightBackgroundDrawable = context.getResources().getDrawable(R.drawable.ic_highlight_bg_opacity);
        updateBackground();
        mDecoder = decoder;
        this.mParentSize = parentSize;
        setPage(aPage);
    }

    /**
     * Fit-to-parent page size in pixels. onMeasure reports it under UNSPECIFIED, and
     * calculateScale divides the current width by its x.
     */
    final protected Point mSize = new Point();

    /**
     * Returns the field itself, so a caller that changes the Point changes the view's size record.
     */
    public Point getSize() {
        return mSize;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public Rect getBounds() {
        return mBounds;
    }

    private void updateBackground() {
        if (mDaySettings) {
            setBackgroundColor(BACKGROUND_DAY_COLOR);
        } else {
            setBackgroundColor(BACKGROUND_NIGHT_COLOR);
        }
    }

    /**
     * mPageNumber is set first, so an OpenPageDecoderListener for an earlier request sees a
     * mismatch and recycles its result. The listener hashes are reset so a pending low-quality
     * render is ignored, and a busy indicator is added if none exists. The edit selection and
     * search state are cleared before the images are released.
     */
    public void blank(final int page) {
        mIsBlank = true;
        mPageNumber = page;
        if (mPage != null) {
            mPage.recycle();
        }
        mPage = null;
        mHashHqDecoderListener = NO_INDEX;
        mHashLqDecoderListener = NO_INDEX;
        if (mBusyIndicator == null) {
            mBusyIndicator = new ProgressBar(getContext());
            mBusyIndicator.setIndeterminate(true);
            addView(mBusyIndicator);
        }
        mEditScaledHighLightBoxes.clear();
        mEditHighLightEndPoint.set(NO_INDEX, NO_INDEX);
        mEditHighLightStartPoint.set(NO_INDEX, NO_INDEX);
        mScaledSearchBoxes.clear();
        mScrollToSearchBox = false;
        blankImages();
    }

    /**
     * The low-quality bitmap is recycled but not nulled; onDraw checks isRecycled before using it.
     * Each tile is recycled, dismissed and detached from its listener before the array is dropped.
     */
    public void blankImages() {
        setBackgroundResource(0);
        if (mLowQualityPageBitmap != null) {
            mLowQualityPageBitmap.recycle();
        }
        if (mPagePartImages != null) {
            for (int indexOfPagePartImage = 0; indexOfPagePartImage < mPagePartImages.length; indexOfPagePartImage++) {
                mPagePartImages[indexOfPagePartImage].recycle();
                mPagePartImages[indexOfPagePartImage].dismiss();
                mPagePartImages[indexOfPagePartImage].clearListener();
            }
        }
        mPagePartImages = null;
    }

    /**
     * Blanks using the page's own number, then installs the page at once.
     */
    public void setPage(final MuPdfPage muPdfPage) {
        blank(muPdfPage.getPageNumber());
        setNewPage(muPdfPage);
    }

    /**
     * The view's hashCode is passed to openPage as the request's id; the result arrives in
     * OpenPageDecoderListener.onCompleted.
     */
    public void setPage(final int page) {
        blank(page);
        mDecoder.openPage(hashCode(), page, new OpenPageDecoderListener(page));
    }

    @Override
    protected void onMeasure(final int parentWidth, final int parentHeight) {
        int width;
        switch (View.MeasureSpec.getMode(parentWidth)) {
        case View.MeasureSpec.UNSPECIFIED:
            width = mSize.x;
            break;
        default:
            width = View.MeasureSpec.getSize(parentWidth);
        }
        int height;
        switch (MeasureSpec.getMode(parentHeight)) {
        case MeasureSpec.UNSPECIFIED:
            height = mSize.y;
            break;
        default:
            height = MeasureSpec.getSize(parentHeight);
        }

        setMeasuredDimension(width, height);

        if (mBusyIndicator != null) {
            // The indicator is capped at half the parent's smaller side, e.g. 1080x1920 gives 540.
            // OR-ing AT_MOST with the limit builds the same spec as makeMeasureSpec for any size
            // within the size bits.
            final int limit = Math.min(mParentSize.x, mParentSize.y) / 2;
            mBusyIndicator.measure(
                    MeasureSpec.AT_MOST
                            | limit, MeasureSpec.AT_MOST | limit);
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left,
            final int top, final int right, final int bottom) {
        // mBounds records the position in parent coordinates that getBounds returns.
        mBounds.set(left, top, right, bottom);
        final int w = right - left;
        final int h = bottom - top;

        // The grid is rebuilt only when the laid-out size changes or after blankImages nulled it,
        // and only once a page exists.
        if (mScaledPageRectangle.width() != w
                || mScaledPageRectangle.height() != h || mPagePartImages == null) {
            mScaledPageRectangle.set(0, 0, w, h);
            if (mPage != null) {
                calculateBitmapArraySize();
            }
        }

        // Example: a 1080x1920 parent, the view laid out at left -300 and top 200, and a 2000x3000
        // scaled page. The offset gives (300, -200, 1380, 1720), and clamping the top gives (300,
        // 0, 1380, 1720).
        mVisibleRectRelativeToScaledPage.set(0, 0, mParentSize.x,
                mParentSize.y);
        mVisibleRectRelativeToScaledPage.offset(-left, -top);
        if (mVisibleRectRelativeToScaledPage.left < 0)
            mVisibleRectRelativeToScaledPage.left = 0;
        if (mVisibleRectRelativeToScaledPage.top < 0)
            mVisibleRectRelativeToScaledPage.top = 0;
        if (mVisibleRectRelativeToScaledPage.right > mScaledPageRectangle
                .width()) {
            mVisibleRectRelativeToScaledPage.right = (int) mScaledPageRectangle
                    .width();
        }
        if (mVisibleRectRelativeToScaledPage.bottom > mScaledPageRectangle
                .height()) {
            mVisibleRectRelativeToScaledPage.bottom = (int) mScaledPageRectangle
                    .height();
        }
        mPageViewOffset.set(0, 0);
        mPageViewViewZone.set(0, 0, w, h);

        // getChildVisibleRect converts the zone to parent coordinates clipped to what the parent
        // shows and writes this view's offset; subtracting that offset below maps the centre back
        // into view pixels.
        getParent().getChildVisibleRect(this, mPageViewViewZone, mPageViewOffset);

        if (mBusyIndicator != null) {
            final int bw = mBusyIndicator.getMeasuredWidth() / 2;
            final int bh = mBusyIndicator.getMeasuredHeight() / 2;

            // Centring on the visible zone keeps the indicator on screen when the page is partly
            // scrolled away.
            mBusyIndicator.layout(mPageViewViewZone.centerX() - bw
                    - mPageViewOffset.x, mPageViewViewZone.centerY() - bh
                    - mPageViewOffset.y, mPageViewViewZone.centerX() + bw
                    - mPageViewOffset.x, mPageViewViewZone.centerY() + bh
                    - mPageViewOffset.y);
            mBusyIndicator.invalidate();
        }
        mParentRect.set(0, 0, mParentSize.x, mParentSize.y);

        if (mPage != null) {
            // Divides by mSourceScale, the fit scale, not by the zoom-aware calculateScale.
            mPage.setVisibleBounds(
                    mVisibleRectRelativeToScaledPage.left / mSourceScale,
                    mVisibleRectRelativeToScaledPage.top / mSourceScale,
                    mVisibleRectRelativeToScaledPage.right / mSourceScale,
                    mVisibleRectRelativeToScaledPage.bottom / mSourceScale);
        }

        // Rect.intersects with four ints only tests overlap and leaves mParentRect unchanged. The
        // visible list stays empty while the view is off screen, so onDraw then paints no tiles.
        mVisible = mParentRect.intersects(left, top, right, bottom);
        mVisiblePagePartImages.clear();
        if (mVisible && mPagePartImages != null) {
            for (int indexOfPagePartImage = 0; indexOfPagePartImage < mPagePartImages.length; indexOfPagePartImage++) {
                mPagePartImages[indexOfPagePartImage]
                        .setDaySettings(mDaySettings);
                if (mPagePartImages[indexOfPagePartImage].isVisible()) {
                    mVisiblePagePartImages
                            .add(mPagePartImages[indexOfPagePartImage]);
                }
            }
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public boolean isOpaque() {
        // Declaring the view opaque tells the framework it need not draw anything behind it.
        return true;
    }

    public void setDaySettings(final boolean isDaySettings) {
        mDaySettings = isDaySettings;
        updateBackground();
    }

    public boolean isDaySettings() {
        return mDaySettings;
    }

    public MuPdfPage getPage() {
        return mPage;
    }

    public void setParentSize(final int x, final int y) {
        mParentSize.set(x, y);
    }

    /**
     * In night mode each pixel is XOR-ed with 0x00FFFFFF, flipping RGB and keeping alpha:
     * 0xFFFFFFFF becomes 0xFF000000 and 0xFF336699 becomes 0xFFCC9966. The caller's array is
     * changed in place and must hold width * height pixels, since the stride is the bitmap width.
     */
    protected void resetBitmap(final int[] bufferarray, final Bitmap bitmap) {
        if (!this.mDaySettings) {
            for (int i = 0; i < bufferarray.length; i++) {
                bufferarray[i] = bufferarray[i] ^ 0x00FFFFFF;
            }
        }
        bitmap.setPixels(bufferarray, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
    }

    public List<RectF> getSearchBoxes() {
        return mScaledSearchBoxes;
    }

    /**
     * Returns a scroll delta, not a position. y moves the current hit's bottom to the parent's
     * vertical middle: with a 1920 parent and a box bottom at -500 in parent coordinates, y = 960
     * + 500 = 1460. x, with mSize.x 1000 and gap 50, turns a box left of -120 into 170. It returns
     * (0, 0) when there are no hits. With hits present, the page's index must be a valid one.
     */
    private Point calculateSearchBoxPosition(final int direction) {
        final Point result = new Point();
        final int leftView = getLeft();
        final int topView = getTop();
        RectF scaledBox;
        if (!mScaledSearchBoxes.isEmpty()) {
            scaledBox = new RectF(
                    mScaledSearchBoxes.get(mPage.getSearchBoxIndex()));
            scaledBox.offset(leftView, topView);
            result.y = (int) (mParentSize.y / 2 - scaledBox.bottom);
            final int gap = mSize.x / 20;
            if (scaledBox.left < 0) {
                result.x = (int) (-scaledBox.left + gap);
            } else if (scaledBox.left > (mSize.x - scaledBox.width())) {
                result.x = (int) (mSize.x - scaledBox.width() - scaledBox.left - gap);
            }
        }
        return result;
    }

    /**
     * Fit scale times the zoom factor: a page 600 units wide in a 1080 parent gives mSourceScale
     * 1.8 and mSize.x 1080, and a view width of 2160 then gives 3.6.
     */
    public float calculateScale() {
        return mSourceScale * getWidth() / mSize.x;
    };

    /**
     * Every edge is multiplied with no offset, since both boxes are measured from their own
     * origin.
     */
    private void copyBoxWithScaling(final RectF source,
            final RectF destination, final float scale) {
        destination
                .set(source.left * scale, source.top * scale, source.right * scale, source.bottom * scale);
    }

    public Point getScrollYToShowSearchText(final int direction) {
        return calculateSearchBoxPosition(direction);
    }

    public boolean hasNextSearchBox(final int direction) {
        return mPage != null ? mPage.hasNextSearchBox(direction) : false;
    }

    public void setScrollToSearchBox(final boolean scrollToSearchBox) {
        mScrollToSearchBox = scrollToSearchBox;
    }

    public boolean isScrollToSearchBox() {
        return mScrollToSearchBox;
    }

    /**
     * With no current hit, the page picks one in the given direction. Otherwise it first prefers a
     * hit fully inside the viewport and falls back to the page's own stepping only when none is
     * found.
     */
    public void changeSearchBoxIndex(final int direction) {
        if (mPage.getSearchBoxIndex() == NO_INDEX) {
            mPage.nextSearchBox(direction);
        } else if (mPage.hasNextSearchBox(direction)) {
            if (!findNextVisibleIndex(direction)) {
                mPage.nextSearchBox(direction);
            }
        }
    }

    /**
     * The viewport is the parent rectangle moved into view pixels. If the current hit lies fully
     * inside it, the index just steps by direction. Otherwise the scan walks outward for the first
     * fully visible hit. For example, with five hits, current 1 off screen and direction +1, where
     * hit 2 is off and hit 3 is on, the index becomes 3 and the method returns true. When nothing
     * is found, the unchanged index is written back and false is returned.
     */
    private boolean findNextVisibleIndex(final int direction) {
        boolean findVisibleBox = false;
        if ((!mPage.getSearchBoxes().isEmpty())
                && (mPage.getSearchBoxIndex() != NO_INDEX)) {
            int mCurrentSearchBoxIndex = mPage.getSearchBoxIndex();
            final RectF box = new RectF(0, 0, mParentSize.x, mParentSize.y);
            box.offset(-getLeft(), -getTop());
            final RectF scaledCurrentBox = mScaledSearchBoxes
                    .get(mCurrentSearchBoxIndex);
            if (!box.contains(scaledCurrentBox)) {
                final int start = 0;
                final int end = mScaledSearchBoxes.size() - 1;
                int index = mCurrentSearchBoxIndex + direction;
                // Bounds the scan to the list so it stops at either end.
                while (indexIn(index, start, end)) {
                    findVisibleBox = box.contains(mScaledSearchBoxes.get(index));
                    if (findVisibleBox) {
                        break;
                    }
                    index += direction;
                }
                if (findVisibleBox) {
                    mCurrentSearchBoxIndex = index;
                }
            } else {
                mCurrentSearchBoxIndex += direction;
                findVisibleBox = true;
            }
            mPage.setSearchBoxIndex(mCurrentSearchBoxIndex);
        }
        return findVisibleBox;
    }

    private boolean indexIn(final int index, final int start, final int end) {
        return index >= start && index <= end;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(final boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    /**
     * Does not clear first, so when the hit count is unchanged the existing RectF objects are
     * rescaled in place.
     */
    public void rescaleSearchBoxes() {
        if (mPage != null) {
            final float scale = calculateScale();
            copyBoxesWithScaling(mPage.getSearchBoxes(), mScaledSearchBoxes,
                    scale);
        }
    }

    /**
     * Clearing first means fresh RectF objects are allocated whenever the page has any highlight
     * boxes.
     */
    public void rescaleHighLightBoxes() {
        mScaledHighLightBoxes.clear();
        if (mPage != null) {
            final float scale = calculateScale();
            copyBoxesWithScaling(mPage.getHighLightBoxes(),
                    mScaledHighLightBoxes, scale);
        }
    }

    public void rescaleEditHighLightBoxes() {
        mEditScaledHighLightBoxes.clear();
        if (mPage != null) {
            final float scale = calculateScale();
            copyBoxesWithScaling(mPage.getEditHighLightsBoxes(),
                    mEditScaledHighLightBoxes, scale);
        }
    }

    /**
     * Equal sizes update the destination's boxes in place; any size difference rebuilds the list
     * with new boxes.
     */
    private void copyBoxesWithScaling(final List<RectF> source,
            final List<RectF> destination, final float scale) {
        if (source.size() == destination.size()) {
            final int size = source.size();
            for (int indexOfRectF = 0; indexOfRectF < size; indexOfRectF++) {
                copyBoxWithScaling(source.get(indexOfRectF),
                        destination.get(indexOfRectF), scale);
            }
        } else {
            destination.clear();
            for (final RectF box : source) {
                final RectF newBox = new RectF();
                copyBoxWithScaling(box, newBox, scale);
                destination.add(newBox);
            }
        }
    }

    public boolean isPageNull() {
        return (mPage == null);
    }

    /**
     * Converts a parent-coordinate point into page units: with left 100, width 1200 and page width
     * 600, the ratio is 2, so x 500 becomes (500 - 100) / 2 = 200. mPage must not be null.
     */
    public void translateToPageCoordinate(final Point source,
            final Point destination) {
        destination.set(
                (int) ((source.x - getLeft()) / ((float) getWidth()
                        / mPage.getWidth())),
                (int) ((source.y - getTop()) / ((float) getHeight()
                        / mPage.getHeight())));

    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (mPage != null) {
            ELog.v(10024,
                    "onDraw: mScaledHighLightBoxes %d; mPage.getHighLightBoxes() %d",
                    mScaledHighLightBoxes.size(), mPage.getHighLightBoxes().size());
        } else {
            ELog.v(10024, "onDraw: mScaledHighLightBoxes %d; mPage == null",
                    mScaledHighLightBoxes.size());
        }
        super.onDraw(canvas);

        // START keeps the aspect ratio and pins the stretched bitmap to the top-left of the scaled
        // page.
        if (mLowQualityPageBitmap != null && !mLowQualityPageBitmap.isRecycled()) {
            mMatrix.setRectToRect(mLowQualityRectangle, mScaledPageRectangle,
                    Matrix.ScaleToFit.START);
            canvas.drawBitmap(mLowQualityPageBitmap, mMatrix, null);
        }
        for (final PagePartImage pagePartImage : mVisiblePagePartImages) {
            final Bitmap bitmap = pagePartImage.getBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, pagePartImage.getX(),
                        pagePartImage.getY(), null);
            }
        }
        // The colour is set on every frame because the edit-highlight loop at the end uses mPaint
        // even when search is off.
        mPaint.setColor(0xB3ABD1FF);
        if (!mIsBlank && mDecoder.isSearchEnabled()) {
            mCurrentPaint.setColor(CURENT_SEARCH_BOX_COLOR);
            final float calculatedScale = calculateScale();
            // Boxes are rescaled only when the zoom changes, not on every frame.
            if (mCurrentScale != calculatedScale) {
                mCurrentScale = calculatedScale;
                rescaleSearchBoxes();
                rescaleHighLightBoxes();
            }
            RectF rectF = null;
            // rectF is taken from the same list, so the identity check below finds exactly the
            // current hit.
            if (!mScaledSearchBoxes.isEmpty()
                    && mPage.getSearchBoxIndex() != NO_INDEX) {
                rectF = mScaledSearchBoxes.get(mPage.getSearchBoxIndex());
            }
            for (final RectF rect : mScaledSearchBoxes) {
                if (rectF == rect) {
                    canvas.drawRect(rect.left, rect.top, rect.right,
                            rect.bottom, mCurrentPaint);
                } else {
                    canvas.drawRect(rect.left, rect.top, rect.right,
                            rect.bottom, mPaint);
                }
            }
        }

        for (final RectF rect : mScaledHighLightBoxes) {
            // The float box is truncated to whole pixels before it bounds the highlight drawable.
            bufferRect.set((int) rect.left, (int) rect.top, (int) rect.right,
                    (int) rect.bottom);
            mHighLightBackgroundDrawable.setBounds(bufferRect);
            mHighLightBackgroundDrawable.draw(canvas);

        }
        ELog.v(1976, "PageView.onDraw size: %d", mEditScaledHighLightBoxes.size());
        for (final RectF rect : mEditScaledHighLightBoxes) {
            canvas.drawRect(rect.left, rect.top, rect.right, rect.bottom,
                    mPaint);
        }

    }

    /**
     * Splits the scaled page into roughly square-count tiles of about one parent screen each,
     * counting 4 bytes per pixel. Example: parent 1000x1600 (1,600,000) and page 2000x3200 give
     * 25,600,000 / 1,600,000 = 16, sqrt 4, count 5, so tiles are 400x640 in a 5x5 grid. The
     * integer division needs a parent of non-zero area.
     */
    public void calculateBitmapArraySize() {
        final int maxImageSizeInByte = mParentSize.x * mParentSize.y;
        final int maxImageSquareinPixels = (int) (mScaledPageRectangle.width()
                * mScaledPageRectangle.height() * 4);
        final int count = (int) Math.sqrt(maxImageSquareinPixels
                / maxImageSizeInByte) + 1;
        mVisiblePagePartImages.clear();
        clearPagePartImages();
        final int partWidth = (int) (mScaledPageRectangle.width() / count);
        final int partHeight = (int) (mScaledPageRectangle.height() / count);
        int arraysizex = 0;
        int arraysizey = 0;
        // When the width doesn't divide evenly, an extra column takes the remainder. Width 1001
        // with count 5 gives 200-wide tiles, six columns, and a last column from 1000 to 1001.
        if (partWidth * count == (int) mScaledPageRectangle.width()) {
            arraysizex = count;
        } else {
            arraysizex = count + 1;
        }
        if (partHeight * count == (int) mScaledPageRectangle.height()) {
            arraysizey = count;
        } else {
            arraysizey = count + 1;
        }
        final int finalColumnCount = arraysizex - 1;
        final int finalLineCount = arraysizey - 1;
        // Before the first layout the rectangle is empty, so count is 1 and the grid is a single
        // 0x0 tile until onLayout sees a new size.
        mPagePartImages = new PagePartImage[arraysizex * arraysizey];
        // create all standart part bitmaps except of final row and coloumn
        for (int indexOfLine = 0; indexOfLine < finalLineCount; indexOfLine++) {
            for (int indexOfColumn = 0; indexOfColumn < finalColumnCount; indexOfColumn++) {
                final int index = indexOfLine * arraysizex + indexOfColumn;
                mPagePartImages[index] = new PagePartImage(mDecoder,
                        mVisibleRectRelativeToScaledPage, mPage,
                        mScaledPageRectangle.width(),
                        mScaledPageRectangle.height(), new Rect(indexOfColumn
                                * partWidth, indexOfLine * partHeight,
                                (indexOfColumn + 1) * partWidth,
                                (indexOfLine + 1) * partHeight), index);
                mPagePartImages[index]
                        .setOnPartImageLoaderListener(mOnPartImageLoaderListener);
                mPagePartImages[index].setDaySettings(mDaySettings);
            }
        }
        // create final column.
        final int finalLeft = finalColumnCount * partWidth;
        final int finalRight = (int) mScaledPageRectangle.width();
        final int finalTop = finalLineCount * partHeight;
        final int finalBottom = (int) mScaledPageRectangle.height();
        for (int indexOfLine = 0; indexOfLine < finalLineCount; indexOfLine++) {
            final int index = indexOfLine * arraysizex + finalColumnCount;
            mPagePartImages[index] = new PagePartImage(mDecoder,
                    mVisibleRectRelativeToScaledPage, mPage,
                    mScaledPageRectangle.width(),
                    mScaledPageRectangle.height(), new Rect(finalLeft,
                            indexOfLine * partHeight, finalRight,
                            (indexOfLine + 1) * partHeight), index);
            mPagePartImages[index]
                    .setOnPartImageLoaderListener(mOnPartImageLoaderListener);
            mPagePartImages[index].setDaySettings(mDaySettings);
        }
        // last row
        for (int indexOfColumn = 0; indexOfColumn < finalColumnCount; indexOfColumn++) {
            final int index = finalLineCount * arraysizex + indexOfColumn;
            mPagePartImages[index] = new PagePartImage(mDecoder,
                    mVisibleRectRelativeToScaledPage, mPage,
                    mScaledPageRectangle.width(),
                    mScaledPageRectangle.height(), new Rect(indexOfColumn
                            * partWidth, finalTop, (indexOfColumn + 1)
                            * partWidth, finalBottom), index);
            mPagePartImages[index]
                    .setOnPartImageLoaderListener(mOnPartImageLoaderListener);
            mPagePartImages[index].setDaySettings(mDaySettings);
        }
        // final part
        final int index = finalLineCount * arraysizex + finalColumnCount;
        // The bottom-right tile takes both the final column's width and the final row's height.
        mPagePartImages[index] = new PagePartImage(mDecoder,
                mVisibleRectRelativeToScaledPage, mPage,
                mScaledPageRectangle.width(), mScaledPageRectangle.height(),
                new Rect(finalLeft, finalTop, finalRight, finalBottom), index);
        mPagePartImages[index]
                .setOnPartImageLoaderListener(mOnPartImageLoaderListener);
        mPagePartImages[index].setDaySettings(mDaySettings);
    }

    /**
     * Unlike blankImages, this only recycles the tiles; the caller replaces the array straight
     * after.
     */
    private void clearPagePartImages() {
        if (mPagePartImages != null) {
            for (int indexOfPagePartImage = 0; indexOfPagePartImage < mPagePartImages.length; indexOfPagePartImage++) {
                mPagePartImages[indexOfPagePartImage].recycle();
            }
        }
    }

    /**
     * The fit scale is the smaller of the two ratios: a 600x800 page in a 1080x1920 parent gives
     * min(1.8, 2.4) = 1.8 and mSize 1080x1440. mIsBlank turns false before the render request so
     * overlays may draw.
     */
    private void setNewPage(final MuPdfPage page) {
        mPage = page;
        mScaledSearchBoxes.clear();
        mSourceScale = Math.min((float) mParentSize.x / page.getWidth(),
                (float) mParentSize.y / page.getHeight());
        mSize.set((int) (page.getWidth() * mSourceScale),
                (int) (page.getHeight() * mSourceScale));
        rescaleSearchBoxes();
        rescaleHighLightBoxes();
        mIsBlank = false;
        // Requests the whole page as one patch at mSize, reporting to a new
        // RenderPageDecoderListener.
        drawPage(LQ_RENDER_TASK, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y,
                mDaySettings, new RenderPageDecoderListener());
        calculateBitmapArraySize();
        // Highlights are loaded only after the first rescale, so they are rescaled again to fill
        // mScaledHighLightBoxes.
        page.setHighLights(mDecoder.getDocument().getHighLightsByPageNumber(mPageNumber));
        rescaleHighLightBoxes();
    }

    /**
     * Implemented by subclasses; not called from this class.
     */
    protected abstract LinkInfo[] getLinkInfo();

    /**
     * Renders a patch of the page at the given page size and reports the bitmap to
     * decoderListener.
     */
    protected abstract void drawPage(int decodeRenderTask, int pageWidth, int pageHeight,
            int patchX, int patchY, int patchWidth, int patchHeight, boolean isDaySettings,
            Decoder.DecoderListener<Bitmap> decoderListener);

    public void clearSearchBoxIndex() {
        if (mPage != null) {
            mPage.setSearchBoxIndex(NO_INDEX);
        }
    }

    /**
     * Returns null when there are no highlight boxes.
     */
    public RectF getLastScaledHighLightBox() {
        return !mScaledHighLightBoxes.isEmpty() ? mScaledHighLightBoxes
                .get(mScaledHighLightBoxes.size() - 1) : null;
    }

    public RectF getFirstScaledHighLightBox() {
        return !mScaledHighLightBoxes.isEmpty() ? mScaledHighLightBoxes.get(0)
                : null;
    }

    /**
     * Clears the page's stored start point as well as the local one, which becomes (-1, -1).
     */
    public void clearEditHighLightStartPoint() {
        if (mPage != null) {
            mPage.clearHighLightStartPoint();
        }
        mEditHighLightStartPoint.set(NO_INDEX, NO_INDEX);
    }

    public void clearEditHighLightEndPoint() {
        if (mPage != null) {
            mPage.clearHighLightEndPoint();
        }
        mEditHighLightEndPoint.set(NO_INDEX, NO_INDEX);
    }

    public void clearEditHighLights() {
        clearEditHighLightStartPoint();
        clearEditHighLightEndPoint();
        mEditScaledHighLightBoxes.clear();
    }

    /**
     * The local point stays in view pixels while the page gets page units: x 300 in a 1200-wide
     * view of a 600-wide page becomes 150.
     */
    public void setEditHighLightStartPointFromMotionEvent(final Point point) {
        final float x = point.x - getLeft();
        final float y = point.y - getTop();
        mEditHighLightStartPoint.set((int) x, (int) y);
        mPage.setEditHighLightStartPoint(mPage.getWidth() * x / getWidth(),
                mPage.getHeight() * y / getHeight());
        rescaleEditHighLightBoxes();
    }

    public void setEditHighLightEndPointFromMotionEvent(final Point point) {
        final float x = point.x - getLeft();
        final float y = point.y - getTop();
        mPage.setEditHighLightEndPoint(mPage.getWidth() * x / getWidth(),
                mPage.getHeight() * y / getHeight());
        mEditHighLightEndPoint.set((int) x, (int) y);
        rescaleEditHighLightBoxes();
    }

    /**
     * Moves the selection start by character index, then rebuilds the scaled edit boxes from the
     * page.
     */
    public void setEditHighLightStartIndex(final int index) {
        if (!isPageNull()) {
            getPage().setEditHighLightStartIndex(index);
            rescaleEditHighLightBoxes();
            ELog.v(10024, "setEditHighLightStartIndex size: %d", mEditScaledHighLightBoxes.size());
        }
    }

    public void setEditHighLightEndIndex(final int index) {
        if (!isPageNull()) {
            getPage().setEditHighLightEndIndex(index);
            rescaleEditHighLightBoxes();
        }
    }

    /**
     * Adds the view offset back, so touchZone must be in parent coordinates.
     */
    public boolean containsEditHighLightStartPoint(final Rect touchZone) {
        return touchZone.contains(
                mEditHighLightStartPoint.x + getLeft(),
                mEditHighLightStartPoint.y + getTop());
    }

    public boolean containsEditHighLightEndPoint(final Rect touchZone) {
        return touchZone.contains(
                mEditHighLightEndPoint.x + getLeft(), mEditHighLightEndPoint.y
                        + getTop());
    }

    public Point getEditHighLightStartPoint() {
        return mEditHighLightStartPoint;
    }

    public Point getEditHighLightEndPoint() {
        return mEditHighLightEndPoint;
    }

    /**
     * Leaves rect unchanged when the page has no box at that index, and zeroes it when no page is
     * loaded.
     */
    public void setUpEditHighlightPoint(final Rect rect, final int index) {
        if (mPage != null) {
            final RectF dest = new RectF();
            final float calculateScale = calculateScale();
            final RectF box = mPage.getBoxByPosition(index);
            if (box != null) {
                copyBoxWithScaling(box, dest, calculateScale);
                rect.set((int) dest.left, (int) dest.top, (int) dest.right,
                        (int) dest.bottom);
            }
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    /**
     * Returns (0, 0) with no page, null when the index has no box, and otherwise the scaled box's
     * top-left corner.
     */
    public Point getHighlightPointByIndex(final int index) {
        Point result = new Point();
        if (mPage != null) {
            final RectF dest = new RectF();
            final float calculateScale = calculateScale();
            final RectF box = mPage.getBoxByPosition(index);
            if (box == null) {
                result = null;
            } else {
                copyBoxWithScaling(box, dest, calculateScale);
                result.set((int) dest.left, (int) dest.top);
            }
        }
        return result;
    }

    /**
     * Swaps only the local view-pixel points; the rescale reads the page's own edit boxes.
     */
    public void switchPoints() {
        bufferToSwapPoints.set(mEditHighLightStartPoint.x,
                mEditHighLightStartPoint.y);
        mEditHighLightStartPoint.set(mEditHighLightEndPoint.x,
                mEditHighLightEndPoint.y);
        mEditHighLightEndPoint.set(bufferToSwapPoints.x, bufferToSwapPoints.y);
        rescaleEditHighLightBoxes();
    }

    /**
     * Returns -1 when no page is loaded; otherwise maps the point into page units before the
     * page's search.
     */
    public int getNearestCharIndex(final Point point) {
        if (isPageNull()) {
            return -1;
        }
        final float x = point.x - getLeft();
        final float y = point.y - getTop();
        return mPage.findNearestChar(mPage.getWidth() * x / getWidth(),
                mPage.getHeight() * y / getHeight());
    }

    public boolean hasPageChars() {
        return mPage != null && mPage.hasPageChars();
    }

    /**
     * Selects the whole page, from the first character to the last.
     */
    public void setEditHighLightIndexesByEdge() {
        if (!isPageNull()) {
            getPage().setEditHighLightStartIndex(0);
            getPage().setEditHighLightEndIndex(
                    mPage.getPageChars().getSymbols().length - 1);
            rescaleEditHighLightBoxes();
        }
    }

    /**
     * Its mPageNumber shadows the outer field, so the outer one is read through PageView.this.
     */
    private final class OpenPageDecoderListener extends
            Decoder.DecoderListener<MuPdfPage> {
        private final int mPageNumber;

        private OpenPageDecoderListener(final int page) {
            mPageNumber = page;
        }

        @Override
        public int getPriority() {
            return Decoder.URGENT;
        }

        @Override
        public void onError(final int errorType) {
            super.onError(errorType);
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onCompleted(final MuPdfPage result) {
            // Only the page last requested is installed; a result for a page that was replaced
            // meanwhile is recycled.
            if (mPageNumber == PageView.this.mPageNumber) {
                PageView.this.setNewPage(result);
            } else if (result != null) {
                result.recycle();
            }
        }
    }

    private final class RenderPageDecoderListener extends
            Decoder.DecoderListener<Bitmap> {

        @Override
        public int getPriority() {
            return Decoder.URGENT;
        }

        /**
         * The previous low-quality bitmap is recycled before the new one arrives. An indicator is
         * created only if blank() left none, and it starts hidden.
         */
        @Override
        public void onStart() {
            if (mLowQualityPageBitmap != null && !mLowQualityPageBitmap.isRecycled()) {
                mLowQualityPageBitmap.recycle();
            }
            if (mBusyIndicator == null) {
                mBusyIndicator = new ProgressBar(getContext());
                mBusyIndicator.setIndeterminate(true);
                addView(mBusyIndicator);
                mBusyIndicator.setVisibility(INVISIBLE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBusyIndicator != null) {
                            mBusyIndicator.setVisibility(VISIBLE);
                        }
                    }
                }, PROGRESS_DIALOG_DELAY);
            }
            super.onStart();
        }

        @Override
        public void onCompleted(final Bitmap result) {
            // removeView and the null make onMeasure and onLayout skip the indicator, and keep the
            // delayed runnable from showing it again.
            if (mHashLqDecoderListener == hashCode()) {
                removeView(mBusyIndicator);
                mBusyIndicator = null;
                mLowQualityPageBitmap = result;
                mLowQualityRectangle.set(0, 0, result.getWidth(), result.getHeight());
                requestLayout();
                super.onCompleted(result);
            }
        }

        @Override
        public void onError(final int errorType) {
            // error code 4: this render task is outdated, so it is not retried
            if (errorType != 4) {
                // Any other error re-submits the same full-page low-quality task with this same
                // listener instance.
                drawPage(LQ_RENDER_TASK, mSize.x, mSize.y, 0, 0, mSize.x, mSize.y, mDaySettings, this);
            }
            super.onError(errorType);
        }

    }
}
