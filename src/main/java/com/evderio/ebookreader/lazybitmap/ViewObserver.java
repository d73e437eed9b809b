package com.evderio.ebookreader.lazybitmap;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Observes the layout of registered views and displays the full image on a view once it has a non-zero size.
 *
 */
class ViewObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    private Map<View, String> mViews;
    private ImageLoader mImageLoader;

    ViewObserver(ImageLoader imageLoader) {
        mViews = Collections.synchronizedMap(new HashMap<View, String>());
        mImageLoader = imageLoader;
    }

    @Override
    public void  onGlobalLayout()
    {
        // Iterate over a copy of the keys because setFullImage removes entries from mViews during
        // the loop, which would break iteration over the live key set.
        List<View> tmp = new LinkedList<View>(mViews.keySet());

        for (View view : tmp) {
            setFullImage(view, mViews.get(view));
        }
    }

    /**
     * Display full image on view with url key
     */
    private void setFullImage(View view, String key) {

        // A view counts as laid out once either dimension is non-zero; views still at 0x0 stay
        // registered and are retried on the next layout pass.
        if (view.getHeight() != 0 || view.getWidth() != 0) {
            mImageLoader.displayFullImage(view, key);
            remove(view);
        }
    }

    /**
     * Add view to map of observable views and listen for its layout changes
     */
    void add(View view, String key) {
        if(view != null) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            if (!mViews.containsKey(view)) {
                vto.addOnGlobalLayoutListener(this);
            }
            // The listener is added once per view, and a view added again keeps only its latest
            // key.
            mViews.put(view, key);
        }
	}

    /**
     * Remove view from map of observable views
     */
    synchronized void remove(View view) {
        boolean registered = mViews.containsKey(view);
        mViews.remove(view);
        ViewTreeObserver vto = view.getViewTreeObserver();

        if (registered && vto.isAlive()) {
            removeOnGlobalLayoutListener(vto, this);
        }
    }

    /**
     * Clear map of observable views
     */
    synchronized void clear() {
        for (View view : mViews.keySet()) {
            ViewTreeObserver vto = view.getViewTreeObserver();
            // A ViewTreeObserver that is no longer alive throws IllegalStateException on listener
            // removal, so dead observers are skipped.
            if (vto.isAlive()) {
                removeOnGlobalLayoutListener(vto, this);
            }
        }
        mViews.clear();
    }

    /**
     * Destroy class
     */
    void destroy() {
        // After destroy, mViews is null, so any later call to add, contains, remove or
        // onGlobalLayout throws NullPointerException.
        clear();
        this.mImageLoader = null;
        this.mViews = null;
    }

    /**
     * Check result of view contains
     */
    boolean contains(View view, String key) {
        // Keys match ignoring case; a view registered with a null key makes this throw
        // NullPointerException.
        return mViews.containsKey(view) && mViews.get(view).equalsIgnoreCase(key);
    }

    /**
     * Remove GlobalOnLayoutListener
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeOnGlobalLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener victim) {
        // API 16 renamed the method; older devices only have removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vto.removeOnGlobalLayoutListener(victim);
        } else {
            vto.removeGlobalOnLayoutListener(victim);
        }
    }

}
