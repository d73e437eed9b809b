/*
 * Shows the splash screen while LaunchService runs, then either imports what the launching intent
 * carries or opens the bookshelf. Two events must both happen before it moves on: the launch
 * broadcast reaching onLaunchDone and a 3-second timer, and whichever comes last calls tryProceed
 * and acts. An import comes either from an "ebookscom-book-id" extra, which is scheduled through
 * GetBooksService, or from the intent's data URI, which is handed to ImportRunner.
 * GetBooksReceiver then either opens the ready book or shows an error dialog. Receivers are
 * registered in onCreate and unregistered in onDestroy, and every dialog shown is kept so
 * onDestroy can dismiss it.
 */
package com.evderio.ebookreader.startup;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.eventbus.ShowDownloadsStickyEvent;
import com.evderio.ebookreader.getbooks.GetBooksReceiver;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.startup.models.LaunchUser;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.EBookProgressBar;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.ScreenOrientation;
import com.evderio.ebookreader.utils.UtilsMisc;
import com.evderio.ebookreader.utils.UtilsPerm;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;

public class SplashActivity extends BaseActivity {

    private TextView statusText;
    private View indeterminateProgress;
    private EBookProgressBar progressBar;

    /**
     * tryProceed acts only when both flags are true; each event sets its own flag and then calls
     * tryProceed, so the later of the two is the one that proceeds.
     */
    private boolean userLaunched = false;
    private boolean timeoutElapsed = false;
    private List<MaterialDialog> dialogs = new ArrayList<>();
    /**
     * Stays empty until onLaunchDone delivers a user; proceedToMain copies it into the intent for
     * MainActivity.
     */
    private Optional<LaunchUser> launchUser = Optional.empty();
    private UtilsPerm.PermissionRequest permissionRequest = null;

    /**
     * Kept in a field so onDestroy can remove this same Runnable from the view's queue.
     */
    private final Runnable timeoutTask = this::onSplashTimeout;

