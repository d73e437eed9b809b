/*
 * Holds an operator and a mapper fixed at construction, and on each accept passes them, the
 * container and the element to Collectors.m1.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.BinaryOperator;
import java8.util.function.Function;

final class Collectors$$Lambda$57 implements BiConsumer {
    private final BinaryOperator a;
    private final Function b;

    private Collectors$$Lambda$57(BinaryOperator operator, Function mapper) {
        this.a = operator;
        this.b = mapper;
    }

    public static BiConsumer a(BinaryOperator operator, Function mapper) {
        return new Collectors$$Lambda$57(operator, mapper);
    }

    /**
     * The container is cast to Object[]; a container of any other type fails with
     * ClassCastException before Collectors.m1 runs.
     */
    @Override
    public void accept(Object container, Object element) {
        Collectors.m1(this.a, this.b, (Object[]) container, element);
    }
}
