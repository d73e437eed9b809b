/*
 * Holds one object weakly for subclasses; mReference.get() returns null once that object is
 * collected.
 */
package biz.valnonix.epub3reader.utils;

import java.lang.ref.WeakReference;

public class WeakReferenceIn<T> {

    protected WeakReference<T> mReference;

    public WeakReferenceIn(T reference) {
        mReference = new WeakReference<T>(reference);
    }
}
