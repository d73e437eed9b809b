/*
 * Lets the user set reading brightness with a seek bar and an auto checkbox, applying and saving
 * each change at once. show snapshots the stored brightness and auto flag. hide puts that snapshot
 * back unless submit has just cleared restoreChangedBrightnessValue, and then re-arms the flag.
 * The owner activity must be a BaseBookActivity for the checkbox and restore paths.
 */
package com.cyneren.ebooks.ebookreader.library.dialogs;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.preferences.ReaderPreferences;
import com.jalvator.ebooks.ebookreader.activities.BaseBookActivity;

public class BrightnessDialog extends SimpleEBookReaderDialog {
	private static final float MAX_PROGRESS = 100f;

	private SeekBar brightnessSeekBar;
	private CheckBox mCheckboxAuto;
	private float mStartBrightness;
	private boolean mStartBrightnessAuto;
	private boolean restoreChangedBrightnessValue = true;

	public BrightnessDialog(Context context) {
		super(context);
		setContent(R.layout.dialog_brightness);
		initDialog(context);
	}

	private void initDialog(Context context) {
		setTitleEBookReaderTitle(context.getString(R.string.dialog_brightness_title));
		brightnessSeekBar = (SeekBar)findViewById(R.id.seekbar_brightness_dialog);
		brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Skips changes made by code, such as setProgress in show, so only user drags are
				// saved; progress 40 becomes brightness 0.4.
				if (!fromUser) return;
				setAndSaveBrightness(progress / MAX_PROGRESS, mCheckboxAuto.isChecked());
			}
		});
		mCheckboxAuto = (CheckBox) findViewById(R.id.brightness_auto);
		mCheckboxAuto.setChecked(ReaderPreferences.getBrightnessAuto());
		brightnessSeekBar.setEnabled(!mCheckboxAuto.isChecked());
		mCheckboxAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				brightnessSeekBar.setEnabled(!isChecked);
				// Toggling reuses the stored brightness rather than the seek bar position, and
				// tells the activity which mode is now active.
				float brightness = ReaderPreferences.getBrightness();
				setAndSaveBrightness(brightness, isChecked);
				((BaseBookActivity)getOwnerActivity()).updateScreenBrightness(isChecked, brightness);
			}
		});
		Button submit = (Button)findViewById(R.id.submit_button_brightness_dialog);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreChangedBrightnessValue = false;
				BrightnessDialog.this.hide();
			}
		});
	}

	@Override
	public void show() {
		mStartBrightness = ReaderPreferences.getBrightness();
		mStartBrightnessAuto = ReaderPreferences.getBrightnessAuto();
		// Converting the fraction to progress truncates, for example 0.375 becomes 37.
		brightnessSeekBar.setProgress((int)(mStartBrightness * MAX_PROGRESS));
		// If the stored flag differs from the current check state, this fires the checkbox
		// listener, which saves and applies the stored brightness again.
		mCheckboxAuto.setChecked(mStartBrightnessAuto);
		brightnessSeekBar.setEnabled(!mStartBrightnessAuto);
		super.show();
	}

	@Override
	public void hide() {
		if (restoreChangedBrightnessValue) {
			setAndSaveBrightness(mStartBrightness, mStartBrightnessAuto);
			((BaseBookActivity)getOwnerActivity()).updateScreenBrightness(mStartBrightnessAuto, mStartBrightness);
		}
		// Re-armed on every hide, so a later close without submit restores again.
		restoreChangedBrightnessValue = true;
		super.hide();
	}

	/** Set brightness in screen-level, save it and save auto-brightness state.  */
	private void setAndSaveBrightness(float brightness, boolean auto) {
		// Clamped to 0.01 through 1.0, so seek bar progress 0 gives 0.01 and a value of 1.5 gives
		// 1.0.
		brightness = Math.max(brightness, 0.01f);
		brightness = Math.min(brightness, 1.0f);
		// In auto mode the window attributes are left untouched and only the preferences change.
		if (!auto) {
			// Screen-level brightness.
			Window w = getOwnerActivity().getWindow();
			WindowManager.LayoutParams lp = w.getAttributes();
			lp.screenBrightness = brightness;
			w.setAttributes(lp);
		}
		// Save values.
		ReaderPreferences.setBrightnessAuto(auto);
		ReaderPreferences.setBrightness(brightness);
	}
}
