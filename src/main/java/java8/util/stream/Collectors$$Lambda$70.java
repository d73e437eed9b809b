package java8.util.stream;

import java8.util.function.Supplier;

/**
 * Supplies whatever Collectors.h1 returns for the captured collector.
 */
final class Collectors$$Lambda$70 implements Supplier {
    private Collector n;

    @Override
    public Object get() {
        return Collectors.h1(this.n);
    }
}
