package com.evderio.ebookreader.utils.rx;

import androidx.annotation.NonNull;

import rx.Observable;
import rx.functions.Func1;

/**
 * Common methods for working with RxJava Observables
 */
public final class UtilsRx {
    private UtilsRx() {
    }

    // region Common
    public static <R> Observable<R> defer(FuncThrowable0<Observable<R>> callableFunction) {
        // callableFunction is not called here; it runs only inside the lambda given to
        // Observable.defer.
        return Observable.defer(() -> callSafely(callableFunction));
    }

    /**
     * Any Throwable from the function is passed to Observable.error instead of being thrown.
     */
    private static Observable callSafely(FuncThrowable0 callableFunction) {
        try {
            return (Observable) callableFunction.call();
        } catch (Throwable e) {
            return Observable.error(e);
        }
    }

    // endregion

    // region Transformers
    @SuppressWarnings("WeakerAccess")
    public static <T, R> Observable.Transformer<T, R> mapCatch(FuncThrowable1<? super T, ? extends R> mapFunction) {
        return new TransformerMapCatch<>(mapFunction);
    }

    @SuppressWarnings("WeakerAccess")
    public static <T, R> Observable.Transformer<T, R> flatMapCatch(FuncThrowable1<? super T, ? extends Observable<? extends R>> flatmapFunction) {
        return new TransformerFlatMapCatch<>(flatmapFunction);
    }

    // endregion

    // region Errors

    /**
     * Set formatter for errors when logging them
     */
    public static void setErrorFormatter(@NonNull Func1<Throwable, String> errorFormatter)
    {
        // Replaces the formatter shared by OperatorLog and OperatorCLog for all errors logged
        // afterwards.
        OperatorLog.setErrorFormatter(errorFormatter);
    }
    // endregion
}
