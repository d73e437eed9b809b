package java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import java8.util.function.BiConsumer;
import java8.util.function.Function;
import java8.util.function.Supplier;

/**
 * Requires a ConcurrentMap container and forwards a, b and c to Collectors.R0 in that order.
 */
final class Collectors$$Lambda$65 implements BiConsumer {
    private Function a;
    private Supplier b;
    private BiConsumer c;

    @Override
    public void accept(Object container, Object element) {
        Collectors.R0(this.a, this.b, this.c, (ConcurrentMap) container, element);
    }
}
