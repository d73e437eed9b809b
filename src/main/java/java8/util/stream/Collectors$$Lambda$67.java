/*
 * Applies Collectors.T0 to the function fixed at construction and the container, which is cast to
 * ConcurrentMap.
 */
package java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import java8.util.function.Function;

final class Collectors$$Lambda$67 implements Function {
    private final Function a;

    private Collectors$$Lambda$67(Function function) {
        this.a = function;
    }

    public static Function a(Function function) {
        return new Collectors$$Lambda$67(function);
    }

    /**
     * A container that is not a ConcurrentMap throws ClassCastException before T0 runs.
     */
    @Override
    public Object apply(Object container) {
        return Collectors.T0(this.a, (ConcurrentMap) container);
    }
}
