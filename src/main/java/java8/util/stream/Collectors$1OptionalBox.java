/*
 * Folds accepted elements into one value with the stored operator: the first element is kept as
 * is, and each later one is combined as p.apply(current, element).
 */
package java8.util.stream;

import java8.util.function.BinaryOperator;
import java8.util.function.Consumer;

class Collectors$1OptionalBox implements Consumer<Object> {
    final BinaryOperator p;
    Object n;
    /**
     * Records whether any element has arrived, so a stored null is told apart from no input.
     */
    boolean o;

    Collectors$1OptionalBox(BinaryOperator binaryOperator) {
        this.p = binaryOperator;
        this.n = null;
        this.o = false;
    }

    @Override
    public void accept(Object element) {
        // For elements 3, 4, 5 under addition, n goes 3, 7, 12; the operator is never called for
        // the first element.
        if (this.o) {
            this.n = this.p.apply(this.n, element);
            return;
        }
        this.n = element;
        this.o = true;
    }
}
