/*
 * Rectangular touch zone that ignores size changes and lets its listener decide whether a tap is
 * consumed.
 */
package com.evderio.ebookreader.utils.touch;

public class StaticRectTouchZone extends RectTouchZone{

    private TouchZoneListener mListener;

    public void setListener(TouchZoneListener listener) {
        mListener = listener;
    }

    @Override
    public void onSizeChanged(float w, float h) {

    }

    @Override
    public boolean consumesTap(float pointX, float pointY) {
        // With no listener set, no tap is consumed; otherwise the listener's answer decides.
        return mListener != null && mListener.onTouch(pointX, pointY);
    }
}
