/*
 * Login screen. Once both fields are filled, the login button first asks the server to log out and
 * shows a progress dialog. Network results arrive in onEndNetworkOperation. A successful logout
 * clears the in-app login and sends the login request. A successful login confirmed by
 * Authorization.isLogged stores the lowercased name and hands over to SplashScreen through
 * start(). Failures become ErrorMsgManager dialogs keyed by the ErrorType ordinal. After a cancel,
 * mIsProgressCancel makes later callbacks be ignored until the next attempt or onResume.
 */
package com.evderio.ebookreader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.SplashScreen;
import com.evderio.ebookreader.network.Authorization;
import com.evderio.ebookreader.network.EndNetworkActionListener;
import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.utils.UtilsLogin;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;
import com.jalvator.ebooks.ebookreader.activities.RegisterActivity;

import java.util.Locale;

public class LoginActivity extends Activity implements EndNetworkActionListener,
        DialogInterface.OnCancelListener {
    private Button mBtnLogin, mBtnCancel;
    private EditText mLogin, mPassword;
    private CheckBox mCheckBoxShowPassword;

    /**
     * Extra key. Whether the launching intent has it picks the branch in start(), and SplashScreen
     * then receives it as false.
     */
    public final static String REQUEST = "request";
    private Uri mData = null;
    /**
     * Created lazily by initDialog, released in onPause and recreated in onResume, so it is
     * non-null whenever onPause runs.
     */
    private ProgressDialog mProgressDialog;
    /**
     * When true, dismissing an error dialog also finishes the activity.
     */
    private boolean mNeedToFinish = false;
    protected static final int REQUEST_CODE_REGISTER_ACTIVITY = 0;

    /**
     * Set when the progress dialog is cancelled or cannot be shown; cleared by the login button
     * and by onResume.
     */
    private boolean mIsProgressCancel = false;
    /**
     * Set by the Cancel button; makes start() drop the intent data in its REQUEST branch.
     */
    private boolean mIsReloginCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        mLogin = findViewById(R.id.editLogin);
        mPassword = findViewById(R.id.editPassword);

        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Next, Done, Previous, or an Enter key-down only hide the keyboard and consume
                // the event; no login starts. event is null for plain IME actions, hence the null
                // check. && binds before ||, so the key test is one alternative.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_PREVIOUS
                        || event != null && event.getAction() == KeyEvent.ACTION_DOWN
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPassword.getApplicationWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
        mCheckBoxShowPassword = findViewById(R.id.checkbox_show_password);
        mCheckBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    mPassword.setTransformationMethod(null);
                else
                    mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

                // Moves the cursor back to the end of the text after the transformation is
                // swapped.
                mPassword.setSelection(mPassword.getText().length());
            }
        });

        mBtnLogin = findViewById(R.id.buttonLogin);
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty login or password shows an error dialog and sends nothing.
                if (mLogin.getText().length() == 0 || mPassword.getText().length() == 0) {
                    showErrorMsg(ErrorMsgManager.ErrorType.LOGIN_INFORMATION_NEEDED);
                } else {
                    // Clears a cancel left from an earlier attempt so that this attempt's
                    // callbacks are handled.
                    mIsProgressCancel = false;
                    prepareToLogin();
                }
            }
        });
        mBtnCancel = findViewById(R.id.buttonCancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without logging in, but still goes through start(), so SplashScreen
                // opens.
                mIsReloginCancelled = true;
                start();
            }
        });
        Button btnForgotPassword = findViewById(R.id.buttonForgotPassword);
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = getResources().getString(R.string.url_account);
                Uri uriUrl = Uri.parse(uri);
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });
        Button btnRegisterNewUser = findViewById(R.id.buttonRegistreNewUser);
        btnRegisterNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchIntent = new Intent(LoginActivity.this,
                        RegisterActivity.class);
                startActivityForResult(launchIntent,
                        REQUEST_CODE_REGISTER_ACTIVITY);
            }
        });
    }

    protected void tryLogin() {
        // Sends the current field text. The result comes back to onEndNetworkOperation because
        // this activity is the listener.
        UtilsLogin.tryToLoginOnServer(this, this, mLogin.getText().toString(),
                mPassword.getText().toString());
    }

    protected void prepareToLogin() {
        // Logs out first. The login itself is sent only when the logout callback arrives with OK.
        UtilsLogin.requestLogout(this, this, true);
        initDialog();
        mProgressDialog.setMessage(getString(R.string.create_library_activity_progress_text));
        mProgressDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the dialog that onPause released and turns callback handling back on.
        mIsProgressCancel = false;
        this.initDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    @Override
    public void onEndNetworkOperation(final NetworkAction action, NetworkAction.Code code) {
        if (mIsProgressCancel)
            return;

        // Checked first, so without a connection even an OK code shows the connection error.
        if (!UtilsNetwork.isInternetConnection(this)) {
            showErrorMsg(ErrorMsgManager.ErrorType.INTERNET_CONNECTION);
        } else {
            switch (code) {
                case ERROR:
                case TIMEOUT:
                case NO_INTERNET_ESTABLISHED:
                    showErrorMsg(ErrorMsgManager.ErrorType.INTERNET_CONNECTION);
                    break;
                case CERTIFICATE:
                    showErrorMsg(ErrorMsgManager.ErrorType.CANT_TRUST_CERTEFICATE);
                    break;
                case OK:
                    String authorizationURL = getResources().getString(R.string.url_account);

                    // The operation ID tells which step finished: the login, or the logout that
                    // comes before it.
                    if (action.getOperationID().equals("DEFAULT_LOGIN_ID")) {
                        if (Authorization.isLogged(authorizationURL)) {
                            // Lowercased with an English locale so the stored name does not depend
                            // on the device language. In Turkish, for example, 'I' would otherwise
                            // become a dotless i.
                            UtilsLogin.storeLogin(this, mLogin.getText().toString().toLowerCase(Locale.ENGLISH));
                            start();
                        } else {
                            showErrorMsg(ErrorMsgManager.ErrorType.LOGIN_FAILED);
                        }
                    } else if (action.getOperationID().equals(
                            "default_logout_id")) {
                        if (mIsProgressCancel)
                            return;

                        // Clears local login state and sends the login, then updates the progress
                        // text on the UI thread through runOnUiThread.
                        UtilsLogin.logoutInApp(this);
                        tryLogin();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If onPause already set the dialog to null, this call throws. The
                                // catch then marks the attempt cancelled so its login result is
                                // ignored.
                                try {
                                    mProgressDialog.setMessage("Logging in...");
                                    mProgressDialog.show();
                                } catch (Exception e) {
                                    mIsProgressCancel = true;
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_REGISTER_ACTIVITY:
                // Result code 1 means RegisterActivity returned a name and password. The fields
                // are filled and login starts at once.
                if (resultCode == 1) {
                    mLogin.setText(data.getStringExtra("name"));
                    mPassword.setText(data.getStringExtra("password"));
                    this.prepareToLogin();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the dialog only when it is absent. setCancelable(false) stops Back from cancelling
     * it, so onCancel runs only when code cancels it.
     */
    private void initDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this,
                    R.style.ThemeDialogAccountStyle);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnCancelListener(this);
        }
    }

    /**
     * Hides a progress dialog that is showing and resets its text. It then shows the managed
     * dialog whose id is the ErrorType ordinal, which onCreateDialog turns back into a dialog.
     */
    private void showErrorMsg(final ErrorMsgManager.ErrorType message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.hide();
                        mProgressDialog.setMessage("Working...");
                    }
                }
                showDialog(message.ordinal());
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves through start() and is reported as handled; every other key returns false
        // after the default handling.
        super.onKeyDown(keyCode, event);
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            start();
            result = true;
        }
        return result;
    }

    /**
     * Without the REQUEST extra, a view intent carries the original data to SplashScreen. With it,
     * the data goes along unless relogin was cancelled, and REQUEST is passed on as false. The
     * activity finishes either way.
     */
    private void start() {
        Intent intent = getIntent();
        mData = intent.getData();

        if (!intent.hasExtra(REQUEST)) {
            intent = new Intent(Intent.ACTION_VIEW, mData, this,
                    SplashScreen.class);
            this.startActivity(intent);
        } else {
            intent = new Intent(this, SplashScreen.class);
            if (!mIsReloginCancelled)
                intent.setData(mData);
            intent.putExtra(REQUEST, false);
            this.startActivity(intent);
        }
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id is an ErrorType ordinal from showErrorMsg.
        Dialog errorDialog = ErrorMsgManager.createErrorDialog(this, id);
        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mNeedToFinish) {
                    finish();
                }
            }
        });
        return errorDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Makes pending and later network results of this attempt be ignored.
        mIsProgressCancel = true;
    }
}
