/*
 * A full-size overlay that slides an inflated content layout in from one edge over a dimmed
 * background. init inflates the layout named by the content attribute and finds a container view
 * and a toolbar view by tag. onMeasure sizes the content from the container's measured size plus
 * the toolbar height, narrowed by side margins on wide screens. open and hideAnimated compute
 * hidden and shown translations for the edge taken from layout_gravity, and animate between them
 * together with the dim alpha. show waits for the first layout before opening. Listeners report
 * measuring, vertical offsets and the open or closed state.
 */
package com.evderio.ebookreader.utils.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.evderio.ebookreader.utils.R;
import com.evderio.ebookreader.utils.SLogBase;

import java8.util.Optional;

/**
 * Left and right are tested only after getAbsoluteGravity resolves start and end against the
 * layout direction.
 */
@SuppressLint("RtlHardcoded")
public class SlidingPanelView extends FrameLayout {

    /**
     * onMeasured runs at the end of every onMeasure, after the content view has been measured
     * again.
     */
    public interface MeasuringListener {

        void onMeasured();
    }

    /**
     * getOffset is read on every computePositions call and subtracted from both the hidden and the
     * shown Y, lifting the panel by that many pixels.
     */
    public interface OffsetListener {

        int getOffset();
    }

    /**
     * Each callback runs when the matching animation ends, not when it starts.
     */
    public interface OnStateChangedListener {

        void onClosed();

        void onOpened();
    }

    /**
     * Turns the screen width in dp into a side margin and a minimum width in pixels, by
     * multiplying the tier's multipliers by the toolbar height.
     */
    private static class BottomSheetSizeCalculator {

        /**
         * Width tiers in dp, with margin and minimum width as multiples of the toolbar height. Keep
         * them in ascending minWidthDp order, because forScreenWidth scans from the end.
         */
        enum SizeIncrements {
            /**
             * Zero multipliers give zero margin and width, which BottomSheetParams treats as
             * invalid, so narrow screens keep the content's full width.
             */
            DEFAULT(0, 0, 0),
            DP_960(960, 1, 6),
            DP_1280(1280, 2, 8),
            DP_1440(1440, 3, 9);

            int minWidthDp;
            int marginMultiplier;
            int widthMultiplier;

            SizeIncrements(int minWidthDp, int marginMultiplier, int widthMultiplier) {
                this.minWidthDp = minWidthDp;
                this.marginMultiplier = marginMultiplier;
                this.widthMultiplier = widthMultiplier;
            }

            /**
             * Returns the widest tier not above widthDp. For example, 1300 dp skips DP_1440 and
             * returns DP_1280. values[0] after the loop is reached only for negative widths.
             */
            static SizeIncrements forScreenWidth(int widthDp) {
                SizeIncrements[] values = SizeIncrements.values();
                for (int i = values.length - 1; i >= 0; --i) {
                    SizeIncrements increments = values[i];
                    if (widthDp >= increments.minWidthDp) {
                        return increments;
                    }
                }
                return values[0];
            }
        }

        class BottomSheetParams {
            int minimumWidth;
            int margin;

            /**
             * Note the argument order: margin first, then minimum width.
             */
            public BottomSheetParams(int margin, int minimumWidth) {
                this.minimumWidth = minimumWidth;
                this.margin = margin;
            }

            /**
             * If either value is zero, as with the DEFAULT tier or a toolbar height of 0, the
             * params are invalid.
             */
            boolean isValid() {
                return (minimumWidth != 0) && (margin != 0);
            }
        }

        BottomSheetParams params;
        int toolbarHeight;
        int marginUnit;
        int widthUnit;

        /**
         * For example, a 1280 dp screen with a 56 px toolbar gives a margin of 112 and a minimum
         * width of 448.
         */
        public BottomSheetSizeCalculator(int screenWidthDp, int toolbarHeight) {
            this.toolbarHeight = toolbarHeight;

            SizeIncrements increments = SizeIncrements.forScreenWidth(screenWidthDp);
            marginUnit = increments.marginMultiplier;
            widthUnit = increments.widthMultiplier;

            params = new BottomSheetParams(
                marginUnit * toolbarHeight,
                widthUnit * toolbarHeight
            );
        }

        BottomSheetSizeCalculator.BottomSheetParams getParams() {
            return params;
        }
    }

