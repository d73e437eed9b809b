/*
 * Passes notifications through unchanged and logs each one with the tag at a fixed level through
 * logFormatMessage. Items are rendered by messageFunc. Errors are rendered by a static
 * errorFormatter, which every instance and OperatorCLog share and which setErrorFormatter
 * replaces. Once the child has unsubscribed, notifications are still logged but are no longer
 * forwarded.
 */
package com.evderio.ebookreader.utils.rx;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.SLogLvl;
import com.evderio.ebookreader.utils.UtilsString;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * class used to get all notifications fired on certain Observable without modification
 * notifications will be logged through {@link SLogBase} while being passed forward
 */
public class OperatorLog<T> implements Observable.Operator<T, T> {
    private SLogLvl level;
    private SLogBase logger;
    private String tag;
    private Func1<T, String> messageFunc;

    public OperatorLog(SLogLvl level, SLogBase logger,
                       Func1<T, String> messageFunc,
                       String tag) {
        this.level = level;
        this.logger = logger;
        this.messageFunc = messageFunc;
        this.tag = tag;
    }
    //region ErrorFormatter
    private static Func1<Throwable, String> DEFAULT_ERROR_FORMATTER = OperatorLog::formatError;

    /**
     * Static and mutable: a formatter set later applies to every operator, including those already
     * subscribed, from their next error on.
     */
    static Func1<Throwable, String> errorFormatter = DEFAULT_ERROR_FORMATTER;

    private static String formatError(Throwable e)
    {
        return UtilsString.format("(%s): %s", e.getClass().getSimpleName(), e.getMessage());
    }

    public static void setErrorFormatter(@NonNull Func1<Throwable, String> errorFormatter)
    {
        OperatorLog.errorFormatter = errorFormatter;
    }
    //endregion

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> child) {
        // Sharing child's subscription list ties this subscriber's unsubscription to the
        // downstream subscriber.
        return new Subscriber<T>(child) {
            @Override
            public void onCompleted() {
                logger.logFormatMessage(level, "%s [cmpl]", tag);
                if (!child.isUnsubscribed()) child.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                logger.logFormatMessage(level, "%s [errr: %s]", tag, errorFormatter.call(e));
                if (!child.isUnsubscribed()) child.onError(e);
            }

            @Override
            public void onNext(T t) {
                // messageFunc runs before the subscription check, so it is called even for items
                // that are not forwarded.
                logger.logFormatMessage(level, "%s [next: %s]", tag, messageFunc.call(t));
                if (!child.isUnsubscribed()) child.onNext(t);
            }
        };
    }
}
