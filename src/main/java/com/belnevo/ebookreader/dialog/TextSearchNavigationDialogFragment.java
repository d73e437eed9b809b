/*
 * Builds a header-less search navigation bar anchored to the bottom of the screen, created without
 * a parent view, not dimming and not cancelable. Four image buttons share one click listener.
 * dismiss only passes through to the base.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.evderio.ebookreader.R;

import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

public class TextSearchNavigationDialogFragment extends AbstractDialogFragment {

	@Override
	protected Bundle getDialogSettings(final Bundle arguments) {
		final Bundle settings = new Bundle();
		settings.putBoolean(DialogSettings.WITHOUT_PARENT_VIEW.name(), true);
		settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_text_search_navigation_title);
		settings.putInt(DialogSettings.LAYOUT.name(), R.layout.dialog_text_search_navigation);
		settings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.GONE);
		settings.putInt(DialogSettings.GRAVITY.name(), Gravity.BOTTOM);
		// 0 is the ARGB value for fully transparent, used as this dialog's background color
		// setting.
		settings.putInt(DialogSettings.BACKGROUND_COLOR.name(), 0);
		settings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
		settings.putBoolean(DialogSettings.CANCELABLE.name(), false);
		return settings;
	}

	@Override
	protected void setUpContent(final View view) {
		if (view != null) {
			final ImageButton bntPrevious = (ImageButton) view.findViewById(R.id.dialog_text_search_navigation_previous_button);
			final ImageButton bntReturn = (ImageButton) view.findViewById(R.id.dialog_text_search_navigation_return_button);
			final ImageButton bntNext = (ImageButton) view.findViewById(R.id.dialog_text_search_navigation_next_button);
			final ImageButton bntClose = (ImageButton) view.findViewById(R.id.dialog_text_search_navigation_close_button);

			// Only the close button has an action; the other buttons do nothing.
			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Compares by identity with the captured button, which is why the button
					// references are final locals.
					if (v == bntClose) {
						dismiss();
					}
				}
			};

			// All four buttons share the same listener instance, which tells them apart by the
			// clicked view.
			bntPrevious.setOnClickListener(listener);
			bntReturn.setOnClickListener(listener);
			bntNext.setOnClickListener(listener);
			bntClose.setOnClickListener(listener);
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	
	public void goStartSearchPosition(){
	}
	
	public final void initPosition() {
	}

	public final void initPosition(final ZLTextWordCursor wordCursor) {
	}
}
