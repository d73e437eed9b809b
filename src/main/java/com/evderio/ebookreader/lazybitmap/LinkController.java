/*
 * Tracks which url each view should currently show, in a synchronized weak-keyed map so discarded
 * views can still be collected; the loader uses it to skip stale results and to find which cached
 * bitmaps are still in use.
 */
package com.evderio.ebookreader.lazybitmap;

import android.view.View;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class LinkController {
    private Map<View, String> mViews = Collections.synchronizedMap(new WeakHashMap<View, String>());

    void destroy() {
        mViews.clear();
        mViews = null;
    }

    void clear() {
        mViews.clear();
    }

    void add(View imageView, String url) {
        if (mViews != null) {
            mViews.put(imageView, url);
        }
    }

    String getUrl(View imageView) {
        return mViews.get(imageView);
    }

    /**
     * A view with no parent counts as gone: its pending requests, link and displayed bitmap are
     * dropped. Keys are copied first so removal does not disturb iteration.
     */
    void clearUnused(PhotosQueue photosQueue) {
        synchronized (mViews) {
            HashSet<View> keys = new HashSet<View>(mViews.keySet());
            for (View view : keys) {
                if (view.getParent() == null) {
                    photosQueue.clean(view);
                    mViews.remove(view);
                    BitmapDisplayer.insertBitmap(view, null);
                }
            }
        }
    }

    List<String> getUsedLinks() {

        return new LinkedList<String>(mViews.values());
    }
}
