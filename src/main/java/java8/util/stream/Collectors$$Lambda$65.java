/*
 * Holds a function, a supplier and a consumer fixed at construction, and forwards each accept to
 * Collectors.R0 with a ConcurrentMap container.
 */
package java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import java8.util.function.BiConsumer;
import java8.util.function.Function;
import java8.util.function.Supplier;

final class Collectors$$Lambda$65 implements BiConsumer {
    private final Function a;
    private final Supplier b;
    private final BiConsumer c;

    private Collectors$$Lambda$65(Function function, Supplier supplier, BiConsumer biConsumer) {
        this.a = function;
        this.b = supplier;
        this.c = biConsumer;
    }

    public static BiConsumer a(Function function, Supplier supplier, BiConsumer biConsumer) {
        return new Collectors$$Lambda$65(function, supplier, biConsumer);
    }

    /**
     * The container is cast to ConcurrentMap; a plain Map fails with ClassCastException, and the
     * three stored values reach R0 in construction order.
     */
    @Override
    public void accept(Object container, Object element) {
        Collectors.R0(this.a, this.b, this.c, (ConcurrentMap) container, element);
    }
}
