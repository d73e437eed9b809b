/*
 * One pending load: a url and its target view, null for prefetches.
 */
package com.evderio.ebookreader.lazybitmap;

import android.view.View;

class PhotoToLoad {
    public String url;
    public View imageView;

    PhotoToLoad(String u, View i) {
        url = u;
        imageView = i;
    }
}
