/*
 * Hosts the app's main screen: a navigation drawer beside a section container where one section
 * fragment (bookshelf, downloads, store, help centre and others) is shown at a time. Static
 * starters pack extras into an intent, and handleIntent, handleBookIdIntent and onActivityResult
 * route those extras and result codes to a section, the reader or a dialog. Opening a book passes
 * gates in order: store expiry, then legacy storage permission, then file presence. When a book
 * file outside app storage can't be read, a recovery flow lets the user pick a document, confirm
 * it and copy it in. The recoveryPhase, recoveryBookId and recoveryUri fields track that flow and
 * survive recreation through the saved instance state.
 */
package com.evderio.ebookreader.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.CMSubscriptionManager;
import com.evderio.ebookreader.CollectionArgsData;
import com.evderio.ebookreader.CorruptedBookDialogManager;
import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.FragmentArgsManager;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.changelog.Changelog;
import com.evderio.ebookreader.changelog.ChangelogDialogFragment;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.models.Message;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.db.BooksToDownloadContract;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.EbookDatabaseHelper;
import com.evderio.ebookreader.db.contracts.AccountsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.eventbus.ShowDownloadsStickyEvent;
import com.evderio.ebookreader.getbooks.DownloadsFragment;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.helpCentre.HelpCentreFragment;
import com.evderio.ebookreader.logging.AppStateLogger;
import com.evderio.ebookreader.readers.EbookReaderPlugins;
import com.evderio.ebookreader.readers.EbookStateListener;
import com.evderio.ebookreader.startup.LegacyBooksMigration;
import com.evderio.ebookreader.startup.models.LaunchUser;
import com.evderio.ebookreader.store.StoreFragment;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.dialogs.BookExpiredDialog;
import com.evderio.ebookreader.ui.dialogs.RateTheAppFragmentDialog;
import com.evderio.ebookreader.ui.listeners.NavigationListener;
import com.evderio.ebookreader.ui.listeners.ReaderLauncherListener;
import com.evderio.ebookreader.utils.ActivityUtils;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsDisplay;
import com.evderio.ebookreader.utils.UtilsMisc;
import com.evderio.ebookreader.utils.UtilsPerm;

