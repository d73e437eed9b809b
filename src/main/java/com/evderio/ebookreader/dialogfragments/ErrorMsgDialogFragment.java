/*
 * Shows an error title and message for one ErrorMsgManager.ErrorType stored in the arguments, with
 * an OK button and an optional help-desk button. ErrorMsgManager supplies the texts and decides
 * whether the help-desk button appears. OK sets the host activity to follow the full sensor
 * orientation. For USER_ALREADY_EXISTS only, it also replaces the host activity with the login
 * screen before dismissing.
 */
package com.evderio.ebookreader.dialogfragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.LoginActivity;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.utils.Utils;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;

public class ErrorMsgDialogFragment extends DialogFragment {

    /**
     * Only the error type is stored; no listener is involved, so the dialog acts on its host
     * activity directly.
     */
    public static ErrorMsgDialogFragment newInstance(ErrorMsgManager.ErrorType errorCode) {
        ErrorMsgDialogFragment bookfragmentDialog = new ErrorMsgDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BundleKeys.ERROR_CODE.name(), errorCode);
        bookfragmentDialog.setArguments(bundle);

        return bookfragmentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_error_message, container, false);

        // Final so the OK click handler can test it. It is read from the arguments bundle, which
        // the fragment keeps across recreation.
        final ErrorMsgManager.ErrorType errorCode = (ErrorMsgManager.ErrorType) getArguments().getSerializable(BundleKeys.ERROR_CODE.name());
        TextView title = rootView.findViewById(R.id.textErrorMessageTitle);
        title.setText(ErrorMsgManager.getTitle(errorCode));

        TextView message = rootView.findViewById(R.id.textViewErrorMessage);
        message.setText(ErrorMsgManager.getMessage(errorCode));

        Button okButton = rootView.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applied for every error type before the branch below, so the orientation change
                // also happens when the host is not finished.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                if (errorCode == ErrorMsgManager.ErrorType.USER_ALREADY_EXISTS) {
                    // The login activity receives the host's intent data unchanged plus an extra
                    // named request set to 0. Finishing the host removes it, so back does not
                    // return to it.
                    Intent intGoToLogin = new Intent(getActivity(), LoginActivity.class);
                    Uri data = getActivity().getIntent().getData();
                    intGoToLogin.setData(data);
                    intGoToLogin.putExtra("request", 0);
                    getActivity().startActivity(intGoToLogin);
                    getActivity().finish();
                }
                dismiss();
            }
        });

        Button helpDeskButton = rootView.findViewById(R.id.buttonHelpDesk);
        // When no link is needed, the button is GONE and gets no click listener.
        if (ErrorMsgManager.isNeedHelpDeskLink(errorCode)) {
            helpDeskButton.setVisibility(View.VISIBLE);
            helpDeskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showHelpDesk(getActivity());
                }
            });
        } else {
            helpDeskButton.setVisibility(View.GONE);
        }

        return rootView;
    }
}
