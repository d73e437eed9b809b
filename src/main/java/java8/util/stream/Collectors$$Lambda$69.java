/*
 * Combines two Collectors.Partition containers by passing them, with the operator fixed at
 * construction, to Collectors.g1.
 */
package java8.util.stream;

import java8.util.function.BinaryOperator;

final class Collectors$$Lambda$69 implements BinaryOperator {
    private final BinaryOperator a;

    private Collectors$$Lambda$69(BinaryOperator operator) {
        this.a = operator;
    }

    public static BinaryOperator a(BinaryOperator operator) {
        return new Collectors$$Lambda$69(operator);
    }

    /**
     * Both arguments are cast to Collectors.Partition, so any other type throws ClassCastException
     * before g1 runs.
     */
    @Override
    public Object apply(Object left, Object right) {
        return Collectors.g1(this.a, (Collectors.Partition) left, (Collectors.Partition) right);
    }
}
