package com.evderio.ebookreader.utils.rx;

import rx.functions.Function;

/** Just like any other RxJava's {@code FuncN}, but allowing of throwing {@link Throwable}s*/
public interface FuncThrowable1<T, R> extends Function {
    /**
     * May throw any Throwable, including checked ones, so callers must catch Throwable.
     */
    R call(T param) throws Throwable;
}
