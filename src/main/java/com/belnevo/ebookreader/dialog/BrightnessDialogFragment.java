/*
 * Brightness dialog that previews changes live and then either commits or rolls them back.
 * setUpContent reads the starting level and auto flag from the listener and maps the level onto a
 * 0-100 seek bar. The bar and the auto checkbox send previews through onBrightnessChange. OK
 * submits the bar's level and the checkbox state; the close button submits the saved starting
 * values instead.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.utils.UtilsSettings;

public class BrightnessDialogFragment  extends AbstractDialogFragment {

    private SeekBar mSeekBar;
    private CheckBox mCheckboxAuto;
    /**
     * Starting values, kept only so onCloseClick can restore them.
     */
    private float mInitialBrightness;
    private boolean mInitialAuto;

    @Override
    protected Bundle getDialogSettings(Bundle args) {
        Bundle dialogSettings = new Bundle();
        dialogSettings.putInt(DialogSettings.TITLE.name(), R.string.dialog_brightness_title);
        dialogSettings.putInt(DialogSettings.LAYOUT.name(), R.layout.dialog_brightness);
        dialogSettings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.VISIBLE);
        dialogSettings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
        dialogSettings.putBoolean(DialogSettings.CANCELABLE.name(), false);
        return dialogSettings;
    }

    @Override
    protected void setUpContent(View content) {
        if (content != null) {
            mInitialBrightness = getListener().onBrightnessInit();

            mSeekBar = (SeekBar) content.findViewById(R.id.seekbar_brightness_dialog);
            mSeekBar.setMax(100);
            // The level is expected in 0..1; for example, 0.57 * 100 gives progress 57, and
            // truncation means 0.575 also gives 57.
            mSeekBar.setProgress((int) (mInitialBrightness * mSeekBar.getMax()));

            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out programmatic progress changes, so only drags preview a
                    // new level.
                    if (fromUser) getListener().onBrightnessChange(getBrightness());
                }
            });

            mCheckboxAuto = (CheckBox) content.findViewById(R.id.brightness_auto);
            mInitialAuto = getListener().onBrightnessInitAuto();
            mCheckboxAuto.setChecked(mInitialAuto);
            // The bar stays disabled while auto is on, so the manual level can't be changed then.
            mSeekBar.setEnabled(!mCheckboxAuto.isChecked());
            mCheckboxAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    mSeekBar.setEnabled(!isChecked);
                    float brightness = getBrightness();
                    // With auto checked, the preview uses the screen brightness from system
                    // settings instead of the bar; unchecking previews the bar's level again.
                    if (isChecked)
                        brightness = UtilsSettings.getScreenBrightness(getActivity());
                    getListener().onBrightnessChange(brightness);
                }
            });

            Button submitButton = (Button) content
                    .findViewById(R.id.submit_button_brightness_dialog);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submits the bar's level even when auto is checked, together with the flag.
                    getListener().onBrightnessSubmit(getBrightness(), mCheckboxAuto.isChecked());
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onCloseClick() {
        // Submits the starting brightness and auto flag to undo any previewed change.
        getListener().onBrightnessSubmit(mInitialBrightness, mInitialAuto);
        super.onCloseClick();
    }

    private float getBrightness() {
        // Inverse of the setup mapping: progress 57 of max 100 gives 0.57, and the 1.0f factor
        // avoids integer division, which would give 0.
        return mSeekBar.getProgress() * 1.0f / mSeekBar.getMax();
    }
}
