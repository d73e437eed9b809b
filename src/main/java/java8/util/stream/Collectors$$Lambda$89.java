/*
 * One-argument function that returns Collectors.b1 applied to the supplier fixed at construction
 * and the input.
 */
package java8.util.stream;

import java8.util.function.Function;
import java8.util.function.Supplier;

final class Collectors$$Lambda$89 implements Function {
    private final Supplier a;

    private Collectors$$Lambda$89(Supplier supplier) {
        this.a = supplier;
    }

    /**
     * Each call creates a separate instance bound to the given supplier.
     */
    public static Function a(Supplier supplier) {
        return new Collectors$$Lambda$89(supplier);
    }

    @Override
    public Object apply(Object input) {
        return Collectors.b1(this.a, input);
    }
}
