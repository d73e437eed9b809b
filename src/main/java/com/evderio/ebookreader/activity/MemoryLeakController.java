package com.evderio.ebookreader.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drops the references a destroyed activity's views hold (background and image drawables, click
 * listeners), so that the drawables do not keep the activity alive.
 */
public class MemoryLeakController {

	/**
	 * Unbinds the view with the given id, or, when the activity has none with that id (such as the
	 * id of the layout its content was inflated from), the whole content view.
	 */
	public static void unbindReferences(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		if (view == null) {
			view = activity.findViewById(android.R.id.content);
		}
		if (view != null) {
			unbindViewReferences(view);
		}
	}

	private static void unbindViewReferences(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (!(view instanceof AdapterView)) {
			view.setOnClickListener(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindViewReferences(group.getChildAt(i));
			}
		}
	}
}
