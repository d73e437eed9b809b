/*
 * Runs the EbooksCom sign-in flow. It puts the auth fragment into one content container, or keeps
 * a registration fragment that survived recreation, or shows a no-WebView screen when cookies are
 * not supported. It also acts as the EbooksComFragmentsListener that those fragments call back
 * into. Fragments report progress through showProgress, setProgressMessage and onProgressDone: the
 * activity records an in-progress flag, posts view changes to the main thread and pins the screen
 * orientation while the overlay is up. The flag is saved across recreation, and onResume asks the
 * current fragment to retry its login when the flag is still set. A successful login ends the
 * activity with RESULT_OK.
 */
package com.evderio.ebookreader.backend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.ui.NoWebViewFragment;
import com.evderio.ebookreader.utils.ScreenOrientation;
import com.evderio.ebookreader.utils.UtilsTint;
import com.evderio.ebookreader.utils.ui.FloatingActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public class EbooksComAuthActivity extends BaseActivity implements EbooksComFragmentsListener {
    private Toolbar toolbar;
    /**
     * Bound to the main looper so that progress calls made from any thread, including Rx worker
     * callbacks, touch the views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last action installed by setNavigationAction; once set, onBackPressed runs it instead of the
     * default back handling.
     */
    private Runnable navigationAction;
    /**
     * True from showProgress until onProgressDone. It is saved under "in_progress" so that a
     * recreated activity retries the login in onResume, and it keeps notification intents from
     * being handled during a login.
     */
    private AtomicBoolean inProgress = new AtomicBoolean(false);
    private View progressContainer;
    private TextView progressText;
    private OrientationLocker orientationLocker;

    /**
     * Pins the screen orientation while the progress overlay is visible; on API level 26
     * (VERSION_CODES.O) both lock and unlock do nothing, so the orientation stays free there.
     */
    private class OrientationLocker {
        private Activity activity;

        OrientationLocker(Activity activity) {
            this.activity = activity;
        }

        boolean isLockSupported() {
            return Build.VERSION.SDK_INT != Build.VERSION_CODES.O;
        }

        void lock() {
            if (isLockSupported()) {
                ScreenOrientation.lockToCurrentOrientation(activity);
            }
        }

        void unlock() {
            if (isLockSupported()) {
                ScreenOrientation.unlockOrientation(activity);
            }
        }
    }

    /**
     * A non-null email travels as the "email" extra and ends up in the auth fragment's arguments,
     * where it triggers the approve dialog.
     */
    public static void start(Activity activity, int requestCode, String email) {
        activity.startActivityForResult(createIntent(activity, email), requestCode);
    }

    public static void startForResult(Activity activity, int requestCode, String email) {
        start(activity, requestCode, email);
    }

    /**
     * Starting through the fragment delivers onActivityResult to that fragment rather than only to
     * its activity.
     */
    public static void startFromFragment(BaseFragment baseFragment, int requestCode, String email) {
        baseFragment.startActivityForResult(createIntent(baseFragment.getContext(), email), requestCode);
    }

    private static Intent createIntent(Context context, String email) {
        Intent intent = new Intent(context, EbooksComAuthActivity.class);

        if (email != null) {
            intent.putExtra("email", email);
        }
        // REORDER_TO_FRONT brings a running instance forward instead of stacking a second one, and
        // later intents then arrive through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    /**
     * Does nothing when the toolbar is still null, that is before onCreate has built it. Otherwise
     * the same action serves both the toolbar icon and the back key.
     */
    @Override
    public void setNavigationAction(@DrawableRes int resId, Runnable action) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(UtilsTint.getTintedDrawable(resId, this, UtilsTint.getTintColor(this)));
            toolbar.setNavigationOnClickListener(view -> {
                action.run();
            });
            navigationAction = action;
        }
    }

    @Override
    public void onBackPressed() {
        if (navigationAction != null) {
            navigationAction.run();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FloatingActivity.setup(this);

        setContentView(R.layout.ebookscom_base);

        getWindow().setNavigationBarColor(Color.BLACK);

        toolbar = createToolbar(R.id.toolbar, 0);

        progressContainer = findViewById(R.id.progress_container);
        progressText = findViewById(R.id.progress_text);

        // Restored before any fragment resumes, so onResume sees whether a login was interrupted.
        if (savedInstanceState != null) {
            inProgress.set(savedInstanceState.getBoolean("in_progress", false));
        }

        orientationLocker = new OrientationLocker(this);

        // The email extra is copied into a fresh bundle that becomes the auth fragment's
        // arguments; without the extra the bundle stays empty and no approve dialog appears.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        if ((intent != null) && intent.hasExtra("email")) {
            bundle.putString("email", intent.getStringExtra("email"));
        }

        // Without cookie support neither login nor registration is shown, only the no-WebView
        // container.
        if (!hasCookieSupport()) {
            showNoWebView();
        } else {
            // A registration fragment restored by the fragment manager is kept on screen instead
            // of being replaced by the login form.
            if (findFragment(EbooksComRegistrationFragment.class) != null) {
                showRegistration();
            } else {
                showAuthFragment(bundle);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification intents are acted on only while no login is in progress; during a login
        // this method does not handle them.
        if (UtilNotification.hasNotificationType(intent) && !inProgress.get()) {
            UtilNotification.handleNotificationIntent(this, intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.ebookscom_content);

        // Covers recreation in the middle of a login. The restored fragment restarts sign-in from
        // its current field values, and the base class retryLogin is empty, so only fragments that
        // override it react.
        if (inProgress.get() && fragment instanceof EbooksComBaseFragment) {
            ((EbooksComBaseFragment) fragment).retryLogin();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("in_progress", inProgress.get());
    }

    @Override
    public void showRegistration() {
        replaceFragment(R.id.ebookscom_content, EbooksComRegistrationFragment.class);
    }

    /**
     * The flag is set at once on the caller's thread, while the view change is posted. A check of
     * inProgress right after this call already sees true.
     */
    @Override
    public void showProgress(@StringRes int message) {
        inProgress.set(true);
        handler.post(() -> showProgressView(message));
    }

    @Override
    public void setProgressMessage(@StringRes int resId) {
        handler.post(() -> setProgressText(resId));
    }

    @Override
    public void showRecoverPassword() {
        EbooksComRecoverPasswordDialogFragment dialog = new EbooksComRecoverPasswordDialogFragment();
        dialog.setRecoverListener(() -> {
            showRecoverSuccessDialog();
        });
        showDialogFragment(dialog);
    }

    @Override
    public void finishWithSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Clears the flag immediately and posts the hiding, which also releases the orientation lock.
     */
    @Override
    public void onProgressDone() {
        inProgress.set(false);
        handler.post(() -> hideProgressView());
    }

    public void showAuthFragment(Bundle bundle) {
        replaceFragmentWithArgs(R.id.ebookscom_content, EbooksComAuthFragment.class, bundle);
    }

    /**
     * Locks before showing so the overlay never appears while the orientation can still change.
     */
    private void showProgressView(int text) {
        orientationLocker.lock();

        progressContainer.setVisibility(View.VISIBLE);
        if (progressText != null) {
            progressText.setText(text);
        }
    }

    private void hideProgressView() {
        orientationLocker.unlock();

        progressContainer.setVisibility(View.GONE);
    }

    /**
     * Unlike showProgressView, this has no null check on progressText.
     */
    private void setProgressText(int resId) {
        progressText.setText(resId);
    }

    private void showRecoverSuccessDialog() {
        RecoverSuccessDialogFragment dialog = new RecoverSuccessDialogFragment();
        dialog.show(getSupportFragmentManager(), RecoverSuccessDialogFragment.class.getSimpleName());
    }

    private void showDialogFragment(DialogFragment dialog) {
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Replaces the login screens entirely: the toolbar is hidden and the separate
     * no_webview_container is made visible before the fragment is committed into it.
     */
    private void showNoWebView() {
        toolbar.setVisibility(View.GONE);
        findViewById(R.id.no_webview_container)
                .setVisibility(View.VISIBLE);

        commitFragmentWithBackStack(R.id.no_webview_container, NoWebViewFragment.class, false);
    }
}
