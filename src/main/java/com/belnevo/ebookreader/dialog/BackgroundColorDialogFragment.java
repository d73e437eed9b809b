/*
 * Background color picker dialog that opens with the listener's current background color. The OK
 * button hands the picked color back through onBackgroundColorOkClick and then dismisses. Back
 * press and outside touch don't close it, and the close button dismisses without reporting a
 * color.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evderio.ebookreader.R;

public class BackgroundColorDialogFragment extends AbstractColorDialogFragment{
    @Override
    protected Bundle getDialogSettings(Bundle args) {
        Bundle dialogSettings = new Bundle();
        dialogSettings.putInt(DialogSettings.TITLE.name(), R.string.dialog_preferences_background_color);
        dialogSettings.putInt(DialogSettings.LAYOUT.name(), R.layout.dialog_color_picker);
        dialogSettings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.VISIBLE);
        // Titled header, no dimming, and no cancelling by back press or outside touch.
        dialogSettings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
        dialogSettings.putBoolean(DialogSettings.CANCELABLE.name(), false);
        return  dialogSettings;
    }

    @Override
    protected int getInitColor() {
        return getListener().onBackgroundColorInit();
    }

    @Override
    protected void setUpContent(View content) {
        if (content != null) {
            super.setUpContent(content);

            // OK Button
            Button okButton = (Button) content.findViewById(R.id.button_ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getColor reflects the last picker state, with alpha forced to opaque.
                    getListener().onBackgroundColorOkClick(getColor());
                    dismiss();
                }
            });
        }
    }
}
