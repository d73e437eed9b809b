/*
 * Holds a consumer and a predicate fixed at construction, and forwards each accept to
 * Collectors.f1 with the container cast to Collectors.Partition.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.Predicate;

final class Collectors$$Lambda$68 implements BiConsumer {
    private final BiConsumer a;
    private final Predicate b;

    private Collectors$$Lambda$68(BiConsumer biConsumer, Predicate predicate) {
        this.a = biConsumer;
        this.b = predicate;
    }

    public static BiConsumer a(BiConsumer biConsumer, Predicate predicate) {
        return new Collectors$$Lambda$68(biConsumer, predicate);
    }

    /**
     * The consumer is passed before the predicate, matching field order; a container of any other
     * type throws ClassCastException.
     */
    @Override
    public void accept(Object container, Object element) {
        Collectors.f1(this.a, this.b, (Collectors.Partition) container, element);
    }
}
