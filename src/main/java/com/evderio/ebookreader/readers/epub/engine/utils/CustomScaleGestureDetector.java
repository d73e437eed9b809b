/*
 * Splits each touch event between a pinch detector and a plain gesture detector, and relays their
 * callbacks to one Listener. The scale detector's begin and end callbacks set the scaling flag.
 * While that flag is set, move events are kept from the gesture detector, so a pinch does not also
 * scroll or fling. Both detectors see down, up and cancel events whatever the flag's value.
 */
package com.evderio.ebookreader.readers.epub.engine.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.MotionEventCompat;

import com.evderio.ebookreader.readers.epub.Logs;

/**
 * Forwards touch events to a GestureDetector and a ScaleGestureDetector, ignoring their argument errors.
 * The end of each gesture (up or cancel) is reported via {@link Listener#onActionUp(MotionEvent)}.
 */
public class CustomScaleGestureDetector {
	public interface Listener extends GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
		/**
		 * Called when a touch gesture ends with up or cancel.
		 */
		boolean onActionUp(MotionEvent event);
	}

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	/**
	 * True between onScaleBegin and onScaleEnd; read by the default branch of onTouchEvent.
	 */
	private boolean scaling;
	private Listener listener;

	public CustomScaleGestureDetector(Context context, Listener listener) {
		gestureDetector = new GestureDetector(context, new SimpleOnGestureListenerImpl());
		scaleDetector = new ScaleGestureDetector(context, new OnScaleGestureListenerImpl());

		this.listener = listener;
		this.scaling = false;
	}

	/**
	 * @return has detector consumed the event (returns value based on what the ScaleGestureDetector has returned)
	 */
	private boolean forwardToScaleDetector(MotionEvent ev) {
		// a copy is forwarded so the original event stays unchanged
		MotionEvent copy = MotionEvent.obtain(ev);
		boolean rv;
		try {
			rv = scaleDetector.onTouchEvent(copy);
		} catch (IllegalArgumentException e) {
			// An event the detector rejects counts as not consumed instead of ending the touch
			// dispatch.
			rv = false;
		}

		// The copy came from the MotionEvent pool, so it goes back once the detector is done with
		// it.
		copy.recycle();
		return rv;
	}

	/**
	 * Same as {@link #forwardToScaleDetector(MotionEvent)}, for the GestureDetector.
	 */
	private boolean forwardToGestureDetector(MotionEvent ev) {
		MotionEvent copy = MotionEvent.obtain(ev);
		boolean rv;

		try {
			rv = gestureDetector.onTouchEvent(copy);
		} catch (IllegalArgumentException e) {
			rv = false;
		}

		copy.recycle();
		return rv;
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = true;
		int action = MotionEventCompat.getActionMasked(event);
		boolean scaleResult;
		boolean dragResult;

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragResult = forwardToGestureDetector(event);
			scaleResult = forwardToScaleDetector(event);
			// Its return value is ignored; up and cancel always report false.
			listener.onActionUp(event);
			retVal = false;
			Logs.inputLog.verboseFormat("CGD.onTouchEvent() [action: up | cancel, gd: %b, sgd: %b]", dragResult, scaleResult);
			break;
		// retVal stays true, so a down is always claimed and the rest of the gesture keeps
		// arriving.
		case MotionEvent.ACTION_DOWN:
			dragResult = forwardToGestureDetector(event);
			scaleResult = forwardToScaleDetector(event);
			Logs.inputLog.verboseFormat("CGD.onTouchEvent() [action: down, gd: %b, sgd: %b]", dragResult, scaleResult);
			break;
		default:
			// The scale detector runs first, so a pinch that begins on this event sets scaling
			// before the gesture detector is skipped; a move while scaling returns true and leaves
			// the gesture detector untouched.
			scaleResult = forwardToScaleDetector(event);
			dragResult = (!scaling) && forwardToGestureDetector(event);
			retVal = scaling || scaleResult;
			Logs.inputLog.verboseFormat("CGD.onTouchEvent() [action: other (%d), gd: %b, sgd: %b, result: %b]", action, dragResult, scaleResult, retVal);
			break;
		}

		return retVal;
	}

	/**
	 * Only these five callbacks reach the listener; onShowPress and the double-tap callbacks keep
	 * the SimpleOnGestureListener defaults.
	 */
	private final class SimpleOnGestureListenerImpl extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return listener.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return listener.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			listener.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return listener.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return listener.onSingleTapUp(e);
		}
	}

	private final class OnScaleGestureListenerImpl implements ScaleGestureDetector.OnScaleGestureListener {
		/**
		 * Begin and end are not passed to the listener, which only sees onScale.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			listener.onScale(detector);
			// Returning true tells the detector this step was handled, so the next scale factor is
			// measured from this event.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
		}
	}
}
