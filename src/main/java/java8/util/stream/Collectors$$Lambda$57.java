package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.BinaryOperator;
import java8.util.function.Function;

final class Collectors$$Lambda$57 implements BiConsumer {
    private BinaryOperator a;
    private Function b;

    @Override
    public void accept(Object container, Object element) {
        // Passes operator a before function b, with the container cast to Object[].
        Collectors.m1(this.a, this.b, (Object[]) container, element);
    }
}
