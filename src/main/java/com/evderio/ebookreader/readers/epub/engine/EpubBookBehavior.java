/*
 * Contract for one way of showing a book: moving by scroll offset, spine index or percent within a
 * spine, binding page views at measure time, selecting text between two points, lifecycle hooks
 * and an optional WebView JavaScript bridge.
 */
package com.evderio.ebookreader.readers.epub.engine;

import com.evderio.ebookreader.readers.epub.engine.views.EpubPageView;
import com.evderio.ebookreader.readers.epub.engine.views.GenericEpub3WebView;

import java8.util.Optional;

public interface EpubBookBehavior {
    void scrollTo(int scrollX, int scrollY);

    void bindPageView(EpubPageView epubPageView, int widthMeasureSpec, int heightMeasureSpec);

    void goToSpine(int spineIndex);
    void scrollToSpinePercent(int percent);

    void onResume();

    void onPause();

    void setSelection(int sX, int sY, int eX, int eY);

    int getSpineIndex();

    Optional<BaseJSInterface> getJsInterface(GenericEpub3WebView genericEpub3WebView);

    void release();
}
