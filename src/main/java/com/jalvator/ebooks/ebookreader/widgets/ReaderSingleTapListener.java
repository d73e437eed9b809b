/*
 * Three argument-free single-tap notifications; the interface declares no behavior for them.
 */
package com.jalvator.ebooks.ebookreader.widgets;

public interface ReaderSingleTapListener {
    
    void onSingleTapDown();
    
    void onSingleTapUp();
    
    void onSingleTapCenter();
}
