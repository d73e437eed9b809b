/*
 * Shared stateless function whose apply forwards its input to Collectors.CollectorImpl.b.
 */
package java8.util.stream;

import java8.util.function.Function;

final class Collectors$CollectorImpl$$Lambda$1 implements Function {
    /**
     * A single instance serves all callers, returned by a() because the constructor is private.
     */
    private static final Collectors$CollectorImpl$$Lambda$1 a = new Collectors$CollectorImpl$$Lambda$1();

    private Collectors$CollectorImpl$$Lambda$1() {
    }

    public static Function a() {
        return a;
    }

    @Override
    public Object apply(Object input) {
        return Collectors.CollectorImpl.b(input);
    }
}
