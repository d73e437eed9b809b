/*
 * Wraps a bookshelf row that takes no part in selection: it builds a BookshelfViewHolder over the
 * same item view and passes binding through to it.
 */
package com.evderio.ebookreader.bookshelf.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.db.models.BookshelfBook;

public class BookshelfNonSelectableViewHolder extends RecyclerView.ViewHolder
{
    private int              selectionId;

    public BookshelfViewHolder content;

    public BookshelfNonSelectableViewHolder(int selectionId, View itemView)
    {
        super(itemView);

        content = new BookshelfViewHolder(itemView);
        this.selectionId = selectionId;
    }

    public void bind(BookshelfBook object)
    {
        content.bind(object);
    }
}
