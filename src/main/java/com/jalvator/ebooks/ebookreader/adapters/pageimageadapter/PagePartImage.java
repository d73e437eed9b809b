/*
 * Renders one rectangular tile of a PDF page on demand through the Decoder and caches the
 * resulting bitmap. getBitmap and isVisible start a render when there is no usable bitmap or when
 * the tile comes into view. The decoder delivers the result to the inner Listener, which stores it
 * and passes the tile's rectangle to the OnPartImageLoaderListener. The same Listener reports a
 * priority based on the dismiss flag and the tile's overlap with the visible rectangle, and
 * isVisible recycles the bitmap when the tile leaves view.
 */
package com.jalvator.ebooks.ebookreader.adapters.pageimageadapter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.jalvator.ebooks.ebookreader.model.Decoder;

import org.melrodex.droids.mupdf.codec.MuPdfPage;

public class PagePartImage {

    private final Decoder mDecoder;
    private final MuPdfPage mPage;
    private final float mFullWidth;
    private final float mFullHeight;
    /**
     * Tile bounds in pixels of the full page, which measures mFullWidth by mFullHeight.
     */
    private final Rect mPosition;
    private volatile Bitmap mBitmap;
    /**
     * Holds the Rect passed in rather than a copy, so that Rect's contents at the time of each
     * check decide visibility and priority.
     */
    private volatile Rect mVisibleRect;
    private boolean mDaySettings;
    private final int mIndex;
    private OnPartImageLoaderListener mListener;
    private boolean mDismiss = false;
    private boolean mLastVisibilityValue;

    public PagePartImage(Decoder decoder, Rect visibleRect, MuPdfPage page, float fullWidth, float fullHeight, Rect position, int index) {
        this.mDecoder = decoder;
        this.mPage = page;
        this.mFullWidth = fullWidth;
        this.mFullHeight = fullHeight;
        this.mPosition = position;
        this.mLastVisibilityValue = false;
        this.mVisibleRect = visibleRect;
        this.mIndex = index;
    }

    public Bitmap getBitmap() {
        // Reads the volatile field once, so the null check, the recycled check and the return all
        // see the same bitmap even if a render completes in between.
        Bitmap b = mBitmap;
        if (b == null || b.isRecycled()) {
            // Callers get null until the render finishes and onLoaded fires. A bitmap recycled by
            // isVisible also ends up here and is rendered again.
            fireRenderBitmap();
            return null;
        }
        return b;
    }

    public void dismiss() {
        // Render requests still pending then report REMOVE as their priority.
        mDismiss = true;
    }

    private void fireRenderBitmap() {
        int width = mPosition.width();
        int height = mPosition.height();
        // The output area covers exactly the tile, starting at the origin.
        int[] viewBoxArray = new int[]{0, 0, width, height};

        // Tile edges are scaled to the range 0 to 1 of the page. For a 1000 x 2000 page and a tile
        // at left 250, top 500, width 250 and height 500, the rect is 0.25, 0.25, 0.5, 0.5.
        float left = ((float) mPosition.left) / mFullWidth;
        float top = ((float) mPosition.top) / mFullHeight;
        float right = ((float) mPosition.left + mPosition.width()) / mFullWidth;
        float bottom = ((float) mPosition.top + mPosition.height()) / mFullHeight;
        RectF normalizedRect = new RectF(left, top, right, bottom);

        float[] matrixArray = mPage.calculateFz(width, height, normalizedRect);
        mDecoder.renderPage(mPage, this.hashCode(), mIndex, viewBoxArray, matrixArray,
                mPosition.width(), mPosition.height(), mPosition.width(), mPosition.height(),
                mDaySettings, new Listener());
    }

    private void setNewBitmap(Bitmap bitmap) {
        // The previous bitmap is recycled before the new one replaces it.
        recycle();
        mBitmap = bitmap;
    }

    public void recycle() {
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    public void clearListener() {
        mListener = null;
    }

    public void setDaySettings(boolean daySettings) {
        this.mDaySettings = daySettings;
    }

    private class Listener extends Decoder.DecoderListener<Bitmap> {

        public Listener() {
        }

        @Override
        public void onCompleted(Bitmap result) {
            // The bitmap is stored before notifying, so a listener that calls getBitmap from
            // onLoaded gets the new bitmap instead of starting another render.
            setNewBitmap(result);
            if (mListener != null) {
                mListener.onLoaded(mPosition);
            }
            super.onCompleted(result);
        }

        @Override
        public int getPriority() {
            int p;
            // Dismissed tiles are marked for removal, tiles touching the visible rectangle go
            // first, and all others wait at low priority.
            if (mDismiss) {
                p = Decoder.REMOVE;
            } else if (mVisibleRect.contains(mPosition) || Rect.intersects(mVisibleRect, mPosition)) {
                p = Decoder.HIGH_PRIORITY;
            } else {
                p = Decoder.LOW_PRIORITY;
            }
            return p;
        }
    }

    public void setOnPartImageLoaderListener(
            OnPartImageLoaderListener listener) {
        this.mListener = listener;
    }

    public interface OnPartImageLoaderListener {

        void onLoaded(Rect rect);
    }

    public boolean isVisible() {
        boolean currentVisible = mVisibleRect.contains(mPosition) || Rect.intersects(mVisibleRect, mPosition);
        // Acts only when visibility changes: entering view starts a render and leaving view
        // recycles the bitmap. mLastVisibilityValue starts false, so the first check that finds
        // the tile visible triggers a render.
        if (currentVisible != mLastVisibilityValue) {
            if (currentVisible) {
                fireRenderBitmap();
            } else {
                if (mBitmap != null) {
                    mBitmap.recycle();
                }
            }
        }
        mLastVisibilityValue = currentVisible;
        return currentVisible;
    }

    public int getX() {
        return mPosition.left;
    }

    public int getY() {
        return mPosition.top;
    }

}
