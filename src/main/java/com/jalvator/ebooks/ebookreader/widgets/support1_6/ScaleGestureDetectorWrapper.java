/*
 * Adapts the platform ScaleGestureDetector to the ComportableOnScaleGestureListener interface.
 * Touch events passed to onTouchEvent go to the detector, and an anonymous listener forwards the
 * detector's callbacks as plain values. Begin and end pass straight through, and each scale step
 * hands over the scale factor and focus point.
 */
package com.jalvator.ebooks.ebookreader.widgets.support1_6;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public final class ScaleGestureDetectorWrapper implements
		OnScaleGestureDetectorWrapper {

	ScaleGestureDetector mScaleGestureDetector;

	public ScaleGestureDetectorWrapper(Context context, final ComportableOnScaleGestureListener comportableOnScaleGestureListener) {
		mScaleGestureDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {

					private ComportableOnScaleGestureListener mComportableOnScaleGestureListener = comportableOnScaleGestureListener;

					public void onScaleEnd(ScaleGestureDetector detector) {
						mComportableOnScaleGestureListener.onScaleEnd();
					}

					public boolean onScaleBegin(ScaleGestureDetector detector) {
						return mComportableOnScaleGestureListener.onScaleBegin();
					}

					// The factor is relative to the previous scale event, so 1.1 means ten percent
					// larger than the last step.
					public boolean onScale(ScaleGestureDetector detector) {
						return mComportableOnScaleGestureListener.onScale(
								detector.getScaleFactor(), 
								detector.getFocusX(),
								detector.getFocusY());
					}
				});
	}

	/**
	 * The annotation declares that ScaleGestureDetector needs API level 8.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public boolean onTouchEvent(MotionEvent ev) {
		return mScaleGestureDetector.onTouchEvent(ev);
	}

}
