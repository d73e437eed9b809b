/*
 * Item status constants keyed by an int id, with reverse lookup from an id.
 */
package com.evderio.ebookreader.getbooks.models;

public enum ItemState {

    NORMAL(0),
    QUEUED(1),
    DOWNLOADED(2),
    ERROR(3);

    private int id;

    ItemState(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Unknown ids, such as 9, return null, so callers must check the result.
     */
    public static ItemState getById(long id) {
        for (ItemState state : ItemState.values()) {
            if (state.getId() == id)
                return state;
        }
        return null;
    }

}