    /**
     * Builds both receivers here so onCreate can register them and onDestroy can unregister them.
     */
    public SplashActivity() {
        getBooksReceiver = new GetBooksReceiver(new GetBooksReceiver.PrioritizedListener() {
            @Override
            public void onBookReady(long downloadId) {
                // The book the receiver reports as ready is opened in MainActivity, and the splash
                // finishes.
                openBook(downloadId);
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onError(ErrorReason reason) {
                showGetBooksError(reason);
            }
        });

        launchReceiver = new LaunchReceiver(new LaunchReceiver.Listener() {
            @Override
            public void onUpdateProgress(int percent) {
                // Not used on splash screen
            }

            @Override
            public void onStartProgress(int percent) {
                indeterminateProgress.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLaunchDone(LaunchUser launchUser) {
                userLaunched = true;
                // ofNullable is used because the broadcast may carry no user.
                SplashActivity.this.launchUser = Optional.ofNullable(launchUser);
                tryProceed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientation.attach(this);

        // These three values are read from the original intent, before a history launch clears it.
        boolean launchedFromHistory = UtilsMisc.isLaunchedFromHistory(getIntent());
        boolean containsImportData = hasImportData(getIntent());
        boolean taskRoot = isTaskRoot();

        SLogBase.instance.debug("SA.onCreate() launchedFromHistory: " + launchedFromHistory + ", containsImportData: " + containsImportData + ", isTaskRoot: " + taskRoot);

        // A launch from the recent-apps list drops its intent, so an old import or notification is
        // not handled again.
        if (launchedFromHistory) { //Skip if launched from history
            setIntent(null);
        }

        Intent intent = getIntent();
        // A notification tapped while other activities are in the task posts a sticky event for
        // the downloads screen.
        if (UtilNotification.hasNotificationType(intent) && !isTaskRoot()) { //Show book download progress. Otherwise – do regular splash actions
            UtilNotification.handleNotificationIntent(intent, msgType -> showDownloadsEvent(msgType));
        }

        // With no import data and another activity below it, the splash closes without inflating
        // its layout, which leaves statusText null.
        if (!containsImportData && !taskRoot) {
            // Nothing to import and not the task root: close without showing
            // the splash.
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            setContentView(R.layout.activity_splash);
            statusText = findViewById(R.id.splash_text);
            indeterminateProgress = findViewById(R.id.splash_progress_indeterminate);
            progressBar = findViewById(R.id.splash_progress);

            getBooksReceiver.register();
            launchReceiver.register();

            LaunchService.launch(SplashActivity.this);

            // After 3000 ms onSplashTimeout sets timeoutElapsed; if launch has already finished,
            // that moves the splash on.
            statusText.postDelayed(timeoutTask, 3000);
        }
    }

    @Override
    protected void onDestroy() {
        // statusText is null when onCreate finished early, so there is no callback to remove.
        if (statusText != null) {
            statusText.removeCallbacks(timeoutTask);
        }
        launchReceiver.unregister();
        getBooksReceiver.unregister();
        StreamSupport.stream(dialogs)
                .filter(Dialog::isShowing)
                .forEach(MaterialDialog::dismiss);
        ScreenOrientation.detach(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        setIntent(intent);

        // A notification intent that arrives while the splash is open skips the wait and goes
        // straight to the bookshelf.
        if (UtilNotification.hasNotificationType(intent)) {
            proceedToMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private static void showDownloadsEvent(UtilNotification.NotificationType msgType){
        if (msgType == UtilNotification.NotificationType.DOWNLOAD) {
            EventBus.getDefault().postSticky(new ShowDownloadsStickyEvent());
        }
    }

    private void handleImportIntent(Intent intent) {
        Uri uri = intent.getData();
        String scheme = intent.getScheme();
        String mimeType = intent.getType();

        // The extra takes precedence over a data URI; a missing value falls back to -1.
        if (intent.hasExtra("ebookscom-book-id")) {
            long bookId = intent.getLongExtra("ebookscom-book-id", -1);

            GetBooksService.scheduleEbooksComImport(SplashActivity.this, bookId, EbookReaderPrefs.Accounts.getAccountId());

            return;
        }

        if (uri == null) {
            // Just a safety check
            finish();
            return;
        }

        // ImportRunner receives showImportDialog so it can ask the user a yes-or-no question about
        // the file.
        ImportRunner.importFromUri(SplashActivity.this, this::showImportDialog, uri, scheme, mimeType);
    }

    /**
     * Each answer is delivered through the callback; the neutral button does not answer it and
     * goes to the bookshelf instead.
     */
    private void showImportDialog(Action1<Boolean> callback) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.splash_activity_laod_file_dialog_title)
                .positiveText(R.string.splash_activity_laod_file_dialog_positive_text)
                .onPositive((dialog1, action) -> replyNo(callback, dialog1, action))
                .negativeText(R.string.splash_activity_laod_file_dialog_negative_text)
                .onNegative((dialog1, action) -> replyYes(callback, dialog1, action))
                .neutralText(R.string.splash_activity_laod_file_dialog_neutral_text)
                .onNeutral((dialog1, action) -> onNeutralClick(dialog1, action))
                .show();
        dialogs.add(dialog);
    }

    private void showGetBooksError(ErrorReason reason) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .positiveText(R.string.button_import_bookshelf)
                .negativeText(R.string.button_import_leave)
                .onPositive((dialog1, action) -> onPositiveClick(dialog1, action))
                .onNegative((dialog1, action) -> onNegativeClick(dialog1, action));

        // Each reason picks the dialog's text; the 3G and corrupted-book dialogs cannot be
        // dismissed with back, so the user must choose a button.
        switch (reason) {
            case NOT_ALLOWED_3G:
                builder.content(R.string.getbooks_error_3g_content)
                        .cancelable(false);
                break;
            case CANNOT_CREATE_DIRECTORY:
                builder.content(R.string.getbooks_error_cannot_create_directory);
                break;
            case ACCOUNT_MISMATCH:
                builder.title(R.string.import_account_mismatch_title)
                        .content(R.string.import_account_mismatch_message);
                break;
            // There is no break here, so the help-desk button is added and the case then shares
            // the corrupted-book title, content and non-cancelable setting below.
            case BOOK_CORRUPTED_STORE:
                builder.neutralText(R.string.btn_help_desk)
                        .onNeutral((dialog1, action) -> openHelpDesk(dialog1, action));
            case BOOK_CORRUPTED:
                builder.title(R.string.import_books_corrupted_title)
                        .content(R.string.import_books_corrupted_message)
                        .cancelable(false);
                break;
            default:
                builder
                        .content(R.string.import_general_fail_message);
                break;
        }

        MaterialDialog dialog = builder.show();
        dialogs.add(dialog);
    }

    /**
     * Forwards the current intent, or an empty one, together with the launch user to the
     * bookshelf, then closes the splash.
     */
    private void proceedToMain() {
        Intent intent = getIntent();
        if (intent == null)   // Create a new intent if none was given by the caller
            intent = new Intent();

        if (launchUser.isPresent())
            LaunchUser.putInIntent(intent, launchUser.get());

        // The intent is cleared so that a later tryProceed or onNewIntent finds nothing to import.
        setIntent(null);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        MainActivity.startBookshelf(this, intent);
        finish();
    }

    private static void replyNo(Action1 callback, MaterialDialog dialog, DialogAction action) {
        callback.call(false);
    }

    private static void replyYes(Action1 callback, MaterialDialog dialog, DialogAction action) {
        callback.call(true);
    }

    public static void launchForBook(Context context, long bookId) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.putExtra("ebookscom-book-id", bookId);

        context.startActivity(intent);
    }

    private void openBook(long downloadId) {
        MainActivity.startWithBook(SplashActivity.this, downloadId);
        finish();
    }

    /**
     * For example, if the launch finishes at 1 s, nothing happens until the timer fires at 3 s;
     * the intent is checked only at that point, so an intent cleared in the meantime goes to the
     * bookshelf.
     */
    private void tryProceed() {
        if (userLaunched && timeoutElapsed) {
            Intent intent = getIntent();

            if (hasImportData(intent)) {
                statusText.setText(R.string.splash_importing);
                handleImportIntent(intent);
            } else {
                proceedToMain();
            }
        }
    }

    /**
     * Clearing the intent before finishing keeps the import from running again if the activity is
     * reused.
     */
    private void cancelLaunch() {
        setIntent(null);
        finish();
    }

    /**
     * An intent counts as carrying import data when it has the ebooks.com id extra or any data
     * URI; a null intent has none.
     */
    private boolean hasImportData(Intent intent) {
        return intent != null &&
                (intent.hasExtra("ebookscom-book-id") || intent.getData() != null);
    }

    private void onSplashTimeout() {
        timeoutElapsed = true;
        tryProceed();
    }

    private void onNeutralClick(MaterialDialog dialog, DialogAction which) {
        proceedToMain();
    }

    private void onPositiveClick(MaterialDialog dialog, DialogAction which) {
        proceedToMain();
    }

    private void onNegativeClick(MaterialDialog dialog, DialogAction which) {
        cancelLaunch();
    }

    private void openHelpDesk(MaterialDialog dialog, DialogAction which) {
        EbooksComCommands.openHelpDesk(this);
    }

    /**
     * Assigned only in the constructor.
     */
    private LaunchReceiver launchReceiver;
    private final GetBooksReceiver getBooksReceiver;
}
