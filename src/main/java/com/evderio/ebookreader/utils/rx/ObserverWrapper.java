/*
 * Observer that logs each notification at debug level, prefixed with its tag, and then hands it to
 * the delegate.
 */
package com.evderio.ebookreader.utils.rx;

import com.evderio.ebookreader.utils.SLogBase;

import rx.Observer;

public class ObserverWrapper<T> implements Observer<T> {
    private String tag;

    private Observer<T> delegate;

    @Override
    public void onCompleted() {
        SLogBase.generalLog.debug(tag + ": Observer.onCompleted()");
        delegate.onCompleted();
    }

    @Override
    public void onError(Throwable e) {
        SLogBase.generalLog.debug(tag + ": Observer.onError(" + e.getClass().getCanonicalName() + ')');
        delegate.onError(e);
    }

    @Override
    public void onNext(T t) {
        // The log message is built before delegation, so the delegate gets the item only if that
        // succeeds.
        SLogBase.generalLog.debug(tag + ": Observer.onNext(" + t.toString() + ')');
        delegate.onNext(t);
    }
}
