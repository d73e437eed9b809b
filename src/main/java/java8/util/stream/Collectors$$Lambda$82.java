/*
 * Casts the container to LongSummaryStatistics and passes it, with the element and the stored long
 * mapper, to Collectors.w1.
 */
package java8.util.stream;

import java8.util.LongSummaryStatistics;
import java8.util.function.BiConsumer;
import java8.util.function.ToLongFunction;

final class Collectors$$Lambda$82 implements BiConsumer {
    private ToLongFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.w1(this.a, (LongSummaryStatistics) container, element);
    }
}
