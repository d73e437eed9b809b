/*
 * Applies Collectors.i1 to the collector fixed at construction and the container, which is cast to
 * Collectors.Partition.
 */
package java8.util.stream;

import java8.util.function.Function;

final class Collectors$$Lambda$71 implements Function {
    private final Collector a;

    private Collectors$$Lambda$71(Collector collector) {
        this.a = collector;
    }

    public static Function a(Collector collector) {
        return new Collectors$$Lambda$71(collector);
    }

    /**
     * A container of any other type throws ClassCastException before i1 runs.
     */
    @Override
    public Object apply(Object container) {
        return Collectors.i1(this.a, (Collectors.Partition) container);
    }
}
