/*
 * Wraps a weak reference and returns its referent as an Optional. get is empty once the referent
 * has been garbage collected, or when of was given null, so callers must handle the empty case on
 * every call.
 */
package com.evderio.ebookreader.utils;

import java.lang.ref.WeakReference;

import java8.util.Optional;

public class OptionalReference<T> {

    private final WeakReference<T> reference;

    private OptionalReference(T referent) {
        this.reference = new WeakReference<>(referent);
    }

    public static <T> OptionalReference<T> of(T referent) {
        return new OptionalReference<T>(referent);
    }

    public Optional<T> get() {
        return Optional.ofNullable(reference.get());
    }

}
