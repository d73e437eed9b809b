/*
 * Dialog that asks for an email and requests a password-recovery message for it. Send checks the
 * address against Patterns.EMAIL_ADDRESS, disables the controls, calls
 * EbooksComCommands.recoverPassword on a computation thread and turns the result into a toast, or
 * on success into a RecoverListener call and dismissal. The listener is kept only in a field, so a
 * dialog re-created by the system has none and skips that callback.
 */
package com.evderio.ebookreader.backend;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.ui.BaseDialogFragment;
import com.evderio.ebookreader.utils.UtilsMisc;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EbooksComRecoverPasswordDialogFragment extends BaseDialogFragment {
    private RecoverListener recoverListener;

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Empty or badly formed text only shows a toast and sends no request. Disabling all three
     * controls prevents a second request while one is running, and handleRecoverResult enables
     * them again.
     */
    private void onSendClicked(EditText email, Button cancel, Button send, View view) {
        String text = email.getText().toString();
        if (!TextUtils.isEmpty(text) && android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            email.setEnabled(false);
            cancel.setEnabled(false);
            send.setEnabled(false);
            // Any thrown error is reported as SERVER_ERROR, which ends in the default failure
            // toast. bindToLifecycle ties the subscription to the dialog's lifecycle.
            Observable.fromCallable(() -> requestPasswordRecovery(text))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(
                            result -> handleRecoverResult(email, cancel, send, result),
                            error -> handleRecoverResult(email, cancel, send, EbooksComCommands.RecoverPasswordResult.SERVER_ERROR)
                    );
        } else {
            Toast.makeText(requireContext(), R.string.message_wrong_email_format, Toast.LENGTH_LONG).show();
        }
    }

    private static EbooksComCommands.RecoverPasswordResult requestPasswordRecovery(String textEmail) throws Exception{
        return EbooksComCommands.recoverPassword(textEmail);

    }

    /**
     * SUCCESS calls the listener if one is set and then dismisses the dialog; EMAIL_NOT_FOUND and
     * INPUT_NOT_VALID have their own toasts, and every other value gets the generic failure toast.
     * The controls are enabled again in every case.
     */
    private void handleRecoverResult(EditText email, Button cancel, Button send, EbooksComCommands.RecoverPasswordResult result) {
        switch (result) {
            case SUCCESS:
                if (recoverListener != null) {
                    recoverListener.onSuccess();
                }
                dismiss();

                break;

            case EMAIL_NOT_FOUND:
                Toast.makeText(requireContext(), R.string.message_recover_email_not_found, Toast.LENGTH_LONG).show();
                break;

            case INPUT_NOT_VALID:
                Toast.makeText(requireContext(), R.string.message_wrong_email_format, Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(requireContext(), R.string.message_recover_failed, Toast.LENGTH_LONG).show();
                break;
        }
        email.setEnabled(true);
        cancel.setEnabled(true);
        send.setEnabled(true);
    }

    public void setRecoverListener(RecoverListener recoverListener) {
        this.recoverListener = recoverListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requireDialog().setTitle(R.string.title_dialog_recover_password);
        View root = inflater.inflate(R.layout.ebookscom_recover_password, container, false);

        EditText email = root.findViewById(R.id.email);
        if(FeatureFlags.Controls.inputExtras) {
            UtilsMisc.applyInputExtras(email);
        }

        Button cancel = root.findViewById(R.id.btn_cancel);
        cancel.setOnClickListener(this::onCancelClicked);

        Button send = root.findViewById(R.id.btn_send);
        send.setOnClickListener(view -> onSendClicked(email, cancel, send, view));

        return root;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // Asks for the soft keyboard to be visible when the dialog window opens, so typing can
        // start at once.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    public interface RecoverListener {
        void onSuccess();
    }
}
