/*
 * Lays its children side by side at equal widths, sized so a whole number of copies of the widest
 * child fill the view, and lets the user drag, fling or page through them. Measuring computes the
 * item width and the total content width. Layout places children starting at mFirstPositionOffset,
 * which is zero at the start and becomes more negative as content moves left. Touch handling and
 * the inner FlingDynamix animator move content only through scroll(), which clamps the offset and
 * requests a new layout. A registered StartEndScrollListener is told when an animation starts or
 * ends, and is given the new item width when layout changes.
 */
package com.evderio.ebookreader.widgets.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class ScrollBar extends ViewGroup {

    /**
     * Touch states: RESTING between gestures, CLICK after a down that has not yet moved past
     * TOUCH_SCROLL_THRESHOLD pixels, and SCROLL once it has.
     */
    private static final int TOUCH_STATE_RESTING = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SCROLL = 2;
    private static final int TOUCH_SCROLL_THRESHOLD = 10;
    /**
     * Directions for scrollToDirection; any value other than BACKWARD pages forward.
     */
    public static final int FORWARD = 1;
    public static final int BACKWARD = -1;
    /**
     * Unit for VelocityTracker.computeCurrentVelocity, so velocities come out in pixels per
     * second.
     */
    private static final int PIXELS_PER_SECOND = 1000;
    private final FlingDynamix mFlingDynamix;
    /**
     * Total content width from the last measure: the item width times the child count, plus the
     * leftover pixels.
     */
    private int mFullWidth = 0;
    /**
     * Width of one item slot from the last measure, reported to the listener and used as the width
     * of a paging control.
     */
    private int mControlWidth = 0;
    private int mTouchState = TOUCH_STATE_RESTING;
    private int mTouchStartX;
    private int mTouchLastX;
    /**
     * Left edge of the first child relative to this view; 0 at the start and negative when content
     * is scrolled left.
     */
    private int mFirstPositionOffset = 0;
    private VelocityTracker mVelocityTracker;
    private StartEndScrollListener mListener;

    public ScrollBar(final Context context) {
        super(context);
        final Scroller scroller = new Scroller(context);
        mFlingDynamix = new FlingDynamix(scroller);
    }

    public ScrollBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Scroller scroller = new Scroller(context);
        mFlingDynamix = new FlingDynamix(scroller);
    }

    public ScrollBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final Scroller scroller = new Scroller(context);
        mFlingDynamix = new FlingDynamix(scroller);
    }

    /**
     * The listener hears only when this view's own frame changes, so offset-only relayouts
     * triggered by scroll() do not notify it.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        positionChildren();
        if (changed && mListener != null) {
            mListener.onLayoutChange(mControlWidth);
        }
        invalidate();
    }

    /**
     * Places children edge to edge at their measured widths, aligned to the top.
     */
    private void positionChildren() {
        int left = mFirstPositionOffset;
        final int count = getChildCount();
        View child = null;
        for (int index = 0; index < count; index++) {
            child = getChildAt(index);
            final int leftChild = left;
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            child.layout(leftChild, 0, leftChild + childWidth, childHeight);
            left += childWidth;
        }

        // Too much empty space after the last child: shift the content right and lay out again
        final int leftWidthDelta = getWidth() - left;
        // Example: width 300, eight children of 60, offset -250: the last right edge is 230, and
        // the gap of 70 exceeds 60, so the offset becomes -180 and the retry ends at exactly 300.
        if ((child != null) && (leftWidthDelta > child.getWidth())) {
            mFirstPositionOffset += leftWidthDelta;
            positionChildren();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The height is forced to the tallest child's natural height; the width follows the
        // parent's spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measureChildren(width), MeasureSpec.EXACTLY));
    }

    private int measureChildren(final int parentWidth) {
        int maxWidth = 0;
        int maxHeight = 0;

        int index;
        final int count = getChildCount();
        for (index = 0; index < count; index++) {
            final View child = getChildAt(index);
            // The first pass measures each child unconstrained to find the widest and the tallest.
            final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthMeasureSpec, heightMeasureSpec);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            if (childWidth > maxWidth) {
                maxWidth = childWidth;
            }
            if (childHeight > maxHeight) {
                maxHeight = childHeight;
            }
        }

        int countVisibleChildren;
        // Visible count is how many of the widest child fit, never more than there are children
        // and never less than one.
        // Example: parentWidth 323, widest 60, 8 children gives 5 visible.
        if (maxWidth > 0 && count > parentWidth / maxWidth) {
            countVisibleChildren = Math.max(1, parentWidth / maxWidth);
        } else {
            // With zero children the count is still one, so the division below never divides by
            // zero and the single slot takes the whole width.
            countVisibleChildren = Math.max(1, count);
        }

        // Spread the remaining width evenly over the visible children
        final int delta = parentWidth - maxWidth * countVisibleChildren;
        // Continuing the 323/60/5 example: delta is 23 and addDelta is 4, so slots are 64 wide and
        // 3 pixels remain.
        final int addDelta = delta / countVisibleChildren;
        int shiftAdd = delta - addDelta * countVisibleChildren;

        int additive;
        final int childWidth = maxWidth + addDelta;
        // With 8 children the full width is 8*64+3 = 515.
        mFullWidth = count * childWidth + shiftAdd;
        mControlWidth = childWidth;

        for (index = 0; index < count; index++) {
            final View child = getChildAt(index);
            additive = 0;
            // Leftover pixels go one each to the first children, so in the example the first three
            // are 65 wide.
            if (shiftAdd > 0) {
                shiftAdd--;
                additive = 1;
            }

            // The second pass fixes each child to its exact slot width; the height stays
            // unconstrained.
            final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidth + additive, MeasureSpec.EXACTLY);
            final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        // The returned height comes from the unconstrained first pass.
        return maxHeight;
    }

    /**
     * Moves content by shift pixels; positive means right, toward the start. The first check keeps
     * the offset at most 0. The second stops the visible right edge from passing mFullWidth and
     * ends any running animation. Example: width 300, full 515, offset -200, shift -50 gives a
     * right edge of 550, so shift becomes -15 and the offset becomes -215.
     */
    private void scroll(int shift) {
        if (-(mFirstPositionOffset + shift) < 0) {
            shift = -mFirstPositionOffset;
        }

        if ((-shift + getWidth() - mFirstPositionOffset) > mFullWidth) {
            shift = -(mFullWidth + mFirstPositionOffset - getWidth());
            mFlingDynamix.forceFinished();
        }

        if (shift != 0) {
            mFirstPositionOffset += shift;
            // Children are moved in onLayout, so the new offset shows after the next layout pass.
            requestLayout();
        }
    }

    /**
     * Lets taps reach the children, but claims the gesture once it moves past the threshold; from
     * then on onTouchEvent handles it.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean intercept = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                intercept = startScrollIfNeeded(ev);
                break;
            case MotionEvent.ACTION_UP:
            default:
                // Up or cancel ends the gesture with zero velocity. This still calls startFling,
                // so onStartScroll fires and a snap to a child edge is requested.
                endTouch(0.0f);
                break;
        }
        return intercept;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_CLICK) {
                    // While still in CLICK, the move must first pass the threshold before it
                    // scrolls anything.
                    startScrollIfNeeded(ev);
                }
                if (mTouchState == TOUCH_STATE_SCROLL && mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);

                    final int x = (int) ev.getX();
                    // A finger moving right gives a positive shift, which moves content right.
                    scroll(x - mTouchLastX);
                    mTouchLastX = x;
                }
                break;

            case MotionEvent.ACTION_UP: {
                float velocity = 0.f;
                if (mTouchState == TOUCH_STATE_SCROLL && mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND);
                    velocity = mVelocityTracker.getXVelocity();
                }
                endTouch(velocity);
            }
            break;

            default:
                endTouch(0.0f);
        }
        return true;
    }

    /**
     * Stops any running animation so the finger takes over at the current offset, and replaces any
     * tracker left from an unfinished gesture.
     */
    private void startTouch(final MotionEvent event) {
        mFlingDynamix.forceFinished();
        mTouchStartX = (int) event.getX();
        mTouchLastX = mTouchStartX;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        mTouchState = TOUCH_STATE_CLICK;
    }

    /**
     * Every gesture end launches a fling, even at zero velocity, and returns the state to RESTING.
     */
    private void endTouch(final float velocity) {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;

        mFlingDynamix.startFling((int) velocity);
        mTouchState = TOUCH_STATE_RESTING;
    }

    private boolean startScrollIfNeeded(final MotionEvent event) {
        final int xPos = (int) event.getX();
        boolean scrolling = false;
        // Example: with a start at x 100, moves between 90 and 110 stay a click, while 89 or 111
        // start a scroll.
        if (xPos < (mTouchStartX - TOUCH_SCROLL_THRESHOLD) || xPos > (mTouchStartX + TOUCH_SCROLL_THRESHOLD)) {
            mTouchState = TOUCH_STATE_SCROLL;
            scrolling = true;
        }
        return scrolling;
    }

    /**
     * Pages by one view width, less the width of each control counted as shown, animated over 400
     * ms with no snap afterwards. Example: width 323, slot 64, both controls counted: 195 pixels
     * forward. The shift is in scroller units, where positive moves content left, and scroll()
     * clamps at either end.
     */
    public void scrollToDirection(final int direction, final boolean leftControlVisible, final boolean rightControlVisible) {
        final int leftWidth = leftControlVisible ? mControlWidth : 0;
        final int rightWidth = rightControlVisible ? mControlWidth : 0;

        int shift = 0;
        switch (direction) {
            case BACKWARD:
                shift = -getWidth() + leftWidth + rightWidth;
                break;
            default:
                shift = getWidth() - leftWidth - rightWidth;
                break;
        }

        mFlingDynamix.startScroll(shift);
    }

    /**
     * True while content extends past the right edge; in content coordinates the visible end is
     * getWidth() - offset.
     */
    public boolean isHaveHideRightContent() {
        return (getWidth() - mFirstPositionOffset) < mFullWidth;
    }

    public boolean isHaveHideLeftContent() {
        return mFirstPositionOffset < 0;
    }

    public void setOnStartEndScrollListener(final StartEndScrollListener listener) {
        mListener = listener;
    }

    /**
     * Animates the offset through a Scroller whose x is the scroll position,
     * -mFirstPositionOffset, running from 0 at the start to mFullWidth - getWidth() at the end.
     * Each frame turns the change in x into a scroll() shift of the opposite sign, then reposts
     * itself every 16 ms until the Scroller is done.
     */
    private class FlingDynamix implements Runnable {

        private final Scroller scroller;
        /**
         * Set by a fling so that, once the fling finishes, one extra 250 ms scroll snaps to a
         * child edge.
         */
        private boolean requestToTweak = false;
        private int lastX = 0;
        private int minX = 0;
        private int currentX = 0;
        private int maxX = 0;

        FlingDynamix(final Scroller scroller) {
            this.scroller = scroller;
        }

        void startFling(final int startVelocity) {
            requestToTweak = true;
            if (mListener != null) {
                mListener.onStartScroll();
            }
            setupListBorders();

            // The velocity is negated because a rightward swipe lowers the scroll position; the
            // bounds come from setupListBorders.
            scroller.fling(currentX, 0, -startVelocity, 0, minX, maxX, 0, 10);
            lastX = currentX;
            post(this);
        }

        void startScroll(final int shift) {
            setupListBorders();

            requestToTweak = false;
            final int startX = -mFirstPositionOffset;
            scroller.startScroll(startX, 0, shift, 0, 400);
            lastX = startX;
            post(this);
        }

        @Override
        public void run() {
            boolean more;
            int dx;
            // After a fling ends, snap once to the nearest child edge
            if (scroller.isFinished() && requestToTweak) {
                requestToTweak = false;
                final int startX = -mFirstPositionOffset;
                dx = getTweakShift();
                scroller.startScroll(startX, 0, dx, 0, 250);
            } else if (scroller.isFinished()) {
                if (mListener != null) {
                    mListener.onEndScroll();
                }
                return;
            }

            more = scroller.computeScrollOffset();
            final int currentX = scroller.getCurrX();

            // A rise in scroller x moves content left, hence the shift of opposite sign.
            dx = lastX - currentX;
            if (dx != 0) {
                scroll(dx);
                lastX = currentX;
            }

            if (more) {
                postDelayed(this, 16);
            } else if (mListener != null) {
                mListener.onEndScroll();
            }
        }

        // Distance to the closer edge of the child crossing the left border
        private int getTweakShift() {
            int shift = 0;
            final int count = getChildCount();
            for (int index = 0; index < count; index++) {
                final View child = getChildAt(index);
                final int childLeft = child.getLeft();
                final int childRight = child.getRight();

                // Uses the first child that spans x 0, and returns 0 if there is none. Example: a
                // child from -20 to 44 has half-width 32; since 20 < 32, the shift is -20 and the
                // child comes fully into view. A child from -40 to 24 gives a shift of 24, which
                // aligns the next child at 0.
                if (childLeft > 0 || childRight < 0) {
                    continue;
                } else {
                    final int halfChildWidth = (childRight - childLeft) / 2;
                    if (-childLeft < halfChildWidth) {
                        shift = childLeft;
                    } else {
                        shift = childRight;
                    }
                    break;
                }
            }
            return shift;
        }

        void forceFinished() {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
        }

        /**
         * Refreshed before each animation, since the offset and widths may have changed since the
         * last one.
         */
        private void setupListBorders() {
            minX = 0;
            currentX = -mFirstPositionOffset;
            maxX = mFullWidth - getWidth();
        }
    }
}
