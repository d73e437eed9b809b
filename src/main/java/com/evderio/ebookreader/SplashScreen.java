/*
 * Launch screen that prepares the two book databases, migrates stored library data, makes sure the
 * current login has a library, and then acts on the intent that opened it. onCreate and
 * onNewIntent call start, which creates SQLiteLibrary and EBookReaderSQLiteBooksDatabase; each
 * creation callback sets a flag, and the second one to arrive runs the migration.
 * doneMigrateToDatabase then fetches the bookshelf over the network and builds a user library,
 * builds an empty free-user library, or goes straight to startReader. Library creation and every
 * non-OK network result also lead to startReader. startReader runs on a worker thread and imports
 * a local or content file, enqueues an HTTP download, forwards an account link, or opens the
 * bookshelf. Two broadcast receivers complete the import and download work, and any error dialog
 * closes the screen when it is dismissed.
 */
package com.evderio.ebookreader;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.activity.BaseActivity;
import com.evderio.ebookreader.activity.LoginActivity;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.imported.ImportService;
import com.evderio.ebookreader.library.CreateUserLibrary;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.LibraryCreatorCallback;
import com.evderio.ebookreader.library.MigrateLibraryToDatabase;
import com.evderio.ebookreader.library.MigrateLibraryToDatabaseCallback;
import com.evderio.ebookreader.library.SQLiteLibrary;
import com.evderio.ebookreader.network.BroadcastManager;
import com.evderio.ebookreader.network.EndNetworkActionListener;
import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.network.SingleGetRequest;
import com.evderio.ebookreader.update.AppUpdater;
import com.evderio.ebookreader.utils.UtilsLogin;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.cyneren.ebooks.ebookreader.library.EBookReaderSQLiteBooksDatabase;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * The activity is itself the listener passed to database creation, migration, library creation and
 * the bookshelf request, so each stage reports back through one of these interface methods.
 */
