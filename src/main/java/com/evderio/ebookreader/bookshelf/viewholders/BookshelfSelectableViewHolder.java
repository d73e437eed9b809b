/*
 * Bookshelf row built on ActionModeManager's view holder base, which receives the manager at
 * construction, while book binding is handed to a BookshelfViewHolder over the same root view.
 */
package com.evderio.ebookreader.bookshelf.viewholders;

import android.view.View;

import androidx.annotation.IdRes;

import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

public class BookshelfSelectableViewHolder extends ActionModeManager.ViewHolder
{
    public BookshelfViewHolder content;

    @IdRes
    private int selectionId;

    public BookshelfSelectableViewHolder(int selectionId, View root, ActionModeManager actionModeManager)
	{
		super(root, actionModeManager);

        content = new BookshelfViewHolder(root);
        this.selectionId = selectionId;
	}

	public void bind(BookshelfBook item)
	{
	    super.toggleSelection();

	    this.content.bind(item);
	}
}
