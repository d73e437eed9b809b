/*
 * Drives the bookshelf list as a sectioned RecyclerView adapter with a local section, an account
 * section and a suggestions section, added in that order at construction. Callers push data
 * through setLocalBooks, setAccountBooks and setSuggestionBooks, or switch states with the loading
 * and hide methods, and each of these ends with notifyDataSetChanged(). For action mode it
 * implements ISelectable by asking each section's selection object and turning section-local
 * positions into adapter positions. Delete requests from the local section go to the Action1
 * callback passed in, and add-to-collections opens AddToCollectionsActivity.
 */
package com.evderio.ebookreader.bookshelf.sections;

import android.app.Activity;

import androidx.recyclerview.widget.GridLayoutManager;

import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.bookshelf.sections.account.AccountSection;
import com.evderio.ebookreader.collections.AddToCollectionsActivity;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class BookShelfSectionedAdapter extends SectionedRecyclerViewAdapter implements ActionModeManager.ISelectable {

    /**
     * This is the delete hook shared by section listeners; LocalSection.Listener extends it.
     */
    protected interface Listener {
        void onDeleteRequested(long bookId);
    }

    private Activity activity;
    private AccountSection accountSection;
    private LocalSection localSection;
    private SuggestionsSection suggestionsSection;

    private ActionModeManager actionModeManager;

    /**
     * It may be null, in which case delete requests from the local section are dropped.
     */
    private Action1<Long> callback;

    public BookShelfSectionedAdapter(Activity activity, ActionModeManager actionModeManager, Action1<Long> callback) {
        this.activity = activity;
        this.actionModeManager = actionModeManager;
        this.callback = callback;
        addSections();
    }

    private boolean isHeaderAt(int position) {
        return getSectionItemViewType(position) == VIEW_TYPE_HEADER;
    }

    private boolean isEmptyAt(int position) {
        return getSectionItemViewType(position) == VIEW_TYPE_EMPTY;
    }

    private boolean isProgressAt(int position) {
        return getSectionItemViewType(position) == VIEW_TYPE_LOADING;
    }

    private void addSections() {
        addSection(createLocalSection());
        addSection(createAccountSection());
        addSection(createSuggestionsSection());
    }

    private Section createLocalSection() {
        LocalSection.Listener listener = new LocalSection.Listener() {
            @Override
            public void onAddToCollections(long bookId) {
                // The single id is wrapped in a one-element list because start takes a list of
                // ids.
                AddToCollectionsActivity.start(activity, Arrays.asList(bookId));
            }

            @Override
            public void onDeleteRequested(long bookId) {
                if (callback != null)
                    callback.call(bookId);
            }
        };

        localSection = new LocalSection(activity, listener, actionModeManager);
        return localSection;
    }

    private Section createAccountSection() {
        accountSection = new AccountSection(activity, this);
        return accountSection;
    }

    /**
     * The section starts hidden, so no suggestion rows appear until showSuggestionsLoading() or
     * setSuggestionBooks() makes it visible.
     */
    private Section createSuggestionsSection() {
        suggestionsSection = new SuggestionsSection();
        suggestionsSection.setVisible(false);
        return suggestionsSection;
    }

    /**
     * Each registered section is cast to BaseSection, so every section added must extend it or a
     * ClassCastException follows.
     */
    private List<BaseSection> getSections() {
        Map<String, Section> sectionMap = getCopyOfSectionsMap();

        List<BaseSection> sections = new ArrayList<>();
        for (String key : sectionMap.keySet()) {
            sections.add((BaseSection) sectionMap.get(key));
        }

        return sections;
    }

    /**
     * A section holding the same id more than once loses only its first entry per call, because
     * removeBook deletes the first index found.
     */
    public void removeBookFromSections(long bookId) {
        Map<String, Section> sectionMap = getCopyOfSectionsMap();

        for (String key : sectionMap.keySet()) {
            BaseSection section = (BaseSection) sectionMap.get(key);
            if (section.containsBook(bookId)) {
                section.removeBook(bookId);
            }
        }
    }

    /**
     * Every id is removed from every section first, and the adapter refreshes once at the end
     * rather than once per id.
     */
    public void removeBooks(List<Long> bookIds) {
        for (long bookId : bookIds) {
            removeBookFromSections(bookId);
        }
        notifyDataSetChanged();
    }

    /**
     * A null or empty list ends with the same setVisible(false) call as hideAccountSection(). Any other
     * list sets the LOADED state.
     */
    public void setAccountBooks(List<BookshelfBook> books) {
        accountSection.setVisible(true);
        // The books are handed over before the empty check, even when the section is hidden right
        // after.
        accountSection.setBooks(books);

        if (books == null || books.isEmpty()) {
            accountSection.setVisible(false);
        } else {
            accountSection.setState(Section.State.LOADED);
        }

        notifyDataSetChanged();
    }

    public void setLocalBooks(List<BookshelfBook> books) {
        SLogBase.generalLog.debug("bad: BSA.setLocal() empty: " + (books == null || books.isEmpty()));
        localSection.setBooks(books);

        if (books == null || books.isEmpty()) {
            // An empty or null list keeps the section visible in EMPTY state, so its empty message
            // row is shown.
            localSection.setState(Section.State.EMPTY);
        } else {
            localSection.setState(Section.State.LOADED);
        }

        notifyDataSetChanged();
    }

    /**
     * This only stores the mode in each section and refreshes nothing, so the new layout applies
     * to item views inflated afterwards.
     */
    public void setMode(BookshelfFragment.Mode mode) {
        localSection.setMode(mode);
        accountSection.setMode(mode);
        suggestionsSection.setMode(mode);
    }

    public void setSuggestionBooks(List<BookshelfBook> books) {
        SLogBase.generalLog.debug("bad: BSA.setSuggestions() empty: " + (books == null || books.isEmpty()));
        suggestionsSection.setVisible(true);

        // For an empty or null list, the earlier suggestion books stay stored and only the state
        // switches to EMPTY.
        if (books == null || books.isEmpty()) {
            suggestionsSection.setState(Section.State.EMPTY);
        } else {
            suggestionsSection.setState(Section.State.LOADED);
            suggestionsSection.setSuggestionBooks(books);
        }

        notifyDataSetChanged();
    }

    public void showAccountLoading() {
        accountSection.setState(Section.State.LOADING);
        notifyDataSetChanged();
    }

    public void onAccountLoadingHidden() {}

    public void showSuggestionsLoading() {
        SLogBase.generalLog.debug("bad: BSA.showSuggestionLoading() ");
        suggestionsSection.setVisible(true);
        suggestionsSection.setState(Section.State.LOADING);
        notifyDataSetChanged();
    }

    public void hideAccountSection() {
        accountSection.setVisible(false);
        notifyDataSetChanged();
    }

    public void onSuggestionsHidden() {}

    public void hideSuggestions() {
        SLogBase.generalLog.debug("bad: BSA.hideSuggestions() ");
        suggestionsSection.setVisible(false);
        notifyDataSetChanged();
    }

    /**
     * Header, empty and loading rows fill a whole row, while each book takes one cell; with
     * spanCount 3, a header spans 3 cells and books sit three to a row.
     */
    public GridLayoutManager configureSpanSizes(GridLayoutManager layoutManager, final int spanCount) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (isHeaderAt(position) || isEmptyAt(position) || isProgressAt(position)) ? spanCount : 1;
            }
        });
        return layoutManager;
    }


    /**
     * This sums each section's count; a section with selection disabled adds 0, so 5 local books
     * contribute 5 while 3 suggestions contribute nothing.
     */
    @Override
    public int getSelectedCount() {
        List<BaseSection> sections = getSections();

        int count = 0;
        for (BaseSection section : sections) {
            count += section.getSelectable().getSelectedCount();
        }

        return count;
    }

    @Override
    public boolean isSelectable(int position) {
        // An IndexOutOfBoundsException from the position lookup is treated as not selectable,
        // after calling notifyDataSetChanged().
        try {
            BaseSection section = (BaseSection) getSectionForPosition(position);
            int sectionPosition = getPositionInSection(position);
            return section.getSelectable().isSelectable(sectionPosition);
        } catch (IndexOutOfBoundsException e) {
            notifyDataSetChanged();
            return false;
        }
    }

    @Override
    public List<Integer> getSelectedPositions() {
        List<Integer> result = new ArrayList<>();

        List<BaseSection> sections = getSections();
        for (BaseSection section : sections) {
            List<Integer> integers = section.getSelectable().getSelectedPositions();
            for (Integer selectedInt : integers) {
                // Each section's local positions are turned into adapter positions.
                result.add(getPositionInAdapter(section, selectedInt));
            }
        }

        return result;
    }

    /**
     * This expects an item position: the adapter position is split into its section and a local
     * index, and the id comes from that section's list.
     */
    @Override
    public long getItemId(int position) {
        BaseSection section = (BaseSection) getSectionForPosition(position);
        int index = getPositionInSection(position);
        return section.getBookIdAt(index);
    }

}
