/*
 * Casts the container to IntSummaryStatistics and passes it, with the element and the stored int
 * mapper, to Collectors.u1.
 */
package java8.util.stream;

import java8.util.IntSummaryStatistics;
import java8.util.function.BiConsumer;
import java8.util.function.ToIntFunction;

final class Collectors$$Lambda$79 implements BiConsumer {
    private ToIntFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.u1(this.a, (IntSummaryStatistics) container, element);
    }
}
