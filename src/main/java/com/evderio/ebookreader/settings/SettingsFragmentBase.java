/*
 * Backs the app's settings screen. It loads two preference XML resources into one screen and wires
 * each preference, by key, to an optional setup callback and a click action; account entries are
 * removed when the user is signed out, and sync entries are removed when that feature flag is off.
 * It also runs two multi-step flows. The recovery wizard scans for books whose files must be
 * located, then walks the user through picking, confirming and copying each file. The export flow
 * copies imported books into a folder the user picks. Both flows survive recreation: their state
 * is written in onSaveInstanceState, restored in onCreate and re-attached in onResume, and picker
 * results come back through onActivityResult.
 */
package com.evderio.ebookreader.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.changelog.Changelog;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.models.TokenRequest;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.startup.LegacyBooksMigration;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.ui.RxPreferenceFragment;
import com.evderio.ebookreader.utils.ActivityUtils;
import com.evderio.ebookreader.utils.UtilsString;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.function.Consumer;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Scan and recovery subscriptions pass through this base class's bindToLifecycle transformer; the
 * export subscription does not and is released by hand in cancelExportUi.
 */
public class SettingsFragmentBase extends RxPreferenceFragment {
	/**
	 * Read once in onCreate, so the account and logout entries reflect the state at creation;
	 * signing in or out while the screen is open does not re-add them.
	 */
	private boolean signedIn;
	/**
	 * Bound to the main looper so the notification rollback can post back to the UI thread from
	 * whatever thread the server callback uses.
	 */
	private Handler uiHandler;


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Recovery keys are written only while the wizard is active; restoreRecoveryState treats a
		// missing phase key as "no wizard".
		if (recoveryPhase != null) {
			outState.putString(STATE_RECOVERY_PHASE, recoveryPhase.name());
			outState.putLongArray(STATE_RECOVERY_QUEUE, recoveryQueueToArray());
			outState.putLong(STATE_RECOVERY_BOOK_ID, recoveryBookId);
			outState.putParcelable(STATE_RECOVERY_URI, recoveryUri);
		}
		// Written even when false, so a recreated fragment knows whether to re-attach to a running
		// export in onResume.
		outState.putBoolean(STATE_EXPORTING, exporting);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both request codes go through toUnsignedShort when launched as well, so the comparison
		// only matches if both sides use the same conversion.
		if (requestCode == BaseActivity.toUnsignedShort(R.id.request_code_export_books)) {
			onExportFolderPicked(resultCode, data);
		} else if (requestCode == BaseActivity.toUnsignedShort(R.id.request_code_locate_book)) {
			// A cancelled pick or an empty result ends the whole wizard rather than skipping to
			// the next queued book.
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				recoveryUri = data.getData();
				// The phase is set before the dialog is shown, so if the screen is recreated while
				// the confirmation is up, restore re-runs confirmLocatedBook with the saved URI.
				recoveryPhase = RecoveryPhase.CONFIRMING;
				confirmLocatedBook();
			} else {
				resetRecoveryState();
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both resources merge into one screen, so the keys looked up below may come from either
		// file.
		addPreferencesFromResource(R.xml.preferences);
		addPreferencesFromResource(R.xml.preferences_additional);
		uiHandler = new Handler(Looper.getMainLooper());
		signedIn = Session.isLoggedIn();


		/* General Settings */
		bindPreferenceListeners("pref_ver", SettingsFragmentBase::showVersion, this::showChangelog);


		/* Synchronization */
		bindPreference(TwoStatePreference.class, "sync_enabled", SettingsFragmentBase::loadSyncEnabled, SettingsFragmentBase::saveSyncEnabled);
		bindPreference(TwoStatePreference.class, "sync_wifi_only", SettingsFragmentBase::loadSyncWifiOnly, SettingsFragmentBase::saveSyncWifiOnly);
		bindPreference(TwoStatePreference.class, "ebooks_on_wifi_only", SettingsFragmentBase::loadEbooksOnWifiOnly, SettingsFragmentBase::saveEbooksOnWifiOnly);


		/* Notifications */
		bindPreference(TwoStatePreference.class, "enable_notifications", SettingsFragmentBase::loadNotificationsEnabled, this::onNotificationsToggled);


		/* Support */
		bindPreference(Preference.class, "terms_of_use", SettingsFragmentBase::ignoreClick, this::openTerms);
		bindPreference(Preference.class, "privacy_policy", SettingsFragmentBase::ignoreChange, this::openPrivacy);
		bindPreference(Preference.class, "accessibility_feedback", SettingsFragmentBase::ignoreAccessibilityClick, this::sendAccessibilityFeedback);

		// Here the setup callbacks remove the entry from the screen when signed out; the click
		// listener is still attached but can no longer be reached.
		bindPreference(Preference.class, "account_details", this::hideAccountPreference, this::openAccountDetails);
		bindPreference(Preference.class, "logout", this::hideLogoutPreference, this::onLogoutClicked);


		/* Recover and export tools */
		setClickAction("recover_books", this::scanOutOfScopeBooks);
		setClickAction("export_books", this::onExportBooksClicked);


		/* Hide sync preferences when the sync feature is off. */
		if (!FeatureFlags.Sync.enabled) {
			removePreferenceByKey("sync_enabled");
			removePreferenceByKey("sync_wifi_only");
		}

		// Restore runs after every preference is bound, because it may immediately show dialogs or
		// start a scan.
		restoreRecoveryState(savedInstanceState);
		// Only the flag is restored here; the progress dialog is attached in onResume.
		exporting = savedInstanceState != null && savedInstanceState.getBoolean(STATE_EXPORTING, false);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Re-attach to a background export so its running state and final result are shown.
		if (exporting) {
			startExport();
		}
	}


