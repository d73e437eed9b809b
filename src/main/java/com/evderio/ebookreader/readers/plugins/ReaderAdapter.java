package com.evderio.ebookreader.readers.plugins;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the page views of an Epub2ReaderView, one per page index.
 */
public abstract class ReaderAdapter<CV extends View & ReaderChildView> {

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    public abstract boolean isEmpty();

    /**
     * convertView is a recycled page view to reuse, or null when a new one has to be built.
     */
    public abstract CV getView(int position, CV convertView, ViewGroup parent);

    /**
     * Called by the reader view for each page it shows, with a recycled view or null.
     */
    @SuppressWarnings("unchecked")
    public View createView(int position, View convertView, Epub2ReaderView<CV, ?> parent) {
        return getView(position, (CV) convertView, parent);
    }
}
