/*
 * Creates the app's single EbookDatabaseHelper and runs launch setup. openDatabase registers every
 * access object in the shared array with a new "local" AccessObjectsManager and hands that manager
 * to getOrCreateDatabase. getOrCreateDatabase builds the helper only on its first call and reuses
 * it afterwards, ignoring later managers and file names. Every call, whether it builds or reuses
 * the helper, then runs the launch actions: preference init, directory creation and a one-time
 * import of the default books.
 */
package com.evderio.ebookreader;

import android.annotation.SuppressLint;
import android.content.Context;

import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComCacheAccessObject;
import com.evderio.ebookreader.clouds.ebookscom.db.accessobjects.BooksToDownloadAccessObject;
import com.evderio.ebookreader.db.EbookDatabaseHelper;
import com.evderio.ebookreader.db.accessobjects.AccountsAccessObject;
import com.evderio.ebookreader.db.accessobjects.AnnotationsAccessObject;
import com.evderio.ebookreader.db.accessobjects.BackActionsAccessObject;
import com.evderio.ebookreader.db.accessobjects.BooksAccessObject;
import com.evderio.ebookreader.db.accessobjects.BookshelfBooksAccessObject;
import com.evderio.ebookreader.db.accessobjects.CollectionsAccessObject;
import com.evderio.ebookreader.db.accessobjects.CollectionsForBooksAccessObject;
import com.evderio.ebookreader.db.accessobjects.DownloadsAccessObject;
import com.evderio.ebookreader.db.accessobjects.ReadingStatesAccessObject;
import com.evderio.ebookreader.db.accessobjects.RecentBookAccessObject;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.startup.EbookLibrary;
import com.evderio.ebookreader.sync.db.SyncAnnotationsAccessObject;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.cpao.AccessObjectsManager;
import com.evderio.ebookreader.utils.cpao.DatabaseContentProviderAccessObject;

public class DatabaseFactory {

    /**
     * Registered with the manager in this array order by openDatabase.
     */
    public static DatabaseContentProviderAccessObject[] accessObjects = {
            new AccountsAccessObject(),
            new CollectionsAccessObject(),
            new BooksAccessObject(),
            new ReadingStatesAccessObject(),
            new AnnotationsAccessObject(),
            new BackActionsAccessObject(),
            new CollectionsForBooksAccessObject(),
            new EbooksComCacheAccessObject(),
            new DownloadsAccessObject(),
            new BooksToDownloadAccessObject(),
            new SyncAnnotationsAccessObject(),
            new BookshelfBooksAccessObject(),
            new RecentBookAccessObject()
    };
    /**
     * The StaticFieldLeak lint check is suppressed for this process-wide helper.
     */
    @SuppressLint ("StaticFieldLeak")
    private static EbookDatabaseHelper database;

    public static EbookDatabaseHelper getOrCreateDatabase(Context context, final AccessObjectsManager accessObjectsManager,
                                                          final String databaseFile) {
        // Only the first call's context, manager and file name are used to build the helper.
        if (database == null) {
            database = new EbookDatabaseHelper(context, accessObjectsManager, databaseFile);
        }
        // Runs on every call, not just when the helper is created; the deployment flag keeps the
        // import from repeating.
        runLaunchActions(context, database);
        return database;
    }

    public static EbookDatabaseHelper openDatabase(Context context, final String databaseFileAbsolute) {
        final AccessObjectsManager accessObjectsManager = new AccessObjectsManager("local");

        for (DatabaseContentProviderAccessObject accessObject : accessObjects) {
            accessObjectsManager.registerDatabaseObject(accessObject);
        }
        return getOrCreateDatabase(context, accessObjectsManager, databaseFileAbsolute);
    }

    private static void runLaunchActions(Context context, EbookDatabaseHelper database) {
        SLogBase log = Logs.main;
        // Preferences are initialised first because the deployment flag below is read from them.
        EbookReaderPrefs.init(context, false);
        EbookReaderPaths.createDirectories(context);
        log.info("Executing launch actions. processDefaultBooks() "
                + "isDefaultBooksDeployed: " + EbookReaderPrefs.General.isDefaultBooksDeployed());
        // The flag is set only after importLibrary returns, so an exception during the import
        // leaves it unset and the import runs again on the next call.
        if (!EbookReaderPrefs.General.isDefaultBooksDeployed()) {
            log.info("Deploying default books");
            EbookLibrary.importLibrary(context, database.getWritableDatabase());
            EbookReaderPrefs.General.setDefaultBooksDeployed();
        }
    }
}
