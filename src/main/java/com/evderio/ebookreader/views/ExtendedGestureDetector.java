/*
 * Wraps GestureDetectorCompat to add long-press dragging and an end-of-gesture callback on top of
 * the standard gesture callbacks. Each standard callback records a numeric code for the latest
 * gesture along with the down event and the latest event. onTouchEvent offers each event to the
 * platform detector first. dispatchTouch then reads the code and turns MOVEs after a long press
 * into onDragStart/onDragMove, and turns an UP after a fling or scroll into onGestureEnd.
 */
package com.evderio.ebookreader.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

public class ExtendedGestureDetector {

    public interface ExtendedOnGestureListener extends GestureDetector.OnGestureListener {
        boolean onDragStart(MotionEvent down, MotionEvent event);
        boolean onDragMove(MotionEvent down, MotionEvent event);
        boolean onGestureEnd(MotionEvent down, MotionEvent up);
    }

    private InnerOnGestureListenerImpl innerListener;
    private GestureDetectorCompat compatDetector;

    public ExtendedGestureDetector(Context context, ExtendedOnGestureListener listener) {
        this.innerListener = new InnerOnGestureListenerImpl(listener);
        this.compatDetector = new GestureDetectorCompat(context, innerListener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Because of the short-circuit, dispatchTouch only sees an event the platform detector
        // reports as unhandled. That in turn depends on the client's own callback return values,
        // for example a true from onFling on the UP.
        return compatDetector.onTouchEvent(event) || innerListener.dispatchTouch(event);
    }

    public static class InnerOnGestureListenerImpl implements GestureDetector.OnGestureListener {

        private ExtendedOnGestureListener listener;
        private MotionEvent downEvent;
        private MotionEvent lastEvent;
        /**
         * The codes are 0 down, 1 fling, 2 long press, 3 scroll, 4 show press, 5 single tap up, 6
         * dragging and 7 drag released.
         */
        private int lastEventType;

        public InnerOnGestureListenerImpl(ExtendedOnGestureListener listener) {
            this.listener = listener;
        }

        private boolean handleDrag(MotionEvent event)
        {
            boolean result = false;
            switch (lastEventType) {
                // A MOVE right after a long press starts a drag, and later MOVEs keep it at 6.
                // The first such MOVE calls onDragStart, later ones call onDragMove.
                case 6:
                    lastEvent = event;
                    listener.onDragMove(downEvent, event);
                    result = true;
                    break;
                case 2:
                    lastEventType = 6;
                    lastEvent = event;
                    listener.onDragStart(downEvent, event);
                    result = true;
                    break;
            }
            // A MOVE in any other state, such as a plain scroll, is left unhandled here.
            return result;
        }

        private boolean handleRelease(MotionEvent event)
        {
            boolean result = false;
            switch (lastEventType)
            {
                case 1:
                case 3:
                {
                    // Passes lastEvent rather than the UP itself. After a scroll that is the copy
                    // of the latest scroll event.
                    listener.onGestureEnd(downEvent, lastEvent);
                    result = true;
                }; break;

                case 6: {
                    result = true;
                    lastEvent = event;
                    // Code 7 stops later MOVEs and UPs from acting until the next onDown. The
                    // drag's end is reported through onDragMove with the UP event, not through
                    // onGestureEnd.
                    lastEventType = 7;
                    listener.onDragMove(downEvent, event);
                }; break;
            }
            return result;
        }

        public boolean dispatchTouch(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                {
                    return handleDrag(event);
                }
                case MotionEvent.ACTION_UP: {
                    return handleRelease(event);
                }
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            lastEventType = 0;
            downEvent = e;
            lastEvent = e;
            return listener.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            lastEventType = 1;
            downEvent = e1;
            lastEvent = e2;
            return listener.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            lastEventType = 2;
            downEvent = e;
            lastEvent = e;
            listener.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            lastEventType = 3;
            downEvent = e1;
            // Kept as a copy so it keeps its coordinates after the framework reuses e2. The other
            // callbacks store the event objects themselves.
            lastEvent = MotionEvent.obtain(e2);
            return listener.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            lastEventType = 4;
            downEvent = e;
            lastEvent = e;
            listener.onShowPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            lastEventType = 5;
            // For a tap, the tap event itself becomes the down event.
            downEvent = e;
            lastEvent = e;
            return listener.onSingleTapUp(e);
        }
    }
}
