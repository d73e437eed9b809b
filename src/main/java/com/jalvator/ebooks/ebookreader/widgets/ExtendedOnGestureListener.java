/*
 * Adds drag, drag-end and scroll-end callbacks, each given a start and an end event, to the
 * standard gesture listener.
 */
package com.jalvator.ebooks.ebookreader.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;

public interface ExtendedOnGestureListener extends GestureDetector.OnGestureListener {
    
    public boolean onDragEnd(MotionEvent event1, MotionEvent event2);
    
    public boolean onScrollEnd(MotionEvent event1, MotionEvent event2);

    public boolean onDrag(MotionEvent event1, MotionEvent event2);
}
