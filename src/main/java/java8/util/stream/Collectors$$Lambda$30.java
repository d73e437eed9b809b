/*
 * Casts the container to long[] and hands it, with the element and the stored long mapper, to
 * Collectors.H1.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.ToLongFunction;

final class Collectors$$Lambda$30 implements BiConsumer {
    private ToLongFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.H1(this.a, (long[]) container, element);
    }
}
