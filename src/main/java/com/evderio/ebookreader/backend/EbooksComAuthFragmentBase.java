/*
 * Runs the email and password sign-in form. A login click validates the fields, then starts one Rx
 * chain: it checks the date and connectivity, prepares and opens a Session, fetches the bookshelf,
 * and on completion sends token requests and asks the host to finish with success. Each stage
 * reports through EbooksComFragmentsListener progress calls. When the arguments carry an email, an
 * approve dialog offers to use it, and a saved flag keeps that dialog from coming back after
 * recreation. Failures hide the progress overlay, mark both fields, show a message chosen by
 * exception type and show a snackbar.
 */
package com.evderio.ebookreader.backend;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.Logs;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.models.TokenRequest;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.utils.SimpleTextWatcher;
import com.evderio.ebookreader.utils.UtilsMisc;
import com.evderio.ebookreader.utils.UtilsUi;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

import java8.util.Optional;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class EbooksComAuthFragmentBase extends EbooksComBaseFragment {
    protected TextInputLayout emailLayout;
    protected TextInputLayout passwordLayout;
    protected EditText emailInput;
    protected EditText passwordInput;
    protected TextView errorText;
    /**
     * Held only while a view exists; onDestroyView dismisses and nulls it so that a later view can
     * build its own.
     */
    private MaterialDialog approveDialog;
    /**
     * Becomes true once either dialog button is pressed, and is saved as "dialog-was-showed" so
     * that a recreated fragment does not ask again.
     */
    private boolean dialogShown = false;
    /**
     * Any edit in either field clears both field errors and hides the error text, so failure marks
     * disappear as soon as the user types. It relies on errorText having been set, which
     * onCreateView does before attaching the watcher.
     */
    private TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (emailLayout != null) {
                emailLayout.setError(null);
            }

            if (passwordLayout != null) {
                passwordLayout.setError(null);
            }

            errorText.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Must run before maybeShowApproveDialog in onCreateView, otherwise a restored answer would
     * not suppress the dialog.
     */
    private void restoreState(Bundle savedState) {
        if (savedState == null) {
            return;
        }
        dialogShown = savedState.getBoolean("dialog-was-showed", false);
    }

    private void setupNavigation(EbooksComFragmentsListener listener) {
        // The activity also routes the back key through this action, so both the close icon and
        // back end the whole sign-in activity.
        listener.setNavigationAction(R.drawable.def_ic_close_white, () -> {
            finishActivity(); //end self
        });
    }

    private void finishActivity() {
        getActivity().finish();
    }

    /**
     * Accepting puts the email into the field and moves the keyboard to the password field, ready
     * for the user to type it.
     */
    private void onRecoverConfirmed(String email) {
        setEmailText(email);
        UtilsUi.showKeyboard(requireContext(), passwordInput);
        dialogShown = true;
    }

    /**
     * Declining empties the email field; either answer marks the dialog as handled.
     */
    private void onRecoverCancelled() {
        clearEmail();
        dialogShown = true;
    }

    private void setEmailText(String email) {
        emailInput.setText(email);
    }

    /**
     * Not cancelable, so the user can leave it only through its two buttons, and each button runs
     * exactly one of the supplied actions.
     */
    private MaterialDialog buildApproveDialog(
            String email, Action0 completePositiveAction, Action0 completeNegativeAction) {
        return new MaterialDialog.Builder(requireContext())
                .title(R.string.auth_approve_dialog_title)
                .content(email)
                .positiveText(R.string.auth_approve_dialog_action_positive)
                .negativeText(R.string.auth_approve_dialog_action_negative)
                .onPositive((dialog, which) -> {
                    completePositiveAction.call();
                })
                .onNegative((dialog1, which1) -> {
                    completeNegativeAction.call();
                })
                .cancelable(false)
                .build();
    }

    private void showApproveDialog(String email,
                                   Action0 completePositiveAction,
                                   Action0 completeNegativeAction) {
        approveDialog = buildApproveDialog(email, completePositiveAction, completeNegativeAction);
        approveDialog.show();
    }

    private void maybeShowApproveDialog() {
        if (shouldShowApproveDialog()) {
            String email = getEmailArgument();

            showApproveDialog(
                    email,
                    () -> onRecoverConfirmed(email),
                    this::onRecoverCancelled
            );
        }
    }

    private boolean shouldShowApproveDialog() {
        // Shown only when an email argument exists, it has not been answered, and no dialog is
        // held for the current view.
        return hasEmailArgument() && !dialogShown && approveDialog == null;
    }

    /**
     * Maps the exceptions thrown by checkConnectivityAndDate to their messages. Any other error,
     * such as a rejected sign-in, is shown as wrong credentials.
     */
    private @StringRes int errorMessageFor(Throwable e) {
        if (e instanceof DateException) {
            return R.string.message_check_date;
        } else if (e instanceof ConnectionException) {
            return R.string.message_check_connections;
        } else {
            return R.string.message_wrong_credentials;
        }
    }

    private void clearEmail() {
        setEmailText("");
    }

    /**
     * Called only after hasEmailArgument has confirmed the key.
     */
    private String getEmailArgument() {
        return getArguments().getString("email");
    }

    private boolean hasEmailArgument() {
        Bundle args = getArguments();
        return args != null && args.containsKey("email");
    }

    private static void setTitleText(ActionBar actionBar) {
        actionBar.setTitle(R.string.title_activity_ebookscom_auth);
    }

    private static void setSubtitleText(ActionBar actionBar) {
        actionBar.setSubtitle(R.string.subtitle_activity_ebookscom_auth);
    }

    /**
     * Switches between the visible and the hidden password variation, then puts the cursor back at
     * the end of the text after the input type change.
     */
    private void togglePasswordVisibility(CompoundButton buttonView, boolean isChecked) {
        passwordInput.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD)
        );
        passwordInput.setSelection(passwordInput.getText().length());
    }

    /**
     * Clears old errors, the keyboard and focus, then validates in order. An empty email is
     * reported first; the password error appears only when the email is filled; login starts only
     * when both are non-empty. RESULT_OK is set on the activity in every one of these branches.
     */
    private void onLoginClicked(View view) {
        emailLayout.setError(null);
        passwordLayout.setError(null);
        errorText.setVisibility(View.INVISIBLE);
        UtilsUi.hideKeyboard(requireContext(), view);
        emailInput.clearFocus();
        emailLayout.clearFocus();
        passwordInput.clearFocus();

        String login = getEmail();
        String password = getPassword();

        if (TextUtils.isEmpty(login)) {
            emailLayout.setError(getString(R.string.message_username_empty));
        } else if (TextUtils.isEmpty(password)) {
            passwordLayout.setError(getString(R.string.message_password_empty));
        } else {
            attemptLogin(login, password);
        }
        getActivity().setResult(Activity.RESULT_OK);
    }

    private void onSkipClicked(View view) {
        getActivity().finish();
    }

    private void onRegisterClicked(View view) {
        getListener().ifPresent(EbooksComFragmentsListener::showRegistration);
    }

    private void onForgotPasswordClicked(View view) {
        getListener().ifPresent(EbooksComFragmentsListener::showRecoverPassword);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActionBarOptional()
                .ifPresent(EbooksComAuthFragmentBase::setTitleText);
        getActionBarOptional()
                .ifPresent(EbooksComAuthFragmentBase::setSubtitleText);
    }

    /**
     * Called by the activity's onResume while a login is marked in progress. Before the view
     * exists both getters return null, which TextUtils.isEmpty treats as empty, so nothing is
     * started.
     */
    @Override
    public void retryLogin() {
        String email = getEmail();
        String password = getPassword();

        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            attemptLogin(email, password);
        }
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ebookscom_auth, container, false);

        restoreState(savedInstanceState);

        errorText = root.findViewById(R.id.message_auth_failed);
        errorText.setVisibility(View.INVISIBLE);

        emailLayout = root.findViewById(R.id.layout_email);
        passwordLayout = root.findViewById(R.id.layout_password);

        emailLayout.setErrorEnabled(true);
        passwordLayout.setErrorEnabled(true);

        emailInput = root.findViewById(R.id.auth_email);
        if (FeatureFlags.Controls.inputExtras) {
            UtilsMisc.applyInputExtras(emailInput);
        }

        passwordInput = root.findViewById(R.id.auth_password);

        emailInput.addTextChangedListener(textWatcher);
        passwordInput.addTextChangedListener(textWatcher);

        CheckBox showPassword = root.findViewById(R.id.auth_show_password);
        showPassword.setOnCheckedChangeListener(this::togglePasswordVisibility);

        maybeShowApproveDialog();

        root.findViewById(R.id.auth_btn_login)
                .setOnClickListener(this::onLoginClicked);
        root.findViewById(R.id.auth_btn_register)
                .setOnClickListener(this::onRegisterClicked);
        root.findViewById(R.id.auth_btn_forgot_password)
                .setOnClickListener(this::onForgotPasswordClicked);
        root.findViewById(R.id.auth_btn_skip)
                .setOnClickListener(this::onSkipClicked);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        getListener().ifPresent(this::setupNavigation);
    }

    @Override
    public void onDestroyView() {
        if (approveDialog != null) {
            approveDialog.dismiss();
            approveDialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("dialog-was-showed", dialogShown);
    }

    /**
     * Returns null before onCreateView has bound the field.
     */
    public String getEmail() {
        return (emailInput != null) ? emailInput.getText().toString() : null;
    }

    public String getPassword() {
        return (passwordInput != null) ? passwordInput.getText().toString() : null;
    }

    /**
     * checkConnectivityAndDate runs on io through subscribeOn, and a DateException or
     * ConnectionException it throws ends the chain in onError. The observeOn switches send
     * progress-label updates to the main thread and network steps back to io. fetchAccountBooks
     * always emits one value, so last() gets an item whenever sign-in succeeds. For example, a
     * wrong clock leads to onSignInFailed, which hides the overlay, and then showLoginError shows
     * message_check_date. Completion runs onLoginSucceeded, and bindToLifecycle ties the
     * subscription to the fragment's lifecycle.
     */
    private void attemptLogin(String login, String password) {
        Observable.fromCallable(this::checkConnectivityAndDate)
                .doOnNext(this::onPreconditionsPassed)

                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showLoggingIn)
                .observeOn(Schedulers.io())
                .flatMap(__ -> signIn(login, password, __))

                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::showBooksProgress)
                .observeOn(Schedulers.io())
                .flatMap(this::fetchAccountBooks)

                .last()

                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

                .doOnSubscribe(this::showPreparingProgress)
                .doOnError(this::onSignInFailed)

                .subscribe(EbooksComAuthFragmentBase::onLoginResult, this::showLoginError, this::onLoginSucceeded);
    }

    private Observable<Session.SessionInfo> signIn(String login, String password, Boolean connected) {
        return Session.login(requireContext(), login, password);
    }

    /**
     * Runs on the io thread, after the preconditions pass and before any progress label changes.
     */
    private void onPreconditionsPassed(Boolean connected) {
        Session.prepare(requireContext());
    }

    private void showBooksProgress(Session.SessionInfo sessionInfo) {
        getListener().ifPresent(EbooksComAuthFragmentBase::showBookProgressOn);
    }

    /**
     * A bookshelf failure becomes an empty stream through onErrorResumeNext, and lastOrDefault
     * then emits Optional.empty(). A failed fetch therefore still lets the login complete, and a
     * null book list likewise becomes Optional.empty().
     */
    private Observable<Optional<List<EbooksComBook>>> fetchAccountBooks(Session.SessionInfo sessionInfo) {
        // Books are fetched for the account that EbookReaderPrefs holds after sign-in.
        return EbooksComCommands.fetchBookshelf(requireContext(), EbookReaderPrefs.Accounts.getAccountId())
                .onErrorResumeNext(Observable.empty())
                .map(Optional::ofNullable)
                .lastOrDefault(Optional.empty());
    }

    private static void onLoginResult(Optional<List<EbooksComBook>> optional) {
    }

    /**
     * The single-space errors mark both fields as invalid without text under them; the actual
     * reason goes into errorText. The snackbar's action runs doNothing.
     */
    private void showLoginError(Throwable e) {
        Logs.log.errorThrowable(e);
        emailLayout.setError(" ");
        passwordLayout.setError(" ");
        errorText.setText(errorMessageFor(e));
        errorText.setVisibility(View.VISIBLE);
        BaseActivity activity = (BaseActivity) requireActivity();
        activity.showSnackbarOnContent(
                getString(R.string.snack_message_wrong_credentials),
                getString(R.string.ok_text_button_dialog),
                EbooksComAuthFragmentBase::doNothing
        );
    }

    private static void doNothing() {
    }

    /**
     * Runs before showLoginError, because doOnError precedes the subscriber. This hides the
     * overlay and clears the activity's in-progress flag before the error is shown.
     */
    private void onSignInFailed(Throwable e) {
        getListener().ifPresent(EbooksComFragmentsListener::onProgressDone);
    }

    /**
     * Runs on completion. SYNC_BOOKSHELF is sent only after the LOGIN token request succeeds, and
     * a LOGIN failure is ignored. finishWithSuccess is called right away, without waiting for
     * either request.
     */
    private void onLoginSucceeded() {
        EbooksComCommands.sendTokenRequest(
                TokenRequest.Action.LOGIN,
                new EbooksComCommands.Callback() {
                    @Override
                    public void onSuccess() {
                        EbooksComCommands.sendTokenRequest(TokenRequest.Action.SYNC_BOOKSHELF);
                    }

                    @Override
                    public void onFailure() {

                    }
                }
        );
        getListener().ifPresent(EbooksComFragmentsListener::finishWithSuccess);
    }

    /**
     * Triggered by doOnSubscribe, so the overlay and the in-progress flag are up before the
     * precondition checks start.
     */
    private void showPreparingProgress() {
        getListener().ifPresent(EbooksComAuthFragmentBase::showPreparingProgressOn);
    }

    private static void showLoggingInProgressOn(EbooksComFragmentsListener listener) {
        listener.setProgressMessage(R.string.progress_logging_in);
    }

    private void showLoggingIn(Boolean connected) {
        getListener().ifPresent(EbooksComAuthFragmentBase::showLoggingInProgressOn);
    }

    private static void showPreparingProgressOn(EbooksComFragmentsListener listener) {
        listener.showProgress(R.string.progress_preparing);
    }

    private static void showBookProgressOn(EbooksComFragmentsListener listener) {
        listener.setProgressMessage(R.string.progress_getting_books);
    }
}
