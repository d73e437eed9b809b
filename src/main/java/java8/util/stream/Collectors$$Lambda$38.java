/*
 * Pairs the stored int-valued mapper with a long[] container, passing both and the element to
 * Collectors.E0.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.ToIntFunction;

final class Collectors$$Lambda$38 implements BiConsumer {
    private ToIntFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.E0(this.a, (long[]) container, element);
    }
}
