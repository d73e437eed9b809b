/*
 * Shows one book, the first row of a bound cursor, in a header view that starts hidden. bindCursor
 * fills the view holder but never makes it visible. show() makes it visible only when getBookId
 * finds a row, and hide() hides it again.
 */
package com.evderio.ebookreader.bookshelf;

import android.database.Cursor;
import android.view.View;

import com.evderio.ebookreader.bookshelf.viewholders.BookshelfViewHolder;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.BookshelfBook;

public class BookshelfHeader
{
    private BookshelfViewHolder viewHolder = null;
    private Cursor cursor = null;

    public BookshelfHeader(View view)
    {
        viewHolder = new BookshelfViewHolder(view);
        setHeaderVisible(false);
    }

    private void setHeaderVisible(final boolean visible) {
        viewHolder.itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns -1 when there is no cursor, when it is closed, or when it is empty. Reading the id
     * moves the cursor to its first row.
     */
    public long getBookId()
    {
        long bookId = -1;
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            bookId = cursor.getLong(idIndex);
        }
        return bookId;
    }

    public void hide() {
        setHeaderVisible(false);
    }

    /**
     * Rebinding the same cursor instance does nothing, so a cursor reused after a requery does not
     * refresh the view. A null or empty cursor hides the header.
     */
    public void bindCursor(Cursor cursor) {
        if (cursor != this.cursor) {
            this.cursor = cursor;
            if (cursor != null && cursor.moveToFirst()) {
                BookshelfBook book = BooksContract.bookshelfBookFromCursor(viewHolder.itemView.getContext(), this.cursor);
                viewHolder.bind(book);
            } else {
                setHeaderVisible(false);
            }
        }
    }

    public void show() {
        if (getBookId() != -1) {
            setHeaderVisible(true);
        }
    }
}
