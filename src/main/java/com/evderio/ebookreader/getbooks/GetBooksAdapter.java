/*
 * A base list adapter that shows one provider's nodes together with each node's download state. A
 * BehaviorSubject receives the current node; the constructor subscribes to it on the computation
 * scheduler, and every node that arrives clears the stored error and path, while a stream error is
 * stored instead. A GetBooksReceiver turns download events, keyed as "providerName:nodeId", into
 * item states through the subclass's findItemPair, and each change is redrawn with
 * notifyItemChanged. Download events reach the adapter only after registerReceiver; destroy
 * completes the subject, unregisters the receiver and drops the subscriptions.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.clouds.android.AndroidFSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import java8.util.Optional;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

@SuppressWarnings("unused")
public abstract class GetBooksAdapter extends ActionModeManager.SelectableAdapter {
    public enum ItemState {
        NORMAL,
        QUEUED,
        DISABLED,
        ERROR;

        /**
         * Checks run in the order queued, disabled, error. For example, queued=true with
         * error=true gives QUEUED, and all flags false give NORMAL.
         */
        public static ItemState fromFlags(boolean queued, boolean disabled, boolean error) {
            if (queued) return QUEUED;
            if (disabled) return DISABLED;
            if (error) return ERROR;
            return NORMAL;
        }

        /**
         * Builds the same key as FSProviders.buildKey. The node counts as disabled when a book
         * exists for that provider and node id (an id other than -1), and as an error when an
         * error reason is stored for the key.
         */
        public static ItemState stateOf(Context context, FSProvider provider, FSNode item) {
            final String providerName = provider.getDisplayName();
            final String nodeId = provider.getNodeId(item);
            final String key = FSProviders.buildKey(providerName, nodeId);
            ErrorReason errorReason = DownloadsContract.getErrorReason(context, key);
            final boolean queued = DownloadsContract.hasDownload(context, key);
            final long bookId = BooksContract.findBookIdByProviderAndSrc(context, providerName, nodeId);
            return ItemState.fromFlags(queued, bookId != -1, errorReason != null);
        }
    }

    /**
     * Wraps a node with its display state, the last error reason and an optional icon override.
     */
    public static class Item {
        private FSNode node;
        ErrorReason error;
        private ItemState state;
        private Optional<String> iconOverride = Optional.empty();

        public Item(FSNode node) {
            this.node = node;
            this.state = ItemState.NORMAL;
        }

        public Item(FSNode node, ItemState state) {
            this.state = state;
            this.node = node;
        }

        /**
         * A set override takes precedence over the node's own icon.
         */
        public Optional<String> getIcon() {
            if (iconOverride.isPresent()) {
                return iconOverride;
            }
            return node.getIcon();
        }

        public void setIconPath(String icon) {
            // Passing null clears the override, so getIcon falls back to the node's icon again.
            this.iconOverride = Optional.ofNullable(icon);
        }

        public FSNode getNode() {
            return node;
        }

        public ErrorReason getError() {
            return error;
        }

        public ItemState getState() {
            return state;
        }

        /**
         * Only non-directory nodes in the NORMAL or ERROR state are selectable; queued and
         * already-present books are not.
         */
        public boolean isSelectable() {
            return (node.getType() != FSNode.Type.DIR) &&
                    (state == ItemState.NORMAL || state == ItemState.ERROR);
        }

        public void setError(ErrorReason error) {
            this.error = error;
        }

        public void setState(ItemState state) {
            this.state = state;
        }
    }

    /**
     * Keeps the latest node, so a new subscriber immediately receives the most recent value.
     */
    private final BehaviorSubject<FSNode> nodeSubject = BehaviorSubject.create();
    private final ActionModeManager actionModeManager;
    private final Action1<String> pathCallback;
    private final Context context;
    private Throwable error = null;
    /**
     * Bound to the main looper, because setError can run on the computation thread while adapter
     * notifications must be posted from the main thread.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private Optional<String> path = Optional.empty();
    private final FSProvider provider;
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Used only by applyCoverPath to build cover file paths for device nodes.
     */
    private CoverFilePathGenerator coverPathGenerator;

    public GetBooksAdapter(Context context, ActionModeManager actionModeManager, FSProvider provider, Action1<String> pathCallback) {
        this.context = context;
        this.actionModeManager = actionModeManager;
        this.pathCallback = pathCallback;
        this.provider = provider;
        this.coverPathGenerator = new CoverFilePathGenerator(getContext());
        // Both node handling and setError for stream errors run on the computation scheduler.
        addSubscription(getNodeObservable().subscribeOn(Schedulers.computation()).subscribe(this::onNodeReceived, this::setError));
    }

    /**
     * The reset is not followed by a redraw here; only a non-null error in setError triggers one.
     */
    private void onNodeReceived(FSNode node) {
        setError(null);
        path = Optional.empty();
    }

    /**
     * pair.first is the adapter position. The error reason is read again only for ERROR, so any
     * other state leaves the previous error value on the item.
     */
    private void updateItemState(ItemState state, String key, Pair<Integer, Item> pair) {
        pair.second.setState(state);
        if (state == ItemState.ERROR) {
            final ErrorReason error = DownloadsContract.getErrorReason(getContext(), key);
            pair.second.setError(error);
        }
        notifyItemChanged(pair.first);
    }

    private void setItemState(String key, ItemState state) {
        // Keys with no matching item in this adapter are ignored.
        findItemPair(key).ifPresent((pair) -> updateItemState(state, key, pair));
    }

    protected void addSubscription(Subscription subscription) {
        this.subscriptions.add(subscription);
    }

    public void destroy() {
        // Completing the subject ends the node stream before the subscriptions are cleared. The
        // adapter is then handed to the app's reference watcher.
        getNodeObserver().onCompleted();
        unregisterReceiver();
        clearSubscriptions();
        EbookReaderAppBase.getRefWatcher().watch(this);
    }

    protected ActionModeManager getActionModeManager() {
        return actionModeManager;
    }

    protected Action1<String> getPathCallback() {
        return pathCallback;
    }

    public Context getContext() {
        return context;
    }

    public abstract Optional<Item> getItem(int position);

    protected Optional<String> getPath() {
        return path;
    }

    protected Throwable getError() {
        return error;
    }

    protected Observable<FSNode> getNodeObservable() {
        return nodeSubject;
    }

    @Override
    public boolean isSelectable(int position) {
        // A position with no item is treated as not selectable.
        return getItem(position).map(Item::isSelectable).orElse(Boolean.FALSE);
    }

    /**
     * Exposes the same subject as an observer, so callers push nodes in through this method.
     */
    public Observer<FSNode> getNodeObserver() {
        return nodeSubject;
    }

    protected abstract void onPathChanged(Optional<String> value);

    public FSProvider getProvider() {
        return this.provider;
    }

    protected abstract Optional<Pair<Integer, Item>> findItemPair(String key);

    protected boolean hasError() {
        return error != null;
    }

    /**
     * State change maps to QUEUED, success to DISABLED and failure to ERROR; on failure the reason
     * is read again from the download store instead of using the argument. Progress and messages
     * change nothing.
     */
    private GetBooksReceiver receiver = new GetBooksReceiver(new GetBooksReceiver.NonPrioritizedListener() {
        @Override
        public void onStateChanged(String key) {
            setItemState(key, ItemState.QUEUED);
        }

        @Override
        public void onProgress(String key, FSProvider.DownloadProgress progress) {
        }

        @Override
        public void onSuccess(String key) {
            setItemState(key, ItemState.DISABLED);
        }

        @Override
        public void onFailure(String key, ErrorReason error) {
            setItemState(key, ItemState.ERROR);
        }

        @Override
        public void onMessage(String id) {

        }
    });

    public void registerReceiver() {
        receiver.register();
    }

    /**
     * Only device nodes get an icon override: the cover file path generated from the node id.
     */
    protected Item applyCoverPath(Item item) {
        if (item.getNode() instanceof AndroidFSNode) {
            item.setIconPath(coverPathGenerator.getCoverFile(getProvider().getNodeId(item.getNode())).getAbsolutePath());
        }
        return item;
    }

    /**
     * The subclass hook onPathChanged runs after the field is stored and before notifyDataSetChanged().
     */
    public void setPath(Optional<String> value) {
        path = value;
        onPathChanged(value);
        notifyDataSetChanged();
    }

    /**
     * Null clears the error without a redraw; a non-null error posts a full refresh to the main
     * thread.
     */
    protected void setError(Throwable error) {
        this.error = error;
        if (error != null) {
            handler.post(this::notifyDataSetChanged);
        }
    }

    public void unregisterReceiver() {
        receiver.unregister();
    }

    public void clearSubscriptions() {
        this.subscriptions.clear();
    }
}
