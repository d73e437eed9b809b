/*
 * Holds a function, a supplier and a consumer, all fixed at construction.
 */
package java8.util.stream;

import java.util.Map;

import java8.util.function.BiConsumer;
import java8.util.function.Function;
import java8.util.function.Supplier;

final class Collectors$$Lambda$61 implements BiConsumer {
    private final Function a;
    private final Supplier b;
    private final BiConsumer c;

    /**
     * The three values are stored in the order given and passed on in that same order.
     */
    private Collectors$$Lambda$61(Function function, Supplier supplier, BiConsumer biConsumer) {
        this.a = function;
        this.b = supplier;
        this.c = biConsumer;
    }

    public static BiConsumer a(Function function, Supplier supplier, BiConsumer biConsumer) {
        return new Collectors$$Lambda$61(function, supplier, biConsumer);
    }

    /**
     * On each accept, casts the container to Map and passes it, together with the element and the
     * three stored values, to Collectors.P0; a container of any other type throws
     * ClassCastException.
     */
    @Override
    public void accept(Object container, Object element) {
        Collectors.P0(this.a, this.b, this.c, (Map) container, element);
    }
}
