/*
 * Casts the container to int[] and hands it, with the element and the stored int mapper, to
 * Collectors.D1.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.ToIntFunction;

final class Collectors$$Lambda$26 implements BiConsumer {
    private ToIntFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.D1(this.a, (int[]) container, element);
    }
}