public class SplashScreen extends BaseActivity implements EndNetworkActionListener, MigrateLibraryToDatabaseCallback,
        LibraryCreatorCallback, SQLiteLibrary.SQLiteLibraryCreateListener, EBookReaderSQLiteBooksDatabase.EBookReaderSQLiteBooksDatabaseCreateListener {
    /**
     * Operation ID for the bookshelf request sent from doneMigrateToDatabase;
     * onEndNetworkOperation compares it to decide whether a successful response should build a
     * library.
     */
    private static final String GET_BOOKSHELF_ID = "GET_BOOKSHELF_ID";
    /**
     * When a request with this operation ID fails with a certificate error, onEndNetworkOperation
     * sets mNeedToFinish, so dismissing the error dialog opens LoginActivity.
     */
    private static final String GET_BOOKSHELF_ID_FOR_UPDATE_LOGIN = "GET_BOOKSHELF_ID_FOR_UPDATE_LOGIN";
    /**
     * Set on the worker thread in startReader from the current intent's data; the content branch
     * of that method reads it for both the download ID and the copied file's name.
     */
    private Uri mData = null;

    /**
     * Read in the dialog dismiss listener: true sends the user to LoginActivity before finishing,
     * false only finishes.
     */
    private boolean mNeedToFinish = false;

    /**
     * Readiness flags for the two databases, each set by its creation callback; migration starts
     * only once both are true.
     */
    private boolean mSQLiteLibraryInit = false;
    private boolean mMySQLiteBooksDatabaseInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        Intent intent = getIntent();
        start(intent);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // startReader reads getIntent(), so the new intent must be stored here or a relaunch would
        // act on the data that first created the activity.
        setIntent(intent);
        start(intent);
    }

    /**
     * Sentinel for "no pending download" in the preferences, also used as the default book ID when
     * an import broadcast carries no BOOK_ID extra.
     */
    private static final int ENQUEUE_NONE = -1;
    /**
     * Key in the "Already Run" preferences holding the DownloadManager ID of the pending download,
     * written when the download is enqueued and removed by mDownloadReceiver.
     */
    private static final String DM_ENQUEUE_ID = "DM_ENQUEUE_ID";

    @Override
    protected void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as happens for a plain launch or a non-HTTP intent; swallowing it lets
        // onPause run in every case.
        try {
            unregisterReceiver(mDownloadReceiver);
        } catch (IllegalArgumentException e) {
        }
        try {
            unregisterReceiver(mImportReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onPause();
    }

    // migration done
    @Override
    public void doneMigrateToDatabase() {
        ELog.v(100500, "Main Screen - doneMigrateToDatabase");

        // Marks the first run done and the XML data converted, so the next
        // migrateFromXmlToDatabase passes true for both flags.
        SharedPreferences settings = getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("alreadyRun", true);
        editor.putBoolean("convertXML", true);
        editor.apply();

        // update the current account in SharedPreferences
        AppUpdater.updateCurrentEbooksComUser(this);

        // Read after updateCurrentEbooksComUser so the check below uses the refreshed account.
        String login = UsersContract.getCurrentUserLogin();
        SQLiteLibrary library = SQLiteLibrary.getInstance();

        // check if the login is already in the database
        if (!library.isUser(login)) {
            // A signed-in user with no library yet gets their books from the server; the response
            // returns through onEndNetworkOperation with GET_BOOKSHELF_ID.
            if (!UsersContract.isUserFree()) { // get books from server
                String url = UtilsLogin.getLoadBookshelfURL(getApplicationContext());
                SingleGetRequest request = new SingleGetRequest(GET_BOOKSHELF_ID);
                request.setEndNetworkOperationListener(SplashScreen.this);
                request.execute(url);
            } else { // save empty user account
                // A free user gets a library with no book list and an empty user ID; completion
                // arrives in doneLibraryCreated, which starts the reader.
                new CreateUserLibrary(this, this, "FreeUserLoginWithoutAccount", null, "").execute();
            }
        } else { // the login is already in the database
            startReader();
        }
    }

    @Override
    public void onEndNetworkOperation(NetworkAction action, NetworkAction.Code resultCode) {
        // On any failure the current login falls back to the free-user account before the error
        // dialog is shown and startReader runs.
        if (resultCode != NetworkAction.Code.OK) {
            UsersContract.setCurrentUserLogin("FreeUserLoginWithoutAccount");
        }
        switch (resultCode) {
            case OK:
                if (action.getOperationID().equals(GET_BOOKSHELF_ID)) {
                    String xml = action.getContentAsString();
                    // The XML response is parsed into EBook entries, and the library is built for
                    // the current login with the user ID the request carries; completion comes
                    // back through doneLibraryCreated.
                    ArrayList<EBook> bookshelfList = UtilsNetwork.parseBookShelf(xml);
                    String login = UsersContract.getCurrentUserLogin();
                    String userId = ((SingleGetRequest) action).getUserID();
                    new CreateUserLibrary(SplashScreen.this, SplashScreen.this, login, bookshelfList, userId).execute();
                }
                break;
            case ERROR:
            case NO_INTERNET_ESTABLISHED:
            case TIMEOUT:
                // This callback may run off the UI thread, so showDialog is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(ErrorMsgManager.ErrorType.INTERNET_CONNECTION.ordinal());
                    }
                });
                break;
            case CERTIFICATE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog(ErrorMsgManager.ErrorType.CANT_TRUST_CERTEFICATE.ordinal());
                    }
                });
                if (action.getOperationID().equals(GET_BOOKSHELF_ID_FOR_UPDATE_LOGIN)) {
                    mNeedToFinish = true;
                }
                break;

        }
        // On failure startReader runs while the dialog is showing; an OK result for any operation
        // ID other than GET_BOOKSHELF_ID neither builds a library nor starts the reader here.
        if (resultCode != NetworkAction.Code.OK) {
            startReader();
        }

    }

    @Override
    public void doneLibraryCreated() {
        startReader();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super.onKeyDown is never called: the back key gets false and every other key is reported
        // as consumed with true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Disable "back button"
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // consume all touch events
        return true;
    }

    // create both databases; migration starts once both are ready
    private void start(Intent intent) {
        // Both creations report back asynchronously through listener callbacks; since their order
        // is not fixed, each callback checks both flags.
        SQLiteLibrary.create(this, this);
        EBookReaderSQLiteBooksDatabase.create(this, this);
    }

    @Override
    public void onEndCreateSQLiteLibrary() {
        mSQLiteLibraryInit = true;
        // Whichever database finishes second triggers the migration.
        if (mMySQLiteBooksDatabaseInit && mSQLiteLibraryInit) {
            migrateFromXmlToDatabase();
        }
    }

    @Override
    public void onEndCreateMySQLiteBooksDatabase() {
        mMySQLiteBooksDatabaseInit = true;
        if (mMySQLiteBooksDatabaseInit && mSQLiteLibraryInit) {
            migrateFromXmlToDatabase();
        }
    }

    private void migrateFromXmlToDatabase() {
        // migrate library information from xml to database, depending on the stored flags
        SharedPreferences settings = getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        // On a fresh install both flags default to false; doneMigrateToDatabase sets both to true.
        boolean alreadyRun = settings.getBoolean("alreadyRun", false);
        boolean convertedXML = settings.getBoolean("convertXML", false);
        new MigrateLibraryToDatabase(getApplicationContext(), SplashScreen.this, alreadyRun, convertedXML).execute();
    }

    // handle the incoming intent data (import, download, account info) or open the bookshelf
    private void startReader() {
        // File copying and DownloadManager queries run on this worker thread; dialogs are posted
        // back to the UI thread through showErrorMsg.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Context appcontext = EBookReaderApplication.getInstance().getApplicationContext();
                Library.getInstance(appcontext).moveAppDirectory();
                Intent intent = getIntent();
                mData = intent.getData();
                String mime = intent.getType();
                String scheme = intent.getScheme();
                // A null scheme means a plain launch with no data, which goes to the bookshelf
                // branch.
                if (null != scheme) {
                    final IntentFilter filter = new IntentFilter();
                    filter.addAction(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FINISHED);
                    filter.addAction(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FAILED);
                    // Registered for every intent with a scheme, since the file, content and
                    // download paths all end in ImportService, whose result arrives in
                    // mImportReceiver.
                    registerReceiver(mImportReceiver, filter);
                    // Downloads/Books is the shared target for copied and downloaded books; a
                    // plain file at that path is deleted so forceMkdir can create the directory,
                    // and a failure there is only logged.
                    File dloadDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Books");
                    ELog.v(8454, "dload dir: %s", dloadDirectory.getAbsolutePath());
                    if (dloadDirectory.exists() && !dloadDirectory.isDirectory()) {
                        dloadDirectory.delete();
                    }
                    try {
                        FileUtils.forceMkdir(dloadDirectory);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // import
                    if (scheme.equalsIgnoreCase("file")) {
                        String path = mData.getPath();
                        // Paths inside the app's private data directory are refused with an error
                        // instead of being imported.
                        if (isInAppDataDirectory(path)) {
                            showErrorMsg(ErrorMsgManager.ErrorType.BOOK_WONT_OPEN);
                        } else {
                            ImportService.startImport(appcontext, path);
                        }
                    }

                    if (scheme.equalsIgnoreCase("content")) {
                        // A "downloads" URI carries a DownloadManager ID as its last segment;
                        // parseId returns -1 when there is no last segment, and only a successful
                        // download is imported, from its local filename.
                        if ("downloads".equals(mData.getAuthority())) {
                            final long id = ContentUris.parseId(mData);
                            if (id != -1) {
                                DownloadManager.Query query = new DownloadManager.Query();
                                query.setFilterById(id);
                                DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                Cursor c = manager.query(query);
                                if (c.moveToFirst()) {
                                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                        String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                                        ImportService.startImport(SplashScreen.this, localUri);
                                    }
                                }
                            }
                        } else {
                            try {
                                // Other providers give only a stream, so the content is copied
                                // into the Books directory and the copy's path is handed to
                                // ImportService.
                                InputStream input = getContentResolver().openInputStream(mData);
                                // Builds a flat file name from authority and path. For example,
                                // authority "media" and path "/ext/5" become "media__ext_5", with
                                // ".pdf" or ".epub" added only for the PDF and EPUB MIME types.
                                String local = mData.getAuthority() + "_" + mData.getPath().replace('/', '_');
                                if (null != mime) {
                                    if (mime.equals("application/pdf")) {
                                        local += ".pdf";
                                    } else if (mime.equals("application/epub+zip") || mime.equals("application/epub+xml")) {
                                        local += ".epub";
                                    }
                                }
                                File bookFile = new File(dloadDirectory, local);
                                // An earlier copy with the same flat name is replaced rather than
                                // appended to.
                                if (bookFile.exists()) {
                                    bookFile.delete();
                                }
                                bookFile.createNewFile();
                                OutputStream output = new FileOutputStream(bookFile);
                                IOUtils.copy(input, output);
                                output.flush();
                                output.close();
                                input.close();
                                ImportService.startImport(SplashScreen.this, bookFile.getAbsolutePath());
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                finish();
                            } catch (IOException e) {
                                e.printStackTrace();
                                finish();
                            }
                        }
                    }

                    // download
                    if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                        // The receiver is registered before the enqueue so the completion
                        // broadcast is not missed; the ID is saved with commit, which writes
                        // synchronously, so the receiver can find it.
                        final IntentFilter dlfilter = new IntentFilter();
                        dlfilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        registerReceiver(mDownloadReceiver, dlfilter);
                        DownloadManager dm = (DownloadManager) SplashScreen.this.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(mData);
                        // The file keeps the last segment of the URL path as its name, for example
                        // ".../files/book.epub" becomes "book.epub" under Downloads/Books.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS + "/Books", FilenameUtils.getName(mData.getPath()));
                        request.allowScanningByMediaScanner();
                        SharedPreferences settings = appcontext.getSharedPreferences("Already Run", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong(DM_ENQUEUE_ID, dm.enqueue(request));
                        editor.commit();
                    }

                    // receive account info
                    if (scheme.equalsIgnoreCase("ebs") || scheme.equalsIgnoreCase("ebooks")) {
                        // check if user opened intent from account of another user, e.g. a logged in
                        // user and a free user
                        String intentUserId = getUserIdFromIntentData(mData);
                        boolean showError;
                        // The link is accepted only when the user ID from its last segment appears
                        // in the account cookies and the current user is not free; otherwise the
                        // mismatch error is shown.
                        if (isUserIdFoundInCookies(intentUserId) && !UsersContract.isUserFree()) {
                            showError = false;
                        } else {
                            showError = true;
                        }

                        if (showError) {
                            showErrorMsg(ErrorMsgManager.ErrorType.ACCOUNT_MISMATCH);
                        } else {
                            // The same data URI is forwarded to BroadcastManager, and this screen
                            // closes.
                            Intent viewIntent = new Intent("android.intent.action.VIEW", mData, SplashScreen.this, BroadcastManager.class);
                            SplashScreen.this.startActivity(viewIntent);
                            finish();
                        }
                    }
                } else {
                    // set the flag for login
                    Bundle args = null;
                    // A signed-in user's bookshelf is asked to refresh its books from the account;
                    // a free user's bookshelf gets no arguments.
                    boolean isUserFree = UsersContract.isUserFree();
                    if (!isUserFree) {
                        args = new Bundle();
                        args.putBoolean("NEED_UPDATE_BOOKS_FROM_ACCOUNT", true);
                    }
                    BookShelfLauncher.start(SplashScreen.this, args);
                    finish();
                }
            }
        }).start();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparison, and the separator suffix
     * keeps siblings out: with data directory "/data/user/0/app", "/data/user/0/appx/b.epub" is
     * not inside. A null path returns false, while an IOException returns true so the file is
     * refused.
     */
    private boolean isInAppDataDirectory(String path) {
        if (null == path) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private boolean isUserIdFoundInCookies(String userId) {
        // Expired cookies are removed first so they cannot produce a match.
        CookieManager.getInstance().removeExpiredCookie();
        String authorizationURL = getResources().getString(R.string.url_account);
        String CookieData = CookieManager.getInstance().getCookie(authorizationURL);
        boolean cookieAvailable = (!TextUtils.isEmpty(CookieData));
        boolean extUserIdIsValid = !TextUtils.isEmpty(userId);
        // A substring match on the raw cookie string for the account URL; an empty cookie or an
        // empty ID gives false.
        return cookieAvailable && extUserIdIsValid && CookieData.contains(userId);
    }

    /**
     * Takes the text after the last dash of the last path segment: "account-abc-42" gives "42",
     * and a segment without dashes is returned whole. A null segment throws inside the try, so the
     * result stays "".
     */
    private String getUserIdFromIntentData(Uri data) {
        String result = "";
        try {
            String[] array = data.getLastPathSegment().split("-");
            // the user id is the part after the last dash
            result = array[array.length - 1];
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    /**
     * startReader calls this from its worker thread, so showDialog is posted to the UI thread.
     */
    private void showErrorMsg(final ErrorMsgManager.ErrorType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(type.ordinal());
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = ErrorMsgManager.createErrorDialog(this, id);
        result.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mNeedToFinish) {
                    Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        });
        return result;
    }

    /**
     * On success it opens the imported book by its ID and finishes. On failure, any reason other
     * than null, UNKNOWN or BOOK_CORRUPTED is shown as lack of space, and the rest as a book that
     * won't open, on the bookshelf.
     */
    private BroadcastReceiver mImportReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (null != data) {
                String action = data.getAction();
                if (action.equals(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FINISHED)) {
                    long bookId = data.getLongExtra(ImportService.IntentData.BOOK_ID, ENQUEUE_NONE);
                    Library.getInstance(context).readBook(String.valueOf(bookId), SplashScreen.this);
                    finish();
                } else if (action.equals(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FAILED)) {
                    ImportService.ErrorReason reason = (ImportService.ErrorReason) data.getSerializableExtra(ImportService.IntentData.ERROR_REASON);
                    ErrorMsgManager.ErrorType error;
                    if (null != reason && reason != ImportService.ErrorReason.UNKNOWN && reason != ImportService.ErrorReason.BOOK_CORRUPTED) {
                        error = ErrorMsgManager.ErrorType.NO_SPACE_ON_DEVICE;
                    } else {
                        error = ErrorMsgManager.ErrorType.BOOK_WONT_OPEN;
                    }
                    BookShelfLauncher.startAndShowError(context, error);
                    finish();
                }
            }
        }
    };

    /**
     * Reacts to any download-complete broadcast by checking the ID saved in the preferences rather
     * than the broadcast's own ID; the saved ID is removed first, so a later broadcast cannot
     * import the same download twice.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                SharedPreferences settings = EBookReaderApplication.getAppContext().getSharedPreferences("Already Run",
                        0);
                long enqueue = settings.getLong(DM_ENQUEUE_ID, ENQUEUE_NONE);
                if (enqueue != ENQUEUE_NONE) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove(DM_ENQUEUE_ID).commit();
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    Cursor c = manager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            ImportService.startImport(SplashScreen.this, uri);
                        }
                    }
                }
            }
        }
    };

}
