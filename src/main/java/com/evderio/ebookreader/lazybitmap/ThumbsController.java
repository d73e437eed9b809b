/*
 * Keeps one small thumbnail per url in a synchronized map, with a flag telling whether it may be
 * recycled. The loader shows these while a full bitmap loads and clears them all as the last step
 * of out-of-memory recovery. get returns the stored bitmap directly and returns null after
 * destroy.
 */
package com.evderio.ebookreader.lazybitmap;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ThumbsController {

    private Map<String, BitmapWrapper> mViews = Collections.synchronizedMap(new HashMap<String, BitmapWrapper>());

    void add(String url, Bitmap bmp, boolean shouldRecycle) {
        mViews.put(url, new BitmapWrapper(bmp, shouldRecycle));
    }

    Bitmap get(String url) {
        Bitmap result = null;
        if (mViews != null) {
            BitmapWrapper bitmapWrapper = mViews.get(url);
            if (bitmapWrapper != null) {
                result = bitmapWrapper.referent;
            }
        }
        return result;
    }

    /**
     * Recycles flagged thumbnails while iterating under the map's lock, then empties the map;
     * shared stub entries are skipped by their flag.
     */
    void clear() {
        synchronized (mViews) {
            Set<String> strings = mViews.keySet();
            Iterator<String> iterator = strings.iterator();
            while (iterator.hasNext()) {
                String string = iterator.next();
                BitmapWrapper bitmap = mViews.get(string);
                if ((bitmap != null) && (bitmap.referent != null)) {
                    if (bitmap.shouldRecycle) {
                        bitmap.referent.recycle();
                    }
                    mViews.put(string, null);
                }
            }
            mViews.clear();
        }
    }

    void destroy() {
        clear();
        mViews = null;
    }

    private static class BitmapWrapper {
        public Bitmap referent;
        public boolean shouldRecycle;

        public BitmapWrapper(Bitmap referent, boolean shouldRecycle) {
            this.referent = referent;
            this.shouldRecycle = shouldRecycle;
        }
    }
}
