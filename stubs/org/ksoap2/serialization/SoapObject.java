/*
 * Stand-in for org.ksoap2.serialization.SoapObject (ksoap2-android, which no registry serves): a
 * SOAP element with a namespace, a name and named properties in the order they were added.
 * Property values are sent as their text.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    final List<String> propertyNames = new ArrayList<>();
    final List<Object> propertyValues = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    /**
     * Text of the first property with this name; an unknown name throws.
     */
    public String getPropertyAsString(String name) {
        int i = propertyNames.indexOf(name);
        if (i < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        Object value = propertyValues.get(i);
        return value == null ? null : value.toString();
    }
}
