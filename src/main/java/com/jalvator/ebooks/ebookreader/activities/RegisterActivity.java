/*
 * Registration form that checks five fields locally, then submits them with
 * NewEbookUserRegistration while a progress dialog covers the screen. A tap disables the submit
 * button, and whichever path ends the attempt re-enables it: a validation error, a cancellation or
 * completion. isProcessLogin tracks a running request and is saved with the field text, so a
 * recreated activity restarts the request in onRestoreInstanceState. Errors go through showDialog
 * with an ErrorType ordinal, which onCreateDialog turns back into the enum; a successful
 * registration finishes with the email and password as extras.
 */
package com.jalvator.ebooks.ebookreader.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.BaseActivity;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager.ErrorType;
import com.jalvator.ebooks.ebookreader.net.NewEbookUserRegistration;

import java.util.Locale;

public class RegisterActivity extends BaseActivity {

	private static final String KEY_EMAIL = "email";
	private static final String KEY_CONFIRM_PASSWORD = "confirm password";
	private static final String KEY_FIRST_NAME = "first name";
	private static final String KEY_LAST_NAME = "last name";
	public static final String KEY_NAME = "name";
	public static final String KEY_PASSWORD = "password";
	private static final int NO_ERRORS = 0;
	private static final String REG_EXP_RIGHT_EMAIL = "^[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?$";

	private EditText mEmail;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private EditText mFirstName;
	private EditText mLastName;

	private NewEbookUserRegistration mNewEbookUserRegistration;
	/**
	 * True from onPreExecute until the request completes or the current request is cancelled; it
	 * is saved across recreation so the request can resume.
	 */
	private boolean isProcessLogin;
	private ProgressDialog mProgressDialog;
	private static final String KEY_IS_REGISTRATION = null;

	private Button mSubmitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mProgressDialog = createNewProgressDialog();

		setContentView(R.layout.activity_registration);

		mEmail = (EditText) findViewById(R.id.a_registration_email_address);
		mPassword = (EditText) findViewById(R.id.a_registration_password);
		mConfirmPassword = (EditText) findViewById(R.id.a_registration_confirm_password);
		mFirstName = (EditText) findViewById(R.id.a_registration_first_name);
		mLastName = (EditText) findViewById(R.id.a_registration_last_name);
		
		mSubmitButton = (Button) findViewById(R.id.activity_registration_submit_button);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled to block repeat submits until startRegistration or a request callback
				// re-enables it.
				mSubmitButton.setClickable(false);
				startRegistration();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		// The id is an ErrorType ordinal; an id outside the enum's range throws
		// ArrayIndexOutOfBoundsException before the switch runs.
		switch (ErrorType.values()[id]) {
		case SOME_FIELDS_ARE_NOT_FILLED:
		case PASSWORD_DOES_NOT_MATCH_THE_CONFIRM_PASSWORD:
		case USER_ALREADY_EXISTS:
		case SOME_ERROR_OCCURRED:
		case INTERNET_CONNECTION:
		case WRONG_EMAIL:
			result = ErrorMsgManager.createErrorDialog(this, id);
			break;
		default: 
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}

