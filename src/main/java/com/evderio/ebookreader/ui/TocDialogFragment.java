/*
 * Shows a dialog that cannot be cancelled, in which both a terms checkbox and an EULA checkbox
 * must be ticked before Accept is enabled. onCreateDialog builds the dialog from a custom layout
 * and binds its views; after that, each checkbox change recomputes the Accept state. Accept sends
 * an acceptance token request, then calls the optional listener, then dismisses. Decline kills the
 * app's own process. newInstance attaches the listener and turns off cancelling on the fragment.
 */
package com.evderio.ebookreader.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.models.TokenRequest;
import com.google.android.material.button.MaterialButton;

public class TocDialogFragment extends DialogFragment {

    /**
     * Called after the acceptance request is issued and before the dialog dismisses.
     */
    public interface PositiveButtonListener {
        void call();
    }

    private CheckBox termsCheckBox;

    private CheckBox eulaCheckBox;

    private MaterialButton acceptButton;

    private PositiveButtonListener listener;

    private void bindDialogViews(MaterialDialog dialog) {

        View view = dialog.getCustomView();

        // Bind Accept and Disagree buttons
        acceptButton = view.findViewById(R.id.button_positive);
        acceptButton.setOnClickListener(this::onAcceptClicked);
        view.findViewById(R.id.button_negative).setOnClickListener(this::onDeclineClicked);

        // Bind Checkbox for TOC
        termsCheckBox = view.findViewById(R.id.check_box_toc);

        // Fills the string resource's format arguments with the terms and privacy addresses. The
        // resulting HTML is rendered below with tappable links.
        String termsText = getResources().getString(
                R.string.checkbox_terms_of_use,
                "https://www.shop.example/information/terms",
                "https://www.shop.example/information/privacy.asp"
        );

        TextView tocTextView = view.findViewById(R.id.toc_text);
        tocTextView.setText(Html.fromHtml(termsText));
        // Without a link movement method, the anchors in the HTML would display but would not
        // respond to taps.
        tocTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsCheckBox.setOnCheckedChangeListener(this::onTermsCheckedChanged);

        // Bind Checkbox for EULA
        eulaCheckBox = view.findViewById(R.id.check_box_eula);

        String eulaText = getResources().getString(
                R.string.checkbox_eula,
                "https://www.shop.example/information/app-eula/"
        );

        TextView eulaTextView = view.findViewById(R.id.eula_text);
        eulaTextView.setText(Html.fromHtml(eulaText));
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        eulaCheckBox.setOnCheckedChangeListener(this::onEulaCheckedChanged);

        // Update initial button state
        updateAcceptButton();
    }

    private void killApp() {
        Process.killProcess(Process.myPid());
    }

    private void onAcceptClicked(View view) {
        acceptTocEula();
        dismiss();
    }

    private void onDeclineClicked(View view) {
        // Declining ends the process at once; there is no dismiss, no token request and no
        // listener call.
        killApp();
    }

    private void onTermsCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        updateAcceptButton();
    }

    private void onEulaCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        updateAcceptButton();
    }

    public static TocDialogFragment newInstance(PositiveButtonListener listener) {
        TocDialogFragment fragment = new TocDialogFragment();
        fragment.setListener(listener);
        fragment.setCancelable(false); // unable to cancel from back-button or outside touch.
        return fragment;
    }

    private void acceptTocEula() {
        // The token request is issued before the listener is called, and the listener is skipped
        // when none was set.
        EbooksComCommands.sendTokenOnMainThread(TokenRequest.Action.ACCEPT_TOC_EULA);
        if (listener != null) {
            listener.call();
        }
    }

    private void updateAcceptButton() {
        // This guards against calls made before the views are bound. After binding, Accept is
        // enabled only when both boxes are ticked; for example, terms ticked with EULA unticked
        // yields disabled.
        if (acceptButton == null) return;
        boolean enabled = termsCheckBox != null
                && termsCheckBox.isChecked()
                && eulaCheckBox != null
                && eulaCheckBox.isChecked();
        acceptButton.setEnabled(enabled);
    }

    public void setListener(PositiveButtonListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog dialog = new MaterialDialog.Builder(requireContext()).customView(R.layout.dialog_toc_eula, false).build();
        // Cancelling is turned off on the dialog itself as well as on the fragment, so neither
        // back presses nor outside touches close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Binding happens at creation, so the checkbox listeners and the initial disabled Accept
        // state exist before the dialog is shown.
        bindDialogViews(dialog);
        return dialog;
    }

}
