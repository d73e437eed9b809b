package com.evderio.ebookreader.utils.rx;

import rx.Observable;

/**
 * Transformer used in {@link Observable#compose(Observable.Transformer)} to transform items emitted by
 * a <b>{@link rx.Observable}</b> to the items emitted by another {@code Observable} mapped by
 * the transformation function specified.
 */
public class TransformerFlatMapCatch<T, R> implements Observable.Transformer<T, R> {
    private final FuncThrowable1<? super T, ? extends Observable<? extends R>> function;

    /**
     * The function is stored as given and applied to every item through applyFlatMapCatch.
     */
    public TransformerFlatMapCatch(FuncThrowable1<? super T, ? extends Observable<? extends R>> function) {
        this.function = function;
    }

    /**
     * The cast to Observable<R> is unchecked and relies on the wildcard bound. Any Throwable from
     * the function is passed to Observable.error rather than thrown.
     */
    private Observable<R> applyFlatMapCatch(Object o) {
        try {
            return (Observable<R>) function.call((T) o);
        } catch (Throwable e) {
            return Observable.error(e);
        }
    }

    @Override
    public Observable<R> call(Observable<T> stObservable) {
        return stObservable.flatMap(this::applyFlatMapCatch);
    }
}
