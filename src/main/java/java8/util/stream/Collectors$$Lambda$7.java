/*
 * Combines two containers, cast to List, by passing them to Collectors.M1.
 */
package java8.util.stream;

import java.util.List;

import java8.util.function.BinaryOperator;

final class Collectors$$Lambda$7 implements BinaryOperator {
    /**
     * Stateless, so one instance is shared by all callers through a().
     */
    private static final Collectors$$Lambda$7 a = new Collectors$$Lambda$7();

    private Collectors$$Lambda$7() {
    }

    public static BinaryOperator a() {
        return a;
    }

    @Override
    public Object apply(Object left, Object right) {
        return Collectors.M1((List) left, (List) right);
    }
}
