/*
 * Callback for moving an item between two positions; returns a boolean.
 */
package com.evderio.ebookreader.utils.itemtouchhelper;

public interface ItemTouchHelperMovableAdapter {
    boolean onItemMove(int fromPosition, int toPosition);
}
