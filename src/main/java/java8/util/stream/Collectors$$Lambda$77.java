/*
 * Forwards each accept to Collectors.L1 with the two stored functions, the stored operator, and
 * the container cast to ConcurrentMap.
 */
package java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import java8.util.function.BiConsumer;
import java8.util.function.BinaryOperator;
import java8.util.function.Function;

final class Collectors$$Lambda$77 implements BiConsumer {
    private Function a;
    private Function b;
    private BinaryOperator c;

    @Override
    public void accept(Object container, Object element) {
        Collectors.L1(this.a, this.b, this.c, (ConcurrentMap) container, element);
    }
}