	@Override
	public void onPause() {
		// Dropping the dialog and subscription before pausing keeps them from outliving the
		// window; because exporting stays true, onResume attaches again.
		cancelExportUi();
		super.onPause();
	}


	protected Optional<Preference> findOptionalPreference(String key) {
		// findPreference yields null for an unknown key, so every binder below silently skips keys
		// that are not on the screen.
		return Optional.ofNullable(findPreference(key));
	}

	protected void setClickAction(String key, Runnable act) {
		setClickListener(key, null, act);
	}


	protected void setClickListener(String key, Consumer<Preference> init, Runnable act) {
		findOptionalPreference(key).ifPresent(p -> {
			if (init != null)
				init.accept(p);
			// Returning true marks the click as handled.
			p.setOnPreferenceClickListener(p2 -> {
				act.run();
				return true;
			});
		});
	}


	/**
	 * Binds the preference with given key, if it is of the given class:
	 * {@code initial} runs once, {@code act} on each click.
	 */
	protected <T extends Preference> void bindPreference(Class<T> cls, String key, Consumer<T> initial, Consumer<T> act) {
		findOptionalPreference(key).ifPresent(
			p -> {
				// If cls is null or the preference is of another class, nothing is bound: neither
				// initial nor act ever runs for it.
				if (cls != null && cls.isAssignableFrom(p.getClass())) {
					T p2 = cls.cast(p);
					if (initial != null) {
						initial.accept(p2);
					}
					// The listener hands act the cast preference captured at bind time, not the
					// listener's own argument.
					p.setOnPreferenceClickListener((_p2) -> {
						act.accept(p2);
						return true;
					});
				}
			}
		);
	}


	/**
	 * Registers a handler for click event on the preference given by key.
	 */
	protected void bindPreferenceListeners(String key, Consumer<Preference> init, Consumer<Preference> act) {
		findOptionalPreference(key).ifPresent(p -> {
			if (init != null)
				init.accept(p);

			p.setOnPreferenceClickListener(p2 -> {
				// Passes the outer preference, which is the same object the listener receives.
				act.accept(p);
				return true;
			});
		});
	}


	/**
	 * Removes the preference of given key, if present.
	 */
	protected void removePreferenceByKey(String key) {
		findOptionalPreference(key).ifPresent(this::removeFromScreen);
	}


	private void hideIfNotSignedIn(PreferenceScreen screen, Preference preference) {
		// Uses the signedIn snapshot taken in onCreate.
		if (!signedIn)
			removePreferenceFrom(screen, preference);
	}


	private void removeFromScreen(Preference preference) {
		getPreferenceScreen().removePreference(preference);
	}


	private void removePreferenceFrom(PreferenceScreen screen, Preference preference) {
		screen.removePreference(preference);
	}


	//#region 'Account' handling

	private void hideLogoutPreference(Preference p) {
		hideIfNotSignedIn(getPreferenceScreen(), p);
	}

	private void onLogoutClicked(Preference preference) {
		showLogoutConfirm(getActivity());
	}


	private void showLogoutConfirm(Activity act) {
		new MaterialDialog.Builder(act)
			.content(R.string.message_logout_confirm)
			.positiveText(R.string.btn_ok)
			.negativeText(R.string.btn_cancel)
			.onPositive((dialog, action) -> onLogoutConfirmed(act, dialog, action))
			.show();
	}


