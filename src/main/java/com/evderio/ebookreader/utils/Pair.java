/*
 * Holds two values, either of which may be null, and derives new pairs from it: the map methods
 * run a function on one side, while withSecond and derive put in a new second value. Equality and
 * hash depend on both values, so pairs work as map keys or set members when their values do.
 */
package com.evderio.ebookreader.utils;

import com.evderio.ebookreader.utils.rx.FuncThrowable1;

import rx.functions.Func1;

/**
 * Immutable pair of two values. The map and with methods return a new pair and leave this one as
 * it is.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }

    public static <F, S> Pair<F, S> create(F first, S second) {
        return new Pair<>(first, second);
    }

    public <R> Pair<R, S> mapFirst(Func1<? super F, ? extends R> function) {
        return new Pair<>(function.call(first), second);
    }

    public <R> Pair<F, R> mapSecond(Func1<? super S, ? extends R> function) {
        return new Pair<>(first, function.call(second));
    }

    /**
     * Any Throwable the function throws passes straight out to the caller, and no pair is made.
     */
    public <R> Pair<R, S> tryMapFirst(FuncThrowable1<? super F, ? extends R> function) throws Throwable {
        return new Pair<>(function.call(first), second);
    }

    public <R> Pair<F, R> withSecond(R newSecond) {
        return new Pair<>(first, newSecond);
    }

    /**
     * Keeps the first value and replaces the second.
     */
    public <R> Pair<F, R> derive(R newSecond) {
        return withSecond(newSecond);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also turns away null; because generics are erased, pairs with different type
        // parameters are compared by their values alone.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return equal(first, p.first) && equal(second, p.second);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // XOR of the two hashes makes Pair.of(a, b) and Pair.of(b, a) hash alike, and a pair of
        // two equal values hashes to 0; equals still tells these apart.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
