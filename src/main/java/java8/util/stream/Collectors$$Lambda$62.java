/*
 * Applies Collectors.Q0 to the function fixed at construction and the container, which is cast to
 * Map.
 */
package java8.util.stream;

import java.util.Map;

import java8.util.function.Function;

final class Collectors$$Lambda$62 implements Function {
    private final Function a;

    private Collectors$$Lambda$62(Function function) {
        this.a = function;
    }

    public static Function a(Function function) {
        return new Collectors$$Lambda$62(function);
    }

    /**
     * A container that is not a Map throws ClassCastException before Q0 runs.
     */
    @Override
    public Object apply(Object container) {
        return Collectors.Q0(this.a, (Map) container);
    }
}
