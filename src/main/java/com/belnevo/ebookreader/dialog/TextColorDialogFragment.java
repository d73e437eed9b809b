/*
 * Text-color picker built on the shared color dialog: the base supplies the picker and getColor,
 * while this supplies the title, the initial color from the listener and an OK button that reports
 * the chosen color and closes.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evderio.ebookreader.R;

public class TextColorDialogFragment extends AbstractColorDialogFragment {

	@Override
	protected Bundle getDialogSettings(final Bundle arguments) {
		final Bundle settings = new Bundle();
		settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_preferences_text_color);
		settings.putInt(DialogSettings.LAYOUT.name(), R.layout.dialog_color_picker);
		settings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.VISIBLE);
		settings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
		settings.putBoolean(DialogSettings.CANCELABLE.name(), false);
		return settings;
	}

    @Override
    protected int getInitColor() {
        // The starting color is read from the listener, so a listener must be present when the
        // base asks for it.
        return getListener().onTextColorInit();
    }

	@Override
	protected void setUpContent(final View view) {
		if (view != null) {
			// The base picker is set up first; getColor is read only when OK is clicked, giving
			// the color picked at that moment.
			super.setUpContent(view);
			Button okButton = (Button) view.findViewById(R.id.button_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getListener().onTextColorOkClick(getColor());
					dismiss();
				}
			});
		}
	}

}
