/*
 * Callbacks for animated scroll start and end, and layout changes.
 */
package com.evderio.ebookreader.widgets.toolbar;

public interface StartEndScrollListener {
    
    void onStartScroll();
    
    void onEndScroll();
    
    void onLayoutChange(int newItemsWidth);
}
