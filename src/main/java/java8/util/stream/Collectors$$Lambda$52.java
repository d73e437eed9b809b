/*
 * Each get call returns Collectors.L0 applied to the stored object.
 */
package java8.util.stream;

import java8.util.function.Supplier;

final class Collectors$$Lambda$52 implements Supplier {
    private Object n;

    @Override
    public Object get() {
        return Collectors.L0(this.n);
    }
}
