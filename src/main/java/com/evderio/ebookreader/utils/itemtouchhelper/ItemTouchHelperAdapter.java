/*
 * Combines the move and dismiss callbacks into one adapter contract.
 */
package com.evderio.ebookreader.utils.itemtouchhelper;

public interface ItemTouchHelperAdapter extends ItemTouchHelperMovableAdapter, ItemTouchHelperDismissibleAdapter {
}