	private ProgressDialog createNewProgressDialog() {
		ProgressDialog progressDialog = new ProgressDialog(this,
				R.style.ThemeDialogAccountStyle);
		progressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mNewEbookUserRegistration.cancel(true);
			}
		});

		// The user cannot cancel this dialog, so the listener above runs only when code cancels
		// the dialog.
		progressDialog.setCancelable(false);
		progressDialog
				.setMessage(getString(R.string.create_library_activity_progress_text));
		progressDialog.setOwnerActivity(RegisterActivity.this);
		return progressDialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_EMAIL, mEmail.getText().toString());
		outState.putString(KEY_PASSWORD, mPassword.getText().toString());
		outState.putString(KEY_CONFIRM_PASSWORD, mConfirmPassword.getText()
				.toString());
		outState.putString(KEY_FIRST_NAME, mFirstName.getText().toString());
		outState.putString(KEY_LAST_NAME, mLastName.getText().toString());
		// Saves the in-progress flag so onRestoreInstanceState can restart the request after
		// recreation.
		outState.putBoolean(KEY_IS_REGISTRATION, isProcessLogin);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mEmail.setText(savedInstanceState.getString(KEY_EMAIL));
		mPassword.setText(savedInstanceState.getString(KEY_PASSWORD));
		mConfirmPassword.setText(savedInstanceState
				.getString(KEY_CONFIRM_PASSWORD));
		mFirstName.setText(savedInstanceState.getString(KEY_FIRST_NAME));
		mLastName.setText(savedInstanceState.getString(KEY_LAST_NAME));
		isProcessLogin = savedInstanceState.getBoolean(KEY_IS_REGISTRATION,
				false);
		// The restart runs full validation again on the restored text, and startRegistration
		// cancels any previous request first.
		if (isProcessLogin) {
			startRegistration();
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		if (mNewEbookUserRegistration != null) {
			// Dismisses the dialog and cancels the last request created; the field is not cleared
			// afterwards, so this also runs on each later pause.
			mProgressDialog.dismiss();
			mNewEbookUserRegistration.cancel(true);
		}
		super.onPause();
	}

	/**
	 * Check entered data. If some entered data is wrong return code of error.
	 * 
	 * @return code of an error.
	 */
	private int checkEnteredData() {
		// Checks run in a fixed order and stop at the first failure: empty fields, then email
		// format, then password match. A form with an empty last name reports
		// SOME_FIELDS_ARE_NOT_FILLED even if the email is also malformed.
		int checkResult = NO_ERRORS;

		final String email = mEmail.getText().toString();
		final String password = mPassword.getText().toString();
		final String confirmPassword = mConfirmPassword.getText().toString();

		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
				|| TextUtils.isEmpty(confirmPassword)
				|| TextUtils.isEmpty(mFirstName.getText().toString())
				|| TextUtils.isEmpty(mLastName.getText().toString())) {
			checkResult = ErrorType.SOME_FIELDS_ARE_NOT_FILLED.ordinal();
		} else if (!email.matches(REG_EXP_RIGHT_EMAIL)) {
			checkResult = ErrorType.WRONG_EMAIL.ordinal();
		} else if (!password.equals(confirmPassword)) {
			checkResult = ErrorType.PASSWORD_DOES_NOT_MATCH_THE_CONFIRM_PASSWORD
					.ordinal();
		}
		return checkResult;
	}

	private void startRegistration() {
		final int checkEnteredData = checkEnteredData();
		if (checkEnteredData == NO_ERRORS) {
			if(mNewEbookUserRegistration != null) {
				mNewEbookUserRegistration.cancel(true);
			}
			// Replaces any earlier request after cancelling it. The email is lowercased with
			// Locale.ENGLISH so the result does not depend on the device language.
			mNewEbookUserRegistration = new NewEbookUserRegistration(
					mFirstName.getText().toString(), mLastName.getText()
							.toString(), mEmail.getText().toString()
							.toLowerCase(Locale.ENGLISH), mPassword.getText().toString()) {
				@Override
				protected void onPreExecute() {
					mProgressDialog.show();
					isProcessLogin = true;
					super.onPreExecute();
				}

				@Override
				protected void onCancelled() {
					mSubmitButton.setClickable(true);
					// Only the current request clears the flag, so cancelling a replaced request
					// does not mark the newer one as finished.
					if (mNewEbookUserRegistration == this) {
						isProcessLogin = false;
					}
					super.onCancelled();
				}

				@Override
				protected void onPostExecute(Integer result) {
					mSubmitButton.setClickable(true);
					isProcessLogin = false;
					mProgressDialog.dismiss();

					// -2: no connection, -1: error, 0: user exists, 1: success
					switch (result) {
					case -2:
						showDialog(ErrorType.INTERNET_CONNECTION.ordinal());
						break;
					case -1:
						showDialog(ErrorType.SOME_ERROR_OCCURRED.ordinal());
						break;
					case 0:
						showDialog(ErrorType.USER_ALREADY_EXISTS.ordinal());
						break;
					case 1:
						final Intent resultIntent = new Intent();
						resultIntent.putExtra(KEY_NAME, mEmail.getText().toString());
						resultIntent.putExtra(KEY_PASSWORD, mPassword.getText().toString());
						// The result code passed is 1, the same value as
						// Activity.RESULT_FIRST_USER and not RESULT_OK. The name extra holds the
						// email as typed, not the lowercased form given to the request.
						setResult(result, resultIntent);
						finish();
						break;
					}
					super.onPostExecute(result);
				}
			};
			mNewEbookUserRegistration.execute();
		} else {
			// Shows the validation error and re-enables the button that the click handler
			// disabled.
			showDialog(checkEnteredData);
			mSubmitButton.setClickable(true);
		}
	}
}
