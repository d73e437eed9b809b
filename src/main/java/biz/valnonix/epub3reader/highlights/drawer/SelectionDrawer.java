package biz.valnonix.epub3reader.highlights.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import biz.valnonix.epub3reader.utils.CheckDevice;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fills each selection rect with one colour; rects are kept in a set, so equal rects are stored
 * and drawn once.
 */
public class SelectionDrawer extends AbstractDrawer {

    /**
     * Paint used to draw selection areas on the canvas
     */
    private Paint mPaint;

    /**
     * Set of rectangles provided to draw selection
     */
    private Set<Rect> mRects;

    /**
     * Starts with no rects; the enabled state is left as the base class sets it.
     */
    public SelectionDrawer(int color) {
        mRects = new HashSet<>();

        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(0);
    }

    /**
     * Constructs SelectionDrawer and fill {@link SelectionDrawer#mRects} with rectangles.
     *
     * @param rects List of rectangles to fill mRects with
     * @param color Selection color used in drawer
     */
    public SelectionDrawer(List<Rect> rects, int color) {
        // Unlike the colour-only constructor, this one starts enabled.
        enable();

        // Copies the list, so later changes to the caller's list do not reach the drawer.
        mRects = new HashSet<>(rects);

        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(0);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
    }

    /**
     * Empty set of selected rectangles
     */
    synchronized public void clear() {
        mRects.clear();
    }

    /**
     * Updates set of selected rectangles
     *
     * @param rects new list of rectangles
     */
    synchronized public void update(List<Rect> rects) {
        // Replaces the current rects rather than merging with them.
        mRects.clear();
        mRects.addAll(rects);
    }

    /**
     * Adds single rectangle to the set of selected.
     * On Kindle the rectangle is added only if no equal one is already in the set.
     *
     * @param rect added rectangle
     */
    synchronized public void add(Rect rect) {
        // An explicit equals scan for this device family; the set's own add also skips equal
        // rects.
        if (CheckDevice.isKindleDevice()) {
            boolean equalRect = false;
            for (Rect setRect : mRects)
                if (setRect.equals(rect)) {
                    equalRect = true;
                    break;
                }

            if (!equalRect) {
                mRects.add(rect);
            }
        } else {
            mRects.add(rect);
        }
    }

    @Override
    synchronized public void draw(Canvas canvas) {
        // Holds the same lock as update, add and clear, so a draw never sees a half-replaced set.
        if (mRects != null && isEnabled())
            for (Rect rect : mRects)
                canvas.drawRect(rect, mPaint);
    }

}
