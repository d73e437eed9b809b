/*
 * Drives the downloads list as three sections, errors, queue and completed, each a header chunk
 * followed by an item chunk. Items come in through setItems or refreshItem, which compute each
 * item's key and route it to the chunk matching its state. The GetBooksReceiver listener, active
 * between startReceiving and stopReceiving, moves items between chunks by composite path as
 * progress, failure and success events arrive. findItemById locates items by that key, and the
 * current selection type decides which section headers are enabled.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.AdapterChangesNotifier;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.getbooks.holders.DownloadsHeaderViewHolder;
import com.evderio.ebookreader.getbooks.holders.DownloadsItemViewHolder;
import com.evderio.ebookreader.getbooks.models.DownloadsChunk;
import com.evderio.ebookreader.getbooks.models.DownloadsCompletedHeaderChunk;
import com.evderio.ebookreader.getbooks.models.DownloadsErrorHeaderChunk;
import com.evderio.ebookreader.getbooks.models.DownloadsHeaderChunk;
import com.evderio.ebookreader.getbooks.models.DownloadsQueueHeaderChunk;
import com.evderio.ebookreader.getbooks.models.Item;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class DownloadsAdapter extends BaseBooksAdapter {
	/**
	 * Pairs with startReceiving; after this the listener gets no more download events.
	 */
	public void stopReceiving() {
		receiver.unregister();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Item rows need the action-mode manager for selection; every other view type is built as
		// a header.
		if (viewType == R.id.viewholder_downloads_item) {
			return DownloadsItemViewHolder.createViewHolder(parent, getActionModeManager());
		}

		return DownloadsHeaderViewHolder.createViewHolder(parent, viewType);
	}

	private FSProviders providers;
	private DownloadsHeaderChunk errorHeader, queueHeader, completedHeader;
	private DownloadsChunk errorChunk, queueChunk, completedChunk;
	/**
	 * Starts as whatever fromString gives for null, the same value applySelectionFilter falls back
	 * to when no name is given.
	 */
	private DownloadsFragment.DownloadsSelectionType selectionType = DownloadsFragment.DownloadsSelectionType.fromString(null);
	private AdapterChangesNotifier changesNotifier = new AdapterChangesNotifier();
	private long listId;
	private OnLoadBookResponse loadBookResponse;

	private static boolean isChunkItem(ChunkPosition chunkPosition) {
		return chunkPosition.chunk instanceof DownloadsChunk;
	}

	private static Item getChunkItem(ChunkPosition chunkPosition) {
		return ((DownloadsChunk) chunkPosition.chunk).getItem(chunkPosition.position);
	}

	@Override
	public Optional<Item> getItem(int unFilteredPosition) {
		// The adapter position is mapped through the composite chunks; a header position maps to a
		// non-item chunk and gives an empty result, as does a position with no chunk at all.
		return Optional.ofNullable(getChunkPosition(unFilteredPosition))
				.filter((chunkPosition) -> isChunkItem(chunkPosition))
				.map((chunkPosition) -> getChunkItem(chunkPosition));
	}

	/**
	 * Counts every position whose item is queued, since isSelectable in the base class accepts
	 * only queued items.
	 */
	@Override
	public int getSelectedCount() {
		int result = 0;

		for (int i = 0; i < getItemCount(); i++) {
			if (isSelectable(i)) {
				result++;
			}
		}

		return result;
	}

	@Override
	public List<Integer> getSelectedPositions() {
		List<Integer> selectedPositions = new ArrayList<>();

		for (int i = 0; i < getItemCount(); i++) {
			if (isSelectable(i)) {
				selectedPositions.add(i);
			}
		}

		return selectedPositions;
	}

	private List<Item> filterByState(List<Item> items, Item.ItemState itemState) {
		return StreamSupport.stream(items)
				.filter((item) -> hasState(itemState, item))
				.collect(Collectors.toList());
	}

	private static boolean hasState(Item.ItemState itemState, Item item) {
		return item.getState() == itemState;
	}

	public DownloadsAdapter(Context context, ActionModeManager actionModeManager, FSProviders providers, DownloadsItemViewHolder.ErrorItemListener errorItemListener, long listId, OnLoadBookResponse loadBookResponse) {
		super(context, actionModeManager);

		this.providers = providers;
		this.listId = listId;
		this.loadBookResponse = loadBookResponse;

		errorHeader = new DownloadsErrorHeaderChunk(context.getString(R.string.downloads_header_errors));
		queueHeader = new DownloadsQueueHeaderChunk(context.getString(R.string.downloads_header_queue));
		completedHeader = new DownloadsCompletedHeaderChunk(context.getString(R.string.downloads_header_completed));

		// Error and completed chunks sort descending, the queue ascending.
		errorChunk = new DownloadsChunk(errorItemListener, DownloadsChunk.SortingMode.DESCENDING);
		queueChunk = new DownloadsChunk(errorItemListener, DownloadsChunk.SortingMode.ASCENDING);
		completedChunk = new DownloadsChunk(errorItemListener, DownloadsChunk.SortingMode.DESCENDING);

		// Linking each item chunk to its header lets applySelectionFilter enable or disable that
		// header through the chunk.
		errorChunk.setHeader(errorHeader);
		queueChunk.setHeader(queueHeader);
		completedChunk.setHeader(completedHeader);

		// Each header is added before its items, so sections appear as errors, then queue, then
		// completed.
		addChunk(errorHeader);
		addChunk(errorChunk);

		addChunk(queueHeader);
		addChunk(queueChunk);

		addChunk(completedHeader);
		addChunk(completedChunk);

		// Stable ids let RecyclerView keep rows matched across the frequent notifyDataSetChanged
		// calls.
		setHasStableIds(true);
	}

	/**
	 * Computes the item key first so later lookups by key succeed, then appends the item to its
	 * state's chunk; items in any other state are not shown. Reapplying the current filter also
	 * triggers a full refresh.
	 */
	public void refreshItem(Item item) {
		resolveItemPath(item);

		switch (item.getState()) {
			case DOWNLOADED:
				completedChunk.addItem(item);
				break;

			case QUEUED:
				queueChunk.addItem(item);
				break;

			case ERROR:
				errorChunk.addItem(item);
				break;

			default:
				break;
		}

		applySelectionFilter(Optional.ofNullable(selectionType.getFilterName()));
	}

	/**
	 * Removing from every chunk before re-adding keeps an item in exactly one section, and
	 * progress is reset so a moved item does not show stale numbers.
	 */
	private void updateItemState(Item item, Item.ItemState itemState) {
		removeFromAllChunks(item);

		item.setState(itemState);
		item.resetProgress();

		refreshItem(item);
	}

	/**
	 * Events arrive keyed by composite path; each state change goes through setItemState, which
	 * creates the item when it is not yet listed.
	 */
	private GetBooksReceiver receiver = new GetBooksReceiver(new GetBooksReceiver.NonPrioritizedListener() {
		private void updateProgress(FSProvider.DownloadProgress downloadProgress, Pair<Integer, Item> itemPair) {
			itemPair.second.setProgress(downloadProgress.getPercent());
			itemPair.second.setTotalSize(downloadProgress.getTotal());
			itemPair.second.setDownloadedSize(downloadProgress.getCurrent());

			notifyDataSetChanged();
		}

		@Override
		public void onProgress(String nodeKey, FSProvider.DownloadProgress downloadProgress) {
			// The state update runs first because it resets progress; the new figures are written
			// only afterwards.
			setItemState(nodeKey, Item.ItemState.QUEUED);
			findItemById(nodeKey).ifPresent(itemPair -> updateProgress(downloadProgress, itemPair));
		}

		@Override
		public void onFailure(String nodeKey, ErrorReason errorReason) {
			setItemState(nodeKey, Item.ItemState.ERROR);

			notifyDataSetChanged();
		}

		@Override
		public void onSuccess(String nodeKey) {
			setItemState(nodeKey, Item.ItemState.DOWNLOADED);

			notifyDataSetChanged();
		}

		@Override
		public void onMessage(String nodeKey) {
			// Only forwards the key to the callback; the list is not changed.
			loadBookResponse.onBookPathReady(nodeKey);
		}

		@Override
		public void onStateChanged(String nodeKey) {
			setItemState(nodeKey, Item.ItemState.QUEUED);

			notifyDataSetChanged();
		}
	});

	private void removeFromAllChunks(Item item) {
		errorChunk.removeItem(item);
		queueChunk.removeItem(item);
		completedChunk.removeItem(item);
	}

	private void resolveItemPath(Item item) {
		// The provider is looked up by the item's title, and its node key becomes the item key
		// that findItemById compares against.
		FSProvider provider = providers.getProviderById(item.getTitle());
		String key = FSProviders.getNodeKey(provider, item.getNode());

		item.setKey(key);
	}

	private static String getNodeKey(FSProviders.DecodedCompositeNode node) {
		return node.nodeId;
	}

	private static boolean isDownloadedState(Item.ItemState itemState, String nodeKey) {
		// The node key is not used; only the state decides.
		return itemState == Item.ItemState.DOWNLOADED;
	}

	private Optional<DownloadModel> findDownloadDate(String nodeKey) {
		return DownloadsContract.findByNode(getContext(), nodeKey);
	}

	/**
	 * dateAdded carries the date worked out in setItemState and is stored only for
	 * downloaded items.
	 */
	private void addDecodedItem(Item.ItemState itemState, long dateAdded, FSProviders.DecodedCompositeNode node) {
		// Builds a fresh item from the provider's node, labelled with the provider display name.
		FSNode fsNode = node.provider.findNode(node.nodeId);
		String providerId = node.provider.getDisplayName();
		Item item = new Item(providerId, fsNode, itemState);

		if (itemState == Item.ItemState.DOWNLOADED) {
			item.setDateAdded(dateAdded);
		}

		refreshItem(item);
	}

	/**
	 * An item already listed under this path is moved to the new state; otherwise a new item is
	 * built from the decoded path, and a path that cannot be parsed is dropped.
	 */
	private void setItemState(String compositePath, Item.ItemState itemState) {
		FSProviders providers = EbookReaderApp.getFSProviders();

		Optional<FSProviders.DecodedCompositeNode> node = providers.parseCompositeNode(compositePath);

		// Downloaded items take their date from the downloads table, others the current time
		long downloadDate = node
				.map((decodedNode) -> getNodeKey(decodedNode))
				.filter((nodeKey) -> isDownloadedState(itemState, nodeKey))
				.flatMap((nodeKey) -> findDownloadDate(nodeKey))
				.map((element) -> element.getBytesDownloaded())
				.orElse(Calendar.getInstance().getTimeInMillis());

		// When no record exists or the path does not parse, the date is the current time, e.g. a
		// success event for an unknown path still computes now before deciding whether to add
		// anything.
		Optional<Pair<Integer, Item>> itemById = findItemById(compositePath);

		if (itemById.isPresent()) {
			// The date is set before updateItemState so it is already in place when refreshItem
			// re-adds the item.
			if (itemState == Item.ItemState.DOWNLOADED) {
				itemById.get().second.setDateAdded(downloadDate);
			}

			updateItemState(itemById.get().second, itemState);
			return;
		}

		node.ifPresent((decodedNode) -> addDecodedItem(itemState, downloadDate, decodedNode));
	}

	/**
	 * Removes the item from every section without re-adding it, then refreshes the whole list.
	 */
	public void updateItem(Item item) {
		removeFromAllChunks(item);
		notifyDataSetChanged();
	}

	public void setItems(List<Item> items) {
		// Keys are resolved before splitting by state so lookups by key work on the new lists;
		// each chunk's contents are replaced, and items in other states are dropped.
		StreamSupport.stream(items).forEach(this::resolveItemPath);

		queueChunk.setItems(filterByState(items, Item.ItemState.QUEUED));
		completedChunk.setItems(filterByState(items, Item.ItemState.DOWNLOADED));
		errorChunk.setItems(filterByState(items, Item.ItemState.ERROR));

		applySelectionFilter(Optional.of(selectionType.getFilterName()));
	}

	/**
	 * Searches queue, then errors, then completed, and returns the first match; the pair's second
	 * element is the item.
	 */
	protected Optional<Pair<Integer, Item>> findItemById(String itemPath) {
		Optional<Pair<Integer, Item>> result;

		result = queueChunk.findItemByKey(itemPath);

		if (result.isPresent()) {
			return result;
		}

		result = errorChunk.findItemByKey(itemPath);

		if (result.isPresent()) {
			return result;
		}

		result = completedChunk.findItemByKey(itemPath);

		if (result.isPresent()) {
			return result;
		}

		return Optional.empty();
	}

	public List<Item> getItemsByState(Item.ItemState state) {
		// Returns copies of the chunk contents; DOWNLOADED and any other state give an empty list.
		switch (state) {
			case ERROR:
				return new ArrayList<>(errorChunk.getItems());
			case QUEUED:
				return new ArrayList<>(queueChunk.getItems());
		}

		return new ArrayList<>();
	}

	protected void applySelectionFilter(Optional<String> value) {
		// An empty value resets to the default from fromString(null); each selection type then
		// enables only the headers of the sections it covers, with ALL enabling all three.
		selectionType = DownloadsFragment.DownloadsSelectionType.fromString(value.orElse(null));

		switch (selectionType) {
			case ALL:
				errorChunk.enableHeader();
				completedChunk.enableHeader();
				queueChunk.enableHeader();
				break;

			case COMPLETED:
				errorChunk.disableHeader();
				completedChunk.enableHeader();
				queueChunk.disableHeader();
				break;

			case WITH_ERRORS:
				errorChunk.enableHeader();
				completedChunk.disableHeader();
				queueChunk.disableHeader();
				break;

			case ACTIVE:
				errorChunk.disableHeader();
				completedChunk.disableHeader();
				queueChunk.enableHeader();
				break;
		}

		notifyDataSetChanged();
	}

	/**
	 * Must be matched by stopReceiving; until it is called, no download events update the list.
	 */
	public void startReceiving() {
		receiver.register();
	}
}
