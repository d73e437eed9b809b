/*
 * Defines the app's named log channels as static SLog instances, each built from a name and an
 * existing SLog. Alias fields point at the same instances so that callers can use other names for
 * one channel.
 */
package com.evderio.ebookreader.logging;

import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;

public class Logs
{
    public static final SLog adsLog;
    public static final SLog authLog;
    public static final SLog bookshelfLog;
    public static final SLog collectionsLog;
    public static final SLog failedLog;
    public static final SLog getBooksLog;
    public static final SLog launchLog;
    public static final SLog migrationLog;
    public static final SLog storeLog;
    public static final SLog suggestionsLog;

    /*
     * Other names callers use for these channels.
     */
    public static final SLog account;
    public static final SLog app;
    public static final SLog appLog;
    public static final SLog bookLog;
    public static final SLog importer;
    public static final SLog getBooks;
    public static final SLog log;
    public static final SLog logger;
    public static final SLog migration;
    public static final SLog generalLog = SLogBase.generalLog;
    public static final SLog main = SLogBase.rootLog;
    
    static {
        // Creation order matters: migrationLog, suggestionsLog and failedLog are given launchLog,
        // bookshelfLog and getBooksLog, which must already be assigned or they would pass null.
        launchLog = new SLog("launch", SLogBase.rootLog);
        authLog = new SLog("auth", SLogBase.rootLog);
        migrationLog = new SLog("migration", Logs.launchLog);
        bookshelfLog = new SLog("bookshelf", SLogBase.rootLog);
        suggestionsLog = new SLog("suggestions", Logs.bookshelfLog);
        collectionsLog = new SLog("collections", SLogBase.rootLog);
        getBooksLog = new SLog("getbooks", SLogBase.rootLog);
        failedLog = new SLog("failed", Logs.getBooksLog);
        storeLog = new SLog("store", SLogBase.rootLog);
        adsLog = new SLog("ads", SLogBase.rootLog);

        // Aliases are set only after the channels exist; app, appLog and launchLog, for example,
        // are one object, so writing through any of them goes to the same channel.
        account = authLog;
        app = launchLog;
        appLog = launchLog;
        migration = migrationLog;
        logger = migrationLog;
        bookLog = getBooksLog;
        importer = getBooksLog;
        getBooks = getBooksLog;
        log = SLogBase.rootLog;
    }
}