    /**
     * Marks edgeGravity, which holds the Gravity value read from android:layout_gravity.
     */
    private @interface EdgeGravity {}

    /**
     * Content translations for the closed and open positions, recomputed by computePositions
     * before each animation.
     */
    private int hiddenX;
    private int hiddenY;
    private int shownX;
    private int shownY;
    /**
     * Measured size of the container view. A width of 0 means it has not been captured yet, so
     * measurePreferredSize tries again.
     */
    private int preferredWidth;
    private int preferredHeight;
    /**
     * Still 0 when init first builds sizeCalculator, so those first params stay invalid until
     * measurePreferredSize rebuilds them with the measured toolbar.
     */
    private int toolbarHeight;

    @EdgeGravity
    private int edgeGravity;

    private View containerView;
    private View contentView;
    private View toolbarView;
    private View dimView;

    private OnStateChangedListener stateListener = null;
    /**
     * opened flips at the start of open and hideAnimated, so it runs ahead of the animations.
     * showPending records a show() request made before the first layout.
     */
    private boolean opened = false;
    private boolean attached = false;
    private boolean laidOut = false;
    private boolean showPending = false;
    private Optional<OffsetListener> offsetListener = Optional.empty();
    private Optional<MeasuringListener> measuringListener = Optional.empty();
    private BottomSheetSizeCalculator sizeCalculator;

    {
        preferredWidth = 0;
        preferredHeight = 0;
    }

    public SlidingPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SlidingPanelView(
        final Context context,
        final AttributeSet attrs,
        final int defStyle
    ) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Clamps the content to this view's size. It then puts the hidden position just past the
     * chosen edge and the shown position flush with it, centered on the other axis. Left is tested
     * first, then top, right and bottom, so a gravity naming two edges uses the first match. A
     * gravity naming none leaves the previous positions in place.
     */
    private void computePositions() {
        final int gravity = Gravity.getAbsoluteGravity(edgeGravity, ViewCompat.getLayoutDirection(this));
        final int width = getWidth();
        final int height = getHeight();
        int viewWidth = contentView.getWidth();
        int viewHeight = contentView.getHeight();

        if (viewWidth > width) {
            viewWidth = width;
            // Shrinking the layout params stores the clamped size on the content view, while the
            // math below uses the clamped values right away.
            final ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.width = viewWidth;
            contentView.setLayoutParams(params);
        }
        if (viewHeight > height) {
            viewHeight = height;
            final ViewGroup.LayoutParams params = contentView.getLayoutParams();
            params.height = viewHeight;
            contentView.setLayoutParams(params);
        }

        // xOffset centers horizontally and yOffset vertically. For example, width 1080 with
        // content 600 gives xOffset 240.
        final int xOffset = (width - viewWidth) / 2;
        final int yOffset = (height - viewHeight) / 2;

        // For example, right gravity with width 1080 and content 600 gives hidden X 1080, just off
        // screen, and shown X 480.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            hiddenX = -viewWidth;
            hiddenY = yOffset;
            shownX = 0;
            shownY = yOffset;
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            hiddenX = xOffset;
            hiddenY = -viewHeight;
            shownX = xOffset;
            shownY = 0;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            hiddenX = width;
            hiddenY = yOffset;
            shownX = width - viewWidth;
            shownY = yOffset;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            hiddenX = xOffset;
            hiddenY = height;
            shownX = xOffset;
            shownY = height - viewHeight;
        }

