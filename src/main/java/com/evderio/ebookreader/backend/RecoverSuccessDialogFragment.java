/*
 * Builds a dialog telling the user that password recovery succeeded. It has one positive button
 * and no callback attached to it.
 */
package com.evderio.ebookreader.backend;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.ui.BaseDialogFragment;

public class RecoverSuccessDialogFragment extends BaseDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(requireContext())
                .positiveText(R.string.restore_password_success_action_ok)
                .content(R.string.restore_password_success_message)
                .build();
    }
}
