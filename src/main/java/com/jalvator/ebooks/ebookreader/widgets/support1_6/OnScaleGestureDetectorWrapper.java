/*
 * Lets callers feed touch events to a scale detector through one method.
 */
package com.jalvator.ebooks.ebookreader.widgets.support1_6;

import android.view.MotionEvent;

public interface OnScaleGestureDetectorWrapper {

	boolean onTouchEvent(MotionEvent ev);
}
