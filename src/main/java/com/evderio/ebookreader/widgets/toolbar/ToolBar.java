/*
 * Wraps a ScrollBar with two paging buttons laid over its left and right edges, and keeps the
 * buttons' width and visibility in step with the bar. Clicking a button pages the bar one screen
 * backward or forward. As the bar's listener, it rechecks both buttons whenever animated scrolling
 * starts or ends, showing each one only while content is hidden on its side. After a layout change
 * it resizes both buttons to the bar's item width. Callers supply the items through
 * addContentView.
 */
package com.evderio.ebookreader.widgets.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.cyneren.ebooks.ebookreader.utils.Log;

public class ToolBar extends RelativeLayout implements StartEndScrollListener {

    /**
     * Tracks the intended visibility so that repeated checks do not restart a fade; the initial
     * values match init().
     */
    private boolean mRightScrollButtonIsVisible = true;
    private boolean mLeftScrollButtonIsVisible = false;
    private final ScrollBar mScrollBar;
    private final ImageButton mLeftScrollButton;
    private final ImageButton mRightScrollButton;
    /**
     * Ids for getControl; any other value returns the right button.
     */
    public static final int LEFT_CONTROL = 101;
    public static final int RIGHT_CONTROL = 102;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;
    
    public ToolBar(final Context context) {
        super(context);
        mLeftScrollButton = new ImageButton(context);
        mRightScrollButton = new ImageButton(context);
        mScrollBar = new ScrollBar(context);
        init();
    }

    public ToolBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mLeftScrollButton = new ImageButton(context);
        mRightScrollButton = new ImageButton(context);
        mScrollBar = new ScrollBar(context);
        init();
    }

    public ToolBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mLeftScrollButton = new ImageButton(context);
        mRightScrollButton  = new ImageButton(context);
        mScrollBar = new ScrollBar(context);
        init();
    }

    private void init() {
        // The bar is added first, so the buttons added after it are drawn over its ends.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mScrollBar, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(mLeftScrollButton, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(mRightScrollButton, params);

        mLeftScrollButton.setVisibility(View.INVISIBLE);
        mRightScrollButton.setVisibility(View.VISIBLE);

        mLeftScrollButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both controls are always counted, so a page is the bar width less two item
                // widths, whichever buttons are showing.
                mScrollBar.scrollToDirection(ScrollBar.BACKWARD, true, true);
            }
        });

        mRightScrollButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                mScrollBar.scrollToDirection(ScrollBar.FORWARD, true, true);
            }
        });

        mFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        mFadeInAnimation.setDuration(250);
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration(250);

        mScrollBar.setOnStartEndScrollListener(this);
    }

    private void setLeftControlVisible(final boolean visible) {
        if (mLeftScrollButtonIsVisible != visible) {
            mLeftScrollButtonIsVisible = visible;
            // INVISIBLE rather than GONE keeps the button's place, so hiding it does not shift the
            // layout.
            if (visible) {
                mLeftScrollButton.startAnimation(mFadeInAnimation);
                mLeftScrollButton.setVisibility(View.VISIBLE);
            } else {
                mLeftScrollButton.startAnimation(mFadeOutAnimation);
                mLeftScrollButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setRightControlVisible(final boolean visible) {
        if (mRightScrollButtonIsVisible != visible) {
            mRightScrollButtonIsVisible = visible;
            if (visible) {
                mRightScrollButton.startAnimation(mFadeInAnimation);
                mRightScrollButton.setVisibility(View.VISIBLE);
            } else {
                mRightScrollButton.startAnimation(mFadeOutAnimation);
                mRightScrollButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public ImageButton getControl(final int control) {
        return (control == LEFT_CONTROL) ? mLeftScrollButton : mRightScrollButton;
    }

    /**
     * The right button shows while content extends past the right edge, and the left button while
     * the first item is scrolled off.
     */
    private void checkControlButtons() {
        if (mScrollBar.isHaveHideRightContent()) {
            setRightControlVisible(true);
        } else {
            setRightControlVisible(false);
        }
        if (mScrollBar.isHaveHideLeftContent()) {
            setLeftControlVisible(true);
        } else {
            setLeftControlVisible(false);
        }
    }

    @Override
    public void onStartScroll() {
        checkControlButtons();
    }

    @Override
    public void onEndScroll() {
        checkControlButtons();
    }

    @Override
    public void onLayoutChange(final int newItemsWidth) {
        // The casts rely on the RelativeLayout params given in init(). Each button is made exactly
        // one item wide, then visibility is rechecked and the toolbar re-lays out.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftScrollButton.getLayoutParams();
        params.width = newItemsWidth;
        mLeftScrollButton.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) mRightScrollButton.getLayoutParams();
        params.width = newItemsWidth;
        mRightScrollButton.setLayoutParams(params);

        checkControlButtons();
        requestLayout();
        invalidate();
    }

    /**
     * Items go into the bar rather than the toolbar, and get their slot width on the bar's next
     * measure.
     */
    public void addContentView(final View control) {
        mScrollBar.addView(control);
    }

    public void removeAllControls() {
        mScrollBar.removeAllViews();
    }

    /**
     * Only children present at this call get the minimum; children added later keep their own.
     */
    public void setMinimumContentWidth(final int width) {
        mLeftScrollButton.setMinimumWidth(width);
        mRightScrollButton.setMinimumWidth(width);

        int count = mScrollBar.getChildCount();
        for (int index = 0; index < count; index++) {
            mScrollBar.getChildAt(index).setMinimumWidth(width);
        }

        // When the right button is hidden, a posted task re-lays out the bar and starts paging.
        // When that animation ends it fires onEndScroll, which rechecks both buttons against the
        // new widths.
        if (!mRightScrollButtonIsVisible) {
            Log.POINT();

            mScrollBar.post(new Runnable() {
                @Override
                public void run() {
                    mScrollBar.requestLayout();
                    mScrollBar.scrollToDirection(ScrollBar.BACKWARD, true, true);
                    mScrollBar.scrollToDirection(ScrollBar.FORWARD, true, true);
                }
            });
        }
    }
}
