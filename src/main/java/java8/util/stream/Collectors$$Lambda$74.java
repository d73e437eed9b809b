/*
 * Holds two functions and a binary operator fixed at construction, and forwards each accept to
 * Collectors.N1 with the container cast to Map.
 */
package java8.util.stream;

import java.util.Map;

import java8.util.function.BiConsumer;
import java8.util.function.BinaryOperator;
import java8.util.function.Function;

final class Collectors$$Lambda$74 implements BiConsumer {
    private final Function a;
    private final Function b;
    private final BinaryOperator c;

    /**
     * The order matters: N1 receives the first function, the second function and the operator
     * exactly in this order.
     */
    private Collectors$$Lambda$74(Function keyMapper, Function valueMapper, BinaryOperator mergeFunction) {
        this.a = keyMapper;
        this.b = valueMapper;
        this.c = mergeFunction;
    }

    public static BiConsumer a(Function keyMapper, Function valueMapper, BinaryOperator mergeFunction) {
        return new Collectors$$Lambda$74(keyMapper, valueMapper, mergeFunction);
    }

    /**
     * A container that is not a Map throws ClassCastException before N1 runs.
     */
    @Override
    public void accept(Object container, Object element) {
        Collectors.N1(this.a, this.b, this.c, (Map) container, element);
    }
}
