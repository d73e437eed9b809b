package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.Predicate;

/**
 * Passes the BiConsumer a before the Predicate b to Collectors.f1.
 */
final class Collectors$$Lambda$68 implements BiConsumer {
    private BiConsumer a;
    private Predicate b;

    @Override
    public void accept(Object container, Object element) {
        Collectors.f1(this.a, this.b, (Collectors.Partition) container, element);
    }
}
