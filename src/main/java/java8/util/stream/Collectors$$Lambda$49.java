/*
 * Casts the container to Object[] and passes it, with the element and the stored operator, to
 * Collectors.p1.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.BinaryOperator;

final class Collectors$$Lambda$49 implements BiConsumer {
    private BinaryOperator a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.p1(this.a, (Object[]) container, element);
    }
}
