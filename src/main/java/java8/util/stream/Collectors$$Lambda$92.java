/*
 * Turns a two-argument consumer into a one-argument one by binding a value fixed at construction.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.Consumer;

final class Collectors$$Lambda$92 implements Consumer {
    private final BiConsumer n;
    private final Object o;

    private Collectors$$Lambda$92(BiConsumer biConsumer, Object value) {
        this.n = biConsumer;
        this.o = value;
    }

    public static Consumer a(BiConsumer biConsumer, Object value) {
        return new Collectors$$Lambda$92(biConsumer, value);
    }

    /**
     * Each element goes to Collectors.e1 along with the stored consumer and the bound value, so
     * one value is shared across every call.
     */
    @Override
    public void accept(Object element) {
        Collectors.e1(this.n, this.o, element);
    }
}
