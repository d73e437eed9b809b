/*
 * Collects an email and a password typed twice, then submits them as a new account on the store
 * service. The register button is enabled only while both the terms box and the age box are
 * checked, which AgreementObserver tracks. A click validates the fields and then runs an Rx chain:
 * the base class's checkConnectivityAndDate, then Session.signOut, then Session.register, then the
 * outcome is reported through the base-class listener and toasts. onRegisterClicked reads the
 * fields directly, so it relies on onCreateView having bound them. retryLogin goes through the
 * null-tolerant textOf instead.
 */
package com.evderio.ebookreader.backend;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.Logs;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.utils.UtilsMisc;
import com.evderio.ebookreader.utils.UtilsUi;

import java8.util.Optional;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EbooksComRegistrationFragment extends EbooksComBaseFragment {

    private EditText emailField;
    private EditText passwordField;
    private EditText passwordConfirmField;

    private CheckBox termsCheckBox;
    private CheckBox ageCheckBox;

    private static void setActionBarTitle(ActionBar bar) {
        bar.setTitle(R.string.title_activity_ebookscom_registration);
    }

    private void goBack() {
        getParentFragmentManager().popBackStack();
    }

    private static void setButtonEnabled(AppCompatButton button, boolean isEnabled) {
        button.setEnabled(isEnabled);
    }

    private static void showLoggingInProgress(EbooksComFragmentsListener listener) {
        listener.setProgressMessage(R.string.progress_logging_in);
    }

    private Observable<EbooksComCommands.RegistrationResult> createSession(String email, String password, Boolean isSessionStarted) {
        return Session.register(requireContext(), email, password);
    }

    private static void showPreparingProgress(EbooksComFragmentsListener listener) {
        listener.showProgress(R.string.progress_preparing);
    }

    private void showProgress() {
        getListener().ifPresent(EbooksComRegistrationFragment::showPreparingProgress);
    }

    private void bindTermsViews(View root) {
        termsCheckBox = root.findViewById(R.id.terms);
        TextView termsText = root.findViewById(R.id.terms_text);
        // Html.fromHtml turns the formatted resource, filled with the two resolved page addresses,
        // into link spans. The LinkMovementMethod set below is needed for those spans to open on
        // tap.
        termsText.setText(Html.fromHtml(getResources().getString(R.string.checkbox_terms_of_use,
                EbooksComUrls.resolve("https://www.bookstore.example/information/terms"),
                EbooksComUrls.resolve("https://www.bookstore.example/information/privacy.asp"))));
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        ageCheckBox = root.findViewById(R.id.age);
    }

    /**
     * Runs as the first step after checkConnectivityAndDate returns and before registration. It
     * calls Session.signOut and changes the progress text to the logging-in message.
     */
    private void onSessionStarted(Boolean isSessionStarted) {
        Session.signOut(requireContext());
        getListener().ifPresent(EbooksComRegistrationFragment::showLoggingInProgress);
    }

    /**
     * Final error handler of the chain. An exception from the connectivity check, the sign-out or
     * the registration arrives here after onPrepareError. It is logged and ends with the generic
     * failure toast.
     */
    private void onRegistrationError(Throwable error) {
        Logs.log.errorThrowable(error);
        getListener().ifPresent(EbooksComFragmentsListener::onProgressDone);
        Toast.makeText(requireContext(), R.string.message_registration_failed, Toast.LENGTH_LONG).show();
    }

    private void showBackButton(EbooksComFragmentsListener listener) {
        listener.setNavigationAction(R.drawable.ic_arrow_back_black_24dp, this::goBack);
    }

    /**
     * Only closes the progress indicator. What the result means is decided later, in
     * handleRegistrationResult, after the switch to the main thread.
     */
    private void onRegistrationResult(EbooksComCommands.RegistrationResult result) {
        getListener().ifPresent(EbooksComFragmentsListener::onProgressDone);
    }

    private void onPrepareError(Throwable error) {
        getListener().ifPresent(EbooksComFragmentsListener::onProgressDone);
    }

    /**
     * SUCCESS ends the flow through finishWithSuccess, and USER_EXISTS gets its own toast. Any
     * other constant gets the generic failure toast. In every case but success the form keeps its
     * contents, so the user can submit again.
     */
    private void handleRegistrationResult(EbooksComCommands.RegistrationResult result) {
        switch (result) {
            case SUCCESS:
                getListener().ifPresent(EbooksComFragmentsListener::finishWithSuccess);
                break;

            case USER_EXISTS:
                Toast.makeText(requireContext(), R.string.message_registration_user_exists, Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(requireContext(), R.string.message_registration_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * AgreementObserver reports at once in setListener, so the button starts disabled unless both
     * boxes are already checked. After that it follows every change of either box.
     */
    private void bindAgreementButton(CheckBox termsCheckbox, CheckBox ageCheckbox, AppCompatButton button) {
        new AgreementObserver(termsCheckbox, ageCheckbox).setListener(isChecked -> EbooksComRegistrationFragment.setButtonEnabled(button, isChecked));
    }

    private void startRegistration(String email, String password) {
        // The callable and the steps up to observeOn are subscribed on the computation scheduler.
        // handleRegistrationResult and onRegistrationError run on the main thread. doOnSubscribe
        // sits after subscribeOn, so the preparing progress is shown on the thread that calls
        // subscribe, which is the click or retry handler.
        Observable.fromCallable(this::checkConnectivityAndDate)
                .doOnNext(this::onSessionStarted)
                .flatMap(sessionStarted -> createSession(email, password, sessionStarted))
                .doOnNext(this::onRegistrationResult)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doOnSubscribe(this::showProgress)
                .doOnError(this::onPrepareError)
                .subscribe(this::handleRegistrationResult, this::onRegistrationError);
    }

    /**
     * Validates in order: an empty or malformed email stops with one toast; otherwise, differing
     * passwords stop with another; only then does registration start. Two empty password fields
     * count as matching here.
     */
    private void onRegisterClicked(View view) {
        UtilsUi.hideKeyboard(requireContext(), view);
        UtilsUi.hideKeyboard(requireContext(), view);

        emailField.clearFocus();
        passwordField.clearFocus();
        passwordConfirmField.clearFocus();

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(requireContext(), R.string.message_wrong_email_format, Toast.LENGTH_LONG).show();
        } else if (!password.equals(passwordConfirm)) {
            Toast.makeText(requireContext(), R.string.message_passwords_dont_match, Toast.LENGTH_LONG).show();
        } else {
            startRegistration(email, password);
        }
    }

    /**
     * The title is set only when the base class provides an action bar.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActionBarOptional().ifPresent(EbooksComRegistrationFragment::setActionBarTitle);
    }

    /**
     * Retries with what the fields hold now. If the views were never bound, textOf gives null, and
     * an empty email or password makes the retry a silent no-op.
     */
    @Override
    public void retryLogin() {
        String email = textOf(emailField);
        String password = textOf(passwordField);

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return;
        }

        startRegistration(email, password);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ebookscom_registration, container, false);

        emailField = root.findViewById(R.id.reg_email);
        if (FeatureFlags.Controls.editTextWorkaround) {
            UtilsMisc.setNoSuggestions(emailField);
        }
        passwordField = root.findViewById(R.id.reg_password);
        passwordConfirmField = root.findViewById(R.id.reg_password_confirm);
        AppCompatButton registerButton = root.findViewById(R.id.reg_btn_register);

        // This must run before bindAgreementButton, because it assigns the two check boxes that
        // are handed to AgreementObserver.
        bindTermsViews(root);
        bindAgreementButton(termsCheckBox, ageCheckBox, registerButton);

        registerButton.setOnClickListener(this::onRegisterClicked);

        return root;
    }

    /**
     * Returns null instead of failing when the field has not been bound yet, for example when
     * retryLogin is called before onCreateView.
     */
    public String textOf(EditText field) {
        return field == null ? null : field.getText().toString();
    }

    /**
     * The back arrow is installed again on every resume. Pressing it pops this fragment off the
     * parent back stack.
     */
    @Override
    public void onResume() {
        super.onResume();
        getListener().ifPresent(this::showBackButton);
    }

    // Reports whether both the terms and the age check boxes are checked.
    private static class AgreementObserver {

        interface Listener {
            void onAgreementChanged(boolean isAgreed);
        }

        private final CheckBox termsBox;
        private final CheckBox ageBox;

        /**
         * Empty until setListener is called, so check box changes before that are ignored.
         */
        private Optional<Listener> agreementListener = Optional.empty();

        /**
         * Registers itself as the checked-change listener of both boxes, replacing any listener
         * they had.
         */
        AgreementObserver(CheckBox termsBox, CheckBox ageBox) {
            this.termsBox = termsBox;
            this.ageBox = ageBox;

            termsBox.setOnCheckedChangeListener(this::onTermsChanged);
            ageBox.setOnCheckedChangeListener(this::onAgeChanged);
        }

        private boolean isAgreed() {
            return termsBox.isChecked() && ageBox.isChecked();
        }

        private void onTermsChanged(CompoundButton button, boolean isChecked) {
            notifyAgreementChanged();
        }

        private void onAgeChanged(CompoundButton button, boolean isChecked) {
            notifyAgreementChanged();
        }

        private void notifyListener(Listener listener) {
            listener.onAgreementChanged(isAgreed());
        }

        /**
         * Notifies right away, so the listener learns the current state without waiting for a tap.
         * Passing null clears the listener, and then nothing is sent.
         */
        void setListener(Listener listener) {
            agreementListener = Optional.ofNullable(listener);
            notifyAgreementChanged();
        }

        void notifyAgreementChanged() {
            agreementListener.ifPresent(this::notifyListener);
        }
    }
}
