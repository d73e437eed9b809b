/*
 * Logs each onNext, onCompleted and onError with the tag at a fixed level, then forwards it to the
 * downstream subscriber only if that subscriber is still subscribed. Items are formatted by
 * messageFunc. Errors are formatted by OperatorLog's shared static errorFormatter.
 */
package com.evderio.ebookreader.utils.rx;

import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.SLogLvl;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/*
 * Logs every notification passing through; errors logged at ERROR level or above are also reported via SLogBase
 */
public class OperatorCLog<T> implements Observable.Operator<T, T> {
    private SLogLvl level;
    private SLogBase logger;
    private String tag;
    private Func1<T, String> messageFunc;

    public OperatorCLog(SLogLvl level, SLogBase logger,
                        Func1<T, String> messageFunc,
                        String tag) {
        this.level = level;
        this.logger = logger;
        this.messageFunc = messageFunc;
        this.tag = tag;
    }

    @Override
    public Subscriber<? super T> call(final Subscriber<? super T> child) {
        // Passing child to the constructor shares its subscription list, so unsubscribing
        // downstream also unsubscribes this subscriber.
        return new Subscriber<T>(child) {
            @Override
            public void onCompleted() {
                logger.logFormat(level, "%s [cmpl]", tag);
                if (!child.isUnsubscribed()) child.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                logger.logFormat(level, "%s [errr: %s]", tag, OperatorLog.errorFormatter.call(e));
                if (!child.isUnsubscribed())
                {
                    child.onError(e);
                    // The exception is reported only after the child's onError returns, and only
                    // at ERROR priority or higher; an unsubscribed child causes neither call.
                    if (level.priority >= SLogLvl.ERROR.priority) SLogBase.logException(e);
                }
            }

            @Override
            public void onNext(T t) {
                logger.logFormat(level, "%s [next: %s]", tag, messageFunc.call(t));
                if (!child.isUnsubscribed()) child.onNext(t);
            }
        };
    }
}
