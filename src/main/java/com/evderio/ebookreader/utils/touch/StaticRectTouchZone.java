package com.evderio.ebookreader.utils.touch;

public class StaticRectTouchZone extends RectTouchZone{

    private TouchZoneListener mListener;

    @Override
    public void resize(float w, float h) {

    }

    @Override
    public boolean process(float pointX, float pointY) {
        // With no listener set, the touch counts as not handled.
        return mListener != null && mListener.onTouch(pointX, pointY);
    }
}
