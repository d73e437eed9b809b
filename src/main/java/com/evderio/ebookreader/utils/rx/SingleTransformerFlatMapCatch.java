package com.evderio.ebookreader.utils.rx;

import rx.Single;

/**
 * Transformer used in {@link Single#compose(Single.Transformer)} to transform items emitted by
 * a <b>{@code Single}</b> to the {@code Single<T>} mapped by the transformation function
 * specified.
 */
public class SingleTransformerFlatMapCatch<T, R> implements Single.Transformer<T, R> {
    private FuncThrowable1<? super T, ? extends Single<? extends R>> function;

    public SingleTransformerFlatMapCatch(FuncThrowable1<? super T, ? extends Single<? extends R>> function) {
        this.function = function;
    }

    /**
     * Anything the function throws, checked or not, is caught and passed to Single.error(e), so it
     * never escapes this method.
     */
    private Single<R> applyFlatMapCatch(Object o) {
        try {
            //noinspection unchecked wildcard is given in method definition
            return (Single<R>) function.call((T) o);
        } catch (Throwable e) {
            return Single.error(e);
        }
    }

    @Override
    public Single<R> call(Single<T> stSingle) {
        return stSingle.flatMap(this::applyFlatMapCatch);
    }
}