        // Both Y values shift by the same offset; for example, offset 100 turns shown Y 1120 into
        // 1020. Each map reads hiddenY or shownY as just set above.
        hiddenY = offsetListener.map(this::computeHiddenY).orElse(hiddenY);
        shownY = offsetListener.map(this::computeShownY).orElse(shownY);
    }

    private int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Reads the styled attributes, then adds the dim view and after it the content view, so the
     * content draws above the dim. It opens at once when showImmediately is set.
     */
    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(
            attrs, R.styleable.SlidingPanelView, defStyle, 0
        );
        int contentId;
        String toolbarTag;
        String containerTag;
        boolean showImmediately;
        try {
            contentId = a.getResourceId(R.styleable.SlidingPanelView_content, 0);
            showImmediately = a.getBoolean(R.styleable.SlidingPanelView_showImmediately, false);
            toolbarTag = a.getString(R.styleable.SlidingPanelView_toolbarContainerView);
            containerTag = a.getString(R.styleable.SlidingPanelView_containerView);
            // Defaults to bottom, so without layout_gravity the panel slides up from the bottom
            // edge.
            edgeGravity = a.getInt(R.styleable.SlidingPanelView_android_layout_gravity, Gravity.BOTTOM);
        } finally {
            // The TypedArray is recycled even when reading an attribute throws.
            a.recycle();
        }

        int screenWidthDp = getScreenWidthDp(context);
        SLogBase.rootLog.debug("Screen width in dp: " + screenWidthDp);
        sizeCalculator = new BottomSheetSizeCalculator(screenWidthDp, toolbarHeight);

        // The content layout is required; without it, construction fails.
        if (contentId == 0) {
            throw new IllegalStateException(
                "SlidingPanelView should have \"content\" attribute."
            );
        }

        dimView = new View(context);
        dimView.setBackgroundResource(android.R.color.black);
        // Matches the 0.4 alpha that open fades the dim back to.
        dimView.setAlpha(.4f);
        dimView.setFocusableInTouchMode(false);
        dimView.setFocusable(false);
        addView(
            dimView,
            new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.FILL
            )
        );

        // Inflated against this view to get fitting layout params, but attached by addView below,
        // after the dim view, which puts it on top.
        contentView = LayoutInflater.from(context).inflate(contentId, this, false);
        contentView.setFocusable(true);

        LayoutParams params = new LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        addView(contentView, params);

        // The tags are searched after the content is added, so views tagged inside the content
        // layout are found.
        toolbarView = findViewWithTag(toolbarTag);
        containerView = findViewWithTag(containerTag);

        if (showImmediately) {
            opened = false;
            // With fast set, the open animation lasts 1 ms.
            open(true);
        }
    }

    /**
     * Called through offsetListener.map, so it runs only when a listener is set.
     */
    private Integer computeHiddenY(final OffsetListener listener) {
        return hiddenY - listener.getOffset();
    }

    private Integer computeShownY(final OffsetListener listener) {
        return shownY - listener.getOffset();
    }

    private void openAnimated() {
        open(false);
    }

    /**
     * Posted for after the open animation's duration, so accessibility services hear of the panel
     * once it has arrived.
     */
    private void announceOpened() {
        contentView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    /**
     * Does its work only once the container reports a nonzero width; until then, each measure pass
     * retries. It also rebuilds sizeCalculator with the real toolbar height.
     */
    private void measurePreferredSize() {
        if (preferredWidth != 0) return;

        preferredWidth = containerView != null ? containerView.getMeasuredWidth() : 0;
        preferredHeight = containerView != null ? containerView.getMeasuredHeight() : 0;
        toolbarHeight = toolbarView != null ? toolbarView.getMeasuredHeight() : 0;
        sizeCalculator = new BottomSheetSizeCalculator(getScreenWidthDp(getContext()), toolbarHeight);
    }

    public int getPreferredHeight() {
        return preferredHeight;
    }

    public int getPreferredWidth() {
        return preferredWidth;
    }

    public void hide() {
        // Uses the normal animation duration.
        hideAnimated(false);
    }

    public void hideAnimated(final boolean fast) {
        // Already closed or closing, so there is nothing to do.
        if (!opened) return;

        opened = false;
        // Positions are recomputed so the slide starts from the current shown position, even if
        // the size has changed.
        computePositions();

        final AnimatorSet animatorSet = new AnimatorSet();
        final Animator fadeAnimator = ObjectAnimator.ofFloat(dimView, "alpha", .0f);
        final Animator xAnimator =
            ObjectAnimator.ofFloat(contentView, "translationX", shownX, hiddenX);
        final Animator yAnimator =
            ObjectAnimator.ofFloat(contentView, "translationY", shownY, hiddenY);
        animatorSet.playTogether(fadeAnimator, xAnimator, yAnimator);

        animatorSet.addListener(
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animatorSet.removeListener(this);
                    // GONE after the slide takes the panel and its dim view out of layout and
                    // touch handling.
                    SlidingPanelView.this.setVisibility(GONE);

                    if (stateListener != null) stateListener.onClosed();
                }
            }
        );

        // fast shrinks the slide to 1 ms; otherwise the platform's medium animation time applies.
        animatorSet.setDuration(fast ? 1 : getResources().getInteger(android.R.integer.config_mediumAnimTime));
        // The panel starts slowly and speeds off screen; open uses the matching decelerating
        // curve.
        animatorSet.setInterpolator(new AccelerateInterpolator(3.0f));

        animatorSet.start();
    }

    /**
     * Checks if slide panel is visible
     *
     * @return True if visible
     */
    @Override
    public boolean isShown() {
        return opened;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A pending show() is opened only after a layout has given this view its size. post defers
        // the open past the current layout pass.
        laidOut = true;
        if (!isShown() && showPending) {
            post(this::openAnimated);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the content a second time with exact sizes, replacing what FrameLayout measured
        // for it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measurePreferredSize();

        BottomSheetSizeCalculator.BottomSheetParams bottomSheetParams = sizeCalculator.getParams();
        // The container width is used only with valid params. For example, 1200 with a margin of
        // 112 gives an attached width of 976.
        int contentWidth = (bottomSheetParams.isValid() && getPreferredWidth() != 0)
            ? getPreferredWidth() : contentView.getMeasuredWidth();
        // Adds the toolbar's measured height, since the preferred height comes from the container
        // alone.
        int contentHeight = getPreferredHeight() != 0
            ? getPreferredHeight() + toolbarHeight
            : contentView.getMeasuredHeight();

        int attachedSheetWidth = (bottomSheetParams.isValid()
            ? contentWidth - bottomSheetParams.margin * 2 : contentWidth);
        // With valid params the content gets the tier's minimum width; otherwise its own chosen
        // width is the minimum.
        contentView.setMinimumWidth(bottomSheetParams.isValid() ? bottomSheetParams.minimumWidth : attachedSheetWidth);

        // Valid params always have a positive margin, so this branch runs exactly when the params
        // are valid. The other branch keeps the full width.
        if (attachedSheetWidth < contentWidth) {   // attached bottom sheet
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(attachedSheetWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY)
            );
        } else {
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    contentWidth, View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    contentHeight, View.MeasureSpec.EXACTLY
                )
            );
        }

        // Listeners see the final content measurement.
        measuringListener.ifPresent(MeasuringListener::onMeasured);
    }

    /**
     * Displays slide panel
     */
    public void show() {
        showPending = true;
        if (!laidOut) {
            setVisibility(INVISIBLE);
            invalidate();
        } else open(false);
    }

    /**
     * Displays slide panel
     *
     * @param fast Skip animation and show slide panel immediately
     */
    public void open(final boolean fast) {
        // Repeated calls while open are ignored.
        if (opened) return;

        // Clearing showPending keeps onLayout from opening the panel again.
        showPending = false;
        opened = true;
        // Visibility is restored first, because hideAnimated leaves the panel GONE.
        setVisibility(VISIBLE);

        computePositions();

        final AnimatorSet animatorSet = new AnimatorSet();

        // Fades the dim back to the 0.4 alpha that init set and hideAnimated cleared.
        final Animator fadeAnimator = ObjectAnimator.ofFloat(dimView, "alpha", .4f);
        final Animator xAnimator = ObjectAnimator.ofFloat(contentView, "translationX", hiddenX, shownX);
        final Animator yAnimator = ObjectAnimator.ofFloat(contentView, "translationY", hiddenY, shownY);
        animatorSet.playTogether(fadeAnimator, xAnimator, yAnimator);

        animatorSet.addListener(
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animatorSet.removeListener(this);

                    if (stateListener != null) stateListener.onOpened();
                }
            }
        );

        // fast gives a 1 ms slide. The same duration also delays the accessibility announcement
        // below.
        final long duration = fast ? 1 : getResources().getInteger(android.R.integer.config_mediumAnimTime);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new DecelerateInterpolator(3.0f));

        animatorSet.start();

        postDelayed(this::announceOpened, duration);
    }

    public void setMeasuringListener(final MeasuringListener listener) {
        // A null listener clears it, since ofNullable yields an empty Optional.
        measuringListener = Optional.ofNullable(listener);
    }

    public void setOffsetListener(final OffsetListener listener) {
        offsetListener = Optional.ofNullable(listener);
    }

    public void setOnStateChangedListener(final OnStateChangedListener listener) {
        // Null removes the listener; both animation callbacks check for it before calling.
        stateListener = listener;
    }
}
