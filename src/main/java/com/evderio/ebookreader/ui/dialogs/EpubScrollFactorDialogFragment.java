/*
 * Builds a non-cancelable dialog for tuning the EPUB scroll factor at runtime. Moving the seek bar
 * writes the shared static FeatureFlags.Epub.scrollFactor immediately and refreshes its label,
 * with no confirm step. The dialog also shows device details and a checkbox that mirrors the
 * legacy-renderer flag and disables the seek bar while checked. The checkbox does not write that
 * flag back.
 */
package com.evderio.ebookreader.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.ui.benchmark.BenchmarkReportManager;
import com.evderio.ebookreader.utils.UtilsView;

public class EpubScrollFactorDialogFragment extends DialogFragment
{
    @NonNull
    private String formatFactor()
    {
        // Shows scrollFactor divided by 10, so 15 is shown as "1.50". The decimal separator
        // follows the default locale.
        return String.format("%.2f", (float) FeatureFlags.Epub.scrollFactor / 10.0f);
    }

    private static void dismissDialog(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    private static void setSeekBarEnabled(SeekBar bar, CompoundButton button, boolean checked)
    {
        bar.setEnabled(!checked);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();

        View root = activity.getLayoutInflater().inflate(R.layout.dialog_scroll_factor, null);

        Dialog dialog = new Dialog(activity);

        dialog.setContentView(root);
        // Back presses and outside touches are ignored, so the close button is the only way to
        // close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        root.findViewById(R.id.close).setOnClickListener((v) -> dismissDialog(dialog, v));

        final TextView factorText = root.findViewById(R.id.textViewFactor);
        final SeekBar bar = root.findViewById(R.id.seekBar);
        UtilsView.setProgressTint(bar, ContextCompat.getColor(activity, R.color.progressbar_primary));
        // Progress 0..39 maps to scrollFactor 1..40 through the +1 below. setProgress subtracts
        // it back.
        bar.setMax(39);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The new value stays in the static flag after the dialog closes.
                FeatureFlags.Epub.scrollFactor = progress + 1;

                factorText.setText(formatFactor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        bar.setProgress(FeatureFlags.Epub.scrollFactor -1);

        // Still needed, because setProgress reports no change when the value equals the current
        // progress. For example, scrollFactor 1 maps to the initial 0.
        factorText.setText(formatFactor());

        final TextView infoText = root.findViewById(R.id.textViewInfo);

        // Only the device-info part of BenchmarkReportManager is used, and it needs no recorded
        // timestamps.
        infoText.setText((new BenchmarkReportManager()).getDeviceInfo(activity));

        final CheckBox checkBox = root.findViewById(R.id.checkBox);

        // The listener is attached before setChecked, so a true flag disables the seek bar at
        // once. When the flag is false, the checkbox stays unchecked, no callback fires, and the
        // bar keeps its default enabled state.
        checkBox.setOnCheckedChangeListener((button, checked) -> setSeekBarEnabled(bar, button, checked));

        checkBox.setChecked(FeatureFlags.Epub.useLegacyRenderer);

        return dialog;
    }
}
