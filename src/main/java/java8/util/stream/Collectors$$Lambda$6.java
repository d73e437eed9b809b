/*
 * Appends each element to the container, which must be a List.
 */
package java8.util.stream;

import java.util.List;

import java8.util.function.BiConsumer;

final class Collectors$$Lambda$6 implements BiConsumer {
    /**
     * Stateless, so one instance is shared by all callers through a().
     */
    private static final Collectors$$Lambda$6 a = new Collectors$$Lambda$6();

    private Collectors$$Lambda$6() {
    }

    public static BiConsumer a() {
        return a;
    }

    /**
     * Whether add succeeds depends on the List supplied; the element is appended at its end.
     */
    @Override
    public void accept(Object container, Object element) {
        ((List) container).add(element);
    }
}
