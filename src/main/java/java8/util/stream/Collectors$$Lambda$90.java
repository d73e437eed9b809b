/*
 * Two-argument function that returns Collectors.a1 applied to the function fixed at construction
 * and both arguments.
 */
package java8.util.stream;

import java8.util.function.BiFunction;
import java8.util.function.Function;

final class Collectors$$Lambda$90 implements BiFunction {
    private final Function a;

    private Collectors$$Lambda$90(Function function) {
        this.a = function;
    }

    public static BiFunction a(Function function) {
        return new Collectors$$Lambda$90(function);
    }

    /**
     * Arguments reach a1 uncast and in the order received, after the stored function.
     */
    @Override
    public Object apply(Object first, Object second) {
        return Collectors.a1(this.a, first, second);
    }
}
