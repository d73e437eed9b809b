/*
 * Base for the spinner's height animations, each running 300 ms. On every frame a subclass maps
 * the target height and the interpolated time to a new layout height, and the view is laid out
 * again. A listener set from outside is handed to the proxy listener that the subclass constructor
 * installs, so setAnimationListener needs setProxyListener to have run first.
 */
package com.evderio.ebookreader.views.inlinespinner;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

abstract class HeightAnimation extends Animation {
    private View view;
    private int targetHeight;
    private ProxyAnimationListener l;

    public HeightAnimation(View view, int height) {
        this.view = view;
        // A height of zero or less means the view's own measured height becomes the target.
        this.targetHeight = height > 0 ? height : measureHeight();
        this.setDuration(300);
    }

    protected abstract int computeHeight(int initialHeight, float interpolatedTime);

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.getLayoutParams().height = computeHeight(targetHeight, interpolatedTime);
        view.requestLayout();
    }

    protected int getTargetHeight() {
        return targetHeight;
    }

    protected int measureHeight() {
        // Measuring with unspecified specs (0) yields the height the view wants with no limit.
        view.measure(0, 0);
        return View.MeasureSpec.getSize(view.getMeasuredHeight());
    }

    protected void setProxyListener(ProxyAnimationListener l) {
        this.l = l;
        super.setAnimationListener(l);
    }

    @Override
    public void setAnimationListener(AnimationListener listener) {
        l.setListener(listener);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
