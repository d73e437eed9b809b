/*
 * Shared base for bookshelf sections that keep their books in a list returned by getBooks(). It
 * adds lookup and removal by book id, and a selection object used by the adapter. Subclasses
 * return the live list, so removeBook changes the same list the section displays and counts.
 */
package com.evderio.ebookreader.bookshelf.sections;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSection extends Section {
    private ActionModeManager.ISelectable selectable;

    public BaseSection(SectionParameters sectionParameters) {
        super(sectionParameters);
    }

    /**
     * The position is local to this section; an index outside the list makes List.get throw
     * IndexOutOfBoundsException.
     */
    public long getBookIdAt(int position) {
        return getBooks().get(position).id;
    }

    /**
     * This is a linear scan that returns the first match, so for ids [7, 9, 9] and bookId 9 the
     * result is 1; an absent id gives -1.
     */
    public int indexOfBookId(long bookId) {
        for (int i = 0; i < getBooks().size(); i++) {
            if (getBooks().get(i).id == bookId) {
                return i;
            }
        }

        return -1;
    }

    protected abstract List<BookshelfBook> getBooks();

    /**
     * The object is created once and cached, reading isSelectionEnabled() only on the first call,
     * so a subclass must return a fixed value from it.
     */
    public ActionModeManager.ISelectable getSelectable() {
        if (selectable == null) {
            selectable = new SelectionInfo(this, isSelectionEnabled());
        }
        return selectable;
    }

    public boolean containsBook(long bookId) {
        for (BookshelfBook book : getBooks()) {
            if (book.id == bookId) {
                return true;
            }
        }

        return false;
    }

    protected boolean isSelectionEnabled() {
        return false;
    }

    public void removeBook(long bookId) {
        int index = indexOfBookId(bookId);
        if (index != -1) {
            // This calls the remove(int) overload, which deletes by position, so only the first
            // entry with a duplicated id is removed.
            getBooks().remove(index);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder getLoadingViewHolder(View view) {
        View v = LayoutInflater.from(view.getContext()).inflate(R.layout.loadion_view_holder, null, false);
        return new LoadingViewHolder(v);
    }



    /**
     * When enabled, every content item of the section counts as selected and each position is
     * selectable; when disabled, nothing is.
     */
    public static class SelectionInfo implements ActionModeManager.ISelectable {
        private BaseSection section;
        private boolean enabled;

        public SelectionInfo(BaseSection section, boolean enabled) {
            this.section = section;
            this.enabled = enabled;
        }

        @Override
        public int getSelectedCount() {
            return enabled ? section.getContentItemsTotal() : 0;
        }

        @Override
        public boolean isSelectable(int position) {
            return enabled;
        }

        @Override
        public List<Integer> getSelectedPositions() {
            List<Integer> list = new ArrayList<>();

            if (enabled) {
                // For a section with three books this yields [0, 1, 2], positions local to the
                // section.
                for (int i = 0; i < section.getContentItemsTotal(); i++) {
                    list.add(i);
                }
            }

            return list;
        }
    }

}