	/**
	 * Logout runs on the io scheduler and the result is delivered on the main thread; completion
	 * finishes the activity, while an error is only logged and the activity stays open.
	 */
	private static void onLogoutConfirmed(final Activity act, MaterialDialog dialog, DialogAction action) {
		Observable
			.fromCallable(() -> logoutSession(act))
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(SettingsFragmentBase::onLogoutComplete, Logs.account::error, act::finish);
	}


	/**
	 * Receives the null that logoutSession returns; finishing the activity is left to the
	 * completion callback.
	 */
	private static void onLogoutComplete(Object _x) {
		// Result value is not utilized.
		// Only completion should be handled.
	}


	/**
	 * Runs on the io thread. Downloads are cancelled before Session.logout, and any exception
	 * thrown here reaches the error callback instead of finishing the activity.
	 */
	private static Object logoutSession(Activity act) throws Exception {

		// Cancel the account's downloads before logging out.
		Session.getSessionInfo().ifPresent(si -> {
			// Skipped when there is no session info, in which case logout proceeds with no
			// downloads cancelled.
			GetBooksService.cancelAllDownloads(act, si.accountId);
		});


		// Proceed with logout.
		Session.logout(act, true);


		return null;
	}


	private void hideAccountPreference(Preference preference) {
		hideIfNotSignedIn(getPreferenceScreen(), preference);
	}


	private void openAccountDetails(Preference preference) {
		MainActivity.openStoreUrl(getActivity(), "https://www.reader-shop.example/Account/Details");
	}

	//#endregion


	//#region Synchronization

	private static void loadSyncEnabled(TwoStatePreference preference) {
		// Sync toggles mirror EbookReaderPrefs: the load method copies the stored value into the
		// toggle at bind time, and the matching save method writes the toggle back on each click.
		preference.setChecked(EbookReaderPrefs.Sync.isSyncEnabled());
	}


	private static void saveSyncEnabled(TwoStatePreference preference) {
		EbookReaderPrefs.Sync.setSyncEnabled(preference.isChecked());
	}


	private static void loadSyncWifiOnly(TwoStatePreference preference) {
		preference.setChecked(EbookReaderPrefs.Sync.isSyncWifiOnly());
	}


	private static void saveSyncWifiOnly(TwoStatePreference preference) {
		EbookReaderPrefs.Sync.setSyncWifiOnly(preference.isChecked());
	}


	/**
	 * The "ebooks_on_wifi_only" toggle is backed by the download-on-Wi-Fi-only setting.
	 */
	private static void loadEbooksOnWifiOnly(TwoStatePreference preference) {
		preference.setChecked(EbookReaderPrefs.Sync.isDownloadWifiOnly());
	}


	private static void saveEbooksOnWifiOnly(TwoStatePreference preference) {
		EbookReaderPrefs.Sync.setDownloadWifiOnly(preference.isChecked());
	}
	//#endregion


	//#region System Notifications
	private static void loadNotificationsEnabled(TwoStatePreference preference) {
		preference.setChecked(EbookReaderPrefs.General.isNotificationsEnabled());
	}


	private void onNotificationsToggled(TwoStatePreference preference) {
		// The local preference is written first so the UI state sticks immediately; the server
		// request follows, and only a failure undoes both.
		EbookReaderPrefs.General.setNotificationsEnabled(preference.isChecked());

		// Update the setting on the server.
		setNotificationsEnabled(preference);
	}


	private void setNotificationsEnabled(final TwoStatePreference preference) {
		// Captured before the request so the rollback restores the opposite of the state at click
		// time, even if the toggle changes again before the callback arrives.
		final boolean enable = preference.isChecked();
		final TokenRequest.Action action = enable
			? TokenRequest.Action.ENABLE_NOTIFICATIONS
			: TokenRequest.Action.DISABLE_NOTIFICATIONS;

		EbooksComCommands.sendTokenRequest(action, new EbooksComCommands.Callback() {
			@Override
			public void onSuccess() {

			}


			@Override
			public void onFailure() {
				// Posted to the main looper before touching the preference view or prefs.
				uiHandler.post(() -> {
					// With enable = true, this unchecks the toggle and the next line stores false,
					// returning both to the state before the click.
					setCheckedInverse(preference, enable);
					EbookReaderPrefs.General.setNotificationsEnabled(!enable);
				});
			}
		});
	}


	private static void setCheckedInverse(TwoStatePreference preference, boolean wantedState) {
		// Sets the opposite of wantedState; it is used only to undo a change.
		preference.setChecked(!wantedState);
	}
	//#endregion


	//#region Support
	private static void ignoreClick(Preference p) {

	}


	private static void ignoreAccessibilityClick(Preference p) {

	}


	private static void ignoreChange(Preference p) {

	}


	private void openTerms(Preference preference) {
		openUri(preference, "https://www.reader-shop.example/information/terms");
	}


