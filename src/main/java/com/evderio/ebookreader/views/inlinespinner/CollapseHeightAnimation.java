/*
 * Shrinks a view's height from its target to zero, speeding up as it goes, then hides it. The
 * layout height is pinned to the target before the first frame; at the end it reverts to
 * wrap-content and the view becomes GONE.
 */
package com.evderio.ebookreader.views.inlinespinner;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

public class CollapseHeightAnimation extends HeightAnimation {
	public CollapseHeightAnimation(final View view, int height) {
		super(view, height);
		view.getLayoutParams().height = height > 0 ? height : getTargetHeight();
		setInterpolator(new AccelerateInterpolator());
		setProxyListener(new ProxyAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				view.setVisibility(View.GONE);
				super.onAnimationEnd(animation);
			}
		});
	}

	@Override
	protected int computeHeight(int initialHeight, float interpolatedTime) {
		// With a target of 200 and an interpolated time of 0.25, this gives 200 * 0.75 = 150.
		return (int)(initialHeight * (1f - interpolatedTime));
	}
}
