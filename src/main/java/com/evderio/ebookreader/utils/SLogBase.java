/*
 * Shared logger instances plus static helpers that write to Firebase Crashlytics. Every
 * Crashlytics call is wrapped in a try that drops any Throwable, so logging can never throw into
 * the caller. Instance methods at each level build a "|tag| " prefixed string and pass it to
 * verbose, then to logMessage and finally to logToCrashlytics. At that last step the level is no
 * longer used.
 */
package com.evderio.ebookreader.utils;

import static com.evderio.ebookreader.utils.SLogLvl.DEBUG;
import static com.evderio.ebookreader.utils.SLogLvl.VERBOSE;

import android.graphics.Rect;
import android.view.View;

import com.evderio.ebookreader.utils.rx.OperatorCLog;
import com.evderio.ebookreader.utils.rx.OperatorLog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;

public class SLogBase {

    /**
     * Most loggers name rootLog as their parent; generalLog and notificationsLog pass null
     * instead.
     */
    public static final SLog rootLog            =  new SLog("#", null, SLogLvl.VERBOSE);
    public static final SLog rxLog              =  new SLog("rx", rootLog, SLogLvl.VERBOSE);
    public static final SLog cloudMessagingLog  =  new SLog("cloud_messaging", rootLog, SLogLvl.VERBOSE);
    public static final SLog storeLog           =  new SLog("store", rootLog, SLogLvl.VERBOSE);
    public static final SLog generalLog         =  new SLog("%", null, SLogLvl.VERBOSE);
    public static final SLog notificationsLog   =  new SLog("notificationslog", null, SLogLvl.VERBOSE);
    public static final SLog downloadLog        =  new SLog("download", rootLog, SLogLvl.VERBOSE);
    public static final SLog adsLog             =  new SLog("ads", rootLog, SLogLvl.VERBOSE);
    public static final SLog purchasesLog       =  new SLog("purchases", rootLog, SLogLvl.VERBOSE);
    public static final SLog migrationsLog      =  new SLog("migrations", rootLog, SLogLvl.VERBOSE);

    /*
     * Other names callers use for the loggers above.
     */
    public static final SLog DEFAULT            =  rootLog;
    /**
     * The alias fields refer to the same objects as rootLog and adsLog; they are not separate
     * loggers.
     */
    public static final SLog instance           =  rootLog;
    public static final SLog LOG                =  rootLog;
    public static final SLog ADS_CONSENT        =  adsLog;

    /**
     * Returns a Throwable without throwing it, so the current call stack can be passed to the
     * throwable logging methods.
     */
    public static Throwable stackTrace() {
        return new Throwable("Stack trace");
    }


    protected String getTag() {
        return "";
    }



    /**
     * generalLog is always added at the end of the given loggers before they are combined.
     */
    public static SLog combineLoggers(SLog... loggers) {
        List<SLog> list = new ArrayList<>(Arrays.asList(loggers));
        list.add(generalLog);
        return combineLogs(list);
    }

    /**
     * Builds one tag by joining each logger's getTag value with spaces, and returns a new logger
     * whose parent is rootLog.
     */
    public static SLog combineLogs(Iterable<SLog> loggers) {

        String tag = UtilsString.join(loggers, SLogBase::getTag, " ");
        return new SLog(tag, rootLog);
    }



    /**
     * Logs nothing for null; logNonNullText below behaves the same way.
     */
    public static void logIfNotNull(String message) {
        if (message != null) {
            logToCrashlytics(message);
        }
    }

    public static void log(String message) {
        logToCrashlytics(message);
    }

    public static void log(String tag, String message) {
        logToCrashlytics(tag + ": " + message);
    }