	private void openPrivacy(Preference preference) {
		openUri(preference, "https://www.reader-shop.example/information/privacy.asp");
	}


	private void openUri(Preference preference, String uri) {
		// The string is parsed as-is; opening it is left to ActivityUtils.
		ActivityUtils.openUri(getActivity(), Uri.parse(uri));
	}


	private void sendAccessibilityFeedback(Preference preference) {
		ActivityUtils.openAccessibilityFeedback(getContext());
	}
	//#endregion


	//#region General Settings

	private static void showVersion(Preference preference) {
		// Fills the summary as "Version <name> (<build>)" from the two literal arguments.
		preference.setSummary(UtilsString.format("Version %s (%s)", "5.3.1", "local"));
	}


	private void showChangelog(Preference preference) {
		// Passes true as the third argument to Changelog.showChangelog.
		Changelog.showChangelog(getActivity(), getFragmentManager(), true);
	}

	//#endregion


	// region Recover Out-of-Scope Books


	/// Phases of the multi-step "find a missing book's file" flow.
	private enum RecoveryPhase {
		/**
		 * Scan operation running; the queue is not yet built.
		 */
		SCANNING,
		/**
		 * A "locate this book" dialog is shown for recoveryBookId, which has already been removed
		 * from the queue.
		 */
		PROMPTING,
		/**
		 * The system file picker is open; the flow continues in onActivityResult.
		 */
		PICKING,
		/**
		 * A picked URI is held and the confirmation dialog is shown.
		 */
		CONFIRMING,
		/**
		 * A retained copy operation keyed by the book id is running.
		 */
		COPYING,
	}


	/**
	 * Bundle keys for save and restore; renaming one drops saved state from an earlier instance.
	 */
	private static final String STATE_RECOVERY_PHASE = "recovery-phase";
	private static final String STATE_RECOVERY_QUEUE = "recovery-queue";
	private static final String STATE_RECOVERY_BOOK_ID = "recovery-book-id";
	private static final String STATE_RECOVERY_URI = "recovery-uri";
	private static final String STATE_EXPORTING = "exporting";


	/// Flow state for the book being walked through. Retained across the system
	/// file-picker activity via {@link #onSaveInstanceState} and the retained ops.
	private RecoveryPhase recoveryPhase = null;
	/**
	 * Book ids still to locate; the head is the next one prompted, and promptNextRecoveryBook
	 * removes from index 0.
	 */
	private final List<Long> recoveryQueue = new ArrayList<>();
	/**
	 * -1 means no current book; enqueueRecoveryBook ignores it.
	 */
	private long recoveryBookId = -1;
	private Uri recoveryUri = null;
	private boolean exporting = false;
	/**
	 * The subscription and progress dialog are non-null only while the export UI is attached.
	 */
	private Subscription exportSubscription = null;
	private MaterialDialog progressDialog = null;


	/// Button handler: kicks off the out-of-scope wizard.
	private void scanOutOfScopeBooks() {
		// Earlier wizard state is wiped before scanning so a stale queue or URI from a previous
		// run is not reused.
		recoveryQueue.clear();
		recoveryBookId = -1;
		recoveryUri = null;
		recoveryPhase = RecoveryPhase.SCANNING;

		subscribeScan(LegacyBooksMigration.observeMigration(getActivity()));
	}


	/// Subscribes to a scan operation (running or retained).
	private void subscribeScan(Observable<LegacyBooksMigration.Result> operation) {
		// Fresh and retained scans share these handlers, so re-attaching after rotation behaves
		// like the first run.
		operation.compose(bindToLifecycle()).subscribe(this::onScanResult, this::onScanError);
	}


	/// Handles the end of a migration/scan pass - clears the retained operation.
	private void onScanResult(LegacyBooksMigration.Result result) {
		// The retained scan is cleared first. The phase stays SCANNING while the summary dialog is
		// up, so recreation at that point finds no operation and scans again.
		LegacyBooksMigration.clearOperation(LegacyBooksMigration.scanKey);

		// A space shortfall takes priority: only the bytes-needed message is shown and the wizard
		// ends.
		if (result.hasShortfall()) {
			resetRecoveryState();
			showMessage(getString(R.string.message_recover_books_no_space, formatBookSize(result.shortfallBytes)));
			return;
		}

		// With nothing left to locate, the message depends on whether the scan moved any books
		// itself.
		if (result.remaining.isEmpty()) {
			resetRecoveryState();
			if (result.migrated > 0)
				showMessage(getString(R.string.message_recover_books_migrated, result.migrated));
			else
				showMessage(getString(R.string.message_recover_books_all_clear));
			return;
		}

		recoveryQueue.clear();
		// Only ids are kept; each book is re-read from the database when its turn comes, so books
		// deleted in between are skipped.
		for (Book b : result.remaining)
			recoveryQueue.add(b.id);

		new MaterialDialog.Builder(getActivity())
			.title(R.string.pref_recover_books)
			.content(getString(R.string.message_recover_books_need_locating, recoveryQueue.size()))
			.positiveText(R.string.btn_locate_book)
			.negativeText(R.string.btn_locate_book_not_now)
			.onPositive(this::onRecoverNextBook)
			.onNegative(this::onRecoverCancelled)
			.cancelListener(this::onRecoverDismissed)
			.show();
	}


