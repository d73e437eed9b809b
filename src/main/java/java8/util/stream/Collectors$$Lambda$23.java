/*
 * Forwards each accept call to Collectors.N0, passing the stored predicate first, then the stored
 * consumer, the container and the element.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.Predicate;

final class Collectors$$Lambda$23 implements BiConsumer {
    private Predicate a;
    private BiConsumer b;

    @Override
    public void accept(Object container, Object element) {
        Collectors.N0(this.a, this.b, container, element);
    }
}
