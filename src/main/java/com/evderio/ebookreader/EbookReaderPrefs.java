/*
 * Typed static accessors for SharedPreferences, grouped into nested classes, each working on its
 * own private preferences file. Every getter returns a fixed default when its key is absent, and
 * most setters write synchronously with commit. init must have stored a context before any
 * accessor runs, because getPrefs dereferences it directly. Several methods are plain aliases that
 * read or write the same key as the method they call.
 */
package com.evderio.ebookreader;

import android.content.Context;
import android.content.SharedPreferences;

public class EbookReaderPrefs {

	/**
	 * Set by init; EbookReaderAppBase.onCreate passes the application with force true.
	 */
	private static Context appContext;

	private static SharedPreferences.Editor editPrefs(String prefsName) {
		return getPrefs(prefsName).edit();
	}

	private static SharedPreferences getPrefs(String prefsName) {
		return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Without force, only the first context is kept; with force, the stored one is replaced.
	 */
	static void init(Context ctx, boolean force) {
		if(appContext == null || force)
			appContext = ctx;
	}

	public static class MovedScreen {

		/**
		 * 0 when no dismissal time has been stored.
		 */
		public static long getDismissedAt() {
			return getPrefs("prefs-moved-screen").getLong("dismissed-at", 0);
		}

		public static boolean isSuppressed() {
			return getPrefs("prefs-moved-screen").getBoolean("suppressed", false);
		}

		public static void setDismissedAt(long value) {
			editPrefs("prefs-moved-screen").putLong("dismissed-at", value).commit();
		}

		public static void setSuppressed(boolean value) {
			editPrefs("prefs-moved-screen").putBoolean("suppressed", value).commit();
		}
	}

	public static class RateTheApp {

		public static long getLastUsedDateInMillis() {
			return getPrefs("prefs-rateTheApp").getLong("last_used_date_in_millis", 0);
		}

		public static boolean isTryToShow() {
			// Defaults to true, so the prompt stays eligible until something stores false.
			return getPrefs("prefs-rateTheApp").getBoolean("try_to_show", true);
		}

		public static void setLastUsedDateInMillis(long value) {
			editPrefs("prefs-rateTheApp").putLong("last_used_date_in_millis", value).commit();
		}

		public static void setTryToShow(boolean value) {
			editPrefs("prefs-rateTheApp").putBoolean("try_to_show", value).commit();
		}

		/**
		 * The aliases from here on use the same keys as the methods they wrap, so either name sees
		 * the other's writes.
		 */
		public static long getLastUsedDate() {
			return getLastUsedDateInMillis();
		}

		public static void setLastUsedDate(long value) {
			setLastUsedDateInMillis(value);
		}

		public static boolean shouldTryToShow() {
			return isTryToShow();
		}

		public static boolean getTryToShow() {
			return isTryToShow();
		}

		public static long getLastShown() {
			return getPrefs("prefs-rateTheApp").getLong("last_shown", 0);
		}

		public static void setLastShown(long value) {
			editPrefs("prefs-rateTheApp").putLong("last_shown", value).commit();
		}
	}

	public static class Changelog {

		public static int getLastVersion() {
			// 0 until a version is first stored.
			return getPrefs("prefs-changelog").getInt("last_version", 0);
		}

		public static void setLastVersion(int value) {
			editPrefs("prefs-changelog").putInt("last_version", value).commit();
		}
	}

	public static class Migration {

		public static void setRemovedBooks(boolean value) {
			editPrefs("prefs-migration").putBoolean("removed_books", value).commit();
		}

		public static boolean isRemovedBooks() {
			return getPrefs("prefs-migration").getBoolean("removed_books", false);
		}

		/**
		 * Null until setState stores a state for the migration.
		 */
		public static String getState(String migrationName) {
			return getPrefs("prefs-migration").getString("state-" + migrationName, null);
		}

		/**
		 * The key is prefixed, so migration "v2" is stored as "state-v2". Passing null removes the
		 * key, and getState then returns null again.
		 */
		public static void setState(String migrationName, String state) {
			editPrefs("prefs-migration").putString("state-" + migrationName, state).commit();
		}
	}

	public static class Sync {

		public static boolean isDownloadWifiOnly() {
			// Download, sync and wifi-only restrictions all default to true until changed.
			return getPrefs("prefs-sync").getBoolean("download_wifi_only", true);
		}

		public static boolean isSyncEnabled() {
			return getPrefs("prefs-sync").getBoolean("sync_enabled", true);
		}

		public static boolean isSyncWifiOnly() {
			return getPrefs("prefs-sync").getBoolean("sync_wifi_only", true);
		}

		public static void setDownloadWifiOnly(boolean value) {
			editPrefs("prefs-sync").putBoolean("download_wifi_only", value).commit();
		}

		public static void setSyncEnabled(boolean value) {
			editPrefs("prefs-sync").putBoolean("sync_enabled", value).commit();
		}

		public static void setSyncWifiOnly(boolean value) {
			editPrefs("prefs-sync").putBoolean("sync_wifi_only", value).commit();
		}

		public static boolean isEnabled() {
			return isSyncEnabled();
		}

		public static boolean isWifiOnly() {
			return isSyncWifiOnly();
		}

		public static void setSyncOnWifiOnly(boolean value) {
			setSyncWifiOnly(value);
		}
	}

	public static class Accounts {

		public static boolean isBooksLoaded() {
			return getPrefs("prefs-accounts").getBoolean("ebookscom-account-books-loaded", false);
		}

		public static long getAccountId() {
			// Defaults differ: the account id falls back to 1, while the store user id falls back
			// to -1.
			return getPrefs("prefs-accounts").getLong("ebookscom-account-id", 1);
		}

		public static String getAuthenticator() {
			return getPrefs("prefs-accounts").getString("ebookscom-authenticator", null);
		}

		public static long getEbooksComId() {
			return getPrefs("prefs-accounts").getLong("ebookscom-id", -1);
		}

		public static String getAccountName() {
			return getPrefs("prefs-accounts").getString("ebookscom-name", null);
		}

		/**
		 * Checks only that the key is present; since putString with null removes a key, presence
		 * implies a stored name.
		 */
		public static boolean hasAccountName() {
			return getPrefs("prefs-accounts").contains("ebookscom-name");
		}

		/**
		 * The four account keys go in one commit. The books-loaded and has-account-books flags are
		 * left as they are.
		 */
		public static void clearAccount() {
			editPrefs("prefs-accounts")
			.remove("ebookscom-name")
			.remove("ebookscom-id")
			.remove("ebookscom-authenticator")
			.remove("ebookscom-account-id").commit();
		}

		public static void saveAccount(String name, long ebooksComId,
				String authenticator, long accountId) {
			// The four values are applied together in a single editor commit, so readers never see
			// a partly saved account.
			editPrefs("prefs-accounts")
			.putString("ebookscom-name", name)
			.putLong("ebookscom-id", ebooksComId)
			.putString("ebookscom-authenticator", authenticator)
			.putLong("ebookscom-account-id", accountId).commit();
		}

		public static void setBooksLoaded(boolean value) {
			editPrefs("prefs-accounts").putBoolean("ebookscom-account-books-loaded", value).commit();
		}

		public static void setHasAccountBooks(boolean value) {
			editPrefs("prefs-accounts").putBoolean("ebookscom-has_account-books", value).commit();
		}

		public static boolean areBooksLoaded() {
			return isBooksLoaded();
		}

		public static boolean hasAccount() {
			return hasAccountName();
		}

		public static long getCurrentAccountId() {
			return getAccountId();
		}

		public static long getCurrentAccount() {
			return getAccountId();
		}

		public static long getEbooksComAccountId() {
			return getAccountId();
		}

		/**
		 * The store's id of the user.
		 */
		public static long getUserId() {
			return getEbooksComId();
		}
	}

	public static class Bookshelf {

		public static int getCurrentMode() {
			return getPrefs("prefs-bookshelf").getInt("current-mode", 0);
		}

		public static void setCurrentMode(int value) {
			editPrefs("prefs-bookshelf").putInt("current-mode", value).commit();
		}

		public static int getMode() {
			return getCurrentMode();
		}

		public static void setMode(int value) {
			setCurrentMode(value);
		}
	}

	public static class General {

		/**
		 * Makes getNotificationToken return null until a token has been stored.
		 */
		public static final String defaultNotificationToken = null;

		public static boolean isNotificationsEnabled() {
			return getPrefs("prefs-general").getBoolean("notifications_enabled", true);
		}

		public static void disableGetBooksExplanation() {
			editPrefs("prefs-general").putBoolean("get-books-explanation-dialog", false).commit();
		}

		public static boolean shouldShowGetBooksExplanation() {
			return getPrefs("prefs-general").getBoolean("get-books-explanation-dialog", true);
		}

		public static String getNotificationToken() {
			return getPrefs("prefs-general").getString("notification-token", defaultNotificationToken);
		}

		/**
		 * Lazy first-use timestamp. The first call finds 0, stores the current time and returns
		 * it, and later calls return that same stored value.
		 */
		public static long getInitTime() {
			long initTime = getPrefs("prefs-general").getLong("init-time", 0);
			if(initTime == 0) {
				initTime = System.currentTimeMillis();
				editPrefs("prefs-general").putLong("init-time", initTime).commit();
			}

			return initTime;
		}

		/**
		 * Reads the stored counter and adds one. Stored 5 returns and stores 6; stored
		 * Integer.MAX_VALUE - 1 becomes MAX_VALUE, which wraps to 0. The first call after install
		 * returns 1.
		 */
		public static int nextNotificationId() {
			int notificationId = getPrefs("prefs-general").getInt("notification-id", 0) + 1;
			if(notificationId == Integer.MAX_VALUE)
				notificationId = 0;

			editPrefs("prefs-general").putInt("notification-id", notificationId).commit();

			return notificationId;
		}

		public static long getTimeInForeground() {
			return getPrefs("prefs-general").getLong("time-in-foreground", 0);
		}

		public static boolean isDefaultBooksDeployed() {
			return getPrefs("prefs-general").getBoolean("default-books-deployed", false);
		}

		public static boolean isFirstLaunchProcessed() {
			return getPrefs("prefs-general").getBoolean("first-launch-processed", false);
		}

		public static void clearNotificationToken() {
			// Storing null removes the key, so the getter falls back to defaultNotificationToken.
			setNotificationToken(null);
		}

		public static void setConsentGranted(boolean consent){
			// Uses apply, which writes asynchronously, unlike the commit used by the other
			// setters.
			getPrefs("prefs-general").edit().putBoolean("consent_granted", consent).apply();
		}

		public static void setDefaultBooksDeployed() {
			editPrefs("prefs-general").putBoolean("default-books-deployed", true).commit();
		}

		public static void setNotificationToken(String value) {
			editPrefs("prefs-general").putString("notification-token", value).commit();
		}

		public static void setFirstLaunchProcessed(boolean value) {
			editPrefs("prefs-general").putBoolean("first-launch-processed", value).commit();
		}

		public static void setNotificationsEnabled(boolean value) {
			editPrefs("prefs-general").putBoolean("notifications_enabled", value).commit();
		}

		public static void setTimeInForeground(long value) {
			editPrefs("prefs-general").putLong("time-in-foreground", value).commit();
		}

		public static boolean shouldShowSelectionHint() {
			return getPrefs("prefs-general").getBoolean("show-selection-hint", true);
		}
		public static void setShowSelectionHint(boolean value) {
			editPrefs("prefs-general").putBoolean("show-selection-hint", value).commit();
		}

		public static void markGetBooksExplanationShown() {
			disableGetBooksExplanation();
		}

		public static void setFCMToken(String value) {
			setNotificationToken(value);
		}

		public static boolean isMigrationDone(String migrationName) {
			// Per-name flags keyed "migration-done-<name>" in the general file, separate from the
			// Migration class's state keys in its own file.
			return getPrefs("prefs-general").getBoolean("migration-done-" + migrationName, false);
		}

		public static void markMigrationDone(String migrationName) {
			editPrefs("prefs-general").putBoolean("migration-done-" + migrationName, true).commit();
		}

		public static int getSessionCount() {
			return getPrefs("prefs-general").getInt("session-count", 0);
		}

		public static void setUniqueTime(long value) {
			editPrefs("prefs-general").putLong("unique-time", value).commit();
		}
	}

	/**
	 * Promotion and ad-consent state. The consent status is stored as a ConsentStatus name.
	 */
	public static class Promotions {

		public static String getConsentStatus() {
			// Null until a status is stored, and again after resetConsent removes it.
			return getPrefs("prefs-promotions").getString("consent-status", null);
		}

		public static void setConsentStatus(String value) {
			editPrefs("prefs-promotions").putString("consent-status", value).commit();
		}

		public static void resetConsent() {
			editPrefs("prefs-promotions").remove("consent-status").commit();
		}

		public static int getSessionThreshold() {
			return getPrefs("prefs-promotions").getInt("session-threshold", 0);
		}

		public static boolean isThresholdPassed() {
			return getPrefs("prefs-promotions").getBoolean("threshold-passed", false);
		}

		public static boolean isPromoEnabled() {
			return getPrefs("prefs-promotions").getBoolean("promo-enabled", false);
		}

		public static boolean isPromoShown() {
			return getPrefs("prefs-promotions").getBoolean("promo-shown", false);
		}

		public static boolean isPromoDismissed() {
			return getPrefs("prefs-promotions").getBoolean("promo-dismissed", false);
		}

		public static boolean isDebugGeographyEea() {
			return getPrefs("prefs-promotions").getBoolean("debug-geography-eea", false);
		}
	}
}