	private void onRecoverNextBook(MaterialDialog dialog, DialogAction which) {
		promptNextRecoveryBook();
	}


	private void onRecoverCancelled(MaterialDialog dialog, DialogAction which) {
		resetRecoveryState();
	}


	private void onRecoverDismissed(DialogInterface dialog) {
		resetRecoveryState();
	}


	private void onScanError(Throwable throwable) {
		Logs.migration.error(throwable, "Cannot scan for out-of-scope books");
		// The state is cleared before the message so a later restore does not resume a failed
		// scan.
		resetRecoveryState();
		showMessage(getString(R.string.message_recover_books_failed));
	}


	/// Walks to the next book that still needs its file located.
	private void promptNextRecoveryBook() {
		// Cleared so a URI picked for the previous book is never confirmed against the next one.
		recoveryUri = null;

		// Ids whose books no longer exist are discarded. For example, with the queue [7, 9] and
		// book 7 deleted, 7 is dropped and book 9 is prompted.
		while (!recoveryQueue.isEmpty()) {
			long bookId = recoveryQueue.remove(0);
			final Optional<Book> bookOpt = BooksContract.getBookById(getActivity(), bookId);
			if (bookOpt.isPresent()) {
				recoveryBookId = bookId;
				recoveryPhase = RecoveryPhase.PROMPTING;
				promptLocateBook(bookOpt.get());
				return;
			}
		}

		// Reached once the queue is empty, including when every remaining id pointed to a deleted
		// book.
		resetRecoveryState();
		showMessage(getString(R.string.message_recover_books_done));
	}


	private void promptLocateBook(Book book) {
		new MaterialDialog.Builder(getActivity())
			.title(R.string.title_locate_book)
			.content(getString(R.string.message_locate_book, book.title))
			.positiveText(R.string.btn_locate_book)
			.negativeText(R.string.btn_locate_book_not_now)
			.onPositive((MaterialDialog dialog, DialogAction which) -> onLocateBookPositive(book, dialog, which))
			.onNegative(this::onLocateBookCancelled)
			.cancelListener(this::onLocateBookDismissed)
			.show();
	}


	private void onLocateBookPositive(Book book, MaterialDialog dialog, DialogAction which) {
		pickLocateBookFile(book.id);
	}


	private void onLocateBookCancelled(MaterialDialog dialog, DialogAction which) {
		// "Not now" on one book ends the whole wizard; the remaining queued books are dropped.
		resetRecoveryState();
	}


	private void onLocateBookDismissed(DialogInterface dialog) {
		resetRecoveryState();
	}


	private void pickLocateBookFile(long bookId) {
		// Any file type.
		final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
			.addCategory(Intent.CATEGORY_OPENABLE)
			.setType("*/*");

		try {
			recoveryBookId = bookId;
			recoveryUri = null;
			// PICKING is recorded before launching so state saved while the picker is open
			// reflects it; if no picker app exists, the wizard is reset.
			recoveryPhase = RecoveryPhase.PICKING;
			startActivityForResult(intent, BaseActivity.toUnsignedShort(R.id.request_code_locate_book));
		} catch (ActivityNotFoundException ignored) {
			resetRecoveryState();
			showMessage(getString(R.string.device_restrictions_dialog_msg));
		}
	}


	private void onLocateConfirmed(Book book, Uri uri, MaterialDialog dialog, DialogAction which) {
		copyLocatedBook(book.id, uri);
	}


	private void onLocateConfirmDismissed(DialogInterface dialog) {
		resetRecoveryState();
	}


	private void onLocateBookAnother(Book book, MaterialDialog dialog, DialogAction which) {
		pickLocateBookFile(book.id);
	}


