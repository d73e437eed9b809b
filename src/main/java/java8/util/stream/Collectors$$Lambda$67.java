package java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import java8.util.function.Function;

/**
 * Applies Collectors.T0 to a ConcurrentMap container.
 */
final class Collectors$$Lambda$67 implements Function {
    private Function a;

    @Override
    public Object apply(Object container) {
        return Collectors.T0(this.a, (ConcurrentMap) container);
    }
}
