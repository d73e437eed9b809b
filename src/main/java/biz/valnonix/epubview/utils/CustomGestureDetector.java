/*
 * Sends every touch event to both a GestureDetector and a ScaleGestureDetector and funnels their
 * callbacks into one OnCustomGestureListener through two private inner listeners. The scale
 * listener sets the shared mUserScaling flag at the start and end of a pinch. onTouchEvent reads
 * that flag to stop passing move events to the plain detector while a pinch is in progress. Each
 * detector receives its own copy of the event. ACTION_DOWN always reports the event as consumed,
 * and ACTION_UP or ACTION_CANCEL also calls the listener's onUp.
 */
package biz.valnonix.epubview.utils;

import android.content.Context;
import androidx.core.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import biz.valnonix.epub3reader.utils.ELog;

/**
 * Combines a gesture detector and a scale gesture detector and forwards
 * their events to a single listener.
 */
public class CustomGestureDetector {
	// ******************** "fields" ********************
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * True from onScaleBegin until onScaleEnd; it is changed only by the scale listener.
	 */
	private boolean mUserScaling;
	private OnCustomGestureListener mCustomGestureListener;

	// ******************** constructor ********************
	public CustomGestureDetector(Context context, OnCustomGestureListener customGestureListener) {
		mGestureDetector = new GestureDetector(context, new SimpleCustomOnGestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(context, new CustomOnScaleGestureListener());
		mUserScaling = false;
		mCustomGestureListener = customGestureListener;
	}

	// ******************** "Public API" ********************
	public boolean onTouchEvent(final MotionEvent ev) {
		ELog.v(200, "onTouchEvent action %d",
				MotionEventCompat.getActionMasked(ev));
		boolean gd, sgd, result = false;
		// ACTION_DOWN returns true so later events of the gesture keep arriving. ACTION_UP and
		// ACTION_CANCEL return false whatever the detectors report.
		switch (MotionEventCompat.getActionMasked(ev)) {
		case MotionEvent.ACTION_DOWN:
			gd = fireGd(ev);
			sgd = fireSgd(ev);
			result = true;
			ELog.v(201, "onTouchEvent ACTION_DOWN  Gd: %b , Sgd: %b", gd, sgd);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			gd = fireGd(ev);
			sgd = fireSgd(ev);
			mCustomGestureListener.onUp(ev);
			ELog.v(202, "onTouchEvent ACTION_UP,ACTION_CANCEL  Gd: %b , Sgd: %b", gd, sgd);
			break;
		default:
			// The scale detector runs first, so an event that starts a pinch has already set
			// mUserScaling before the plain detector is considered, and the plain detector skips
			// that event too.
			sgd = fireSgd(ev);
			// while scaling, the plain gesture detector gets no events
			gd = !mUserScaling ? fireGd(ev) : false;
			// This reduces to sgd || mUserScaling. For example, a pinch move where the scale
			// detector returns false still gives true while mUserScaling is true.
			result =  (sgd && !mUserScaling) || mUserScaling || sgd;
			ELog.v(201, "onTouchEvent %d  Gd: %b , Sgd: %b result: %b", 
					MotionEventCompat.getActionMasked(ev), gd, sgd, result);
			break;
		}
		return result;
	}

	// ******************** "Private API" ********************
	private boolean fireGd(MotionEvent ev) {
		boolean res = false;
		// The detector gets an obtained copy that is recycled afterwards. An
		// IllegalArgumentException from the detector is swallowed and reported as false.
		MotionEvent newEvent = MotionEvent.obtain(ev);
		try {
			res = mGestureDetector.onTouchEvent(newEvent);
		} catch (IllegalArgumentException e) {
		}
		newEvent.recycle();
		return res;
	}

	private boolean fireSgd(MotionEvent ev) {
		boolean res = false;
		MotionEvent newEvent = MotionEvent.obtain(ev);
		try {
			res = mScaleGestureDetector.onTouchEvent(newEvent);
		} catch (IllegalArgumentException e) {
		}
		newEvent.recycle();
		return res;
	}

	// ******************** "inner types" ********************
	public interface OnCustomGestureListener extends GestureDetector.OnGestureListener,
			ScaleGestureDetector.OnScaleGestureListener {
		/**
		 * Called on ACTION_UP and ACTION_CANCEL in addition to whatever the detectors deliver.
		 */
		public boolean onUp(MotionEvent e);
	}

	/**
	 * Only onScale reaches the outer listener. Begin and end just toggle mUserScaling, and both
	 * onScale and onScaleBegin return true.
	 */
	private final class CustomOnScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mCustomGestureListener.onScale(detector);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mUserScaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mUserScaling = false;
		}

	}

	/**
	 * Forwards five callbacks to the outer listener. Others, such as onShowPress and the
	 * double-tap callbacks, keep the SimpleOnGestureListener defaults and never reach it.
	 */
	private final class SimpleCustomOnGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return mCustomGestureListener.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return mCustomGestureListener.onScroll(e1, e2, distanceX,
					distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return mCustomGestureListener.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return mCustomGestureListener.onSingleTapUp(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			mCustomGestureListener.onLongPress(e);
		}
	}
}
