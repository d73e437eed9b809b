/*
 * Wraps GestureDetectorCompat so that every standard gesture callback passes through an inner
 * listener. That listener records which gesture fired last, with its events, before forwarding to
 * the caller's ExtendedOnGestureListener. Touch events go to the platform detector first, and only
 * events it does not consume reach the inner listener's raw ACTION_MOVE and ACTION_UP handling.
 * That handling turns moves after a long press into drag callbacks and the final lift into
 * drag-end or scroll-end. The recorded last gesture is the only state linking the two paths, so
 * the inner listener must see the gesture callbacks before the raw events that follow them.
 */
package com.jalvator.ebooks.ebookreader.widgets;

import android.content.Context;
import androidx.core.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * This gesture detector handles only one gesture at a time. In addition to the standard gestures it reports
 * drag (move after long press), drag end and scroll end.
 */
public class ExtendedGestureDetectorCompat {
    
    private GestureDetectorCompat mGestureDetectorCompat;
    private InnerOnGestureListenerImpl mInnerOnGestureListenerImpl;
    
    /**
     * The inner listener has to exist before the detector that calls it, and the same instance
     * also receives the unconsumed raw events.
     */
    public ExtendedGestureDetectorCompat(Context context, ExtendedOnGestureListener extendedOnGestureListener) {
        mInnerOnGestureListenerImpl = new InnerOnGestureListenerImpl(extendedOnGestureListener);
        mGestureDetectorCompat = new GestureDetectorCompat(context, mInnerOnGestureListenerImpl);
    }
    
    /**
     * The detector's answer wins. For example, if the caller's onFling returns true, the up event
     * counts as consumed and no onScrollEnd is sent for that fling.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = mGestureDetectorCompat.onTouchEvent(event);
        if (!result) {
            result = mInnerOnGestureListenerImpl.onTouchEvent(event);
        }
        return result;
    }
    
    /**
     * Keeps the last gesture id and its start and end events, which the raw move and up handlers
     * read to decide what to report.
     */
    public static class InnerOnGestureListenerImpl implements GestureDetector.OnGestureListener {
        
        private static final int ON_DOWN = 0;
        private static final int ON_FLING = 1;
        private static final int ON_LONG_PRESS = 2;
        private static final int ON_SCROLL = 3;
        private static final int ON_SHOW_PRESS = 4;
        private static final int ON_SINGLE_TAP_UP = 5;
        private static final int ON_DRAG = 6;
        private static final int ON_DRAG_END = 7;// also signals that drag-end is called
        
        /**
         * Defaults to 0, which equals ON_DOWN, so before any gesture the state reads as a down.
         */
        private int mLastActionId;
        private MotionEvent mLastEvent1, mLastEvent2;
        private ExtendedOnGestureListener mExtendedOnGestureListener;
        
        public InnerOnGestureListenerImpl(ExtendedOnGestureListener extendedOnGestureListener) {
            mExtendedOnGestureListener = extendedOnGestureListener;
        }
        
        @Override
        public boolean onDown(MotionEvent e) {
            mLastActionId = ON_DOWN;
            mLastEvent1 = e;
            mLastEvent2 = e;
            return mExtendedOnGestureListener.onDown(e);
        }
        
        @Override
        public void onShowPress(MotionEvent e) {
            mLastActionId = ON_SHOW_PRESS;
            mLastEvent1 = e;
            mLastEvent2 = e;
            mExtendedOnGestureListener.onShowPress(e);
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            mLastActionId = ON_SINGLE_TAP_UP;
            mLastEvent1 = e;
            mLastEvent2 = e;
            return mExtendedOnGestureListener.onSingleTapUp(e);
        }
        
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mLastActionId = ON_SCROLL;
            mLastEvent1 = e1;
            // e2 is copied with obtain because mLastEvent2 is read later at scroll end, after the
            // framework may have recycled the event it passed in. The other callbacks keep the
            // passed events as they are.
            mLastEvent2 = MotionEvent.obtain(e2);
            return mExtendedOnGestureListener.onScroll(e1, e2, distanceX, distanceY);
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
            mLastActionId = ON_LONG_PRESS;
            mLastEvent1 = e;
            mLastEvent2 = e;
            mExtendedOnGestureListener.onLongPress(e);
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLastActionId = ON_FLING;
            mLastEvent1 = e1;
            mLastEvent2 = e2;
            return mExtendedOnGestureListener.onFling(e1, e2, velocityX, velocityY);
        }
        
        /**
         * Compares the full action value, so only plain ACTION_UP and ACTION_MOVE are handled and
         * all other actions return false.
         */
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Lifting the finger ends a scroll, fling or drag
                    result = processActionUp(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    result = processActionMove(event);
                    break;
            }
            return result;
        }
        
        /**
         * A move after a long press switches to drag and stays there for every later move. For
         * example, a long press followed by two moves gives two onDrag calls, each with the
         * long-press event as start and the latest move as end.
         */
        private boolean processActionMove(MotionEvent event) {
            boolean result = false;
            switch (mLastActionId) {
                case ON_LONG_PRESS:
                case ON_DRAG:
                    mLastActionId = ON_DRAG;
                    mLastEvent2 = event;
                    mExtendedOnGestureListener.onDrag(mLastEvent1, mLastEvent2);
                    result = true;
                    break;
            }
            return result;
        }
        
        /**
         * Scroll and fling end with the recorded events rather than the up event. A drag uses the
         * up event as its end point and then becomes ON_DRAG_END, so a later up reports nothing.
         * The boolean returned by the caller's callback is ignored, and the event counts as
         * consumed either way.
         */
        private boolean processActionUp(MotionEvent event) {
            boolean result = false;
            switch (mLastActionId) {
                case ON_SCROLL:
                case ON_FLING:
                    mExtendedOnGestureListener.onScrollEnd(mLastEvent1, mLastEvent2);
                    result = true;
                    break;
                case ON_DRAG:
                    mLastEvent2 = event;
                    mExtendedOnGestureListener.onDragEnd(mLastEvent1, mLastEvent2);
                    mLastActionId = ON_DRAG_END;
                    result = true;
                    break;
            }
            return result;
        }
    }
}
