package com.evderio.ebookreader.utils.rx;

import rx.Single;

/**
 * Transformer used in {@link Single#compose(Single.Transformer)} to transform items emitted by
 * a <b>{@link Single}</b> to the items emitted by another {@code Single} mapped by
 * the transformation function specified.
 */
public class SingleTransformerMapCatch<T, R> implements Single.Transformer<T, R> {
    private FuncThrowable1<? super T, ? extends R> function;

    public SingleTransformerMapCatch(FuncThrowable1<? super T, ? extends R> function) {
        this.function = function;
    }

    /**
     * The function's result goes to Single.just. Any Throwable it throws goes to Single.error instead, so
     * nothing escapes this method.
     */
    private Single<R> applyMapCatch(Object o) {
        try {
            return Single.just( function.call((T) o) );
        } catch (Throwable e) {
            return Single.error(e);
        }
    }

    @Override
    public Single<R> call(Single<T> stSingle) {
        return stSingle.flatMap(this::applyMapCatch);
    }
}
