/*
 * Base node that stores a title given at construction and reports no icon. Subclasses supply the
 * type, subtitle, size, dates and query matching.
 */
package com.evderio.ebookreader.clouds.virtualfs;

import java8.util.Optional;

public abstract class FSBaseNode implements FSNode {

    private String title;

    public FSBaseNode(String title) {
        this.title = title;
    }

    @Override
    public Optional<String> getIcon() {
        return Optional.empty();
    }

    @Override
    public String getTitle() {
        return title;
    }
}
