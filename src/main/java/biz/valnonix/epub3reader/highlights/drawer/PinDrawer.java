/*
 * Places and paints two drawable handles: an up arrow at the start and a down arrow at the end of
 * a run of rectangles. update sets their bounds from the first and last rectangle and enables
 * drawing, and disable empties both bounds. update and draw are synchronized, so draw cannot paint
 * between the two setBounds calls.
 */
package biz.valnonix.epub3reader.highlights.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import biz.valnonix.epub3reader.R;

import java.util.ArrayList;

public class PinDrawer extends AbstractDrawer {

    private Resources mRes;

    private Drawable mArrowUp;
    private Drawable mArrowDown;

    /**
     * Arrows' dimensions
     */
    private int mArrowUpWidth;
    private int mArrowUpHeight;
    private int mArrowDownWidth;
    private int mArrowDownHeight;

    public PinDrawer(Context context) {
        mRes = context.getResources();

        // The drawables are still null here, so only the inherited disable takes effect.
        disable();
        /**
         * Sets up arrows
         */
        initPins();
    }

    /**
     * Creates pins from resources
     *
     */
    private void initPins() {

        mArrowDown = mRes.getDrawable(R.drawable.cursor_down);
        mArrowUp = mRes.getDrawable(R.drawable.cursor_up);

        if (mArrowDown != null) {
            mArrowDownWidth = mArrowDown.getIntrinsicWidth();
            mArrowDownHeight = mArrowDown.getIntrinsicHeight();
        }

        if (mArrowUp != null) {
            mArrowUpWidth = mArrowUp.getIntrinsicWidth();
            mArrowUpHeight = mArrowUp.getIntrinsicHeight();
        }
    }

    synchronized public void update(ArrayList<Rect> rangeRects) {
        if (rangeRects != null && rangeRects.size() > 0) {
            int lastIndex = rangeRects.size() - 1;
            mArrowUp.setBounds(constructBoundingRectUp(rangeRects.get(0)));
            mArrowDown.setBounds(constructBoundingRectDown(rangeRects.get(lastIndex)));
        }

        // Drawing is enabled even for a null or empty list, and the previous bounds are kept.
        enable();
    }

    public Rect getBoundsUp() {
        return mArrowUp.getBounds();
    }

    public Rect getBoundsDown() {
        return mArrowDown.getBounds();
    }

    @Override
    synchronized public void draw(Canvas canvas) {
        // Nothing is drawn unless both drawables loaded.
        if (isEnabled() && mArrowDown != null && mArrowUp != null) {
            mArrowDown.draw(canvas);
            mArrowUp.draw(canvas);
        }
    }

    private Rect constructBoundingRectUp(Rect first) {
        // Example: first (100,50,120,70) with a 20x30 arrow gives (90,20,110,70).
        return new Rect(first.left - mArrowUpWidth / 2, first.top - mArrowUpHeight, first.left + mArrowUpWidth / 2, first.bottom);
    }

    private Rect constructBoundingRectDown(Rect last) {
        // Example: last (200,80,300,100) with a 20x30 arrow gives (290,80,310,130).
        return new Rect(last.right - mArrowDownWidth / 2, last.top, last.right + mArrowDownWidth / 2, last.bottom + mArrowDownHeight);
    }

    @Override
    public void disable() {
        if (mArrowDown != null && mArrowUp != null) {
            // Empty bounds also make getBoundsUp and getBoundsDown report an empty rect until the
            // next update.
            mArrowDown.setBounds(new Rect());
            mArrowUp.setBounds(new Rect());
        }
        super.disable();
    }
}
