/*
 * Builds a CursorLoader over the books content URI. Its selection, arguments and sort order come
 * from three settings held on the builder: search text, sorting mode and collection id. The
 * setters return the builder so calls can chain. createLoader reads the settings when it is
 * called, so a loader reflects only what was set before it was created.
 */
package com.evderio.ebookreader.bookshelf;

import android.content.Context;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.CollectionsContract;

import java.util.ArrayList;
import java.util.List;

public class BooksCursorLoaderBuilder
{
    /**
     * An empty or null value means no title or author filter is added.
     */
    private String searchText = "";
    private BookshelfSortingMode sortingMode = BookshelfSortingMode.DEFAULT;
    /**
     * Null until setCollectionId is first called, which means no collection filter. The setter
     * takes a primitive, so the field can never go back to null.
     */
    private Long collectionId = null;
    
    public CursorLoader createLoader(Context context, String curCloud, boolean singleBookOnly)
    {
        // Rows whose authorized value is NULL or positive are kept. Rows with zero or negative
        // values are excluded, whatever other filters apply.
        StringBuilder where = new StringBuilder();

        where.append("(");
        where.append("authorized").append(" IS NULL OR ").append("authorized").append(">0");
        where.append(")");

        List<String> params = new ArrayList<>();

        // All four LIKE terms use ?1, so one argument serves them all. In SQLite numbering a later
        // plain ? binds as ?2, which keeps params in order. For example, search text tol with
        // BOUGHT_FROM_STORE gives params [%tol%, curCloud]; with no search text, curCloud alone
        // binds as ?1.
        if (!TextUtils.isEmpty(searchText)) {
            where.append(" AND (");
            where.append("title").append(" LIKE ?1 OR ").append("title_sort").append(" LIKE ?1");
            where.append(" OR ").append("author").append(" LIKE ?1 OR ").append("author_display").append(" LIKE ?1");
            where.append(")");
            // The doubled percent signs are format escapes, so tol becomes %tol% and matches
            // anywhere in the column.
            params.add(String.format("%%%s%%", searchText));
        }
        // A negative id that matches none of the branches below adds no clause, so every
        // authorized book passes.
        if (collectionId != null) {
            // -2: books of the current provider
            if (collectionId == CollectionsContract.PredefinedIds.BOUGHT_FROM_STORE) {
                where.append(" AND (");
                where.append("fsnode_provider").append("=?");
                where.append(")");
                params.add(curCloud);
            // -3: books of any other provider
            } else if (collectionId == CollectionsContract.PredefinedIds.IMPORTED_FROM_DEVICE) {
                where.append(" AND (");
                where.append("fsnode_provider").append("<>?");
                where.append(")");
                params.add(curCloud);
            // -4: books with an expiration date
            } else if (collectionId == -4L) {
                where.append(" AND (");
                where.append("expiration_date").append(" IS NOT NULL ");
                where.append(")");
            } else if (collectionId >= 0) {
                where.append(" AND (");
                where.append("collection_id").append("=?");
                where.append(")");
                params.add(String.valueOf(collectionId));
            }
        }

        // A single-book load ignores sortingMode and appends LIMIT 1 to the most-recently-accessed
        // order. The order string becomes access_time desc,title_sort, author_display LIMIT 1,
        // which selects at most the last opened book.
        final String order = singleBookOnly
                ? sortOrderFor(BookshelfSortingMode.BY_DATE_ACCESSED) + " LIMIT 1"
                : sortOrderFor(sortingMode);

        return new CursorLoader(context,
                BooksContract.CONTENT_URI,
                BooksContract.PROJECTION_ALL,
                where.toString(),
                params.toArray(new String[params.size()]),
                order);
    }

    public String getSearchText()
    {
        return searchText;
    }

    public BooksCursorLoaderBuilder setSearchText(String searchText)
    {
        this.searchText = searchText;
        return this;
    }

    public BooksCursorLoaderBuilder setSortingMode(BookshelfSortingMode sortingMode)
    {
        this.sortingMode = sortingMode;
        return this;
    }

    public BooksCursorLoaderBuilder setCollectionId(long collectionId)
    {
        this.collectionId = collectionId;
        return this;
    }

    /**
     * The popularity and date modes sort descending on their count or timestamp and break ties by
     * title, then author. A null mode returns an empty string.
     */
    private static String sortOrderFor(BookshelfSortingMode sortingMode)
    {
        if (sortingMode == null) {
            return "";
        }

        switch (sortingMode) {
            case BY_TITLE:
                return "title_sort" + ", " + "author_display";

            case BY_AUTHOR:
                return "author_display" + ", " + "title_sort";

            case BY_POPULARITY:
                return "access_count" + " desc" + "," + "title_sort" + ", " + "author_display";

            case BY_DATE_ADDED:
                return "added_at" + " desc" + "," + "title_sort" + ", " + "author_display";

            case BY_DATE_ACCESSED:
                return "access_time" + " desc" + "," + "title_sort" + ", " + "author_display";

            default:
                return "";
        }
    }
}
