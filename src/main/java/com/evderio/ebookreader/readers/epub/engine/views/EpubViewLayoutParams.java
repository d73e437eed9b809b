/*
 * Layout parameters for EPUB child views that always wrap content in both dimensions and carry a
 * public visibility flag.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import android.view.ViewGroup;

public class EpubViewLayoutParams extends ViewGroup.LayoutParams {
    public boolean visible;

    public EpubViewLayoutParams(boolean visible) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        this.visible = visible;
    }
}
