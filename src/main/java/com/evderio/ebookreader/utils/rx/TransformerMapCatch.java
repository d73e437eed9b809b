package com.evderio.ebookreader.utils.rx;

import rx.Observable;

/**
 * Transformer used in {@link Observable#compose(Observable.Transformer)} to transform items emitted by
 * a <b>{@link rx.Observable}</b> to the items emitted by another {@code Observable} mapped by
 * the transformation function specified.
 */
public class TransformerMapCatch<T, R> implements Observable.Transformer<T, R> {
    private final FuncThrowable1<? super T, ? extends R> function;

    /**
     * The function is stored as given and applied to every item through applyMapCatch.
     */
    public TransformerMapCatch(FuncThrowable1<? super T, ? extends R> function) {
        this.function = function;
    }

    /**
     * The function's result goes to Observable.just. Any Throwable it throws goes to Observable.error, so
     * nothing escapes this method.
     */
    private Observable<R> applyMapCatch(Object o) {
        try {
            return Observable.just( function.call((T) o) );
        } catch (Throwable e) {
            return Observable.error(e);
        }
    }

    @Override
    public Observable<R> call(Observable<T> stObservable) {
        return stObservable.flatMap(this::applyMapCatch);
    }
}