	/// Shows the picked file name, size and linked book title, with
	/// "use this file" or "choose another".
	private void confirmLocatedBook() {
		// The book is re-read by id; if it is gone or no URI is held, the flow moves on to the
		// next book.
		final Optional<Book> bookOpt = BooksContract.getBookById(getActivity(), recoveryBookId);
		if (!bookOpt.isPresent() || recoveryUri == null) {
			promptNextRecoveryBook();
			return;
		}

		final Book book = bookOpt.get();
		final LegacyBooksMigration.PickedDocument doc;
		try {
			doc = LegacyBooksMigration.describePickedDocument(getActivity(), recoveryUri);
		} catch (SecurityException e) {
			Logs.migration.error(e, "Lost access to the located file");
			enqueueRecoveryBook(book.id);
			promptNextRecoveryBook();
			return;
		}

		// On a type mismatch, the book is re-queued at the head and the prompt for it returns
		// after the message dialog is dismissed.
		if (!doc.matchesType(book.type)) {
			enqueueRecoveryBook(book.id);
			showMessageDialog(
				getString(R.string.message_locate_book_wrong_type),
				this::promptNextRecoveryBook);
			return;
		}

		// Copied to a local so the dialog's lambdas keep this URI even if recoveryUri is later
		// cleared or replaced.
		final Uri uri = recoveryUri;

		new MaterialDialog.Builder(getActivity())
			.title(R.string.title_locate_book_confirm)
			.content(getString(R.string.message_locate_book_confirm, doc.name, formatBookSize(doc.size), book.title))
			.positiveText(R.string.btn_locate_book_use)
			.negativeText(R.string.btn_locate_book_another)
			.onPositive((MaterialDialog dialog, DialogAction which) -> onLocateConfirmed(book, uri, dialog, which))
			.onNegative((MaterialDialog dialog, DialogAction which) -> onLocateBookAnother(book, dialog, which))
			.cancelListener(this::onLocateConfirmDismissed)
			.show();
	}


	/// Starts the retained recovery copy and waits for its result.
	private void copyLocatedBook(long bookId, Uri uri) {
		recoveryBookId = bookId;
		recoveryUri = uri;
		// COPYING is set before subscribing so a recreation during the copy goes through
		// resumeCopy.
		recoveryPhase = RecoveryPhase.COPYING;

		subscribeRecovery(bookId, LegacyBooksMigration.recoverBook(getActivity(), bookId, uri));
	}


	/// Re-attaches to a running recovery copy; otherwise re-queues the book
	/// unless its file is present, and proceeds.
	private void resumeCopy() {
		final long bookId = recoveryBookId;
		// Retained recovery operations are keyed by book id, so a running copy can be found again
		// after recreation.
		final Optional<Observable<LegacyBooksMigration.Result>> operation = LegacyBooksMigration.observeOperation(bookId);
		if (operation.isPresent()) {
			subscribeRecovery(bookId, operation.get());
			return;
		}

		// With no running copy, the book is re-queued only if its file is missing. A deleted book
		// maps to TRUE through orElse and is not re-queued.
		if (!BooksContract.getBookById(getActivity(), bookId).map(this::hasBookFile).orElse(Boolean.TRUE))
			recoveryQueue.add(0, bookId);

		promptNextRecoveryBook();
	}


	private Boolean hasBookFile(Book book) {
		return EbookReaderPaths.fileExists(getActivity(), book.filePath);
	}


	/// Handles a finished recovery copy.
	private void onMigrationResult(long bookId, LegacyBooksMigration.Result result) {
		onRecoverResult(bookId, result);
	}


	/// Subscribes to a recovery (import) operation.
	private void subscribeRecovery(long bookId, Observable<LegacyBooksMigration.Result> operation) {
		operation.compose(bindToLifecycle()).subscribe(
			result -> onMigrationResult(bookId, result),
			throwable -> onRecoverBookError(bookId, throwable));
	}


	/// Finalizes a completed recovery copy: clears the retained operation and
	/// proceeds to the next book in the wizard, or fails if nothing was recovered.
	private void onRecoverResult(long bookId, LegacyBooksMigration.Result result) {
		// The retained operation is cleared before the outcome is checked, so it is not
		// re-attached later either way.
		LegacyBooksMigration.clearOperation(bookId);

		// A result without a location counts as a failed copy and stops the wizard.
		if (!result.location.isPresent()) {
			onLocateBookFailed();
			return;
		}

		promptNextRecoveryBook();
	}


	private void onRecoverBookError(long bookId, Throwable throwable) {
		Logs.migration.error(throwable, "Cannot recover book " + bookId);
		onLocateBookFailed();
	}


	/// Shows a "copy failed" message and stops the wizard.
	private void onLocateBookFailed() {
		// Uses recoveryBookId, which is still the failed book because the reset follows this line.
		LegacyBooksMigration.clearOperation(recoveryBookId);
		resetRecoveryState();
		showMessage(getString(R.string.message_locate_book_failed));
	}