import java.io.File;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class MainActivity extends BaseActivity implements NavigationListener, ReaderLauncherListener
{
    /**
     * Looked up in setupNavDrawer; most section and intent handlers dereference it, so onCreate
     * must run setupNavDrawer before startupFlow and handleIntent.
     */
    private NavDrawerFragment navDrawerFragment;

    private CorruptedBookDialogManager corruptedBookDialogManager;
    /**
     * Kept so that a promotion notification can detach its listener and dismiss it; stays null
     * when no changelog was shown.
     */
    private ChangelogDialogFragment changelogDialog;
    private CMSubscriptionManager subscriptionManager;

    /**
     * Set to true only in checkPendingDownloads; nothing in this class sets it back to false.
     */
    public boolean hasPendingDownloads = false;
    /**
     * True between onResume and onPause.
     */
    public boolean isInForeground = false;

    /**
     * Filled on the first processed launch from the launch intent, and read by promptLogin to pass
     * a name to the login screen.
     */
    private Optional<LaunchUser> launchUser = Optional.empty();
    /**
     * The latest storage permission request; onRequestPermissionsResult forwards every result to
     * it, and it is kept after it completes.
     */
    private UtilsPerm.PermissionRequest permissionRequest = null;

    /**
     * Null means no recovery is in progress; recoveryBookId uses -1 for none, and recoveryUri is
     * only set once a document has been picked.
     */
    private RecoveryPhase recoveryPhase = null;
    private long recoveryBookId = -1L;
    private Uri recoveryUri = null;
    /**
     * True when the launch intent's book-id extra was acted on here or had already been handled
     * before, so a recreated activity does not open the reader again.
     */
    private boolean launchProcessed = false;

    /**
     * All extras of the given intent are copied before the bookshelf flag is added, so a store URI
     * or downloads extra travelling with it still takes effect and overrides the bookshelf.
     * NEW_TASK is added only when the context is not an Activity, because the platform needs it to
     * start an activity from a non-activity context.
     */
    public static void startBookshelf(Context context, @Nullable Intent intent)
    {
        Intent mainIntent = new Intent(context, MainActivity.class);
        if (intent != null) {
            mainIntent.replaceExtras(intent);
        }
        mainIntent.putExtra("bookshelf", true);
        if (! (context instanceof Activity)) {
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(mainIntent);
    }

    /**
     * Delegates to startBookshelf, so the bookshelf flag is always added to the given extras.
     */
    public static void startWithIntent(Context context, Intent intent)
    {
        startBookshelf(context, intent);
    }

    public static void startStoreUri(Context context, String storeURI)
    {
        Intent intent = storeUriIntent(context, storeURI);

        context.startActivity(intent);
    }

    /**
     * Builds the intent without flags; handleStoreUri reads the "store-uri" extra when the
     * activity handles it.
     */
    public static Intent storeUriIntent(Context context, String storeURI)
    {
        return new Intent(context, MainActivity.class)
                .putExtra("store-uri", storeURI);
    }

    public static void startSupportUri(Context context, String supportURI)
    {
        context.startActivity(new Intent(context, MainActivity.class)
                .putExtra("support-uri", supportURI));
    }

    /**
     * setFlags replaces any flags set before, so NEW_TASK is the only flag on this intent,
     * whatever kind of context starts it.
     */
    public static void startDownloads(Context context)
    {
        context.startActivity(new Intent(context, MainActivity.class)
                .putExtra("open-downloads", true)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * The book-id extra is picked up by handleBookIdIntent. CLEAR_TOP removes activities above an
     * existing MainActivity in the task, and NEW_TASK is added only for non-activity contexts.
     */
    public static void startWithBook(Context context, long bookId)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("book-id", bookId);
        if (! (context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * The bookshelf extra is handled first, so a section that another extra asks for replaces
     * the bookshelf.
     */
    private void handleIntent(Intent intent)
    {
        handleBookshelfExtra(intent);

        // The remaining handlers run in this order, so when several extras are present the last
        // section shown wins, and a notification intent is handled last.
        handleStoreUri(intent);
        handleSupportUri(intent);
        handleDownloadsExtra(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Does nothing while the store is disabled. The extra is removed from the activity's own
     * intent (getIntent()), which is the intent onCreate reads.
     */
    private void handleStoreUri(Intent intent)
    {
        if (!FeatureFlags.Controls.storeEnabled) {
            return;
        }
        String storeURI = intent.getStringExtra("store-uri");
        if (storeURI != null) {
            // The free-store section is chosen only when the URL equals the fixed free-store
            // address (case is ignored) and the showNightMode flag is set; any other URL opens the
            // regular store section.
            if (isFreeStoreUrl(storeURI) && FeatureFlags.Controls.showNightMode) {
                showFreeStore(storeURI);
            } else {
                showStoreUri(storeURI);
            }
            getIntent().removeExtra("store-uri");
        }
    }

    /**
     * Gated by the same store flag as store URIs, so help-centre links are ignored while the store
     * is disabled.
     */
    private void handleSupportUri(Intent intent)
    {
        if (!FeatureFlags.Controls.storeEnabled) {
            return;
        }
        String supportURI = intent.getStringExtra("support-uri");
        if (supportURI != null) {
            showHelpCentre(supportURI);
            getIntent().removeExtra("support-uri");
        }
    }

    /**
     * After showing Downloads, the drawer is told to skip its default section; the extra is then
     * removed from getIntent().
     */
    private void handleDownloadsExtra(Intent intent)
    {
        if (intent.hasExtra("open-downloads")) {
            showDownloads();
            navDrawerFragment.skipDefaultSection();

            getIntent().removeExtra("open-downloads");
        }
    }

    /**
     * Unlike the other handlers, this one removes its extra from the intent it was given rather
     * than from getIntent().
     */
    private void handleBookshelfExtra(Intent intent)
    {
        if (intent.hasExtra("bookshelf")) {
            showBookshelf();
            intent.removeExtra("bookshelf");
        }
    }

    private boolean isFreeStoreUrl(String url)
    {
        return "https://www.bookstore.example/iphone/free.asp".equalsIgnoreCase(url);
    }

    /**
     * Highlights the bookshelf entry in the drawer, packs the collection into the fragment
     * arguments through FragmentArgsManager, and shows a BookshelfFragment for it without adding a
     * back-stack entry.
     */
    @Override
    public void onCollectionSelected(Collection collection)
    {
        navDrawerFragment.updateSectionSelection(NavDrawerFragment.Section.BOOKSHELF);

        Bundle args = new Bundle();
        FragmentArgsManager.putArgs(new CollectionArgsData(collection), args);
        showFragment(BookshelfFragment.class, args, false);
    }

    /**
     * A sticky event posted before this activity registers in onStart is delivered when it
     * registers. Removing it first means it is consumed once and not delivered again on the next
     * start.
     */
    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void consumeShowDownloadsStickyEvent(ShowDownloadsStickyEvent event)
    {
        EventBus.getDefault().removeStickyEvent(event);
        showDownloads();
    }

    /**
     * The static corruption flag is cleared only in the positive-button callback.
     */
    void showCorruptedDbDialog()
    {
        new MaterialDialog.Builder(this)
                .content(R.string.database_was_corrupted_and_cleaned_dialog_content)
                .positiveText(R.string.btn_ok)
                .onPositive(MainActivity::resetDatabaseCorruptFlag)
                .build()
                .show();
    }

    /**
     * True when the saved state records that the book launch was already processed, or when the
     * activity was launched from history. In either case the book-id extra is not acted on again,
     * so an intent replayed from history does not reopen the reader.
     */
    private static boolean wasBookLaunchHandled(Intent intent, Bundle savedInstanceState)
    {
        boolean launchedFromHistory = UtilsMisc.isLaunchedFromHistory(intent);
        boolean launchProcessed = savedInstanceState != null && savedInstanceState.getBoolean("launch-with-book-processed", false);
        return launchProcessed || launchedFromHistory;
    }

    /**
     * Resets all three recovery fields to their "no recovery" values; callers that begin a new
     * step clear first and then set the fields they need.
     */
    private void clearRecoveryState()
    {
        recoveryPhase = null;
        recoveryBookId = -1;
        recoveryUri = null;
    }

    /**
     * Does nothing once an account name is stored. Otherwise it starts the login screen with the
     * auth request code, and onActivityResult handles the outcome.
     */
    private void promptLogin()
    {
        if (EbookReaderPrefs.Accounts.hasAccountName()) {
            return;
        }

        String name = launchUser.map(LaunchUser::getName).orElse(null);
        EbooksComAuthActivity.start(MainActivity.this, toUnsignedShort(R.id.request_code_auth), name);
    }

    /**
     * Runs only while the first-launch preference is unset, and sets it at the end, so it acts
     * once until that preference is reset. promptLogin is handed to the changelog as its action;
     * when showChangelogWithAction returns null (no dialog), login is prompted directly instead.
     */
    private void showChangelogOnce()
    {
        if (! EbookReaderPrefs.General.isFirstLaunchProcessed()) {
            launchUser = Optional.ofNullable(LaunchUser.fromIntent(getIntent()));
            Action0 promptLogin = this::promptLogin;
            changelogDialog = Changelog.showChangelogWithAction(this, getFragmentManager(), false, promptLogin);

            if (changelogDialog == null) {
                promptLogin.call();
            }
            EbookReaderPrefs.General.setFirstLaunchProcessed(true);
        }
    }

    /**
     * Runs after a successful login: pending downloads decide between the bookshelf and the
     * drawer, then downloads that were in progress for the session's account are scheduled again.
     */
    private void onAuthComplete()
    {
        checkPendingDownloads();
        subscribeToSession();
    }

    /**
     * If books are queued for download, the bookshelf is shown and hasPendingDownloads is set.
     * Otherwise the drawer is opened.
     */
    private void checkPendingDownloads()
    {
        // Checks the download queue for the stored account id.
        if (BooksToDownloadContract.getBooksToDownload(this, EbookReaderPrefs.Accounts.getAccountId()).isEmpty()) {
            navDrawerFragment.openDrawer();
        } else {
            hasPendingDownloads = true;
            showBookshelf();
        }
    }

    /**
     * The signature matches MaterialDialog's button callback so that it can be passed as a method
     * reference.
     */
    private static void resetDatabaseCorruptFlag(MaterialDialog dialog, DialogAction action)
    {
        EbookDatabaseHelper.wasCorrupted = false;
    }

    /**
     * Acts only on the first launch. With auth enabled the TOC dialog is shown first and its
     * callback runs showChangelogOnce, giving the order TOC, changelog, login; without auth the
     * changelog step runs at once.
     */
    private void startupFlow()
    {
        if (!EbookReaderPrefs.General.isFirstLaunchProcessed()) {
            if (FeatureFlags.Auth.enabled) {
                showTocDialog();
            } else {
                showChangelogOnce();
            }
        }
    }

    private void showTocDialog()
    {
        TocDialogFragment fragment = TocDialogFragment.newInstance(MainActivity.this::showChangelogOnce);
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * -1 means the book has no store id, so a search for its name is opened instead of its book
     * page. For example, a local book expires, openBook passes -1 and its title, and the store
     * search opens for that title.
     */
    private void openEbooksComUrl(long bookId, String bookName, String geoId)
    {
        if (bookId != -1L) {
            openStoreUrl(this, EbooksComUrls.bookUrl(bookId, bookName, geoId));
        } else {
            openStoreUrl(this, EbooksComUrls.searchUrl(bookName));
        }
    }

    /**
     * Same as startStoreUri: it opens the store inside this activity through the "store-uri"
     * extra.
     */
    public static void openStoreUrl(Context context, String storeURI)
    {
        context.startActivity(storeUriIntent(context, storeURI));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Steps run in this order: book-id check, layout, drawer, dialogs, startup flow, intent
        // extras, and then recovery restore. Everything after setupNavDrawer relies on the drawer
        // fragment being present.
        super.onCreate(savedInstanceState);

        // The flag is static and is set outside this class; the dialog's OK button clears it.
        if (EbookDatabaseHelper.wasCorrupted) {
            showCorruptedDbDialog();
        }

        Intent intent = getIntent();
        if (!wasBookLaunchHandled(intent, savedInstanceState)) {
            // Records whether a book-id extra was present, so onSaveInstanceState can mark the
            // launch as processed.
            launchProcessed = handleBookIdIntent(intent);
        } else {
            launchProcessed = true;
        }

        setContentView(R.layout.activity_main);

        setupNavDrawer();

        corruptedBookDialogManager = new CorruptedBookDialogManager(this);
        corruptedBookDialogManager.restoreState(savedInstanceState);

        RateTheAppFragmentDialog.showIfDue(getSupportFragmentManager());

        startupFlow();
        handleIntent(intent);

        // Created here because onStart, which always follows onCreate, starts it.
        subscriptionManager = new CMSubscriptionManager(this);

        //Add BUILD_VERSION Control App
        if (FeatureFlags.Dev.enabled) {
            TextView tvBuildVersion = findViewById(R.id.textViewBuildVersion);
            tvBuildVersion.setVisibility(View.VISIBLE);
            tvBuildVersion.setText("5.3.1\n51028");
        }

        // Resumes any recovery step saved before recreation, once the layout and dialog manager
        // exist.
        restoreRecoveryState(savedInstanceState);
    }

    /**
     * Returns true whenever the book-id extra is present, even if no book with that id exists,
     * because launchReader(long) ignores unknown ids. A missing or non-long value falls back to
     * -1.
     */
    private boolean handleBookIdIntent(Intent intent)
    {
        if (intent != null && intent.hasExtra("book-id")) {
            long bookId = intent.getLongExtra("book-id", -1L);
            launchReader(bookId);
            return true;
        }
        return false;
    }

    /**
     * Unlike onCreate, a new intent's book-id extra is acted on without checking history or saved
     * state, and then its other extras are routed.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleBookIdIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionRequest != null) {
            permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The removed-books dialog is shown on each resume while the migration flag is set, because
     * only its dismiss listener clears the flag.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        isInForeground = true;

        if (EbookReaderPrefs.Migration.isRemovedBooks()) {
            new MaterialDialog.Builder(this)
                    .content(R.string.message_books_removed)
                    .positiveText(R.string.btn_ok)
                    .dismissListener(MainActivity::clearMigrationFlag)
                    .show();
        }
    }

    @Override
    protected void onPause()
    {
        // Cleared before super.onPause so the flag is already false while the pause proceeds.
        isInForeground = false;
        super.onPause();
    }

    private static void clearMigrationFlag(DialogInterface dialog)
    {
        EbookReaderPrefs.Migration.setRemovedBooks(false);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back by wasBookLaunchHandled when the activity is recreated.
        outState.putBoolean("launch-with-book-processed", launchProcessed);

        // Recovery keys are written only while a phase is active; restoreRecoveryState takes a
        // missing "recovery-phase" to mean no recovery. The phase is stored by enum name.
        if (recoveryPhase != null) {
            outState.putString("recovery-phase", recoveryPhase.name());
            outState.putLong("recovery-book-id", recoveryBookId);
            outState.putParcelable("recovery-uri", recoveryUri);
        }

        corruptedBookDialogManager.saveState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registering here delivers any pending sticky ShowDownloadsStickyEvent; onStop
        // unregisters, so events arrive only between onStart and onStop.
        EventBus.getDefault().register(this);
        subscriptionManager.start();
    }

    @Override
    protected void onStop()
    {
        EventBus.getDefault().unregister(this);
        subscriptionManager.stop();
        super.onStop();
    }

    /**
     * Runs only when a session is present, and uses its account id as the user id for the
     * downloads query.
     */
    private void subscribeToSession()
    {
        Session.getSessionInfo()
                .map(MainActivity::getSessionUserId)
                .ifPresent(this::observeDownloads);
    }

    private static Long getSessionUserId(Session.SessionInfo sessionInfo)
    {
        return sessionInfo.accountId;
    }

    private void observeDownloads(Long userId)
    {
        // The downloads list is read when Observable.from is called, on the calling thread; only
        // the later steps run on the computation scheduler. Entries that are downloading or
        // queried have their source parsed into a store id, and each id is scheduled for import.
        // An error ends the stream and is logged, so entries after it are not scheduled.
        Observable.from(DownloadsContract.getDownloadsByUser(this, userId))
                .subscribeOn(Schedulers.computation())
                .filter(MainActivity::isDownloading)
                .map(DownloadModel::getSource)
                .map(EbooksComBook.Id::parse)
                .map(MainActivity::getIdValue)
                .subscribe(
                        bookId -> resumeDownload(userId, bookId),
                        MainActivity::logDownloadRestoreError
                );
    }

    /**
     * Returns a boxed Boolean so it can serve as an RxJava filter function.
     */
    private static Boolean isDownloading(DownloadModel model)
    {
        return model.getState() == DownloadModel.DownloadingState.DOWNLOADING
                || model.getState() == DownloadModel.DownloadingState.QUERIED;
    }

    private static Long getIdValue(EbooksComBook.Id id)
    {
        return id.value;
    }

    private void resumeDownload(Long userId, Long id)
    {
        GetBooksService.scheduleEbooksComImport(this, id, userId);
    }

    private static void logDownloadRestoreError(Throwable error)
    {
        SLogBase.rootLog.error(error, "Cannot restore pending downloads");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result that is a notification intent is handled as a notification, and the
        // request-code handling below is skipped.
        if (resultCode == RESULT_OK) {
            if (handleNotificationIntent(data)) {
                return;
            }
        }

        // The bookshelf is shown after every return from the reader. Only RESULT_FIRST_USER carries a
        // reader state to inspect.
        if (requestCode == toUnsignedShort(R.id.request_code_launch_reader)) {
            showBookshelf();
            switch (resultCode) {
                case RESULT_FIRST_USER:
                    long bookId = EbookStateListener.getBookId(data);
                    long sessionId = EbookStateListener.getSessionId(data);
                    if (isEbooksComBook(bookId)) {
                        AppStateLogger.logAppState(this, SLogBase.stackTrace());
                    }
                    switch (EbookStateListener.getState(data)) {
                        case BOOK_IS_CORRUPT:
                            handleCorruptedBook(bookId, sessionId);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else if (requestCode == toUnsignedShort(R.id.request_code_auth)) {
            // A failed or cancelled login opens the drawer only while no account name is stored.
            if (resultCode == RESULT_OK) {
                onAuthComplete();
            } else if (!EbookReaderPrefs.Accounts.hasAccountName()) {
                navDrawerFragment.openDrawer();
            }
        } else if (requestCode == toUnsignedShort(R.id.request_code_locate_book)) {
            // Only an OK result that carries a URI moves recovery to the confirming step; a
            // cancelled pick or an empty result ends the recovery.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                onLocatedUri(data.getData());
            } else {
                clearRecoveryState();
            }
        }
    }

    /**
     * Returns UtilNotification's answer; the callback receives the notification type together with
     * the original intent.
     */
    private boolean handleNotificationIntent(Intent data)
    {
        return UtilNotification.handleNotificationIntent(data, type -> handleNotification(data, type));
    }

    /**
     * DOWNLOAD opens Downloads. PROMOTION does nothing when the intent has no message. Otherwise
     * it clears what is on screen (corrupted-book dialogs, the drawer, and the changelog, whose
     * listener is detached before dismissing so dismissal does not invoke it), refreshes the
     * current section, and then shows the store at the message's URL.
     */
    private void handleNotification(Intent intent, UtilNotification.NotificationType type)
    {
        switch (type) {
            case DOWNLOAD:
                showDownloads();
                navDrawerFragment.skipDefaultSection();
                break;
            case PROMOTION:
                Message message = (Message) intent.getSerializableExtra("notification-message");
                if (message != null) {
                    corruptedBookDialogManager.dismissAll();
                    navDrawerFragment.closeDrawer();
                    if (changelogDialog != null) {
                        changelogDialog.setListener(null);
                        changelogDialog.dismiss();
                    }
                    refreshSectionFragment();
                    showFragment(StoreFragment.class, StoreFragment.createArgs(message.getUrl()), false);
                    navDrawerFragment.updateSectionSelection(NavDrawerFragment.Section.STORE);
                    navDrawerFragment.skipDefaultSection();
                    // The promotion notification does not cancel itself on a tap, so it is
                    // dismissed once its message has been opened.
                    UtilNotification.cancelNotification(this, message.baseData.notificationId);
                }
                break;
        }
    }

    /**
     * Only fragments that extend BaseFragment are refreshed; any other fragment, or an empty
     * container, is left alone.
     */
    private void refreshSectionFragment()
    {
        Fragment sectionFragment = getSupportFragmentManager().findFragmentById(R.id.section_container);
        if (sectionFragment instanceof BaseFragment) {
            BaseFragment baseFragment = (BaseFragment) sectionFragment;
            baseFragment.refresh();
        }
    }

    /**
     * Replaces whatever is in the section container through BaseActivity.commitFragment; callers
     * in this class pass false for addToBackStack.
     */
    public void showFragment(Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack)
    {
        commitFragment(R.id.section_container, fragmentClass, args, addToBackStack);
    }

    /**
     * Shows the given fragment's class with its arguments in the section container.
     */
    @Override
    public void showFragment(BaseFragment fragment)
    {
        showFragment(fragment.getClass(), fragment.getArguments(), false);
    }

    /**
     * An id with no stored book does nothing and shows no message.
     */
    @Override
    public void launchReader(long id)
    {
        BooksContract.getBookById(this, id)
                .ifPresent(book -> onBookLoaded(id, book));
    }

    /**
     * Sections that have a fragment class are shown in the container; the rest run their own
     * action against the drawer fragment.
     */
    @Override
    public void onSectionSelected(NavDrawerFragment.Section section)
    {
        if (section.getFragmentClass() != null) {
            showFragment(section.getFragmentClass(), null, false);
        } else {
            section.performAction(navDrawerFragment);
        }
    }

    /**
     * Records the book's id, path and source node through SLogBase before opening it. For books
     * from the "ebookscom" source, the encoded node is parsed into a store id, which the expiry
     * dialog uses.
     */
    private void onBookLoaded(long id, Book book)
    {
        SLogBase.setLong("last-book", id);
        SLogBase.setString("last-book-path", book.filePath);
        SLogBase.setString("last-book-src", book.encodedNode);

        if (book.isFromSource(this, "ebookscom")) {
            openBook(book, EbooksComBook.Id.parse(book.encodedNode));
        } else {
            openBook(book, null);
        }
    }

    /**
     * With no store id the dialog gets -1, so its store link falls back to a search by title.
     * Expired books never reach the reader from here.
     */
    private void openBook(Book book, EbooksComBook.Id id)
    {
        long bookId = id == null ? -1L : id.value;
        if (book.isExpired()) {
            showBookExpiredDialog(bookId, book.title, book.geoId);
        } else {
            launchReader(book);
        }
    }

    private void showBookExpiredDialog(long bookId, String bookName, String geoId)
    {
        new BookExpiredDialog(this, () -> openEbooksComUrl(bookId, bookName, geoId)).show();
    }

    /**
     * Gates run in order. On API 29 or lower, a file outside app storage without read permission
     * starts a permission request, and granting it calls migrateAndOpenBook, which comes back
     * here. An unreadable file outside app storage starts the locate flow. Otherwise the reader is
     * launched with the book's session id and the reader request code, and the book is recorded as
     * recent for the stored account. On API 30 and above the permission gate is skipped, so an
     * unreadable external file goes straight to the locate flow.
     */
    private void launchReader(Book book)
    {
        if (needsStoragePermission(book)) {
            permissionRequest = UtilsPerm.newRequest()
                    .withActivity(this)
                    .withRequestCode(toUnsignedShort(R.id.request_code_legacy_storage_read))
                    .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withExecutor(this::withStoragePermission)
                    .withOnGranted(() -> migrateAndOpenBook(book))
                    .withResultCallback(result -> onLegacyPermissionResult(book, result))
                    .execute();
            return;
        }
        if (isBookFileMissing(book)) {
            promptLocateBook(book);
            return;
        }
        long sessionId = AccountsContract.getSessionId(this, book.id, "ebookscom");
        EbookReaderPlugins.launchReader(this, toUnsignedShort(R.id.request_code_launch_reader), EbookReaderApp.getReaderPlugins(), book, sessionId);
        AccountsContract.setRecentBook(this, EbookReaderPrefs.Accounts.getAccountId(), book.id);
    }

    /**
     * Receives a callback from the permission request and runs it only when the user taps the
     * snackbar's rationale button.
     */
    private void withStoragePermission(Runnable callback)
    {
        showSnackbarOnContent(
                getString(R.string.perm_rationale_text_open_book),
                getString(R.string.perm_rationale_button),
                callback::run
        );
    }

    /**
     * The result value is not read; every result goes on to requireStoragePermissionForBook.
     */
    private void onLegacyPermissionResult(Book book, Boolean result)
    {
        requireStoragePermissionForBook(book);
    }

    /**
     * Picks one of three paths. While the system still offers a rationale, the snackbar retries
     * through launchReader, which requests again. Without a rationale, a missing file starts the
     * locate flow. Otherwise the snackbar opens this app's settings screen.
     */
    private void requireStoragePermissionForBook(Book book)
    {
        if (UtilsPerm.shouldShowRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showSnackbarOnContent(
                    getString(R.string.perm_rationale_text_open_book),
                    getString(R.string.perm_rationale_button),
                    () -> openBookAfterPermission(book)
            );
        } else if (isBookFileMissing(book)) {
            promptLocateBook(book);
        } else {
            showSnackbarOnContent(
                    getString(R.string.perm_rationale_text_open_book),
                    getString(R.string.title_settings),
                    this::openAppSettings
            );
        }
    }

    private void openBookAfterPermission(Book book)
    {
        launchReader(book);
    }

    /**
     * Migration is started before the book is opened again; launchReader then checks its gates
     * once more, now with the permission in place.
     */
    private void migrateAndOpenBook(Book book)
    {
        LegacyBooksMigration.startMigration(this);
        launchReader(book);
    }

    /**
     * Opens the platform's app-details settings screen for this package.
     */
    private void openAppSettings()
    {
        ActivityUtils.startActivity(
                this,
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)
                )
        );
    }

    /**
     * True for a bought book that has not been redownloaded yet; handleCorruptedBook uses it so a
     * corrupt bought book is redownloaded only once before support is offered.
     */
    private boolean isBoughtBookNotDownloaded(long bookId)
    {
        return AccountsContract.getBookSourceType(this, bookId, "ebookscom") == AccountsContract.BookSourceType.BOUGHT
                && !BooksContract.isRedownloaded(this, bookId);
    }

    private boolean isEbooksComBook(long bookId)
    {
        return BooksContract.isBookBought(this, bookId, "ebookscom");
    }

    /**
     * All three must hold: API level 29 (Q) or lower, a path outside app storage, and
     * READ_EXTERNAL_STORAGE not granted.
     */
    private boolean needsStoragePermission(Book book)
    {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                && !EbookReaderPaths.isBookPathInAppStorage(this, book.filePath)
                && !UtilsPerm.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Paths inside app storage are never reported missing here. Outside it, any file that can't be
     * read counts as missing, including one that is unreadable only for lack of permission.
     */
    private boolean isBookFileMissing(Book book)
    {
        return !EbookReaderPaths.isBookPathInAppStorage(this, book.filePath)
                && !new File(book.filePath).canRead();
    }

    /**
     * A corrupt store book that has not been redownloaded has its file deleted and a redownload
     * offered; one already redownloaded gets the support dialog. Books from other sources get the
     * generic corrupted-book dialog.
     */
    private void handleCorruptedBook(long bookId, long sessionId)
    {
        if (isEbooksComBook(bookId)) {
            if (isBoughtBookNotDownloaded(bookId)) {
                BooksContract.deleteBookFile(this, bookId);
                corruptedBookDialogManager.showRedownloadDialog(bookId, sessionId);
            } else {
                corruptedBookDialogManager.showSupportDialog();
            }
        } else {
            corruptedBookDialogManager.showCorruptedBookDialog(bookId, sessionId);
        }
    }

    /**
     * Each show method highlights the drawer entry first and then replaces the section fragment.
     */
    private void showDownloads()
    {
        navDrawerFragment.updateSectionSelection(NavDrawerFragment.Section.DOWNLOADS);
        showFragment(DownloadsFragment.class, null, false);
    }

    private void showBookshelf()
    {
        navDrawerFragment.updateSectionSelection(NavDrawerFragment.Section.BOOKSHELF);
        showFragment(BookshelfFragment.class, null, false);
    }

    private void showStoreUri(String storeUri)
    {
        // The store section is highlighted as SHOP when search is enabled, and as STORE otherwise.
        navDrawerFragment.updateSectionSelection(FeatureFlags.Controls.showSearch ? NavDrawerFragment.Section.SHOP : NavDrawerFragment.Section.STORE);
        // Without cookie support a NoWebViewFragment is shown in place of the store page; the
        // help-centre and free-store methods below do the same.
        if (hasCookieSupport()) {
            showFragment(StoreFragment.class, StoreFragment.createArgs(storeUri), false);
        } else {
            showFragment(NoWebViewFragment.class, null, false);
        }
    }

    private void showHelpCentre(String helpCentreUri)
    {
        navDrawerFragment.updateSectionSelection(NavDrawerFragment.Section.HELP_CENTRE);
        if (hasCookieSupport()) {
            showFragment(HelpCentreFragment.class, HelpCentreFragment.createArgs(helpCentreUri), false);
        } else {
            showFragment(NoWebViewFragment.class, null, false);
        }
    }

    private void showFreeStore(String storeUri)
    {
        navDrawerFragment.updateSectionSelection(NavDrawerFragment.Section.FREE);
        if (hasCookieSupport()) {
            showFragment(StoreFragment.class, StoreFragment.createArgs(storeUri), false);
        } else {
            showFragment(NoWebViewFragment.class, null, false);
        }
    }

    /**
     * Back is handled in order: an open drawer is closed; otherwise the current fragment may
     * consume it; on the bookshelf the activity finishes; from any other section the bookshelf is
     * shown and highlighted.
     */
    @Override
    public void onBackPressed()
    {
        if (navDrawerFragment.isDrawerOpen()) {
            navDrawerFragment.closeDrawer();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.section_container);
            boolean handled = fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed();
            if (!handled) {
                if (fragment instanceof BookshelfFragment) {
                    finish();
                } else {
                    NavDrawerFragment.Section defaultSection = NavDrawerFragment.Section.BOOKSHELF;
                    onSectionSelected(defaultSection);
                    navDrawerFragment.updateSectionSelection(defaultSection);
                }
            }
        }
    }

    /**
     * Must run after setContentView. The drawer width is min(screen width − toolbar height, 6 ×
     * toolbar height). With a 720 px screen and a 112 px toolbar that is min(608, 672) = 608; with
     * a 1600 px screen it is capped at 672.
     */
    private void setupNavDrawer()
    {
        int windowWidth = UtilsDisplay.getScreenSize(this).x;
        int menuVisibleWidth = (int) getResources().getDimension(R.dimen.toolbar_height);
        View drawer = findViewById(R.id.navigation_drawer);
        int width = Math.min(windowWidth - menuVisibleWidth, menuVisibleWidth * 6);
        ViewGroup.LayoutParams lp = drawer.getLayoutParams();
        lp.width = width;
        drawer.setLayoutParams(lp);

        navDrawerFragment = (NavDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);

        navDrawerFragment.setupDrawer(R.id.navigation_drawer, drawerLayout);
    }

    /**
     * PICKING waits for the document picker, CONFIRMING holds a picked URI awaiting the user's
     * choice, and COPYING waits for the migration copy. Constants are saved by name and restored
     * with valueOf, so renaming one breaks restoring older saved state.
     */
    private enum RecoveryPhase
    {
        PICKING,
        CONFIRMING,
        COPYING
    }

    /**
     * Does nothing without saved state or without a saved phase. If the book no longer exists, the
     * recovery is dropped. CONFIRMING shows the confirmation again, or the locate prompt when no
     * URI was saved; COPYING reattaches to the copy; PICKING needs no action here.
     */
    private void restoreRecoveryState(Bundle state)
    {
        if (state == null) {
            return;
        }
        String phase = state.getString("recovery-phase");
        if (phase == null) {
            return;
        }

        recoveryPhase = RecoveryPhase.valueOf(phase);
        recoveryBookId = state.getLong("recovery-book-id", -1);
        recoveryUri = state.getParcelable("recovery-uri");

        Optional<Book> book = BooksContract.getBookById(this, recoveryBookId);
        if (!book.isPresent()) {
            clearRecoveryState();
            return;
        }

        // A pending pick is completed by onActivityResult
        switch (recoveryPhase) {
            case CONFIRMING:
                if (recoveryUri == null) {
                    promptLocateBook(book.get());
                } else {
                    confirmLocatedBook(book.get(), recoveryUri);
                }
                break;
            case COPYING:
                recoverLegacyBook(book.get());
                break;
        }
    }

    /**
     * An operation still tracked for the book is awaited again. If none is tracked and the book's
     * path is already in app storage, the copy finished and the book opens. Otherwise the user is
     * asked to locate the file again.
     */
    private void recoverLegacyBook(Book book)
    {
        Optional<Observable<LegacyBooksMigration.Result>> active = LegacyBooksMigration.observeOperation(book.id);
        if (active.isPresent()) {
            awaitLegacyMigration(book.id, active.get());
        } else if (EbookReaderPaths.isBookPathInAppStorage(this, book.filePath)) {
            clearRecoveryState();
            launchReader(book);
        } else {
            promptLocateBook(book);
        }
    }

    /**
     * Clears recovery and then sets only the book id, leaving the phase null, so recovery keys are
     * not saved while this prompt is up. Locate opens the picker; "not now" or cancelling the
     * dialog ends recovery.
     */
    private void promptLocateBook(Book book)
    {
        clearRecoveryState();
        recoveryBookId = book.id;
        new MaterialDialog.Builder(this)
                .title(R.string.title_locate_book)
                .content(getString(R.string.message_locate_book, book.title))
                .positiveText(R.string.btn_locate_book)
                .negativeText(R.string.btn_locate_book_not_now)
                .onPositive((dialog, action) -> onLocatePositive(book, dialog, action))
                .onNegative((dialog, action) -> onLocateCancel(dialog, action))
                .cancelListener(di -> onLocateDismiss(di))
                .show();
    }

    /**
     * The state is set to PICKING before the picker starts, so that a recreation while the picker
     * is open saves that phase. Any MIME type is accepted because the type is checked at
     * confirmation. If no picker activity exists, recovery ends and a device-restrictions dialog
     * is shown.
     */
    private void pickBookFile(long bookId)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            recoveryBookId = bookId;
            recoveryUri = null;
            recoveryPhase = RecoveryPhase.PICKING;
            startActivityForResult(intent, toUnsignedShort(R.id.request_code_locate_book));
        } catch (ActivityNotFoundException e) {
            clearRecoveryState();
            new MaterialDialog.Builder(this)
                    .content(R.string.device_restrictions_dialog_msg)
                    .positiveText(R.string.btn_ok)
                    .show();
        }
    }

    /**
     * Uses recoveryBookId, which may come from saved state after recreation; if that book is gone,
     * recovery ends.
     */
    private void onLocatedUri(Uri uri)
    {
        Optional<Book> book = BooksContract.getBookById(this, recoveryBookId);
        if (!book.isPresent()) {
            clearRecoveryState();
            return;
        }
        recoveryUri = uri;
        recoveryPhase = RecoveryPhase.CONFIRMING;
        confirmLocatedBook(book.get(), uri);
    }

    /**
     * Losing access to the URI (SecurityException) logs the error and restarts the locate prompt.
     * A document whose type does not match the book ends recovery and offers a retry through a
     * snackbar. Otherwise a dialog shows the document's name and size and the book title: "use"
     * starts the copy, "another" opens the picker again.
     */
    private void confirmLocatedBook(Book book, Uri uri)
    {
        LegacyBooksMigration.PickedDocument document;
        try {
            document = LegacyBooksMigration.describePickedDocument(this, uri);
        } catch (SecurityException e) {
            SLogBase.rootLog.error(e, "Lost access to the located file");
            promptLocateBook(book);
            return;
        }

        if (!document.matchesType(book.type)) {
            clearRecoveryState();
            showSnackbarOnContent(
                    getString(R.string.message_locate_book_wrong_type),
                    getString(R.string.btn_locate_book),
                    () -> retryLocateBook(book)
            );
            return;
        }

        new MaterialDialog.Builder(this)
                .title(R.string.title_locate_book_confirm)
                .content(getString(
                        R.string.message_locate_book_confirm,
                        document.name,
                        formatBookSize(document.size),
                        book.title
                ))
                .positiveText(R.string.btn_locate_book_use)
                .negativeText(R.string.btn_locate_book_another)
                .onPositive((dialog, action) -> onConfirmLocated(book, uri, dialog, action))
                .onNegative((dialog, action) -> onChooseAnotherFile(book, dialog, action))
                .show();
    }

    /**
     * The phase is set to COPYING before the copy starts, so recreation goes through
     * recoverLegacyBook, which can attach to the running operation again.
     */
    private void copyLegacyBook(long bookId, Uri uri)
    {
        recoveryBookId = bookId;
        recoveryUri = uri;
        recoveryPhase = RecoveryPhase.COPYING;
        awaitLegacyMigration(bookId, LegacyBooksMigration.recoverBook(
                this,
                bookId,
                uri
        ));
    }

    /**
     * Success goes to onMigrationSuccess and errors to onMigrationError, both with the book id
     * captured here.
     */
    private void awaitLegacyMigration(long bookId, Observable<LegacyBooksMigration.Result> operation)
    {
        operation
                .compose(bindToLifecycle())
                .subscribe(
                        result -> onMigrationSuccess(bookId, result),
                        error -> onMigrationError(bookId, error)
                );
    }

    private void onLocatePositive(Book book, MaterialDialog dialog, DialogAction action)
    {
        pickBookFile(book.id);
    }

    private void onLocateCancel(MaterialDialog dialog, DialogAction action)
    {
        clearRecoveryState();
    }

    private void onLocateDismiss(DialogInterface dialog)
    {
        clearRecoveryState();
    }

    private void onConfirmLocated(Book book, Uri uri, MaterialDialog dialog, DialogAction action)
    {
        copyLegacyBook(book.id, uri);
    }

    private void onChooseAnotherFile(Book book, MaterialDialog dialog, DialogAction action)
    {
        pickBookFile(book.id);
    }

    private void retryLocateBook(Book book)
    {
        pickBookFile(book.id);
    }

    /**
     * Snackbar action after a failed recovery; it opens the picker again for the same book.
     */
    private void locateBookAgain(long bookId)
    {
        pickBookFile(bookId);
    }

    private void onMigrationSuccess(long bookId, LegacyBooksMigration.Result result)
    {
        onMigrationResult(bookId, result);
    }

    private void onMigrationError(long bookId, Throwable error)
    {
        SLogBase.rootLog.error(error, "Cannot recover book " + bookId);
        onRecoveryFailed(bookId);
    }

    /**
     * Drops the tracked migration operation and the recovery state, then offers to locate the file
     * again.
     */
    private void onRecoveryFailed(long bookId)
    {
        LegacyBooksMigration.clearOperation(bookId);
        clearRecoveryState();
        showSnackbarOnContent(
                getString(R.string.message_locate_book_failed),
                getString(R.string.btn_locate_book),
                () -> locateBookAgain(bookId)
        );
    }

    /**
     * -1 stands for an unknown size and shows the "size unknown" text; any other value is
     * formatted by the platform's file-size formatter.
     */
    private String formatBookSize(long size)
    {
        return size == -1L
                ? getString(R.string.message_locate_book_size_unknown)
                : Formatter.formatFileSize(this, size);
    }

    /**
     * The tracked operation is cleared first. A result with no location counts as a failure.
     * Otherwise recovery ends, and the book is read again from the database and passed to
     * launchReader(Book), which checks its gates once more.
     */
    private void onMigrationResult(long bookId, LegacyBooksMigration.Result result)
    {
        LegacyBooksMigration.clearOperation(bookId);
        if (!result.location.isPresent()) {
            onRecoveryFailed(bookId);
            return;
        }

        clearRecoveryState();
        BooksContract.getBookById(this, bookId)
                .ifPresent(MainActivity.this::launchReader);
    }
}
