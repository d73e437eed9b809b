/*
 * Combines two Object[] containers by passing them, with the operator fixed at construction, to
 * Collectors.n1.
 */
package java8.util.stream;

import java8.util.function.BinaryOperator;

final class Collectors$$Lambda$58 implements BinaryOperator {
    private final BinaryOperator a;

    private Collectors$$Lambda$58(BinaryOperator operator) {
        this.a = operator;
    }

    public static BinaryOperator a(BinaryOperator operator) {
        return new Collectors$$Lambda$58(operator);
    }

    /**
     * Both arguments are cast to Object[]; any other type throws ClassCastException before n1 is
     * called.
     */
    @Override
    public Object apply(Object left, Object right) {
        return Collectors.n1(this.a, (Object[]) left, (Object[]) right);
    }
}
