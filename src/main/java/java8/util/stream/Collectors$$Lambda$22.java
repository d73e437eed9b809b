/*
 * Forwards each accept call to Collectors.O0, passing the stored function first, then the stored
 * consumer, the container and the element.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.Function;

final class Collectors$$Lambda$22 implements BiConsumer {
    private Function a;
    private BiConsumer b;

    @Override
    public void accept(Object container, Object element) {
        Collectors.O0(this.a, this.b, container, element);
    }
}
