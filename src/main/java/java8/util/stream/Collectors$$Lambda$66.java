package java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import java8.util.function.BiConsumer;
import java8.util.function.Function;
import java8.util.function.Supplier;

/**
 * Takes the same three captured values as the R0 accumulator but calls Collectors.S0.
 */
final class Collectors$$Lambda$66 implements BiConsumer {
    private Function a;
    private Supplier b;
    private BiConsumer c;

    @Override
    public void accept(Object container, Object element) {
        Collectors.S0(this.a, this.b, this.c, (ConcurrentMap) container, element);
    }
}
