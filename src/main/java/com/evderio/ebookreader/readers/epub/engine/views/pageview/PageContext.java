package com.evderio.ebookreader.readers.epub.engine.views.pageview;

import android.content.Context;

import com.evderio.ebookreader.readers.epub.engine.highlights.CharRect;

import java.util.List;

/**
 * Represents the part of the ePub view that's relevant to an EpubPageView.
 */


public interface PageContext {
    /**
     * Collects CharRects handed on by page content consumers.
     */
    void addCharRects(List<CharRect> charRects);

    int getPageWidth();

    Context getContext();
}
