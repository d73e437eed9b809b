package com.evderio.ebookreader.views.inlinespinner;

import android.view.animation.Animation;

/**
 * Passes each animation callback on to the listener set through setListener, if any. The height
 * animations extend it to run their own end handling first.
 */
abstract class ProxyAnimationListener implements Animation.AnimationListener {
    private Animation.AnimationListener listener;

    public void setListener(Animation.AnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (listener != null) {
            listener.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (listener != null) {
            listener.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        if (listener != null) {
            listener.onAnimationRepeat(animation);
        }
    }
}
