/*
 * Shows a cancelable full-screen confirmation dialog for logging out, built from the shared
 * alert_dialog layout with both buttons shown and its checkbox hidden. The positive button calls
 * the hosting activity's onLogOutConfirmClick and then closes the dialog. The negative button only
 * closes it. The host activity must implement LogOutConfirmClickListener, because onClick casts
 * getActivity() to that type.
 */
package com.evderio.ebookreader.dialogfragments;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evderio.ebookreader.R;

public class LogOutDialogFragment extends DialogFragment implements
        View.OnClickListener {

    /**
     * Callback the hosting activity implements to learn that the user confirmed logout.
     */
    public interface LogOutConfirmClickListener {
        public void onLogOutConfirmClick();
    }

    /**
     * No arguments bundle is attached; all setup happens in onCreate and onCreateView.
     */
    public static LogOutDialogFragment newInstance() {
        LogOutDialogFragment bookfragmentDialog = new LogOutDialogFragment();

        return bookfragmentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);
        // setStyle runs in onCreate, before the dialog window is built, so the full-screen
        // no-title style takes effect.
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.ThemeMyDialog_NoTitleBar_Fullscreen);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.alert_dialog,
                container, false);

        initTitle(rootView);
        initText(rootView);

        initButton(rootView, R.id.btn_negative);
        initButton(rootView, R.id.btn_positive);

        final CheckBox checkBox = (CheckBox) rootView
                .findViewById(R.id.aler_dialog_checkbox);

        // The shared layout has a checkbox that this dialog does not use, so it is removed from
        // layout entirely.
        checkBox.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Makes the button visible whatever its state in the layout, and sends its clicks to onClick
     * below.
     */
    private void initButton(final View rootView, int resourceId) {
        Button button = rootView.findViewById(resourceId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
    }

    private void initText(final View rootView) {
        final TextView textView = (TextView) rootView
                .findViewById(R.id.textView);
        textView.setText(R.string.caution_logout_dialog_text);
    }

    private void initTitle(final View rootView) {
        final TextView titleView = (TextView) rootView
                .findViewById(R.id.textViewAlertTitle);
        titleView.setText(getString(R.string.caution_logout_dialog_title));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cast throws ClassCastException if the host activity does not implement the
            // listener. The callback runs before dismiss.
            case R.id.btn_positive:

                ((LogOutConfirmClickListener) getActivity())
                        .onLogOutConfirmClick();
                dismiss();
                break;
            case R.id.btn_negative:
                dismiss();
                break;

            default:
                break;
        }
    }
}
