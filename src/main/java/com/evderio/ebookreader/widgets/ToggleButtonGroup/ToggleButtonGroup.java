/*
 * Makes the ToggleButton children of a horizontal LinearLayout act as a single-choice group. Each
 * button is numbered by its order among the ToggleButton children. Choosing one, by tap or by
 * setCheckedPosition, checks it and unchecks the rest. A registered ToggleButtonGroupListener
 * hears every tap and, separately, each change of the checked number.
 */
package com.evderio.ebookreader.widgets.ToggleButtonGroup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * Simple container for ToggleButton.
 */
public class ToggleButtonGroup extends LinearLayout {
    /**
     * Key under which each button's position is stored with setTag(int, Object).
     */
    private static final int CLICK_BUTTON_TAG = -9924;
    private static final int EMPTY_FOCUS = -1;

    private boolean mIsAlreadyInit = false;
    private ToggleButtonGroupListener mListener = null;
    private ToggleButton mCheckedChild = null;

    /**
     * onButtonClick fires for every tap, even on the button already checked, before the check
     * states are updated. ToggleButton flips itself when tapped, so setStateChildren then sets the
     * tapped one back to checked.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            int tagPosition = (int) v.getTag(CLICK_BUTTON_TAG);

            if (mListener != null) {
                mListener.onButtonClick(tagPosition);
            }

            setStateChildren(tagPosition);
        }
    };


    public ToggleButtonGroup(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ToggleButtonGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
    }

    public ToggleButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Click listeners and position tags are attached only here, once, on the first
     * setStateChildren call; until setCheckedPosition runs, taps never reach mClickListener. Other
     * child views are skipped without using a number, so for children TextView, ToggleButton,
     * ToggleButton the buttons get positions 0 and 1.
     */
    private void init(boolean requestToInit) {
        if (requestToInit) {
            int count = getChildCount();

            if (count > 0) {
                int currentTagEvent = 0;

                for (int childCount = 0; childCount < count; childCount++) {
                    View child = getChildAt(childCount);

                    if (child instanceof ToggleButton) {
                        child.setOnClickListener(mClickListener);

                        child.setTag(CLICK_BUTTON_TAG, currentTagEvent);

                        currentTagEvent++;
                    }
                }
            }

            mIsAlreadyInit = true;
        }
    }

    private void setStateChildren(int tag) {
        init(!mIsAlreadyInit);

        int lastChecked = EMPTY_FOCUS;
        if (mCheckedChild != null) {
            lastChecked = (int) mCheckedChild.getTag(CLICK_BUTTON_TAG);
        }

        int count = getChildCount();
        for (int childCount = 0; childCount < count; childCount++) {
            View child = getChildAt(childCount);

            if (child instanceof ToggleButton) {

                int childTag = (Integer) child.getTag(CLICK_BUTTON_TAG);

                if (childTag == tag) {
                    ((ToggleButton) child).setChecked(true);

                    // Fires only when the position differs from the last checked one; going from 1
                    // to 2 reports (2, 1), and a first selection reports -1 as the previous.
                    if (mListener != null && tag != lastChecked) {
                        mListener.onFocusButtonChange(tag, lastChecked);
                    }

                    mCheckedChild = (ToggleButton) child;

                } else {
                    ((ToggleButton) child).setChecked(false);
                }
            }
        }
    }

    public void setToggleButtonGroupListener(ToggleButtonGroupListener listener) {
        this.mListener = listener;
    }

    /**
     * Set checked position programmatically.
     */
    public void setCheckedPosition(int position) {
        setStateChildren(position);
    }
}
