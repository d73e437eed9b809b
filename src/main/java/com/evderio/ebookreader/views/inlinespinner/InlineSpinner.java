/*
 * Ties a toggle view to a content view that expands and collapses with height animations. Each
 * toggle flips the expanded flag, starts the matching animation and tells listeners the new state;
 * with accessibility enabled, collapsing also sends a focus event from the toggle. The content
 * starts hidden, and its layout height at construction is reused as the target for both
 * animations.
 */
package com.evderio.ebookreader.views.inlinespinner;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

public class InlineSpinner {
	public interface OnStateChangeListener {
		void onStateChanged(boolean expanded);
	}

	private List<OnStateChangeListener> listeners;
	private View contentView;
	private int expandedHeight;
	private boolean expanded;
	private View toggleView;
	private boolean accessibilityEnabled;

	public InlineSpinner(View toggle, View content, boolean enableAccessibility) {
		listeners = new ArrayList<OnStateChangeListener>();
		expanded = false;
		this.toggleView = toggle;
		this.accessibilityEnabled = enableAccessibility;
		toggle.setOnClickListener(v -> onToggleClicked(v));
		contentView = content;
		contentView.setVisibility(View.GONE);
		// Wrap-content and match-parent are negative, so either one makes the animations measure
		// the content instead.
		expandedHeight = contentView.getLayoutParams().height;
	}

	public static OnStateChangeListener createStateListener(final View view) {
		return (opened) -> {
			animateScale(view, opened);
		};
	}

	private static void animateScale(View view, boolean expanded) {
		// A scaleY of -1 mirrors the view vertically while expanded; 1 restores it.
		view.animate().scaleY(expanded ? -1f : 1f).setDuration(300).start();
	}

	private void onToggleClicked(View v) {
		toggle();
	}

	private void animateToggle(boolean state) {
		// Listeners are notified as soon as the animation starts, not when it ends.
		contentView.startAnimation(state ? new ExpandHeightAnimation(contentView, expandedHeight) : new CollapseHeightAnimation(contentView, expandedHeight));
		notifyListeners();
		if (accessibilityEnabled && !state) {
			toggleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
		}
	}

	public void addOnStateChangeListener(OnStateChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Animates even when already collapsed.
	 */
	public void collapse() {
		expanded = false;
		animateToggle(expanded);
	}

	public void hide() {
		toggleView.setVisibility(View.GONE);
	}

	public void notifyListeners() {
		for (OnStateChangeListener listener : listeners) {
			listener.onStateChanged(expanded);
		}
	}

	public void setContentDescription(String desc) {
		toggleView.setContentDescription(desc);
	}

	public void show() {
		toggleView.setVisibility(View.VISIBLE);
	}

	public void toggle() {
		// expanded ^= true flips the flag and passes the new value, so false becomes true and the
		// content expands.
		animateToggle(expanded ^= true);
	}
}
