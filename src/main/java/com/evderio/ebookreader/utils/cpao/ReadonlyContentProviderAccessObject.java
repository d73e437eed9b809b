/*
 * Abstract base whose constructor passes null for both parent constructor arguments.
 */
package com.evderio.ebookreader.utils.cpao;

public abstract class ReadonlyContentProviderAccessObject extends DatabaseContentProviderAccessObject {
    protected ReadonlyContentProviderAccessObject() {
        super(null, null);
    }
}