	/// Clears the wizard so a stale flow can't continue.
	private void resetRecoveryState() {
		// With the phase null, onSaveInstanceState writes no recovery keys.
		recoveryPhase = null;
		recoveryQueue.clear();
		recoveryBookId = -1;
		recoveryUri = null;
	}


	/// Re-creates the wizard flow after a process death / config change.
	private void restoreRecoveryState(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;

		final String phaseName = savedInstanceState.getString(STATE_RECOVERY_PHASE);
		if (phaseName == null)
			return;

		// valueOf throws for a name that is not a constant; names come only from
		// onSaveInstanceState via name().
		recoveryPhase = RecoveryPhase.valueOf(phaseName);
		recoveryBookId = savedInstanceState.getLong(STATE_RECOVERY_BOOK_ID, -1);
		// May be null, for example when the phase is PROMPTING or SCANNING.
		recoveryUri = savedInstanceState.getParcelable(STATE_RECOVERY_URI);

		recoveryQueue.clear();
		final long[] queuedIds = savedInstanceState.getLongArray(STATE_RECOVERY_QUEUE);
		if (queuedIds != null)
			for (long id : queuedIds)
				recoveryQueue.add(id);

		// The retained operation may still be running (rotation) or already finished
		// (the result was handled while paused) - recover gracefully either way.
		switch (recoveryPhase) {
			case SCANNING:
				LegacyBooksMigration.observeOperation(LegacyBooksMigration.scanKey)
					.ifPresentOrElse(op -> subscribeScan(op), this::scanOutOfScopeBooks);
				break;
			case COPYING:
				resumeCopy();
				break;
			case CONFIRMING:
				confirmLocatedBook();
				break;
			case PROMPTING:
				// The prompted book was popped from the queue before the dialog opened, so it goes
				// back to the head and is prompted again.
				enqueueRecoveryBook(recoveryBookId);
				promptNextRecoveryBook();
				break;
		}
	}


	/// Puts {@code bookId} at the head of the queue, unless it is already there.
	private void enqueueRecoveryBook(long bookId) {
		// Ignores -1 and a duplicate at the head only. For example, with the queue [5, 8],
		// enqueuing 5 leaves it unchanged and enqueuing 3 gives [3, 5, 8].
		if (bookId == -1 || (!recoveryQueue.isEmpty() && recoveryQueue.get(0) == bookId))
			return;
		recoveryQueue.add(0, bookId);
	}


	private long[] recoveryQueueToArray() {
		final long[] ids = new long[recoveryQueue.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = recoveryQueue.get(i);
		return ids;
	}


	/// Formats a book's file size for the confirmation dialog, handling unknown (-1).
	private String formatBookSize(long size) {
		// -1 is the sentinel for an unknown size, both for scan shortfalls and picked documents.
		return (size == -1)
			? getString(R.string.message_locate_book_size_unknown)
			: Formatter.formatFileSize(getActivity(), size);
	}


	/// Shows a single message with an OK button.
	private void showMessage(String message) {
		showMessageDialog(message, null);
	}


	/// Shows a message with an OK button; {@code onOk}, if given, runs from the dialog's listener.
	private void showMessageDialog(String message, Runnable onOk) {
		// When the fragment has no activity the message is dropped, and onOk never runs.
		if (getActivity() == null)
			return;

		final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
			.content(message)
			.positiveText(R.string.btn_ok);

		if (onOk != null)
			builder.dismissListener(di -> runOnDismiss(onOk, di));

		builder.show();
	}


	/// Dialog listener that runs {@code onDismiss}.
	private static void runOnDismiss(Runnable onDismiss, DialogInterface di) {
		onDismiss.run();
	}


	/// Button handler: confirms, then opens a folder picker to export.
	private void onExportBooksClicked() {
		// Re-attach to an in-flight export started before this screen was recreated.
		if (exporting) {
			startExport();
			return;
		}

		// With zero imported books there is nothing to export, so the folder picker is never
		// opened.
		final int exportable = ImportedBooksExport.getImportedBooks(getActivity()).size();
		if (exportable == 0) {
			showMessage(getString(R.string.message_export_books_none));
			return;
		}

		new MaterialDialog.Builder(getActivity())
			.title(R.string.pref_export_books)
			.content(getString(R.string.message_export_books_confirm, exportable))
			.positiveText(R.string.btn_export_books_choose)
			.negativeText(R.string.btn_cancel)
			.onPositive(this::onExportConfirmed)
			.show();
	}


	private void onExportConfirmed(MaterialDialog dialog, DialogAction which) {
		chooseExportFolder();
	}


	/// Opens the system folder picker for the export destination.
	private void chooseExportFolder() {
		try {
			// The tree picker returns a folder URI through onActivityResult with the export
			// request code.
			startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
				BaseActivity.toUnsignedShort(R.id.request_code_export_books));
		} catch (ActivityNotFoundException ignored) {
			showMessage(getString(R.string.device_restrictions_dialog_msg));
		}
	}


