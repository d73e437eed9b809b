/*
 * Draws a book cover inside the view's padding, at a fixed width-to-height ratio. onMeasure
 * derives the height from the given width. onDraw then paints, in order, an optional title (up to
 * three words, each shrunk to fit the width), the cover bitmap scaled over the same rect, and up
 * to two overlay marks, so later layers cover earlier ones. setCover, setTitle and the mark
 * setters only store state that the next onDraw reads. The view also keeps a URL under a private
 * tag key.
 */
package com.evderio.ebookreader.lazybitmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

@SuppressLint("Instantiatable")
public class CoverView extends View {

    /**
	 * Cover width to height ratio.
	 */

    public static final float ratio = 0.70512825f;
    protected Bitmap cover;
    protected final Rect coverRect = new Rect();
    /**
     * Always spans the whole current bitmap, so drawBitmap scales all of it into coverRect.
     */
    protected final Rect sourceRect = new Rect();
    private Drawable mMark;
    private Drawable mPdfMark;
    private String[] mTitle;
    private final Paint mPaint = new Paint();
    /**
     * Three slots, matching the cap of three title lines in drawTitle.
     */
    private float[] mSizes = new float[3];
    private final Paint mTitlePaint = new Paint();

    public CoverView(Context context) {
        super(context);
        mTitlePaint.setColor(Color.rgb(80, 80, 80));
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setSubpixelText(true);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitlePaint.setColor(Color.rgb(80, 80, 80));
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setSubpixelText(true);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTitlePaint.setColor(Color.rgb(80, 80, 80));
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setSubpixelText(true);
    }

    /**
     * sourceRect is updated only for a non-null bitmap; null simply stops the bitmap from drawing.
     * invalidate() schedules the redraw.
     */
    public void setCover(Bitmap bitmap) {
        cover = null;
        if (bitmap != null)
            sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        cover = bitmap;
        invalidate();
    }

    public void setMark(final Drawable mark) {
        mMark = mark;
    }

    public void setPdfMark(final Drawable mark) {
        mPdfMark = mark;
    }

    /**
     * Splitting on single spaces means two spaces in a row give an empty word. With more than
     * three words the third gets "..." because only three are drawn. No redraw is requested here.
     */
    public void setTitle(final String title) {
        mTitle = null;
        if (title != null) {
            mTitle = title.split(" ");
            if (mTitle.length > 3)
                mTitle[2] += "...";
        }
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height comes from the content width divided by the ratio. For example, width 156 with no
        // padding gives 156 / 0.70512825 ≈ 221.2, truncated to 221.
        final int height = (int) ((width - (getPaddingLeft() + getPaddingRight())) / ratio) + getPaddingTop() + getPaddingBottom();
        // Widths or heights under 10 fall back to an exact 10 by 10 size.
        if (width >= 10 && height >= 10) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            return;
        }
        final int heightSpec = MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY);
        super.onMeasure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY), heightSpec);
    }

    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Right and bottom are one pixel less than the view's inner edges.
        coverRect.set(getCoverPaddingLeft(), getCoverPaddingTop(), getWidth() - getCoverPaddingRight() - 1, getHeight() - getCoverPaddingBottom() - 1);

        // The title is drawn before the bitmap, so it shows only where no usable bitmap is painted
        // over it.
        if (mTitle != null) {
            drawTitle(canvas, coverRect);
        }

        // A recycled bitmap is skipped because Canvas cannot draw one.
        if (cover != null && !cover.isRecycled()) {
            canvas.drawBitmap(cover, sourceRect, coverRect, null);
        }

        drawMark(canvas, coverRect, mMark);
        if (mPdfMark != null) {
            drawMark(canvas, coverRect, mPdfMark);
        }
    }

    private void drawTitle(final Canvas canvas, final Rect coverRect) {
        canvas.drawRect(coverRect, mPaint);
        int titleLen = mTitle.length;
        if (mTitle.length > 3)
            titleLen = 3;
        final int width = coverRect.width();

        // Width 150 gives 150 / 5 = 30 (integer division), then 30 / 0.75 = 40.
        final int maxFontSize = (int) (width / 5 / 0.75f);
        float textHeight = 0;

        // The loop records each word's fitted size and sums an estimated line height of size /
        // 0.75 plus 4.
        mTitlePaint.setTextSize(2);
        for (int i = 0; i < titleLen; ++i) {
            refitText(mTitle[i], width, maxFontSize, 2, mTitlePaint);
            mSizes[i] = mTitlePaint.getTextSize();
            textHeight += mSizes[i] / 0.75f + 4;
        }
        final int left = coverRect.left;
        // Centres the text block. For a rect height of 220 and three 40-size lines, each line is
        // about 57.3, the total about 172, so top ≈ 110 − 86 = 24.
        float top = coverRect.height() / 2 - textHeight / 2;

        for (int i = 0; i < titleLen; ++i) {
            mTitlePaint.setTextSize(mSizes[i]);
            // drawText uses top as the baseline, so it advances by half a line height plus 4
            // before each word.
            top += mSizes[i] / 0.75f / 2 + 4;
            canvas.drawText(mTitle[i], left + width / 2.0f, top, mTitlePaint);

        }
    }

    /**
     * Steps down by 1 from maxFontSize until the text fits maxWidth or reaches minFontSize, and
     * leaves the paint at that size. If maxWidth is 0 or less, the paint keeps its previous size.
     */
    private void refitText(final String text, final int maxWidth, final int maxFontSize, final int minFontSize, final Paint paint) {

        if (maxWidth > 0) {

            float trySize = maxFontSize;
            float minTextSize = minFontSize;

            paint.setTextSize(trySize);
            while ((trySize > minTextSize) && (paint.measureText(text) > maxWidth)) {
                trySize -= 1;
                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }
                paint.setTextSize(trySize);
            }
            paint.setTextSize(trySize);
        }
    }

    /**
     * These hooks let subclasses inset the cover differently from the view padding; by default
     * they return the padding.
     */
    protected int getCoverPaddingLeft() {
        return getPaddingLeft();
    }

    protected int getCoverPaddingRight() {
        return getPaddingRight();
    }

    protected int getCoverPaddingTop() {
        return getPaddingTop();
    }

    protected int getCoverPaddingBottom() {
        return getPaddingBottom();
    }

    /**
     * The mark is stretched over the whole cover rect.
     */
    protected void drawMark(final Canvas canvas, final Rect clientRect, final Drawable mark) {
        if (mark != null) {
            mark.setBounds(clientRect);
            mark.draw(canvas);
        }
    }

    /**
     * Key for the URL tag, kept apart from the view's plain tag.
     */
    private static final int URL_TAG = -(123 - 30);

    public String getUrl() {
        return (String) getTag(URL_TAG);
    }

    public void setUrl(final String url) {
        setTag(URL_TAG, url);
    }
}
