package java8.util.stream;

import java8.util.function.BinaryOperator;
import java8.util.function.Supplier;

final class Collectors$$Lambda$53 implements Supplier {
    private BinaryOperator n;

    @Override
    public Object get() {
        // Supplies whatever Collectors.j1 returns for the captured operator n.
        return Collectors.j1(this.n);
    }
}
