/*
 * Returns Collectors.h1 of the collector fixed at construction on every get call.
 */
package java8.util.stream;

import java8.util.function.Supplier;

final class Collectors$$Lambda$70 implements Supplier {
    private final Collector n;

    private Collectors$$Lambda$70(Collector collector) {
        this.n = collector;
    }

    /**
     * Each call creates a separate instance bound to the given collector.
     */
    public static Supplier a(Collector collector) {
        return new Collectors$$Lambda$70(collector);
    }

    @Override
    public Object get() {
        return Collectors.h1(this.n);
    }
}
