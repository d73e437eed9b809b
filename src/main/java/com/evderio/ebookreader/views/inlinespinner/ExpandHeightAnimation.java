/*
 * Grows a view's height from zero to its target, slowing down near the end. The view is made
 * visible at height zero before the first frame; at the end its height is set to the given height,
 * or to wrap-content when none was given.
 */
package com.evderio.ebookreader.views.inlinespinner;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

public class ExpandHeightAnimation extends HeightAnimation {
	public ExpandHeightAnimation(final View view, int height) {
		super(view, height);
		view.setVisibility(View.VISIBLE);
		view.getLayoutParams().height = 0;
		setInterpolator(new DecelerateInterpolator());
		setProxyListener(new ProxyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.getLayoutParams().height = height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
				super.onAnimationEnd(animation);
			}
		});
	}

	@Override
	protected int computeHeight(int initialHeight, float interpolatedTime) {
		// With a target of 200 and an interpolated time of 0.5, this gives 100.
		return (int)(initialHeight * interpolatedTime);
	}
}
