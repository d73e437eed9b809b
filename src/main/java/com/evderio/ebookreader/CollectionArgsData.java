/*
 * Carries a chosen Collection as fragment arguments under a fixed name, marked as single-use.
 */
package com.evderio.ebookreader;

import com.evderio.ebookreader.db.models.Collection;

public class CollectionArgsData implements FragmentArgsData {
    private Collection collection;

    public CollectionArgsData(Collection collection) {
        this.collection = collection;
    }

    public Collection getCollection() {
        return collection;

    }

    @Override
    public String getName() {
        // Fixed key under which these arguments are identified.
        return "collections_fragment_select_collection";
    }

    @Override
    public boolean isSingleUse() {
        return true;
    }
}