    /**
     * Errors from Crashlytics, including those from getInstance, are ignored so a failed key
     * update never reaches the caller.
     */
    public static void setCrashlyticsKey(final String key, final String value) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        } catch (Throwable ignored) {
        }
    }

    public static void logNonNullText(final String text) {
        if (text != null) {
            logToCrashlytics(text);
        }
    }

    /**
     * All static and instance logging ends here, and any failure inside Crashlytics is silently
     * dropped.
     */
    private static void logToCrashlytics(final String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Writes the stack trace as text to the Crashlytics log; recordException below reports the
     * throwable itself instead.
     */
    public static void logException(final Throwable t) {
        logToCrashlytics(UtilsString.stackTraceToString(t));
    }

    public static void recordException(final Throwable t) {
        try {
            FirebaseCrashlytics.getInstance().recordException(t);
        } catch (Throwable ignored) {
        }
    }

    public static void setCrashlyticsLong(final String key, final long x) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, x);
        } catch (Throwable ignored) {
        }
    }

    public static void setLong(final String key, final long x) {
        setCrashlyticsLong(key, x);
    }

    /**
     * A null value is stored as the empty string.
     */
    public static void setString(final String key, final String value) {
        setCrashlyticsKey(key, value == null ? "" : value);
    }

    /**
     * A null id clears the user.
     */
    public static void setUserId(final String id) {
        try {
            FirebaseCrashlytics.getInstance().setUserId(id == null ? "" : id);
        } catch (Throwable ignored) {
        }
    }

    public static void setUserEmail(final String email) {
        setString("user-email", email);
    }

    public static void setUserName(final String name) {
        setString("user-name", name);
    }

    public static void reportException(final Throwable t) {
        recordException(t);
    }

    /**
     * Only the left and top values are included; the rectangle's width and height are not.
     */
    public static String describeRect(Rect r) {
        return UtilsString.format("(%5d, %5d)", r.left, r.top);
    }

    public static String describeMeasuredSize(View v) {
        return UtilsString.format("(%5d, %5d)", v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    public static String describeSize(View v) {
        return UtilsString.format("(%5d, %5d)", v.getWidth(), v.getHeight());
    }






    /**
     * Every level method in SLog and below passes through here, so this is the one place where
     * output is written.
     */
    public void verbose(String message) {
        logMessage(VERBOSE, message);

    }

    public void verboseFormat(String messageFormat, Object... args) {
        logFormatMessage(VERBOSE, messageFormat, args);
    }

    public <T> Observable.Operator<T, T> verboseOperator(String messageFormat) {
        return operatorLog(VERBOSE, messageFormat);
    }

    public void debug(String message) {
        logMessage(DEBUG, message);
    }

    public void info(String message) {
        logLevel(SLogLvl.INFO, message);
    }

    public void debugFormat(String messageFormat, Object... args) {
        logFormatMessage(DEBUG, messageFormat, args);
    }

    public void debugThrowable(Throwable t, String message) {
        logExceptionMessage(DEBUG, t, message);
    }

    /**
     * The level affects only the one-letter prefix, for example "|w| low space" for WARN.
     */
    public void logLevel(SLogLvl level, String message) {
        verbose(UtilsString.format("|%s| %s", level.tag, message));
    }

    public void logFormat(SLogLvl level, String messageFormat, Object... args) {
        verbose(UtilsString.format("|%s| ", level.tag) + UtilsString.format(messageFormat, args));
    }

    public void logFormatted(SLogLvl level, String messageFormat, Object... args) {
        verbose(UtilsString.format("|%s| ", level.tag) + UtilsString.format(messageFormat, args));
    }

    public void logThrowable(SLogLvl level, Throwable t) {
        verbose(UtilsString.format("|%s| ", level.tag) + UtilsString.stackTraceToString(t));
    }

    /**
     * The message line ends with a newline, so the stack trace starts on its own line.
     */
    public void logThrowableMessage(SLogLvl level, Throwable t, String message) {
        verbose(UtilsString.format("|%s| %s\n", level.tag, message) + UtilsString.stackTraceToString(t));
    }

    public void logThrowableFormat(SLogLvl level, Throwable t, String messageFormat, Object... args) {
        verbose(UtilsString.format("|%s| ", level.tag) + UtilsString.format(messageFormat, args) + "\n" + UtilsString.stackTraceToString(t));
    }

    /**
     * The level argument is not used; the message goes to Crashlytics as it is, without any
     * prefix.
     */
    public void logMessage(SLogLvl level, String message) {
        logToCrashlytics(message);
    }

    public void logFormatMessage(SLogLvl level, String format, Object... args) {
        logToCrashlytics(UtilsString.format(format, args));
    }

    public void logExceptionMessage(SLogLvl level, Throwable t, String message) {
        logToCrashlytics(message + "\n" + UtilsString.stackTraceToString(t));
    }

    /**
     * Uses each item's toString and a message formatted now; operatorLog below passes its format
     * string to OperatorLog unformatted.
     */
    public <T> Observable.Operator<T, T> cLogOperator(SLogLvl level, String messageFormat, Object... args) {
        return new OperatorCLog<>(level, this,  Object::toString, UtilsString.format(messageFormat, args));
    }

    public <T> Observable.Operator<T, T> operatorLog(SLogLvl level, String messageFormat) {
        return new OperatorLog<>(level, this, o -> o.toString(), messageFormat);
    }

}
