/*
 * Holds a binary operator captured once by the static factory a, and returns Collectors.j1 of that
 * operator on every get call.
 */
package java8.util.stream;

import java8.util.function.BinaryOperator;
import java8.util.function.Supplier;

final class Collectors$$Lambda$53 implements Supplier {
    private final BinaryOperator n;

    private Collectors$$Lambda$53(BinaryOperator operator) {
        this.n = operator;
    }

    /**
     * Each call to this factory creates a separate instance holding its own operator.
     */
    public static Supplier a(BinaryOperator operator) {
        return new Collectors$$Lambda$53(operator);
    }

    @Override
    public Object get() {
        return Collectors.j1(this.n);
    }
}
