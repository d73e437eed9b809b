/*
 * Shows the children of directory nodes as a flat list of book rows and directory rows, narrowed
 * by the current path text when one is set. The constructor subscribes to directory nodes from the
 * base node stream and lists each directory's children through the provider. It turns each listing
 * into Items before the switch to the main thread, then onItemsLoaded swaps the list in and
 * rebuilds the filter. Positions, selection and lookup read through getCurrentItems, so they refer
 * to filteredItems while a path is present and to items otherwise. When the base reports an error,
 * the list collapses to a single error row.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GetBooksPickerAdapter extends GetBooksAdapter {
    /**
     * Every Item of the latest listing, replaced whole on each load; this is the visible list when
     * no path is set.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * Items matching the path text, rebuilt by applyFilter whenever items or the path change.
     */
    private List<Item> filteredItems = new ArrayList<>();
    private GetBooksFragment.CommunicationInterface communicationInterface;

    public GetBooksPickerAdapter(Context context, ActionModeManager actionModeManager, FSProvider provider, Runnable onChangedCallback, Action1<String> pathCallback, GetBooksFragment.CommunicationInterface communicationInterface) {
        super(context, actionModeManager, provider, pathCallback);

        this.communicationInterface = communicationInterface;


        // Item building happens before observeOn, so only onItemsLoaded runs on the main thread,
        // where the adapter may be changed; errors reaching the subscriber are only logged.
        addSubscription(getDirListings()
                .map(nodes -> createItems(context, nodes))
                .subscribeOn(Schedulers.io())
                .onBackpressureBuffer()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> onItemsLoaded(communicationInterface, items), GetBooksPickerAdapter::logError)
        );

        // onChanged fires for notifyDataSetChanged, which this adapter uses after loads and in
        // destroy, so the callback runs after each of those; item range notifications do not reach
        // it.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onChangedCallback.run();
            }
        });
    }

    /**
     * With a present path the filtered list is returned, with an empty Optional the full list; the
     * path text itself does not choose which filtered list is used.
     */
    private List<Item> getCurrentItems() {
        return getPath()
                .map(this::getFilteredItems)
                .orElse(items);
    }

    /**
     * flatMap lets listings of several directories run at once, so their lists may arrive in any
     * order, and each arrival replaces the previous one in onItemsLoaded.
     */
    private Observable<? extends List<? extends FSNode>> getDirListings() {
        return getDirectoryNodes().flatMap(this::loadDirListing).onBackpressureBuffer();
    }

    private List getFilteredItems(String path) {
        return filteredItems;
    }

    /**
     * Records the failure so getItemCount switches to the error row, then ends the listing
     * normally instead of failing the whole stream.
     */
    private Observable onLoadError(Throwable throwable) {
        setError(throwable);
        return Observable.empty();
    }

    /**
     * toList turns the child stream into one list emission; after a handled error the children
     * received so far are still emitted as that list.
     */
    private Observable loadDirListing(FSNode node) {
        return getProvider().listChildren(node)
                .onBackpressureBuffer()
                .onErrorResumeNext(this::onLoadError)
                .toList();
    }

    /**
     * A null node counts as not a directory, so getDirectoryNodes drops it.
     */
    private static Boolean isDirectory(FSNode node) {
        return node != null && node.getType() == FSNode.Type.DIR;
    }

    private static boolean isValidIndex(int index, List list) {
        return index >= 0 && index < list.size();
    }


    private static Item getItemAt(int index, List items) {
        return (Item) items.get(index);
    }

    private static Boolean isDirectoryItem(Item item) {
        return item.getNode().getType() == FSNode.Type.DIR;
    }

    private Item createItem(Context context, FSNode node) {
        return new Item(node, ItemState.stateOf(context, getProvider(), node));
    }

    /**
     * The result of applyCoverPath, not the Item just created, is what goes into the list.
     */
    private List createItems(Context context, List<? extends FSNode> nodes) {
        return StreamSupport.stream(nodes)
                .map(node -> createItem(context, node))
                .map(this::applyCoverPath)
                .collect(java8.util.stream.Collectors.toList());
    }

    /**
     * The filter is rebuilt from the new items before notifyDataSetChanged, so the counts the
     * RecyclerView reads next already match the visible list.
     */
    private void onItemsLoaded(GetBooksFragment.CommunicationInterface communicationInterface, List<Item> items) {
        this.items = items;
        onPathChanged(getPath());
        notifyDataSetChanged();
        communicationInterface.onLoadStarted();
    }

    private static void logError(Throwable throwable) {
        Logs.getBooksLog.error(throwable, "getDirListingObservable");
    }

    private void notifyNodeSelected(FSNode node) {
        communicationInterface.openBook(node);
    }

    private static void bindDirectoryItem(GetBooksDirectoryViewHolder holder, Item item) {
        holder.bind(item.getNode());
    }

    private static boolean matchesFilter(String filter, Item item) {
        return item.getNode().matches(filter);
    }

    private void applyFilter(String filter) {
        filteredItems = StreamSupport.stream(items)
                .filter(item -> matchesFilter(filter, item))
                .collect(Collectors.toList());
    }

    private void clearFilter() {
        filteredItems.clear();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is recomputed here, so the casts below rely on getItemViewType and
        // onCreateViewHolder mapping the same ids to the same holder classes.
        int viewType = getItemViewType(position);

        if (viewType == R.id.viewholder_getbooks) {
            GetBooksViewHolder bookHolder = (GetBooksViewHolder) holder;
            getItem(position)
                    .ifPresent(bookHolder::bind);

            // Set on every bind so a recycled holder reports taps through this adapter's openBook
            // call.
            bookHolder.setItemListener(this::notifyNodeSelected);
        } else if (viewType == R.id.viewholder_getbooks_directory) {
            GetBooksDirectoryViewHolder directoryHolder = (GetBooksDirectoryViewHolder) holder;
            getItem(position)
                    .ifPresent(item -> bindDirectoryItem(directoryHolder, item));
        } else {
            // Any type other than the two list types is the error row, which shows the stored
            // error rather than an item.
            GetBooksErrorViewHolder errorHolder = (GetBooksErrorViewHolder) holder;
            errorHolder.bind(getError());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.id.viewholder_getbooks) {
            return GetBooksViewHolder.create(parent, getActionModeManager());
        } else if (viewType == R.id.viewholder_getbooks_directory) {
            return GetBooksDirectoryViewHolder.create(parent, getActionModeManager());
        } else {
            return GetBooksErrorViewHolder.create(parent, getPathCallback());
        }
    }

    public Observable<FSNode> getDirectoryNodes() {
        return getNodeObservable().filter(GetBooksPickerAdapter::isDirectory);
    }

    /**
     * Base teardown runs first; both lists are then emptied and a full change is announced, so the
     * view drops every row and onChangedCallback runs.
     */
    @Override
    public void destroy() {
        super.destroy();
        filteredItems.clear();
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Example: with three current items, position 3 or -1 gives an empty Optional instead of
     * throwing.
     */
    @Override
    public Optional<Item> getItem(int position) {
        return Optional.of(getCurrentItems())
                .filter(items -> isValidIndex(position, items))
                .map(items -> getItemAt(position, items));
    }

    /**
     * Linear scan of the visible list; the returned index is a shown position, so while a path is
     * set it counts only filtered rows, and the first node whose key equals the argument wins.
     */
    @Override
    protected Optional<Pair<Integer, Item>> findItemPair(String key) {
        final List<Item> items = getCurrentItems();

        for (int index = 0; index < items.size(); index++) {
            final FSProvider provider = getProvider();
            final FSNode item = items.get(index).getNode();
            final String nodeKey = FSProviders.getNodeKey(provider, item);

            if (nodeKey.equals(key)) {
                return Optional.of(Pair.create(index, items.get(index)));
            }
        }

        return Optional.empty();
    }

    /**
     * Counts items whose isSelectable is true in the visible list, so the result changes with the
     * filter.
     */
    @Override
    public int getSelectedCount() {
        return (int) StreamSupport.stream(getCurrentItems())
                .filter(Item::isSelectable)
                .count();
    }

    @Override
    public List<Integer> getSelectedPositions() {
        final List<Integer> selectedItemIds = new ArrayList<>();
        final List<Item> items = getCurrentItems();

        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).isSelectable()) {
                selectedItemIds.add(index);
            }
        }
        return selectedItemIds;
    }

    /**
     * Any present path, even one with empty text, goes through applyFilter; only an absent path
     * clears.
     */
    @Override
    protected void onPathChanged(Optional<String> path) {
        path.ifPresentOrElse(
                this::applyFilter,
                this::clearFilter
        );
    }

    @Override
    public int getItemCount() {
        // The error row replaces the list entirely, however many items are loaded.
        return hasError() ? 1 : getCurrentItems().size();
    }

    @Override
    public int getItemViewType(int position) {
            // The error type wins over any item; a position without an item falls back to the book
            // row type through orElse(false).
            return hasError() ? R.id.viewholder_getbooks_error :
                getItem(position)
                    .map(GetBooksPickerAdapter::isDirectoryItem)
                    .orElse(false)
                    ? R.id.viewholder_getbooks_directory : R.id.viewholder_getbooks;
    }
}
