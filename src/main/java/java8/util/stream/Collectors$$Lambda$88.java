/*
 * One-argument function that returns Collectors.c1 applied to the supplier fixed at construction
 * and the input.
 */
package java8.util.stream;

import java8.util.function.Function;
import java8.util.function.Supplier;

final class Collectors$$Lambda$88 implements Function {
    private final Supplier a;

    private Collectors$$Lambda$88(Supplier supplier) {
        this.a = supplier;
    }

    /**
     * Each call creates a separate instance bound to the given supplier.
     */
    public static Function a(Supplier supplier) {
        return new Collectors$$Lambda$88(supplier);
    }

    @Override
    public Object apply(Object input) {
        return Collectors.c1(this.a, input);
    }
}
