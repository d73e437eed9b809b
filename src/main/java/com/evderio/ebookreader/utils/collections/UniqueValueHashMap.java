/*
 * Makes equal values share one instance. put looks up the first instance stored for an equal value
 * and stores that instance under the key instead of the new one.
 */
package com.evderio.ebookreader.utils.collections;

import java.util.HashMap;
import java.util.Map;

public class UniqueValueHashMap<K, V> extends HashMap<K, V> {
    private Map<V, V> canonicalValues = new HashMap<>();

    @Override
    public V put(K key, V value) {
        V canonicalValue = canonicalValues.get(value);
        if (canonicalValue == null) {
            canonicalValues.put(value, value);
        } else {
            value = canonicalValue;
        }
        return super.put(key, value);
    }
}
