/*
 * Wraps a GestureDetector and also tells the listener of each ACTION_UP.
 */
package com.evderio.ebookreader.readers.epub.engine.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

public class CustomGestureDetector {
	private GestureDetector gestureDetector;

	private CustomGestureListener listener;

	public interface CustomGestureListener extends GestureDetector.OnGestureListener {
		boolean onActionUp(MotionEvent event);
	}

	public CustomGestureDetector(Context context, CustomGestureListener listener) {
		this.listener = listener;
		this.gestureDetector = new GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = gestureDetector.onTouchEvent(event);

		int action = MotionEventCompat.getActionMasked(event);

		if(action == MotionEvent.ACTION_UP) {
			// For an up event the listener's answer replaces the detector's, so the detector's
			// result is returned only for other actions.
			retVal = listener.onActionUp(event);
		}
	
		return retVal;
	}
}
