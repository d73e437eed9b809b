/*
 * Holds full-size bitmaps by url in a hash map guarded by its own lock. Each entry keeps a strong
 * reference plus a recycle flag, so a bitmap stays until clear or clearUnused drops it, and only
 * non-shared bitmaps are recycled then. clearUnused keeps just the urls that LinkController still
 * assigns to some view.
 */
package com.evderio.ebookreader.lazybitmap;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class MemoryCache {
    private final Map<String, BitmapWrapper> mCache = new HashMap<String, BitmapWrapper>();

    /**
     * Returns null for an unknown url or for an entry stored with a null bitmap.
     */
    Bitmap get(String id) {
        Bitmap bitmap = null;
        if (mCache == null) {
            return null;
        }
        synchronized (mCache) {
            if (mCache.containsKey(id)) {
                BitmapWrapper ref = mCache.get(id);
                if (ref != null) {
                    bitmap = ref.get();
                }
            }
        }
        return bitmap;
    }

    void put(String id, Bitmap bitmap, boolean shouldRecycle) {
        synchronized (mCache) {
            mCache.put(id, new BitmapWrapper(bitmap, shouldRecycle));
        }
    }

    void clear() {
        synchronized (mCache) {
            Collection<BitmapWrapper> keys = mCache.values();
            for (BitmapWrapper val : keys) {
                val.clear();
            }
            mCache.clear();
        }
    }

    void clearUnused(LinkController linkController) {
        // Any exception is logged and ends the pass, leaving the remaining entries cached.
        try {
            synchronized (mCache) {
                List<String> usedLinks = linkController.getUsedLinks();
                HashSet<String> keys = new HashSet<String>(mCache.keySet());
                for (String id : keys) {
                    if (!usedLinks.contains(id)) {
                        mCache.get(id).clear();
                        mCache.remove(id);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static class BitmapWrapper extends SoftReference<Bitmap> {
        /**
         * This strong field keeps the bitmap reachable, so memory pressure does not clear the soft
         * reference while the entry is held.
         */
        private Bitmap referent;
        private boolean shouldRecycle;

        public BitmapWrapper(Bitmap referent, boolean shouldRecycle) {
            super(referent);
            this.referent = referent;
            this.shouldRecycle = shouldRecycle;
        }

        @Override
        public void clear() {
            if (referent != null) {
                if (shouldRecycle) {
                    referent.recycle();
                }
                referent = null;
            }
            super.clear();
        }
    }
}
