/*
 * Two callbacks a view holder implements: selected and cleared.
 */
package com.evderio.ebookreader.utils.itemtouchhelper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
