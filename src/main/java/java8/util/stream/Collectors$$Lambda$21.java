/*
 * Adapts the two-argument accept callback by forwarding container, element and both stored
 * functions, unchanged and in field order, to Collectors.Y0.
 */
package java8.util.stream;

import java8.util.function.BiConsumer;
import java8.util.function.Function;

final class Collectors$$Lambda$21 implements BiConsumer {
    private BiConsumer a;
    private Function b;

    @Override
    public void accept(Object container, Object element) {
        Collectors.Y0(this.a, this.b, container, element);
    }
}
