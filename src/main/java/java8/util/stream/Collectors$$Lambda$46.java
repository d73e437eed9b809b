/*
 * Casts the container to double[] and passes it, with the element and the stored double mapper, to
 * Collectors.A0.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.ToDoubleFunction;

final class Collectors$$Lambda$46 implements BiConsumer {
    private ToDoubleFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.A0(this.a, (double[]) container, element);
    }
}
