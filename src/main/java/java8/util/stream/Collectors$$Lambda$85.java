/*
 * Casts the container to DoubleSummaryStatistics and passes it, with the element and the stored
 * double mapper, to Collectors.s1.
 */
package java8.util.stream;

import java8.util.DoubleSummaryStatistics;
import java8.util.function.BiConsumer;
import java8.util.function.ToDoubleFunction;

final class Collectors$$Lambda$85 implements BiConsumer {
    private ToDoubleFunction a;

    @Override
    public void accept(Object container, Object element) {
        Collectors.s1(this.a, (DoubleSummaryStatistics) container, element);
    }
}
