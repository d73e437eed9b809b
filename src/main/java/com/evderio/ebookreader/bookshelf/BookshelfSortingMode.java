/*
 * Ties each bookshelf sort order to an Android id resource and maps an id back to its mode.
 * DEFAULT names the date-added order.
 */
package com.evderio.ebookreader.bookshelf;

import androidx.annotation.IdRes;

import com.evderio.ebookreader.R;

import java8.util.stream.RefStreams;

public enum BookshelfSortingMode {

    BY_TITLE(R.id.sorting_by_title),
    BY_AUTHOR(R.id.sorting_by_author),
    BY_POPULARITY(R.id.sorting_by_popularity),
    BY_DATE_ACCESSED(R.id.sorting_by_date_accessed),
    BY_DATE_ADDED(R.id.sorting_by_date_added);

    public static final BookshelfSortingMode DEFAULT = BY_DATE_ADDED;

    /**
     * values() builds a new array on each call, so one copy is kept for lookups.
     */
    private static final BookshelfSortingMode[] ALL_MODES = values();

    @IdRes
    private int resId;

    BookshelfSortingMode(@IdRes int resId) {
        this.resId = resId;
    }

    private static boolean matchesResId(@IdRes int resId, BookshelfSortingMode mode) {
        return mode.resId == resId;
    }

    /**
     * Returns null for an id that no mode uses, so callers have to handle that case.
     */
    public static BookshelfSortingMode fromResId(@IdRes int resId) {
        return RefStreams.of(ALL_MODES)
                .filter(mode -> matchesResId(resId, mode))
                .findFirst()
                .orElse(null);
    }

    @IdRes
    public int getResId()
    {
        return resId;
    }
}
