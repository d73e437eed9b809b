/*
 * Keeps the download rows of one list section ordered by date added and keeps an optional header
 * chunk in step with them. setItems sorts the whole list with the shared comparator. insertItem
 * places one item either by binary search or at the top. removeItem drops an item by Item.equals.
 * Each of these then calls refreshHeaderState, which hides the header when the list is empty and
 * otherwise shows it with the current size. setHeader does not refresh the header by itself, so it
 * must be called before the mutations the header should follow.
 */
package com.evderio.ebookreader.getbooks.models;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.getbooks.holders.DownloadsItemViewHolder;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.evderio.ebookreader.utils.adapters.ListAdapterChunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Chunk adapter for downloads items
 */
public class DownloadsChunk extends ListAdapterChunk<Item, ActionModeManager.ViewHolder> {

    /**
     * Handed to every bound row's view holder so that error rows can report actions back.
     */
    private DownloadsItemViewHolder.ErrorItemListener errorListener;

    /**
     * Empty until setHeader is called, and while it is empty every header update below does
     * nothing.
     */
    private Optional<DownloadsHeaderChunk> headerChunk = Optional.empty();
    /**
     * When false, getItemCount reports zero rows even though the item list is kept.
     */
    private boolean enabled = true;

    public DownloadsChunk(DownloadsItemViewHolder.ErrorItemListener errorListener, SortingMode sortingMode) {
        super(new ArrayList<>());

        this.errorListener = errorListener;
        this.sortingMode = sortingMode;
    }

    public enum SortingMode {
        ASCENDING, DESCENDING
    }

    /**
     * The constructor assigns this field after the initializer has run, so the mode passed to the
     * constructor is the one in effect.
     */
    private SortingMode sortingMode = SortingMode.ASCENDING;

    private Comparator<Item> comparator = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            // compareTimestamps returns -1, 0 or 1 directly instead of subtracting, so large longs
            // cannot overflow. For example, dates 100 and 200 give -1 when ascending, and
            // DESCENDING flips this to 1 so the newer item comes first.
            int result = compareTimestamps(lhs.getDateAdded(), rhs.getDateAdded());

            switch (sortingMode) {
                case ASCENDING:
                    return result;
                case DESCENDING:
                    return result * -1;
            }

            return result;
        }

        int compareTimestamps(long lhs, long rhs) {
            return (lhs < rhs) ? -1 : ((lhs == rhs) ? 0 : 1);
        }

    };

    @Override
    public int getSpanSize(int position, int maxSpanSize) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return enabled ? super.getItemCount() : 0;
    }

    @Override
    public int getFooterCount() {
        return 0;
    }

    @Override
    public boolean isSticky(int position) {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.viewholder_downloads_item;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's key hash, so a row keeps its id when re-sorting moves it.
        return getItem(position).getStableId();
    }

    @Override
    public void setItems(List<Item> items) {
        // The incoming list is sorted into a new list, so the caller's list keeps its order.
        super.setItems(
            StreamSupport.stream(items)
                .sorted(comparator)
                .collect(Collectors.toList())
        );

        refreshHeaderState();
    }

    /**
     * The given index is ignored: items are placed by date when sorting ascending, otherwise at the top.
     */
    public void insertItem(int idx, Item item) {
        if (sortingMode == SortingMode.ASCENDING) {
            // The binary search is valid only because setItems and this method keep the list
            // sorted by the same comparator. A miss returns -(insertion point) - 1, so -3 becomes
            // index 2. On a timestamp tie the item goes in at the index of the match that was
            // found.
            idx = Collections.binarySearch(getItems(), item, comparator);

            if (idx < 0) {
                idx = -idx - 1;
            }
        } else {
            // In descending mode the new item is taken to be the newest and goes to the top; its
            // date is not checked.
            idx = 0;
        }

        super.insert(idx, item);

        refreshHeaderState();
    }

    public void addItem(Item item) {
        // The 0 has no effect, because insertItem replaces the index.
        insertItem(0, item);
    }

    public void setHeader(DownloadsHeaderChunk headerChunk) {
        // The header is not refreshed here; it catches up at the next set, insert, remove or
        // enableHeader call.
        this.headerChunk = Optional.of(headerChunk);
    }

    public Optional<Pair<Integer, Item>> findItemByKey(String key) {
        List<Item> items = getItems();

        if (items == null) {
            return Optional.empty();
        }

        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);

            // Matching is exact and case-sensitive, unlike Item.equals, and the first match in
            // list order wins. An item whose key is null makes getKey().equals throw.
            if (item.getKey().equals(key)) {
                return Optional.of(Pair.create(i, item));
            }
        }

        return Optional.empty();
    }

    @Override
    public void bindViewHolder(ActionModeManager.ViewHolder holder, Item model) {
        ((DownloadsItemViewHolder)holder).bind(model, errorListener);
    }

    public void removeItem(Item item) {
        // List.remove uses Item.equals, so this drops the first item whose key matches ignoring
        // case.
        getItems().remove(item);

        refreshHeaderState();
    }

    private void hideHeader() {
        headerChunk.ifPresent(DownloadsHeaderChunk::hide);
    }

    private void showHeaderWithCount(DownloadsHeaderChunk header) {
        header.show();
        header.setCount(getItems().size());
    }

    private void updateHeaderVisibility(DownloadsHeaderChunk header) {
        // An empty list hides the header; otherwise the header is shown with the current item
        // count.
        if (getItems().isEmpty()) {
            hideHeader();
        } else {
            refreshHeader();
        }
    }

    private void refreshHeader() {
        headerChunk.ifPresent(this::showHeaderWithCount);
    }

    private void refreshHeaderState() {
        headerChunk.ifPresent(this::updateHeaderVisibility);
    }

    /**
     * Only the rows and the header are hidden; the items stay. enableHeader shows the header again
     * with the current count, unless the list is empty.
     */
    public void disableHeader() {
        enabled = false;

        hideHeader();
    }

    /**
     * This restores the row count and re-evaluates the header against the current list.
     */
    public void enableHeader() {
        enabled = true;

        refreshHeaderState();
    }
}
