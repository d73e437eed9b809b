/*
 * Supplies a new, empty ArrayList on every get call.
 */
package java8.util.stream;

import java.util.ArrayList;

import java8.util.function.Supplier;

final class Collectors$$Lambda$5 implements Supplier {
    /**
     * One stateless instance is shared by all callers, reached through a() because the constructor
     * is private.
     */
    private static final Collectors$$Lambda$5 n = new Collectors$$Lambda$5();

    private Collectors$$Lambda$5() {
    }

    public static Supplier a() {
        return n;
    }

    /**
     * Each call builds a separate list, so containers from different calls never alias.
     */
    @Override
    public Object get() {
        return new ArrayList<>();
    }
}