	private void onExportFolderPicked(int resultCode, Intent data) {
		// A cancelled pick leaves exporting false and shows nothing.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;

		ImportedBooksExport.startExport(getActivity(), data.getData());
		// Set only after the export is started; the progress UI appears in onResume, which runs
		// after the picker returns.
		exporting = true;
	}


	/// Subscribes to the export's progress and shows the dialog. Safe to call
	/// again to re-attach after a screen recreation.
	private void startExport() {
		// Any previous dialog and subscription are detached first, so repeated calls do not stack
		// them.
		cancelExportUi();

		final Optional<Observable<ImportedBooksExport.Progress>> operation = ImportedBooksExport.getCurrentProgress();
		// The absence of a progress observable while exporting is true means the export ended
		// without this screen seeing its result.
		if (!operation.isPresent()) {
			// No export is running any more.
			exporting = false;
			showMessage(getString(R.string.message_export_books_interrupted));
			return;
		}

		// Keep the screen on so a long export isn't interrupted by the display sleeping.
		final Activity activity = getActivity();
		// Cleared again in cancelExportUi, which runs on pause, on the result and on failure.
		activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progressDialog = new MaterialDialog.Builder(activity)
			.title(R.string.pref_export_books)
			.content(R.string.message_export_books_starting)
			.progress(false, 1, false)
			.cancelable(false)
			.show();

		// Not bound to the lifecycle; cancelExportUi unsubscribes explicitly.
		exportSubscription = operation.get()
			.subscribe(this::onExportProgress, this::onExportFailed);
	}


	private void onExportProgress(ImportedBooksExport.Progress progress) {
		// A non-null result marks the final emission; the UI is torn down and the state cleared
		// before the summary is shown.
		if (progress.result != null) {
			cancelExportUi();
			resetExportState();
			showExportResult(progress.result);
			return;
		}

		if (progressDialog != null) {
			// The max is kept at least 1 for an empty total. For example, done = 2 and total = 5
			// puts the bar at 2 of 5 and passes 3 and 5 to the progress text.
			progressDialog.setMaxProgress(Math.max(progress.total, 1));
			progressDialog.setProgress(progress.done);
			progressDialog.setContent(getString(R.string.message_export_books_progress, progress.done + 1, progress.total));
		}
	}


	private void onExportFailed(Throwable throwable) {
		// The export state is cleared so the next tap starts fresh instead of re-attaching.
		cancelExportUi();
		resetExportState();
		showMessage(getString(R.string.message_export_books_failed));
	}


	/// Dismisses the progress dialog and unsubscribes, keeping the op running.
	private void cancelExportUi() {
		if (exportSubscription != null) {
			exportSubscription.unsubscribe();
			exportSubscription = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The activity can be null when this runs after detachment, in which case the window flag
		// is left alone.
		final Activity activity = getActivity();
		if (activity != null)
			activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/// Forgets the export once its result has been (or is about to be) shown.
	private void resetExportState() {
		exporting = false;
		// Clears the export's finished operation so a later startExport finds none.
		ImportedBooksExport.clearFinishedOperation();
	}


	private void showExportResult(ImportedBooksExport.Result result) {
		// Books already in the folder count as done. For example, 4 copied and 2 already present
		// report 6.
		final StringBuilder summary = new StringBuilder().append(getString(R.string.message_export_books_done, result.copied + result.alreadyPresent));
		if (!result.missing.isEmpty()) {
			summary.append("\n\n");
			summary.append(getString(R.string.message_export_books_missing, result.missing.size(), formatFileList(result.missing)));
		}
		if (!result.failed.isEmpty()) {
			summary.append("\n\n");
			summary.append(getString(R.string.message_export_books_some_failed, result.failed.size(), formatFileList(result.failed)));
		}
		showMessage(summary.toString());
	}


	/// Formats up to ten file names for display, with a "& N more" tail.
	private String formatFileList(List<String> names) {
		// Lists at most ten names. For example, with 13 names, 10 bullet lines are followed by the
		// "and more" line with 3.
		final int shown = 10;
		final List<String> list = new ArrayList<>();
		for (int i = 0; i < names.size() && i < shown; i++)
			list.add("• " + names.get(i));
		if (names.size() > shown)
			list.add(getString(R.string.message_export_books_and_more, names.size() - shown));
		return TextUtils.join("\n", list);
	}

	// endregion

}
