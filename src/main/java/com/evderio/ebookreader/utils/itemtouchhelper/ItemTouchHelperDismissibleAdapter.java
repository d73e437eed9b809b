/*
 * Callback for dismissing the item at an adapter position.
 */
package com.evderio.ebookreader.utils.itemtouchhelper;

public interface ItemTouchHelperDismissibleAdapter {
    void onItemDismiss(int position);
}
