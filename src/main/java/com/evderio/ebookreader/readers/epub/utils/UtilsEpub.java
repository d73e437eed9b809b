/*
 * Static helpers that measure a View's width and horizontal centre for the EPUB reader. When the
 * view reports no width, they fall back to the display width.
 */
package com.evderio.ebookreader.readers.epub.utils;

import android.content.Context;
import android.view.View;

import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.utils.UtilsDisplay;

public final class UtilsEpub {

    private UtilsEpub() {
    }

    /**
     * Throws IllegalStateException when getWidth disagrees with right minus left, so any width
     * that is returned matches the view's layout bounds.
     */
    public static int getViewWidth(View view) {
        int width = view.getWidth();
        if (width != view.getRight() - view.getLeft())
            throw new IllegalStateException();
        return width;
    }

    public static int getDisplayWidth(Context context) {
        // Logs on each call, so every fallback to the display width is visible in the view log.
        Logs.viewLog.info("Using display width as hotfix");
        return UtilsDisplay.getDisplaySize(context).x;
    }

    public static int getViewWidthOrDisplay(Context context, View view) {
        int viewWidth = getViewWidth(view);
        // A view that has not been laid out reports 0, so the display width is used in its place;
        // the consistency check in getViewWidth runs first and can still throw.
        return viewWidth <= 0 ? UtilsEpub.getDisplayWidth(context) : viewWidth;
    }

    public static int getScrollCenterX(View view) {
        // Centre of the visible area in the view's scrolled content coordinates; for example,
        // scrollX 1000 and width 600 give 1300.
        return view.getScrollX() + view.getWidth() / 2;
    }

    public static int getCenterX(View view) {
        int center = view.getLeft() + view.getWidth() / 2;
        // A mismatch with the midpoint of left and right is only logged; left plus half the width
        // is still returned.
        if (center != (view.getRight() + view.getLeft()) / 2)
            Logs.epubLog.warn("UtilsEpub.center(): left: %d; right: %d; width: %d;", view.getLeft(), view.getRight(), view.getWidth());
        return center;
    }
}
