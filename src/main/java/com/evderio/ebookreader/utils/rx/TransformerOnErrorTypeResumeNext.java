package com.evderio.ebookreader.utils.rx;

import rx.Observable;
import rx.functions.Func1;

/**
 * Transformer used in {@link Observable#compose(rx.Observable.Transformer)} to catch
 * error only of strictly defined type or it's subclasses.
 */
public class TransformerOnErrorTypeResumeNext<T, E extends Throwable> implements Observable.Transformer<T, T> {
    private Class<? extends E> errorType;
    private Func1<? super E, Observable<? extends T>> resumeFunction;

    public TransformerOnErrorTypeResumeNext(Class<? extends E> errorType,
                                            Func1<? super E, Observable<? extends T>> resumeFunction) {
        this.errorType = errorType;
        this.resumeFunction = resumeFunction;
    }

    private Observable<T> resumeOnError(Throwable throwable) {
        // Matches the given type or any subclass; for example, IOException also matches
        // FileNotFoundException. Any other error is passed to Observable.error unchanged.
        if (errorType.isAssignableFrom(throwable.getClass())) {
            return (Observable<T>) resumeFunction.call(errorType.cast(throwable));
        }
        return Observable.error(throwable);
    }

    @Override
    public Observable<T> call(Observable<T> stObservable) {
        return stObservable.onErrorResumeNext(this::resumeOnError);
    }
}
