/*
 * Builds a sectioned list of books by scanning a directory tree. Each directory node from the base
 * stream is listed on the io scheduler. Files become Items posted through the handler, while
 * subdirectories wait in pendingDirs until the current listing completes, when the oldest is
 * handed to the node observer. Each file goes under a title row holding its parent's path and is
 * placed by binary search into the last section, in the order chosen by the sort type. While a
 * path is set, filteredItems mirrors items section by section with only the matching books, and
 * positions, selection and lookup read that list instead.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSNode;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSProvider;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GetBooksScannerAdapter extends GetBooksAdapter {
    private GetBooksFragment.CommunicationInterface communicationInterface;

    /**
     * All rows in order of sections: a title row followed by the books of that section, each
     * section kept in sortComparator order.
     */
    private List<Item> items = new ArrayList<>();
    private List<Item> filteredItems = new ArrayList<>();

    /**
     * Path of the parent of the latest saved file; addItemWithTitle turns it into a title row only
     * when it differs from lastTitle.
     */
    private String pendingTitle = null;
    private String lastTitle = null;
    /**
     * Directories found during listings, taken out oldest first, one after each finished listing.
     */
    private List<FSNode> pendingDirs = new ArrayList<>();
    /**
     * Null when the sort type has no comparator, in which case new items are appended in arrival
     * order.
     */
    private Comparator<Item> sortComparator;

    public GetBooksScannerAdapter(Context context, ActionModeManager actionModeManager, FSProvider provider, Action1<String> pathCallback, EbooksComFSProvider.SortType sortType, GetBooksFragment.CommunicationInterface communicationInterface) {
        super(context, actionModeManager, provider, pathCallback);
        this.communicationInterface = communicationInterface;

        // Each emitted node is listed by scanDirectory; failures that reach this subscriber are
        // only logged.
        addSubscription(getNodeObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(node -> scanDirectory(context, communicationInterface, node), Logs.getBooksLog::error));

        // Sets sortComparator and re-sorts whatever is already loaded.
        setSortType(sortType);

    }

    //region Helpers
    //region Titles

    private void setPendingTitle(String title) {
        pendingTitle = title;
    }

    /**
     * Runs on the handler's thread through onNodeSaved. A title row is appended only when the
     * pending title changed, so consecutive files from one directory share one header; it is
     * announced only when no path is set, since only then is items the visible list.
     */
    private void addItemWithTitle(Item item) {
        if (pendingTitle != null && !pendingTitle.equals(lastTitle)) {
            lastTitle = pendingTitle;
            items.add(new Item(new TitleFSNode(pendingTitle)));
            if (!getPath().isPresent()) notifyItemInserted(items.size() - 1);

            pendingTitle = null;
        }

        // The index in items is mapped to a visible position; a null from insertIntoFiltered,
        // meaning the item did not match, empties the Optional so no insertion is notified.
        Optional<Integer> optionalInsertIndex = Optional.of(
                insertSorted(items, item));

        optionalInsertIndex
            .map((Integer insertIndex) -> insertIntoFiltered(item, insertIndex))
                .ifPresent(this::notifyItemInserted);
    }
    //endregion

    //region Sorting
    private static Comparator<Item> invoiceIdOrder = (Item lhs, Item rhs) ->
            compareByInvoiceId(lhs, rhs);

    private static Comparator<Item> authorOrder = (Item lhs, Item rhs) ->
            compareByAuthor(lhs, rhs);

    private static Comparator<Item> titleOrder = (Item lhs, Item rhs) ->
            compareByTitle(lhs, rhs);


    /**
     * A sort type without a case yields null, which turns off sorted insertion and makes
     * setSortType return without re-sorting.
     */
    public static Comparator<Item> comparatorFor(EbooksComFSProvider.SortType sortType) {
        switch (sortType) {
            case TITLE:
                return titleOrder;
            case AUTHOR:
                return authorOrder;
            case INVOICE_ID:
                return invoiceIdOrder;
            default:
                return null;
        }
    }

    private List<Item> currentItems() {
        return getPath()
                .map(this::getFilteredItems)
                .orElse(items);
    }
    //region Managing order

    private int insertSorted(List <Item> arr, Item item) {
        int insertIndex;
        Comparator comparator = sortComparator;

        if (comparator != null) {
            int start = 0;
            // Scans back from the end because new sections are appended last, so the final title
            // marks the section being filled.
            for (int idx = arr.size() - 1; idx >= 0; idx--) {
                if (isTitleItem(arr.get(idx))) {
                    start = idx + 1;
                    break;
                }
            }
            insertIndex = Collections.binarySearch(arr.subList(start, arr.size()), item, sortComparator);
            if (insertIndex < 0) insertIndex = -insertIndex - 1;
            insertIndex += start;
            arr.add(insertIndex, item);
        } else {
            insertIndex = arr.size();
            arr.add(item);
        }

        return insertIndex;
    }

    /**
     * Returns the position in filteredItems, or null when the node does not match the path text.
     */
    private Integer insertIfMatches(Item item, Integer insertIndex, String path) {
        return item.getNode().matches(path)
                ? insertSorted(filteredItems, item)
                : null;
    }

    /**
     * With no path the items index is also the visible position; otherwise the item goes into
     * filteredItems only if it matches.
     */
    private Integer insertIntoFiltered(Item item, Integer insertIndex) {
        if (!getPath().isPresent()) return insertIndex;
        return insertIfMatches(item, insertIndex, getPath().get());
    }

    /**
     * The loop runs to list.size() inclusive so the last section, which has no title after it, is
     * sorted too. Example: [T1, c, a, T2, b] sorts [c, a] into [a, c], then [b], and the title
     * rows stay in place.
     */
    private void sortWithinTitles(List<Item> list) {
        int start = 0;
        for (int idx = 0; idx <= list.size(); idx++) {
            if (idx == list.size() || isTitleItem(list.get(idx))) {
                Collections.sort(list.subList(start, idx), sortComparator);
                start = idx + 1;
            }
        }
    }
    //endregion
    //endregion
    //endregion

    //region Rx
    //region Extractors
    private List getFilteredItems(String path) {
        return filteredItems;
    }

    /**
     * Title rows are told apart by their TitleFSNode node, not by a flag on the item.
     */
    private static Boolean isTitleItem(Item it) {
        return it.getNode() instanceof TitleFSNode;
    }

    private static String getItemTitle(Item item) {
        return item.getNode().getTitle();
    }
    //endregion

    //region Bindings
    private <T> Observable<T> onLoadError(Throwable throwable) {
        this.setError(throwable);
        return Observable.empty();
    }

    /**
     * The header is the provider's path of the parent node, so files of one directory group under
     * it.
     */
    private void onNodeSaved(FSNode node, Item item, GetBooksFragment.CommunicationInterface communicationInterface) {
        setPendingTitle(getProvider().getNodePath(node));
        addItemWithTitle(item);
        communicationInterface.onLoadStarted();
    }

    /**
     * Called on the listing's thread; the Item and its cover path are built there, and only the
     * list change is posted to the handler. Directories are queued rather than listed at once.
     */
    private void onChildLoaded(Context context, FSNode parentNode, GetBooksFragment.CommunicationInterface communicationInterface, FSNode child) {
        if (child.getType() != FSNode.Type.DIR) {
            final Item item = new Item(child, ItemState.stateOf(context, getProvider(), child));
            applyCoverPath(item);

            handler.post(() -> onNodeSaved(parentNode, item, communicationInterface));
        } else {
            pendingDirs.add(child);
        }
    }

    /**
     * Takes the oldest queued directory; with an empty queue nothing more is scanned from here.
     */
    private void loadNextDirectory() {
        if (!pendingDirs.isEmpty()) {
            getNodeObserver().onNext(pendingDirs.remove(0));
        }
    }

    /**
     * The completion callback, reached also after a handled error, is what moves the scan to the
     * next queued directory.
     */
    private void scanDirectory(Context context, GetBooksFragment.CommunicationInterface communicationInterface, FSNode node) {
        addSubscription(getProvider().listChildren(node)
                .subscribeOn(Schedulers.io())
                .onBackpressureBuffer()
                .onErrorResumeNext(this::onLoadError)
                .subscribe(
                        child -> onChildLoaded(context, node, communicationInterface, child),
                        Logs.getBooksLog::error,
                        this::loadNextDirectory
                ));
    }
    //endregion

    //endregion

    private void notifyNodeSelected(FSNode node) {
        communicationInterface.openBook(node);
    }

    private static boolean matchesFilter(String filter, Item item) {
        return item.getNode().matches(filter);
    }

    /**
     * Rows before the first title row belong to no section and are not copied. A section keeps its
     * title only if at least one of its books matches. Example: [T1, a, b, T2, c] where only a
     * matches gives [T1, a].
     */
    private void applyFilter(String filter) {
        filteredItems.clear();
        int index = 0;

        List<Integer> titles = new ArrayList<>();

        for (int idx = 0; idx < items.size(); idx++) {
            if (items.get(idx).getNode() instanceof TitleFSNode) {
                titles.add(idx);
            }
        }

        for (; index < titles.size(); index++) {
            int startIdx = titles.get(index);
            // The last section ends at the end of the list, the others at the next title row.
            int endIdx = index == titles.size() - 1
                    ? items.size()
                    : titles.get(index + 1);

            List<Item> filtered = StreamSupport.stream(items.subList(startIdx + 1, endIdx))
                    .filter(child -> matchesFilter(filter, child))
                    .collect(Collectors.toList());

            if (!filtered.isEmpty()){
                filteredItems.add(items.get(startIdx));
                filteredItems.addAll(filtered);
            }
        }
    }

    /**
     * A fresh list is assigned, so a list obtained earlier from getFilteredItems keeps its
     * contents.
     */
    private void clearFilter() {
        filteredItems = new ArrayList<>();
    }

    /**
     * Later purchases (the book id's purchase order, which stands for the invoice) sort first. Ties,
     * and pairs that are not both EbooksComFSNode, fall back to NODE_COMPARATOR.
     */
    private static int compareByInvoiceId(Item lhs, Item rhs) {
        if (lhs.getNode() instanceof EbooksComFSNode &&
                rhs.getNode() instanceof EbooksComFSNode) {
            int comparison = Long.valueOf(((EbooksComFSNode) lhs.getNode()).getBook().uniqueId.sortOrder)
                    .compareTo(((EbooksComFSNode) rhs.getNode()).getBook().uniqueId.sortOrder);

            if (comparison != 0) {
                // Negation puts the larger sortOrder first: 5 against 3 compares as 1 and is
                // returned as -1.
                return -comparison;
            }
        }

        return FSProvider.NODE_COMPARATOR.compare(lhs.getNode(), rhs.getNode());
    }

    /**
     * Equal authors compare as 0 with no fallback, unlike the invoice order; pairs that are not
     * both EbooksComFSNode use NODE_COMPARATOR.
     */
    private static int compareByAuthor(Item lhs, Item rhs) {
        if (lhs.getNode() instanceof EbooksComFSNode &&
                rhs.getNode() instanceof EbooksComFSNode) {
            return ((EbooksComFSNode) lhs.getNode()).getBook().author
                    .compareTo(((EbooksComFSNode) rhs.getNode()).getBook().author);
        }

        return FSProvider.NODE_COMPARATOR.compare(lhs.getNode(), rhs.getNode());
    }

    /**
     * Equal titles compare as 0; pairs that are not both EbooksComFSNode use NODE_COMPARATOR.
     */
    private static int compareByTitle(Item lhs, Item rhs) {
        if (lhs.getNode() instanceof EbooksComFSNode &&
                rhs.getNode() instanceof EbooksComFSNode) {
            return ((EbooksComFSNode) lhs.getNode()).getBook().title
                    .compareTo(((EbooksComFSNode) rhs.getNode()).getBook().title);
        }

        return FSProvider.NODE_COMPARATOR.compare(lhs.getNode(), rhs.getNode());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type ids must match onCreateViewHolder's mapping for the casts below to hold.
        int viewType = getItemViewType(position);
        if (viewType == R.id.viewholder_getbooks) {
            GetBooksViewHolder bookHolder = (GetBooksViewHolder) holder;
            getItem(position)
                    .ifPresent(bookHolder::bind);
            // Set on each bind so a reused holder opens nodes through this adapter.
            bookHolder.setItemListener(this::notifyNodeSelected);
        } else if (viewType == R.id.viewholder_getbooks_title) {
            GetBooksTitleViewHolder titleHolder = (GetBooksTitleViewHolder) holder;
            getItem(position)
                    .map(GetBooksScannerAdapter::getItemTitle)
                    .ifPresent(title -> titleHolder.setTitle(title));
        } else {
            GetBooksErrorViewHolder errorHolder = (GetBooksErrorViewHolder) holder;
            errorHolder.bind(getError());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.id.viewholder_getbooks) {
            return GetBooksViewHolder.create(parent, getActionModeManager());
        } else if (viewType == R.id.viewholder_getbooks_title) {
            return GetBooksTitleViewHolder.create(parent);
        } else {
            return GetBooksErrorViewHolder.create(parent, getPathCallback());
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // The count is read before clearing, since getItemCount derives it from the lists; with an
        // error set it is 1.
        int count = getItemCount();
        filteredItems.clear();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public Optional<Item> getItem(int position) {
        // An out of range position gives an empty Optional, so getItemViewType falls back to the
        // book row type.
        if (position < 0 || position >= currentItems().size()) return Optional.empty();
        return Optional.of(currentItems().get(position));
    }

    @Override
    protected Optional<Pair<Integer, Item>> findItemPair(String key) {
        // Indices are positions in the visible list; the first key match wins.
        final List<Item> items = currentItems();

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

    @Override
    public int getSelectedCount() {
        // Counts rows whose isSelectable is true in the visible list, so the result changes with
        // the filter.
        return (int) StreamSupport.stream(currentItems())
                .filter(Item::isSelectable)
                .count();
    }

    /**
     * A null comparator keeps the current order and sends no notification. Otherwise both lists
     * are re-sorted within each title's section, title rows kept in place.
     */
    public void setSortType(EbooksComFSProvider.SortType sortType) {
        sortComparator = comparatorFor(sortType);
        if (sortComparator == null) {
            return;
        }
        sortWithinTitles(items);
        sortWithinTitles(filteredItems);
        notifyDataSetChanged();
    }

    @Override
    public List<Integer> getSelectedPositions() {
        final List<Integer> selectedItemIds = new ArrayList<>();
        final List<Item> items = currentItems();

        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).isSelectable()) {
                selectedItemIds.add(index);
            }
        }
        return selectedItemIds;
    }

    @Override
    protected void onPathChanged(Optional<String> path) {
        // Any present path filters; only an absent one clears.
        path.ifPresentOrElse(this::applyFilter, this::clearFilter);
    }

    @Override
    public int getItemCount() {
        return hasError() ? 1 : currentItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // The error row takes precedence over every position.
        return hasError() ? R.id.viewholder_getbooks_error :
                getItem(position)
                        .map(GetBooksScannerAdapter::isTitleItem)
                        .orElse(false)
                        ? R.id.viewholder_getbooks_title : R.id.viewholder_getbooks;
    }
}
