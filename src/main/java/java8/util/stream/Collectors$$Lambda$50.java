/*
 * Combines two containers by casting both to Object[] and passing them, with the stored operator,
 * to Collectors.q1.
 */
package java8.util.stream;

import java8.util.function.BinaryOperator;

final class Collectors$$Lambda$50 implements BinaryOperator {
    private BinaryOperator a;

    @Override
    public Object apply(Object left, Object right) {
        return Collectors.q1(this.a, (Object[]) left, (Object[]) right);
    }
}
