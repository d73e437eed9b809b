/*
 * Decides when annotation sync runs and drives one sync pass. The static launch methods pass a
 * chain of gates: free user, imported book, server feature flag, and the enabled and Wi-Fi-only
 * settings. They then OR their mode bits into the private "Already Run" preferences and start
 * OnlineSyncService; those preferences are the state shared between launches and a running pass.
 * An instance resolves the user's ARUserID, asking the server or creating the user on background
 * threads when needed, and then sends one OnlineSyncRequest for the chosen books.
 * onEndNetworkOperation carries each step forward: a resolved ID triggers launchSyncAll, and a
 * finished sync runs any planned sync.
 */
package com.evderio.ebookreader.network.onlinesync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.SQLiteLibrary;
import com.evderio.ebookreader.network.EndNetworkActionListener;
import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.receivers.ToastReceiver;
import com.evderio.ebookreader.update.VersionChecker;
import com.cyneren.ebooks.ebookreader.library.EBookReaderBookmark;
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.jalvator.ebooks.ebookreader.services.OnlineSyncService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OnlineSync implements EndNetworkActionListener {

    private static final String TAG = "OnlineSync";
    /**
     * Keys in the "Already Run" preferences. PREFS_SYNC_MODE holds the mode bits of the current
     * run, PREFS_SYNC_PLANNED holds the bits of a deferred run, and the two boolean keys hold the
     * user's sync switches.
     */
    private static final String PREFS_SYNC_MODE = "PREFS_SYNC_MODE";
    private static final String PREFS_SYNC_PLANNED = "PREFS_SYNC_PLANNED";
    private static final String PREFS_SYNC_ENABLED = "PREFS_SYNC_ENABLED";
    private static final String PREFS_TOAST_SERVER_IS_BUSY = "PREFS_TOAST_SERVER_IS_BUSY";

    private static final String PREFS_SYNC_ON_WIFI = "PREFS_SYNC_ON_WIFI";

    /**
     * Fetched from the first Context passed to a network check, then reused by every later call
     * from any instance.
     */
    private static ConnectivityManager mConnMgr = null;

    /**
     * Per-pass state. mUserID and mARUserID are filled by updateUserIds or the ID requests, mLogin
     * by synchronize, and the book fields by synchronizeAll or synchronize(long).
     */
    private String mUserID;
    private String mARUserID;
    private String mLogin;
    private boolean mMultiBookMode;
    private long mSingleModeBookID;

    private Context mContext;

	/*
     * Sync Mode: 0 Default 1 On Book Open 2 On Book Close 4 On Download 8 On Button Click
	 */

    public static final int SYNC_MODE_DEFAULT = 0;
    /**
     * Bit flags combined with OR into one mask; for example, launchSyncAllOnce with
     * SYNC_MODE_FORCE stores 0x8 | 0x20 = 0x28. SYNC_MODE_DEFAULT (0) means no bits are set.
     */
    public static final int SYNC_MODE_OPEN = 0x1;
    public static final int SYNC_MODE_CLOSE = 0x2;
    public static final int SYNC_MODE_DOWNLOAD = 0x4;
    public static final int SYNC_MODE_FORCE = 0x8;
    public static final int SYNC_ALL = 0x20;

    public static final int TIMER_DISABLED = -1;
    public static final int SYNC_MODE_TIMER = 0x10;

    public static void launchSyncOne(Context context, long bookId) {
        launchSyncOne(context, bookId, SYNC_MODE_DEFAULT);
    }

    public static void launchSyncAll(Context context) {
        launchSyncAll(context, SYNC_MODE_DEFAULT);
    }

    /**
     * Passes SYNC_MODE_FORCE, which makes launchSyncAllOnce skip the sync-enabled check. The
     * stored FORCE bit also lets startOnlineSync show "Nothing to sync" when no book qualifies.
     */
    public static void launchSyncAllOnce(Context context) {
        launchSyncAllOnce(context, SYNC_MODE_FORCE);
    }


    public static void launchSyncOne(Context context, long bookId, int syncMode) {
        // Each gate returns silently. Free users and imported books never sync; after that come
        // the server flag and then the user settings via shouldSync.
        if (UsersContract.isUserFree()) return;
        if (BooksContract.isBookImported(context, bookId)) return;
        if (!isSyncAllowedByServerConfig()) {
            return;
        }
        if (!shouldSync(context, syncMode)) return;

        // needPlanSync returns false, so the mode bits are merged into the stored mask and the
        // service starts for this book.
        if (needPlanSync(context, syncMode)) {
            planSync(context, syncMode);
        } else {
            addSyncMode(context, syncMode);
            OnlineSyncService.startOne(context, bookId);
        }
    }

    public static void launchSyncAll(Context context, int syncMode) {
        // SYNC_ALL marks the stored mask as a whole-library run. launchSyncPlanned checks that bit
        // to choose startAll over startOne.
        syncMode |= SYNC_ALL;
        if (!isSyncAllowedByServerConfig()) {
            return;
        }
        if (!shouldSync(context, syncMode)) return;

        if (needPlanSync(context, syncMode)) {
            planSync(context, syncMode);
        } else {
            addSyncMode(context, syncMode);
            OnlineSyncService.startAll(context);
        }
    }

    public static void launchSyncAllOnce(Context context, int syncMode) {
        syncMode |= SYNC_ALL;
        // && binds tighter than ||, so this stops if the server flag is off, or if FORCE is absent
        // and the user has disabled sync. Unlike launchSyncAll, it never calls shouldSync, so the
        // Wi-Fi-only setting is not checked here.
        if (!isSyncAllowedByServerConfig() || !containsSyncMode(syncMode, SYNC_MODE_FORCE) && !getSyncEnabled(context)) {
            return;
        }

        if (needPlanSync(context, syncMode)) {
            planSync(context, syncMode);
        } else {
            addSyncMode(context, syncMode);
            OnlineSyncService.startAllOnce(context);
        }
    }

    public static boolean isSyncAllowedByServerConfig() {
        boolean result = true;
        final VersionChecker versionChecker = EBookReaderApplication.getVersionChecker();
        // result is false only when the server-driven ANNOTATIONS_SYNC_OLD feature is off, and
        // each such call logs a verbose line.
        if (!versionChecker.isFeatureEnabled(VersionChecker.AppFeature.ANNOTATIONS_SYNC_OLD)) {
            ELog.v(1002, "Sync is disabled by server config.");
            result = false;
        }
        return result;
    }

    public static void launchSyncPlanned(Context context) {
        // Both the stored mask and the plan are cleared before the empty check, so a plan runs at
        // most once and even a zero plan resets the current mask. The plan then replaces the mask
        // rather than being ORed into it: 0x21 starts a full run, while 0x2 starts a run for the
        // current book.
        int syncMode = plannedSync(context);
        resetSyncMode(context);
        resetPlannedSync(context);
        if (isSyncModeEmpty(syncMode)) return;
        setSyncMode(context, syncMode);
        if (containsSyncMode(syncMode, SYNC_ALL)) {
            OnlineSyncService.startAll(context);
        } else {
            final Library library = Library.getInstance(context);
            // The current book ID is kept as a string and parsed with Long.valueOf, which throws
            // NumberFormatException if the string is not numeric.
            OnlineSyncService.startOne(context, Long.valueOf(library.getCurrentBookID()));
        }
    }

    public static boolean isNetworkConnected(Context context) {
        // Caches the ConnectivityManager on first use. The result is true only when an active
        // network exists and reports itself both available and connected.
        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        final NetworkInfo info = mConnMgr.getActiveNetworkInfo();
        final boolean result = (info != null && info.isAvailable() && info.isConnected());
        return result;
    }

    public static boolean isWifiConnected(Context context) {
        if (mConnMgr == null) {
            mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Checks the Wi-Fi network specifically, so a device on mobile data gets false here while
        // isNetworkConnected returns true.
        final NetworkInfo info = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final boolean result = (info != null && info.isAvailable() && info.isConnected());
        return result;
    }

    public static boolean informUserAboutNetworkAvailability(Context context, boolean force) {
        final boolean isConnected = isNetworkConnected(context);
        // The toast appears whenever there is no network; force is passed on, but
        // showNetworkNotAvailableToast shows the toast either way.
        if (!isConnected) {
            showNetworkNotAvailableToast(context, force);
            return false;
        }
        return true;
    }

    public static void showNetworkNotAvailableToast(Context context, boolean force) {
        ToastReceiver.show(context, "Cannot sync annotations. Check internet connection", Toast.LENGTH_LONG);
    }

    public static void showServerIsBusyToast(Context context) {
        ToastReceiver.show(context, "Cannot sync annotations. Server is not responding", Toast.LENGTH_LONG);
    }

    public static void resetServerIsBusyToast(Context context) {
        appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE).edit().putBoolean(PREFS_TOAST_SERVER_IS_BUSY, false).commit();
    }

    public static boolean shouldSync(Context context, boolean notify) {
        // If sync is switched off, this returns false without a message. With Wi-Fi-only on and no
        // Wi-Fi, a toast appears only when there is no network at all, so on mobile data this
        // returns false silently.
        if (!getSyncEnabled(context)) return false;
        if (getSyncOnWifi(context) && !isWifiConnected(context)) {
            informUserAboutNetworkAvailability(context, notify);
            return false;
        }
        return true;
    }

    public static boolean shouldSync(Context context, int syncMode) {
        // The OPEN bit is used as the notify flag. A true result from needPlanSync would store the
        // mode as a plan and report no sync, but that method returns false.
        if (!shouldSync(context, containsSyncMode(syncMode, SYNC_MODE_OPEN))) return false;

        if (needPlanSync(context, syncMode)) {
            planSync(context, syncMode);
            return false;
        }

        return true;
    }

    private static boolean needPlanSync(Context context, int syncMode) {
        // Returns false for every input, so each planSync branch guarded by it is skipped and
        // launches go straight to the service.
        return false;
    }

    private static void resetPlannedSync(Context context) {
        // Writing SYNC_MODE_DEFAULT (0) clears the plan, which launchSyncPlanned then treats as
        // empty.
        planSync(context, SYNC_MODE_DEFAULT);
    }

    private static void planSync(Context context, int syncMode) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so a following plannedSync call sees the new value.
        editor.putInt(PREFS_SYNC_PLANNED, syncMode);
        editor.commit();
    }

    private static int plannedSync(Context context) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        return settings.getInt(PREFS_SYNC_PLANNED, SYNC_MODE_DEFAULT);
    }

    public static void setSyncEnabled(Context context, boolean syncEnabled) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_SYNC_ENABLED, syncEnabled);
        editor.commit();
    }

    public static void setSyncOnWifi(Context context, boolean syncOnWifi) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREFS_SYNC_ON_WIFI, syncOnWifi);
        editor.commit();
    }

    public static boolean getSyncEnabled(Context context) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        // Defaults to true, so sync stays on until the user turns it off.
        return settings.getBoolean(PREFS_SYNC_ENABLED, true);
    }

    public static boolean getSyncOnWifi(Context context) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        // Also defaults to true, so with no saved choice sync waits for Wi-Fi.
        return settings.getBoolean(PREFS_SYNC_ON_WIFI, true);
    }

    public static boolean containsSyncMode(int syncModeMask, int syncMode) {
        // True if the two masks share any bit: 0x28 & 0x8 is nonzero, while 0x28 & 0x1 is zero.
        return (syncModeMask & syncMode) != 0;
    }

    public static boolean isSyncModeEmpty(int syncModeMask) {
        return SYNC_MODE_DEFAULT == syncModeMask;
    }

    public static int addSyncMode(int syncModeMask, int syncMode) {
        return syncModeMask | syncMode;
    }

    public static int removeSyncMode(int syncModeMask, int syncMode) {
        // Clears only the given bits, so removing 0x8 from 0x28 gives 0x20.
        return syncModeMask & (~syncMode);
    }

    public static boolean containsSyncMode(Context context, int syncMode) {
        return containsSyncMode(getSyncMode(context), syncMode);
    }

    public static void addSyncMode(Context context, int syncMode) {
        // A read-modify-write of the stored mask that keeps any bits already set by an earlier
        // launch.
        setSyncMode(context, addSyncMode(getSyncMode(context), syncMode));
    }

    public static void removeSyncMode(Context context, int syncMode) {
        setSyncMode(context, removeSyncMode(getSyncMode(context), syncMode));
    }

    public static void resetSyncMode(Context context) {
        setSyncMode(context, SYNC_MODE_DEFAULT);
    }

    public static int getSyncMode(Context context) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        // Returns 0 when nothing has been stored yet.
        return settings.getInt(PREFS_SYNC_MODE, SYNC_MODE_DEFAULT);
    }

    private static void setSyncMode(Context context, int syncMode) {
        final SharedPreferences settings = appContext(context).getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFS_SYNC_MODE, syncMode);
        editor.commit();
    }

    private static Context appContext(Context context) {
        return context.getApplicationContext();
    }

    @Override
    public void onEndNetworkOperation(NetworkAction action, NetworkAction.Code code) {
        // Each finished request type moves the flow on. After a sync request, a timeout shows the
        // busy toast, and any planned sync is launched whatever the result code.
        if (action instanceof OnlineSyncRequest) {
            if (code == NetworkAction.Code.TIMEOUT) {
                showServerIsBusyToast(mContext);
            }
            launchSyncPlanned(mContext);
        } else if (action instanceof GetARUserIDByClientUserIdRequest) {
            GetARUserIDByClientUserIdRequest request = (GetARUserIDByClientUserIdRequest) action;
            switch (request.getCode()) {
                case OK:
                    mARUserID = request.getARUserID();
                    // A non-empty ID is saved to the Library and triggers a full sync launch; an
                    // empty one ends the flow silently.
                    if (!TextUtils.isEmpty(mARUserID)) {
                        saveARUserID();
                        launchSyncAll(mContext);
                    }
                    break;
                default:
                    final Errors.RequestError error = request.getError();
                    // Only USER_NOT_FOUND_OR_ALREADY_EXISTS leads to creating the user. Any other
                    // error, or a failed parse that leaves getError null, ends the flow here.
                    if (error == Errors.RequestError.USER_NOT_FOUND_OR_ALREADY_EXISTS) {
                        createARUserID();
                    }
                    break;
            }
        } else if (action instanceof CreateAmigoUserRequest) {
            CreateAmigoUserRequest request = (CreateAmigoUserRequest) action;
            switch (request.getCode()) {
                case OK:
                    mARUserID = request.getARUserID();
                    if (!TextUtils.isEmpty(mARUserID)) {
                        saveARUserID();
                        launchSyncAll(mContext);
                    }
                    break;
                // Any code other than OK, including SERVER_MESSAGE from an error reply, ends the
                // flow without a retry.
                default:
                    break;
            }
        }

    }

    /**
     * The Context is kept for preferences, toasts and the Library, and it is still used when the
     * network callbacks arrive later.
     */
    public OnlineSync(Context context) {
        mContext = context;
    }

    public void synchronizeAll() throws Exception {
        mMultiBookMode = true;
        synchronize();
    }

    public void synchronize(long bookID) throws Exception {
        // Set before synchronize so that startOnlineSync takes the single-book path and knows
        // which book to send.
        mMultiBookMode = false;
        mSingleModeBookID = bookID;
        synchronize();
    }

    private void synchronize() throws Exception {
        mLogin = UsersContract.getCurrentUserLogin();
        // The login is kept in mLogin and later sent as the member name when the user is created.
        // The account-less login stops the pass here.
        if (mLogin.equals("FreeUserLoginWithoutAccount")) return;

        // A false result means an ID lookup was started on another thread, and the pass resumes in
        // onEndNetworkOperation instead.
        if (updateUserIds()) {
            startOnlineSync();
        }
    }

    private boolean updateUserIds() {
        boolean result = false;

        // mARUserID starts as a copy of this string form of userIdEbooksCom; when it is non-null,
        // the method returns true and the pass continues at once.
        mUserID = String.valueOf(UsersContract.getCurrentUser(mContext).userIdEbooksCom);
        mARUserID = mUserID;

        if (mARUserID == null) {
            if (mUserID != null && mUserID.length() != 0) {
                // The listener is set before the thread starts, so the lookup's result reaches
                // this object through onEndNetworkOperation.
                final GetARUserIDByClientUserIdRequest request = new GetARUserIDByClientUserIdRequest("", mUserID);
                request.setEndNetworkOperationListener(this);
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        request.execute("https://sync.example/sync/retailer.asmx");
                    }
                });
                thread.start();
            }
        } else {
            result = true;
        }

        return result;
    }

    private void saveARUserID() {
        final Library library = Library.getInstance(mContext);
        library.setARUserID(mARUserID);
    }

    private void createARUserID() {
        int userIDLength = mUserID.length();
        // An empty user ID is logged, and no request is made.
        if (userIDLength == 0) {
            ELog.v(300, "Ebook UserID is null in DB");
        } else {
            final Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // mUserID and mLogin are read when the thread runs, not when it is created.
                    CreateAmigoUserRequest request = new CreateAmigoUserRequest("",
                            mUserID,
                            mLogin);
                    request.setEndNetworkOperationListener(OnlineSync.this);
                    request.execute("https://sync.example/sync/retailer.asmx");
                }
            });
            thread.start();
        }
    }

    private void startOnlineSync() {
        Log.v(TAG, "startOnlineSync");
        // Collects one storage entry per book to sync, then sends them all in a single request.
        ArrayList<OnlineSyncRequest.BookOnlineSyncStorage> bookOnlineSyncStorageList = new ArrayList<OnlineSyncRequest.BookOnlineSyncStorage>();
        final String user = UsersContract.getCurrentUserLogin();
        if (mMultiBookMode) {
            final Library lib = Library.getInstance(mContext);
            final SQLiteLibrary sqllib = SQLiteLibrary.getInstance();
            // Starts from the books the database reports as needing an update for this user, keyed
            // by book ID string.
            Map<String, EBook> bookIDs = sqllib.loadEBooksToUpdate(user);
            final String currString = lib.getCurrentBookID();
            // The current book is added only when its ID is above zero and it is not already in
            // the map; for example, "0" means no open book, so it is skipped.
            if (Long.valueOf(currString) > 0 && !bookIDs.containsKey(currString)) {
                bookIDs.put(currString, lib.getBookByID(currString));
            }
            final Collection<EBook> values = bookIDs.values();
            for (EBook book : values) {
                // EPUB books are left out of the request.
                if (book.getBookType() == BookType.epub) continue;

                OnlineSyncRequest.BookOnlineSyncStorage tmpBookOnlineSyncStorage = composeBookStorage(Long.valueOf(book.getID()), book
                        .getBookType());
                bookOnlineSyncStorageList.add(tmpBookOnlineSyncStorage);
            }
        } else {
            final SQLiteLibrary library = SQLiteLibrary.getInstance();
            // A single book is sent only when the database says it needs syncing. An EPUB book
            // ends the pass with no toast.
            if (library.shouldSyncBook(mSingleModeBookID)) {
                final SQLiteLibrary db = SQLiteLibrary.getInstance();
                final EBook book = db.getEBook(mSingleModeBookID, user);
                if (book.getBookType() == BookType.epub) {
                    return;
                }

                OnlineSyncRequest.BookOnlineSyncStorage tmpBookOnlineSyncStorage = composeBookStorage(Long.valueOf(book.getID()), book
                        .getBookType());
                bookOnlineSyncStorageList.add(tmpBookOnlineSyncStorage);
            }
        }

        // execute is called directly on this thread. With nothing to send, the message appears
        // only if the stored mask has the FORCE bit.
        if (bookOnlineSyncStorageList.size() > 0) {
            OnlineSyncRequest request = new OnlineSyncRequest("", bookOnlineSyncStorageList, mARUserID, mContext);
            request.setEndNetworkOperationListener(this);
            request.execute("https://sync.example/sync/retailer.asmx");
        } else if (containsSyncMode(mContext, SYNC_MODE_FORCE)) {
            ToastReceiver.show(mContext, "Nothing to sync");
        }

    }

    private OnlineSyncRequest.BookOnlineSyncStorage composeBookStorage(long bookID, BookType bookType) {
        // Pairs the book's stored sync record versions hl, bm and nt with the new, edited and
        // deleted marks returned by getNewEditedDeletedMarks.
        final SQLiteLibrary.SyncVersions vers = SQLiteLibrary.getInstance().getSyncRecordVersions(bookID);
        OnlineSyncRequest.BookOnlineSyncStorage bs = new OnlineSyncRequest.BookOnlineSyncStorage(bookID, bookType, vers.hl, vers.bm, vers.nt);

        List<EBookReaderBookmark> bmList = SQLiteLibrary.getInstance().getNewEditedDeletedMarks(bookID, bookType);

        bs.setMarkList(bmList);
        return bs;
    }
}
