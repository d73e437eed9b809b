/*
 * Logger API in the style of Android Log, with one method group per level and many aliases that
 * forward to those groups. Each level method formats its message with a one-letter level prefix
 * such as "|e| " and passes it to SLogBase.verbose, which writes it to the Crashlytics log. The
 * level shows only in that prefix, and the error methods that take a throwable also send the stack
 * trace on its own through logException.
 */
package com.evderio.ebookreader.utils;

import static com.evderio.ebookreader.utils.SLogLvl.ERROR;
import static com.evderio.ebookreader.utils.SLogLvl.INFO;
import static com.evderio.ebookreader.utils.SLogLvl.WARN;

import rx.Observable;

/**
 * A logger with API similar as Android Log.
 * Addition of throwable or throwable with message is done by naming method 'xThrowable'.
 */
public final class SLog extends SLogBase {

    /**
     * Both constructors have empty bodies; the shared loggers are created in SLogBase.
     */
    public SLog(String tag, SLog parent) {

    }

    public SLog(String tag, SLog parent, SLogLvl level) {

    }

    /**
     * For example, error("disk full") writes "|e| disk full" to the Crashlytics log.
     */
    public void error(String message) {
        logLevel(ERROR, message);
    }

    public void errorFormat(String messageFormat, Object... args) {
        logFormatted(ERROR, messageFormat, args);
    }

    /**
     * The stack trace is written twice: once with the level prefix, and again by logException
     * without it.
     */
    public void errorThrowable(Throwable t) {
        logThrowable(ERROR, t);
        SLogBase.logException(t);
    }

    public void errorThrowableMessage(Throwable t, String message) {
        logThrowableMessage(ERROR, t, message);
        SLogBase.logException(t);
    }

    public void info(String message) {
        logLevel(INFO, message);
    }

    /**
     * Goes through logFormat, while infoFormatted goes through logFormatted; both build the same
     * "|i| " plus the formatted text.
     */
    public void infoFormat(String messageFormat, Object... args) {
        logFormat(INFO, messageFormat, args);
    }

    public void infoFormatted(String messageFormat, Object... args) {
        logFormatted(INFO, messageFormat, args);
    }

    public void infoThrowable(Throwable t) {
        logThrowable(INFO, t);
    }

    public void infoThrowableMessage(Throwable t, String message) {
        logThrowableMessage(INFO, t, message);
    }

    public void infoThrowableFormat(Throwable t, String messageFormat, Object... args) {
        logThrowableFormat(INFO, t, messageFormat, args);
    }

    public void warn(String message) {
        logLevel(WARN, message);
    }

    public void warnFormat(String messageFormat, Object... args) {
        logFormat(WARN, messageFormat, args);
    }

    public void warnFormatted(String messageFormat, Object... args) {
        logFormatted(WARN, messageFormat, args);
    }

    public void warnThrowable(Throwable t) {
        logThrowable(WARN, t);
    }

    public void warnThrowableMessage(Throwable t, String message) {
        logThrowableMessage(WARN, t, message);
    }

    public void warnThrowableFormat(Throwable t, String messageFormat, Object... args) {
        logThrowableFormat(WARN, t, messageFormat, args);
    }

    /**
     * The message is formatted once, when the operator is created, and not for each item that
     * passes through it.
     */
    public <T> Observable.Operator<T, T> warnOperator(String messageFormat, Object... args) {
        return cLogOperator(WARN, messageFormat, args);
    }

    /*
     * Other names callers use. Each hands over to one of the level methods above.
     */

    public void error(Throwable t) {
        // Java overload rules choose error(String) for a plain string and this version for a
        // Throwable, so both names can be used side by side.
        errorThrowable(t);
    }

    public void error(Throwable t, String message) {
        errorThrowableMessage(t, message);
    }

    /**
     * Formats the message first and then logs it as an error message with the throwable's stack
     * trace.
     */
    public void errorFormat(Throwable t, String messageFormat, Object... args) {
        errorThrowableMessage(t, UtilsString.format(messageFormat, args));
    }

    public void errorMessage(Throwable t, String message) {
        errorThrowableMessage(t, message);
    }

    public void exception(Throwable t) {
        errorThrowable(t);
    }

    public void printError(Throwable t) {
        errorThrowable(t);
    }

    public void logThrowable(Throwable t) {
        errorThrowable(t);
    }

    public void logThrowableMessage(Throwable t, String message) {
        errorThrowableMessage(t, message);
    }

    public void logError(Throwable t, String message) {
        errorThrowableMessage(t, message);
    }

    public void logException(Throwable t, String message) {
        errorThrowableMessage(t, message);
    }

    public void logStartupError(Throwable t, String message) {
        errorThrowableMessage(t, message);
    }

    public void logFailure(Throwable t) {
        errorThrowable(t);
    }

    public void logFailure(Throwable t, String messageFormat, Object... args) {
        errorThrowableMessage(t, UtilsString.format(messageFormat, args));
    }

    /**
     * A call with only a message string resolves to the non-varargs info(String), so "%" signs in
     * that text are not treated as format codes.
     */
    public void info(String messageFormat, Object... args) {
        infoFormat(messageFormat, args);
    }

    public void infof(String messageFormat, Object... args) {
        infoFormat(messageFormat, args);
    }

    public void warn(String messageFormat, Object... args) {
        warnFormat(messageFormat, args);
    }

    public void warn(Throwable t) {
        warnThrowable(t);
    }

    public void warn(Throwable t, String message) {
        warnThrowableMessage(t, message);
    }

    public void warning(Throwable t, String message) {
        warnThrowableMessage(t, message);
    }

    public void logWarning(Throwable t, String message) {
        warnThrowableMessage(t, message);
    }

    public void logWarningFormat(String messageFormat, Object... args) {
        warnFormat(messageFormat, args);
    }

    public void warnException(Throwable t, String messageFormat, Object... args) {
        warnThrowableFormat(t, messageFormat, args);
    }

    public void debug(String messageFormat, Object... args) {
        debugFormat(messageFormat, args);
    }

    public void debugf(String messageFormat, Object... args) {
        debugFormat(messageFormat, args);
    }

    /**
     * A call with exactly two strings resolves to the static SLogBase.log(tag, message), not to
     * this method, and writes "tag: message" without any formatting.
     */
    public void log(String messageFormat, Object... args) {
        debugFormat(messageFormat, args);
    }

    public void logf(String messageFormat, Object... args) {
        debugFormat(messageFormat, args);
    }

    public void logFormat(String messageFormat, Object... args) {
        debugFormat(messageFormat, args);
    }

    /**
     * Logs at DEBUG, so the prefix is "|d| " and not the error prefix used by the other throwable
     * aliases.
     */
    public void traceFormat(Throwable t, String messageFormat, Object... args) {
        logThrowableFormat(SLogLvl.DEBUG, t, messageFormat, args);
    }



}
