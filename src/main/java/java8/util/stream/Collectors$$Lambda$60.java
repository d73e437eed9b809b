/*
 * Supplies a new, empty HashMap on every get call.
 */
package java8.util.stream;

import java.util.HashMap;

import java8.util.function.Supplier;

final class Collectors$$Lambda$60 implements Supplier {
    /**
     * One stateless instance is shared by all callers, reached through a() because the constructor
     * is private.
     */
    private static final Collectors$$Lambda$60 n = new Collectors$$Lambda$60();

    private Collectors$$Lambda$60() {
    }

    public static Supplier a() {
        return n;
    }

    @Override
    public Object get() {
        return new HashMap<>();
    }
}
