/*
 * Casts the container to long[] and passes it, with the element and the stored long mapper, to
 * Collectors.I0.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.ToLongFunction;

final class Collectors$$Lambda$42 implements BiConsumer {
    private ToLongFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.I0(this.a, (long[]) container, element);
    }
}
