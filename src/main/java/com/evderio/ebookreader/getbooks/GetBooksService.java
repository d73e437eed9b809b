/*
 * Runs book downloads and imports as an Android foreground service, fed by intents from static
 * entry points. Each entry point packs an Action and keyed extras into an Intent and starts the
 * service, but only while the app is in the foreground. onStartCommand turns each action into
 * download rows in DownloadsContract, GetBooksReceiver broadcasts, or a cancellation request, and
 * submits the shared BooksLoader to a thread pool. The loader's listener imports finished books
 * through BooksContract, reports results and posts notifications, then resubmits the loader. When
 * the loader finishes, the service stops using the last recorded startId.
 */
package com.evderio.ebookreader.getbooks;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.DownloadScheduler;
import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.models.Download;
import com.evderio.ebookreader.clouds.android.AndroidFSNode;
import com.evderio.ebookreader.clouds.android.AndroidFSProvider;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSNode;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSProvider;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.virtualfs.EncodedCompositeFsNode;
import com.evderio.ebookreader.clouds.virtualfs.EncodedFsNode;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.db.models.ReadingState;
import com.evderio.ebookreader.getbooks.loader.BooksLoader;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsMisc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class GetBooksService extends Service {
    /**
     * Handed out by getDownloadScheduler. Both calls only build intents: cancel goes through
     * cancelDownloads and schedule goes through startScheduleIntent, so callers never reach the
     * loader directly.
     */
    private static final DownloadScheduler defaultDownloadScheduler = new DownloadScheduler() {
        @Override
        public void cancel(Context context, List<String> nodes) {
            GetBooksService.cancelDownloads(context, nodes);
        }

        @Override
        public void schedule(Context context, long cloudUserId, List<String> nodes) {
            startScheduleIntent(context, cloudUserId, nodes);
        }
    };

    /**
     * Sent as a Serializable extra under "key_action". parseAction falls back to DOWNLOAD when the
     * intent or that extra is missing.
     */
    private enum Action {
        SCHEDULE,
        SCHEDULE_LOCAL,
        SCHEDULE_EBOOKS_COM,
        SCHEDULE_PRIORITIZED,
        DOWNLOAD,
        CANCEL,
        CANCEL_ALL
    }

    /**
     * Extras are stored under each constant's name(), so the sender and onStartCommand must use
     * the same constant for a value to be found.
     */
    private enum Key {
        CANCEL_LIST,
        ACCOUNT_ID,
        FILE_PATH,
        CLOUD_USER_ID,
        BOOK_ID,
        BOOK_UNIQUE_ID,
        FSPROVIDER_ID,
        ENCODED_PROVIDER_FSNODE_LIST,
        ENCODED_FSNODE
    }

    /**
     * Set from every onStartCommand call. onFinished passes it to stopSelf(int), which stops the
     * service only if no newer start request has arrived since then. It stays -1 until the first
     * command.
     */
    private int startId= -1;
    /**
     * Built lazily on the first startForegroundNotification call and reused for each later
     * startForeground call.
     */
    private Notification foregroundNotification;
    private BooksLoader booksLoader;
    /**
     * Each startDownloadProcess call submits the same booksLoader instance here. The cached pool
     * creates threads on demand.
     */
    private final ExecutorService downloadExecutor = Executors.newCachedThreadPool();

    /**
     * Imports the book. An ebooks.com book that already has a valid record is not imported again:
     * the existing record gets the new file path and date instead.
     *
     * @param context the context
     * @param book the book for importing
     * @return the book id (an actual one)
     */
    private long importBook(Context context, Book book, long oldId) {
        // An existing record is looked up only for the ebooks.com provider id, which is matched
        // case-insensitively. The node's value is parsed into an EbooksComBook.Id, and a failed
        // parse leaves the Optional empty, so the book is inserted as new.
        var existingBookOptional = Optional.<Book>empty();
        if (isEbooksComId(book.fsProviderId)) {
            existingBookOptional = EbooksComBook.Id.tryParse(new EncodedFsNode(book.encodedNode).getValue())
                .flatMap(unionId -> findExistingBook(context, book, unionId));
        }
        // A record that is found but not valid falls through to a fresh insert and does not get
        // its timestamps updated.
        if (existingBookOptional.isPresent() && existingBookOptional.get().isValid()) {
            updateBookTimestamps(context, existingBookOptional.get().id, book.filePath, book.expiryDate);
            return existingBookOptional.get().id;
        }

        // A reading state is created only when the insert reports success. book.id is returned
        // whatever the insert result.
        boolean isBookImported = BooksContract.insert(this, book);
        if (isBookImported) {
            ReadingState state = new ReadingState();
            state.bookId = book.id;
            // Books not from the ebooks.com provider get cloud user 1, the same value that local
            // imports use. Ebooks.com books keep oldId, which onLoaded takes from
            // info.cloudUserId.
            if (!BooksContract.isFromProvider(this, state.bookId, "ebookscom")) {
                state.cloudUserId = 1L;
            } else {
                state.cloudUserId = oldId;
            }
            BooksContract.insertReadingState(this, state);
        }

        return book.id;
    }

    /**
     * onNext target for the SCHEDULE stream. The work is done earlier, in doOnNext.
     */
    private static void onNodeScheduled(EncodedCompositeFsNode node) {
        // Nothing to do for each scheduled node.
    }

    /**
     * Returns the raw node value without the provider id. This is the key DownloadsContract.cancel
     * receives.
     */
    private static String getNodeId(EncodedCompositeFsNode node) {
        return node.fsNode.getValue();
    }

    /**
     * Entries must be encoded composite nodes, because the CANCEL branch decodes each one with
     * EncodedCompositeFsNode::decode. The list is copied into an ArrayList because the extra
     * requires that type.
     */
    public static void cancelDownloads(Context context, List<String> nodes) {
        startServiceIntent(context, Action.CANCEL, new Intent().putStringArrayListExtra(Key.CANCEL_LIST.name(), new ArrayList<>(nodes)));
    }

    /**
     * CANCEL_ALL uses this account id to select rows in the DOWNLOADING state. It defaults to -1
     * when the extra is missing.
     */
    public static void cancelAllDownloads(Context context, long accountId) {
        Intent intent = new Intent().putExtra(Key.ACCOUNT_ID.name(), accountId);
        startServiceIntent(context, Action.CANCEL_ALL, intent);
    }

    /**
     * nodeId is the encoded composite string exactly as it appears in the cancel list.
     */
    private static void reportCanceled(String nodeId) {
        GetBooksReceiver.sendTaskFailed(nodeId, ErrorReason.CANCELED);
    }

    private static void notifyMissingMetadata() {
        notifyNoMetadata();
    }

    /**
     * Used as a map step so that a missing book raises NoMetaError inside the Rx chain.
     * handleScheduleError then turns it into a NO_METADATA prioritized failure.
     */
    private static ScheduleBooksModel requireMetadata(ScheduleBooksModel model) {
        if (model.book == null) {
            throw new NoMetaError();
        }
        return model;
    }

    /**
     * Stores a scheduled row keyed by the raw node value, then broadcasts the queued state under
     * the composite encoding. The loader itself is started later, by startDownloadsAfterSchedule,
     * once the whole SCHEDULE list completes.
     */
    private static void scheduleImport(Context context, long cloudUserId, EncodedCompositeFsNode node) {
        Logs.getBooks.debugf("Scheduling import (node: %s, cloudUserId: %d)", node.fsNode, cloudUserId);
        DownloadsContract.schedule(context, cloudUserId, node.providerId, node.fsNode.getValue());
        startDownload(node.encode());
    }

    /**
     * The queued broadcast is passed as a callback, so it is sent only when schedulePrioritized
     * invokes it. Here encodedNode is the provider's own encoding, not a composite string.
     */
    private static void schedulePrioritizedImport(Context context, long cloudUserId, String fsProviderId, String encodedNode) {
        Logs.getBooks.debugf("Scheduling prioritized import (node: %s, cloudUserId: %d)", encodedNode, cloudUserId);
        DownloadsContract.schedulePrioritized(context, cloudUserId, fsProviderId, encodedNode, () -> startDownload(encodedNode));
    }

    /**
     * Only broadcasts the queued state. No loader work is submitted here.
     */
    private static void startDownload(String encodedNode) {
        GetBooksReceiver.sendTaskQueued(encodedNode);
    }

    /**
     * Each node is encoded by its provider. scheduleEncodedNodes then wraps every string with the
     * provider id before the SCHEDULE intent is sent.
     */
    public static void scheduleFsNodes(Context context, long cloudUserId, FSProvider provider, List<? extends FSNode> nodes) {
        List<String> encodedNodes = StreamSupport.stream(nodes)
            .map(provider::encode)
            .collect(Collectors.toList());
        scheduleEncodedNodes(context, cloudUserId, provider.getId(), encodedNodes);
    }

    /**
     * Wraps each provider-encoded string in an EncodedCompositeFsNode and encodes it again, so
     * that onStartCommand can recover both the provider id and the node with
     * EncodedCompositeFsNode::decode.
     */
    private static void scheduleEncodedNodes(Context context, long cloudUserId, String fsProviderIdentifier, List<? extends String> encodedNodes) {
        startScheduleIntent(context, cloudUserId, StreamSupport.stream(encodedNodes)
            .map(encodedNode -> new EncodedCompositeFsNode(fsProviderIdentifier, new EncodedFsNode(encodedNode)).encode())
            .collect(Collectors.toList()));
    }

    private static void startScheduleIntent(Context context, long cloudUserId, List<? extends String> encodedNodes) {
        startServiceIntent(
            context,
            GetBooksService.Action.SCHEDULE,
            new Intent()
                .putStringArrayListExtra(
                    GetBooksService.Key.ENCODED_PROVIDER_FSNODE_LIST.name(),
                    new ArrayList<>(encodedNodes)
                )
                .putExtra(GetBooksService.Key.CLOUD_USER_ID.name(), cloudUserId)
        );
    }

    public static void startDownloads(Context context) {
        startServiceWithAction(context, GetBooksService.Action.DOWNLOAD);
    }

    public static void startServiceWithAction(Context context, GetBooksService.Action action) {
        startServiceIntent(context, action, null);
    }

    /**
     * When the app is not in the foreground the request is dropped, not queued. Extras are copied
     * only when result has some, and the action is put afterwards, so it replaces any "key_action"
     * already in result. Because the service is started with startForegroundService, onCreate and
     * onStartCommand call startForegroundCompat.
     */
    private static void startServiceIntent(Context context, GetBooksService.Action action, Intent result) {
        if (!EbookReaderAppBase.isAppInForeground()) {
            return;
        }

        Intent intent = new Intent(context, GetBooksService.class);
        if (result != null && result.getExtras() != null) {
            intent.putExtras(result);
        }
        intent.putExtra("key_action", action);

        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Local imports always use cloud user 1. The path travels as FILE_PATH to the SCHEDULE_LOCAL
     * branch, which wraps it in an AndroidFSNode.
     */
    public static void scheduleLocalImport(Context context, String absolutePath) {
        Intent intent = new Intent()
            .putExtra(Key.FILE_PATH.name(), absolutePath)
            .putExtra(Key.CLOUD_USER_ID.name(), 1L);
        startServiceIntent(context, Action.SCHEDULE_LOCAL, intent);
    }

    /**
     * Sends only BOOK_ID. In SCHEDULE_EBOOKS_COM this id is used only when BOOK_UNIQUE_ID is
     * absent.
     */
    public static void scheduleEbooksComImport(Context context, long bookId, long cloudUserId) {
        final Intent intent = new Intent()
            .putExtra(Key.BOOK_ID.name(), bookId)
            .putExtra(Key.CLOUD_USER_ID.name(), cloudUserId);

        startServiceIntent(context, GetBooksService.Action.SCHEDULE_EBOOKS_COM, intent);
    }

    /**
     * Shares the SCHEDULE_EBOOKS_COM action with scheduleEbooksComImport. When a unique id is
     * present it takes precedence over BOOK_ID.
     */
    public static void scheduleEbooksComImportByUniqueId(Context context, String uniqueId, long cloudUserId) {
        final Intent intent = new Intent()
            .putExtra(Key.BOOK_UNIQUE_ID.name(), uniqueId)
            .putExtra(Key.CLOUD_USER_ID.name(), cloudUserId);

        startServiceIntent(context, GetBooksService.Action.SCHEDULE_EBOOKS_COM, intent);
    }

    /**
     * The provider id and the provider-encoded node are sent as separate extras, not as a
     * composite string. SCHEDULE_PRIORITIZED reads them back separately.
     */
    public static void schedulePrioritizedNode(Context context, long cloudUserId, FSProvider provider, FSNode node) {
        String encodedNode = provider.encode(node);
        Intent intent = new Intent()
            .putExtra(Key.FSPROVIDER_ID.name(), provider.getId())
            .putExtra(Key.ENCODED_FSNODE.name(), encodedNode)
            .putExtra(Key.CLOUD_USER_ID.name(), cloudUserId);
        startServiceIntent(context, Action.SCHEDULE_PRIORITIZED, intent);
    }

    /**
     * Unlike scheduleLocalImport, this schedules directly in the calling thread and then sends
     * DOWNLOAD. If no AndroidFSProvider is registered, a NO_METADATA prioritized failure is
     * broadcast instead.
     */
    public static void scheduleAndroidFsImport(Context context, String path) {
        EbookReaderApp.getFsProviders().findByClass(AndroidFSProvider.class)
            .ifPresentOrElse(
                androidFSProvider -> scheduleAndroidImport(context, path, androidFSProvider),
                GetBooksService::notifyNoMetadata
            );
    }

    /**
     * From API 31 (S), startForeground can throw ForegroundServiceStartNotAllowedException. That
     * case goes through startForegroundSafely, which logs the exception and stops the service.
     */
    private void startForegroundCompat() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            startForegroundSafely();
        } else {
            startForegroundNotification();
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private void startForegroundSafely() {
        try {
            startForegroundNotification();
        } catch (ForegroundServiceStartNotAllowedException ex) {
            SLogBase.instance.exception(ex);
            stopSelf();
        }
    }

    private void startForegroundNotification() {
        if (this.foregroundNotification == null) {
            this.foregroundNotification = createForegroundNotification(
                this,
                this.getString(R.string.getbooks_ongoing_notification_checking_title),
                false
            );
        }

        // From API 29 (Q), the data-sync service type is declared. The foreground notification
        // uses id -1, while the downloading notification posted in onDownloadStarted uses id -2.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(-1, this.foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(-1, this.foregroundNotification);
        }
    }

    /**
     * VISIBILITY_SECRET hides the notification on the lock screen. It joins the downloads group
     * under a fixed sort key. With showProgress, setProgress(0, 0, true) adds an indeterminate
     * bar.
     */
    private static Notification createForegroundNotification(Context context, String title, boolean showProgress) {
        final NotificationCompat.Builder n = new NotificationCompat.Builder(
            context,
            UtilNotification.Channel.GENERAL.id
        )
            .setSmallIcon(R.drawable.statusbar_ic_app_logo)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setGroup(UtilNotification.Group.DOWNLOADS.getGroupName())
            .setSortKey("foregroundNotification")
            .setContentTitle(title);

        if (showProgress) {
            n.setProgress(0, 0, true);
        }

        return n.build();
    }

    public static DownloadScheduler getDownloadScheduler() {
        return defaultDownloadScheduler;
    }

    /**
     * The service enters the foreground before building the loader, as a service started with
     * startForegroundService needs. The loader gets the application context and a listener bound
     * to this instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundCompat();
        booksLoader = new BooksLoader(getApplicationContext(), createLoadingListener());
    }

    private BooksLoader.LoadingListener createLoadingListener() {
        return new BooksLoader.LoadingListener() {
            @Override
            public void onDownloadStarted(FSProviders.DecodedCompositeNode node) {
                // Makes sure the download row has a notification id, allocating the next one when
                // none is stored. storeNotificationId only stores that id.
                DownloadsContract.findNotificationId(GetBooksService.this, node.node.getValue())
                    .or(() -> getNotificationOptional())
                    .ifPresent(notificationId -> storeNotificationId(node, notificationId));

                // Posts the indeterminate "downloading" notification under id -2, apart from the
                // foreground notification's id -1.
                UtilsMisc.postNotificationSafely(
                    GetBooksService.this,
                    NotificationManagerCompat.from(GetBooksService.this),
                    createForegroundNotification(
                        GetBooksService.this,
                        GetBooksService.this.getString(R.string.getbooks_ongoing_notification_downloading_title),
                        true
                    ),
                    -2
                );
            }

            private void storeNotificationId(FSProviders.DecodedCompositeNode node, Integer notification) {
                DownloadsContract.setNotificationId(GetBooksService.this, node.node.getValue(), notification);
            }

            private static Optional<Integer> getNotificationOptional() {
                return Optional.of(UtilNotification.getStoredNotificationId());
            }

            // Leaves the foreground state and removes its notification, then stops only if startId
            // is still the latest start request.
            @Override
            public void onFinished() {
                UtilsMisc.stopForegroundCompat(GetBooksService.this, true);
                stopSelf(startId);
            }

            @Override
            public void onError(BooksLoader.ItemInfo item, BooksLoader.Error error) {
                final Context context = GetBooksService.this.getApplicationContext();
                // A book that is already present counts as an import, reported with the existing
                // book id and not as an error. The loader is then resubmitted, as after a success.
                if (error instanceof BooksLoader.Error.AlreadyPresent) {
                    reportImportDone(item, ((BooksLoader.Error.AlreadyPresent) error).bookId);
                    startDownloadProcess();
                    return;
                }

                // A canceled error is first stored under the raw node value. reportDownloadError
                // then stores the reason again under both keys.
                if (error.reason == ErrorReason.CANCELED) {
                    DownloadsContract.setError(context, item.node.fsNode.getValue(), ErrorReason.CANCELED);
                }
                reportDownloadError(item, error.reason);

                startDownloadProcess();
            }

            // Progress is broadcast under the composite encoding. updateDownloadProgress then
            // updates a notification only for ebooks.com items that have a title and a stored
            // notification id.
            @Override
            public void onProgress(BooksLoader.ItemInfo item, FSProvider.DownloadProgress progress, FSNode node) {
                GetBooksReceiver.sendTaskProgress(item.node.encode(), progress);
                updateDownloadProgress(item, progress.getPercent(), node);
            }

            // Steps in order: show the 100% notification, build the Book, import it, report
            // completion, and resubmit the loader. Resubmitting after every item, loaded or
            // failed, keeps the loader working until it calls onFinished.
            @Override
            public void onLoaded(BooksLoader.ItemInfo item, BooksLoader.BookInfo info) {
                DownloadsContract.findNotificationId(GetBooksService.this.getApplicationContext(), item.node.fsNode.getValue())
                    .ifPresent(notification -> showFullProgress(item, notification));

                var book = createBook(item.decoded.provider.getId(), item.decoded.node.getValue(), info);
                final long newBookId = importBook(GetBooksService.this.getApplicationContext(), book, info.cloudUserId);
                Logs.getBooks.infof("Importing done [%s]", item.decoded.node);
                reportImportDone(item, newBookId);

                startDownloadProcess();
            }

            // Shows a completed bar: the text is "100%" and the progress is 100, whatever the last
            // progress reported.
            private void showFullProgress(BooksLoader.ItemInfo item, Integer notification) {
                Download downloadWithProgress = new Download(
                    notification,
                    item.cloudUserId,
                    item.fsNode.getTitle(),
                    "100%",
                    item.node.encode()
                )
                    .setProgress(100);
                showDownloadNotification(item, downloadWithProgress);
            }
        };
    }

    /**
     * Both title and originalTitle come from the metadata title, and authorSort is derived from
     * the author through toSortKey. expiryDate takes the metadata publication date, which
     * importBook later writes to an existing record through updateBookTimestamps.
     */
    private Book createBook(String fsProviderId, String encodedNode, BooksLoader.BookInfo bookInfo) {
        Book book = new Book();
        book.originalTitle = book.title = bookInfo.metadata.title;
        book.authorSort = book.toSortKey(book.author = bookInfo.metadata.author);
        book.filePath = bookInfo.file.getAbsolutePath();
        book.coverPath = bookInfo.coverFile.getAbsolutePath();
        book.fsProviderId = fsProviderId;
        book.encodedNode = encodedNode;
        book.type = Book.Type.fromFormat(bookInfo.format);
        book.expiryDate = bookInfo.metadata.publicationDate;
        return book;
    }

    /**
     * The error is stored under the composite encoding and again under the raw node value.
     * Prioritized items also get the prioritized-failure broadcast. An error notification is shown
     * only for ebooks.com items that have an fsNode and a notification id stored for
     * decoded.nodeId.
     */
    private void reportDownloadError(BooksLoader.ItemInfo item, ErrorReason error) {
        final Context context = getApplicationContext();
        DownloadsContract.setError(context, item.node.encode(), error);
        if (item.prioritized) {
            GetBooksReceiver.sendPrioritizedTaskFailed(error);
        }

        GetBooksReceiver.sendTaskFailed(item.node.encode(), error);
        DownloadsContract.setError(context, item.node.fsNode.getValue(), error);

        if (!isEbooksComProvider(item.decoded.provider) || item.fsNode == null) {
            return;
        }

        DownloadsContract.findNotificationId(context, item.decoded.nodeId)
            .ifPresent(notification -> showDownloadError(item, notification));
    }

    /**
     * Prioritized callers receive the new book id. Completion is stored under the raw node value
     * together with that id, and only ebooks.com items get a completed notification.
     */
    private void reportImportDone(BooksLoader.ItemInfo item, long newBookId) {
        final Context context = getApplicationContext();
        if (item.prioritized) {
            GetBooksReceiver.sendPrioritizedTaskFinished(newBookId);
        }

        GetBooksReceiver.sendTaskFinished(item.node.encode());
        DownloadsContract.setCompleted(context, item.node.fsNode.getValue(), newBookId);

        if (!isEbooksComProvider(item.decoded.provider)) {
            return;
        }

        DownloadsContract.findNotificationId(context, item.decoded.nodeId)
            .ifPresent(notification -> notifyDownloadCompleted(item, notification));
    }


    private boolean isEbooksComProvider(FSProvider fsProvider) {
        return isEbooksComId(fsProvider.getId());
    }

    /**
     * Called for DOWNLOAD and after every loaded, already-present or failed item. Each call
     * submits the same loader Runnable to the pool.
     */
    private void startDownloadProcess() {
        Log.v("BookLoader", "Start Download Process");
        downloadExecutor.execute(booksLoader);
    }

    /**
     * Re-enters the foreground on every start. Cover dimensions are loaded only on the first call,
     * and startId is recorded before dispatch. Every branch returns START_STICKY, so the system
     * may restart the service with a null intent, which parseAction maps to DOWNLOAD.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundCompat();
        BookCoverSize.loadDimensions(this);

        this.startId = startId;

        // hasData is false for a null intent or an intent without extras. The branches that need
        // extras return early in that case, and cloudUserId falls back to -1.
        final boolean hasData = intent != null && intent.getExtras() != null;
        final long cloudUserId = intent != null
            ? intent.getLongExtra(Key.CLOUD_USER_ID.name(), -1L)
            : -1L;
        final Action action = parseAction(intent);

        SLogBase.instance.debug("onStartCommand() action: " + action + ", hasData: " + hasData);

        switch (action) {
            case SCHEDULE:
                if (!hasData) {
                    return START_STICKY;
                }

                final ArrayList<String> encodedProvider2FsNode = intent
                    .getStringArrayListExtra(Key.ENCODED_PROVIDER_FSNODE_LIST.name());
                SLogBase.instance.debug("onStartCommand() Action: SCHEDULE, nodes: " + TextUtils.join(",", encodedProvider2FsNode));

                // Decoding and per-node scheduling run on the computation scheduler. On completion
                // a DOWNLOAD intent is sent. If an error occurs, Rx ends the stream through
                // logScheduleError, so the remaining nodes and that DOWNLOAD are not reached.
                Observable.from(encodedProvider2FsNode)
                    .map(EncodedCompositeFsNode::decode)
                    .doOnNext((EncodedCompositeFsNode node) -> scheduleNode(cloudUserId, node))
                    .subscribeOn(Schedulers.computation())
                    .subscribe(GetBooksService::onNodeScheduled, GetBooksService::logScheduleError, this::startDownloadsAfterSchedule);

                return START_STICKY;
            case SCHEDULE_LOCAL:
                if (!hasData) {
                    return START_STICKY;
                }

                final String path = intent.getStringExtra(Key.FILE_PATH.name());
                SLogBase.instance.debug("onStartCommand() Action: SCHEDULE_LOCAL, path: " + path);

                // The lambda parameter named notification is the AndroidFSProvider, and path
                // becomes the node. With no provider registered, a NO_METADATA failure is
                // broadcast.
                EbookReaderApp.getFsProviders().findByClass(AndroidFSProvider.class)
                    .ifPresentOrElse(notification -> scheduleAndroidNode(cloudUserId, path, notification),
                        GetBooksService::notifyMissingMetadata);

                return START_STICKY;
            case SCHEDULE_EBOOKS_COM:
                if (!hasData) {
                    return START_STICKY;
                }

                final String uniqueId = intent.getStringExtra(Key.BOOK_UNIQUE_ID.name());
                final long bookId = intent.getLongExtra(Key.BOOK_ID.name(), -1);

                // A unique id takes precedence over bookId. The lookup is wrapped in a Func0 so
                // that it runs later, on the io scheduler, inside the chain.
                Func0<Optional<EbooksComBook>> findBookId = uniqueId != null
                    ? () -> findEbooksComBookById(cloudUserId, uniqueId)
                    : () -> findEbooksComBookByCloudId(cloudUserId, bookId);

                // If no ebooks.com provider is registered, filter drops the item and nothing is
                // scheduled or reported. Example: bookId 42 with no unique id runs
                // findBookById(cloudUserId, 42). An empty result becomes a null book, then
                // NoMetaError, then a NO_METADATA broadcast. A found book is scheduled on the main
                // thread.
                Observable
                    .fromCallable(GetBooksService::getEbooksComProvider)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(GetBooksService::createScheduleModel)
                    .map(model -> attachEbooksComBook(findBookId, model))
                    .map(GetBooksService::requireMetadata)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((ScheduleBooksModel model) ->
                        scheduleModel(cloudUserId, model),
                        GetBooksService::handleScheduleError);

                return START_STICKY;

            // This branch is reached only with a non-null intent, since a null intent parses to
            // DOWNLOAD. The prioritized row is stored first, then a DOWNLOAD intent is sent to
            // this service.
            case SCHEDULE_PRIORITIZED:
                final String encodedNode = intent.getStringExtra(Key.ENCODED_FSNODE.name());
                String fsProviderId = intent.getStringExtra(Key.FSPROVIDER_ID.name());
                SLogBase.instance.debug("onStartCommand() Action: SCHEDULE_PRIORITIZED, fsProviderIdentifier: " + fsProviderId + ", encodedFsNode: " + encodedNode);

                schedulePrioritizedImport(this, cloudUserId, fsProviderId, encodedNode);
                startDownloads(this);
                return START_STICKY;
            case DOWNLOAD:
                SLogBase.instance.debug("onStartCommand() Action: DOWNLOAD");
                startDownloadProcess();
                return START_STICKY;
            // Three steps on the same list: the loader marks the decoded nodes for cancellation,
            // the contract cancels rows by raw node value, and each encoded string is broadcast as
            // CANCELED.
            case CANCEL:
                if (!hasData) {
                    return START_STICKY;
                }

                final ArrayList<String> nodesToCancel = intent.getStringArrayListExtra(Key.CANCEL_LIST.name());
                SLogBase.instance.debug("onStartCommand() Action: CANCEL, nodes: " + TextUtils.join(",", nodesToCancel));

                booksLoader.addToCancellation(StreamSupport.stream(nodesToCancel)
                    .map(
                        EncodedCompositeFsNode::decode
                    )
                    .collect(Collectors.toList())
                );

                DownloadsContract.cancel(getApplicationContext(), StreamSupport.stream(nodesToCancel)
                    .map(
                        EncodedCompositeFsNode::decode
                    )
                    .map(GetBooksService::getNodeId)
                    .collect(Collectors.toList())
                );

                StreamSupport.stream(nodesToCancel).forEach(GetBooksService::reportCanceled);

                return START_STICKY;

            // Unlike CANCEL, this branch only adds the account's DOWNLOADING rows to the loader's
            // cancellation set. It neither updates rows nor broadcasts.
            case CANCEL_ALL:
                if (!hasData) {
                    return START_STICKY;
                }
                final long accountId = intent.getLongExtra(Key.ACCOUNT_ID.name(), -1);
                SLogBase.instance.debug("onStartCommand() Action: CANCEL_ALL");
                List<EncodedCompositeFsNode> downloads = StreamSupport.stream(DownloadsContract.findByState(this, DownloadModel.DownloadingState.DOWNLOADING, accountId))
                    .map(GetBooksService::toEncodedNode)
                    .collect(Collectors.toList());

                booksLoader.addToCancellation(downloads);
                return START_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Completion callback for the SCHEDULE stream. It sends a DOWNLOAD intent rather than calling
     * startDownloadProcess directly.
     */
    private void startDownloadsAfterSchedule() {
        startDownloads(this);
    }

    private static void logScheduleError(Throwable ex) {
        Logs.getBooks.warn(ex, "schedule");
    }

    /**
     * A NoMetaError also broadcasts a NO_METADATA prioritized failure before logging. Any other
     * error is only logged.
     */
    private static void handleScheduleError(Throwable ex) {
        if (ex instanceof NoMetaError) {
            notifyMissingMetadata();
        }
        Logs.getBooks.error(ex, "Scheduling import");
    }

    /**
     * Wraps the found book in an EbooksComFSNode and passes it back in as a SCHEDULE_PRIORITIZED
     * intent. Like every intent here, it is dropped if the app is no longer in the foreground.
     */
    private void scheduleModel(long cloudUserId, ScheduleBooksModel scheduleBooksModel) {
        schedulePrioritizedNode(this, cloudUserId, scheduleBooksModel.provider, new EbooksComFSNode(scheduleBooksModel.book));
    }

    /**
     * Rebuilds the composite node from the stored provider id and encoded node, the form
     * addToCancellation receives.
     */
    private static EncodedCompositeFsNode toEncodedNode(DownloadModel download) {
        return new EncodedCompositeFsNode(
            download.getProviderId(),
            new EncodedFsNode(download.getEncodedNode())
        );
    }

    /**
     * The parameter named encodedNode holds the file path from SCHEDULE_LOCAL, and it is wrapped
     * as an AndroidFSNode.
     */
    private void scheduleAndroidNode(long cloudUserId, String encodedNode, AndroidFSProvider provider) {
        schedulePrioritizedNode(this, cloudUserId, provider, new AndroidFSNode(encodedNode));
    }

    /**
     * A node scheduled again, such as a canceled download retried, no longer counts as canceled.
     */
    private void scheduleNode(long cloudUserId, EncodedCompositeFsNode node) {
        booksLoader.removeFromCancellation(node);
        scheduleImport(this, cloudUserId, node);
    }

    /**
     * The extra is cast back to Action. A null intent or a missing key yields DOWNLOAD.
     */
    private Action parseAction(Intent intent) {
        Action action = Action.DOWNLOAD;
        if (intent != null && intent.hasExtra("key_action")) {
            action = (Action) intent.getSerializableExtra("key_action");
        }
        return action;
    }

    /**
     * Download notifications appear only when the session has an email and the provider is not an
     * AndroidFSProvider.
     */
    private boolean shouldShowDownloadNotification(Session.SessionInfo sessionInfo, FSProvider fsProvider) {
        return sessionInfo.hasEmail() && !(fsProvider instanceof AndroidFSProvider);
    }

    private void notifyDownloadCompleted(BooksLoader.ItemInfo item, Integer notification) {
        showDownloadNotification(item, new Download(notification, item.cloudUserId, item.fsNode.getTitle(), "", item.node.encode()).setState(Download.State.COMPLETED));
    }

    /**
     * The chain comes out empty when node or its title is null, when the provider is not
     * ebooks.com, or when no notification id is stored, because findDownloadIdPair then returns
     * null and map yields empty.
     */
    private void updateDownloadProgress(BooksLoader.ItemInfo item, float progress, FSNode node) {
        final Context context = getApplicationContext();

        var progressDownload = Optional.ofNullable(node)
            .map(FSNode::getTitle)
            .filter(s -> isEbooksComItem(item, s))
            .map(title -> findDownloadIdPair(context, item, title))
            .map(idTitlePair -> createProgressDownload(item, progress, idTitlePair));

        progressDownload.ifPresent(download -> showDownload(item, download));
    }

    /**
     * The match ignores case, so "EbooksCom" also counts as the ebooks.com provider.
     */
    private boolean isEbooksComId(String fsProvider) {
        return "ebookscom".equalsIgnoreCase(fsProvider);
    }

    /**
     * Android file imports use cloud user 1 and are scheduled as prioritized. A DOWNLOAD intent
     * follows.
     */
    private static void scheduleAndroidImport(Context context, String path, AndroidFSProvider provider) {
        schedulePrioritizedImport(context, 1L, provider.getId(), provider.encode(new AndroidFSNode(path)));
        startDownloads(context);
    }

    /**
     * Only the provider decides; the title is not used.
     */
    private boolean isEbooksComItem(BooksLoader.ItemInfo item, String title) {
        return isEbooksComProvider(item.decoded.provider);
    }

    /**
     * Pair order is notification id first and title second. createProgressDownload casts first to
     * Integer and second to String.
     */
    private static Pair makeDownloadPair(String title, Integer notificationId) {
        return Pair.of(notificationId, title);
    }

    private static void notifyNoMetadata() {
        GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.NO_METADATA);
    }

    private void showDownload(BooksLoader.ItemInfo item, Download dw) {
        showDownloadNotification(item, dw);
    }

    /**
     * The ENGLISH locale keeps '.' as the decimal mark. For progress 37.567 the text is "37.57%"
     * and the bar value is truncated to 37.
     */
    private static Download createProgressDownload(BooksLoader.ItemInfo item, float progress, Pair idTitlePair) {
        return new Download(
            (Integer) idTitlePair.first,
            item.cloudUserId,
            (String) idTitlePair.second,
            String.format(Locale.ENGLISH, "%.2f", progress) + '%',
            item.node.encode()
        )
            .setProgress((int) progress);
    }

    /**
     * Declares Exception so it can be passed to Observable.fromCallable.
     */
    private static Optional<EbooksComFSProvider> getEbooksComProvider() throws Exception {
        return EbookReaderApp.getFsProviders()
            .findByClass(EbooksComFSProvider.class);
    }

    /**
     * Returns the pair of notification id and title, or null when there is no notification id
     */
    private static Pair findDownloadIdPair(Context context, BooksLoader.ItemInfo item, String title) {
        return DownloadsContract.findNotificationId(context, item.decoded.nodeId)
            .map(notification -> makeDownloadPair(title, notification))
            .orElse(null);
    }

    /**
     * Every download notification passes through this session and provider gate, including
     * progress, completion and error.
     */
    private void showDownloadNotification(BooksLoader.ItemInfo item, Download downloadWithProgress) {
        final Context context = getApplicationContext();
        if (!shouldShowDownloadNotification(Session.getSessionInfoOrDefault(), item.decoded.provider)) {
            return;
        }

        UtilNotification.buildNotification(context, downloadWithProgress, UtilNotification.NotificationType.DOWNLOAD);
    }

    private void showDownloadError(BooksLoader.ItemInfo item, Integer notification) {
        showDownloadNotification(item, new Download(notification, item.cloudUserId, item.fsNode.getTitle(), "", item.node.encode()).setState(Download.State.ERROR));
    }

    /**
     * The Epub type is passed to the lookup as a boolean flag together with the id value.
     */
    private static Optional<Book> findExistingBook(Context context, Book book, EbooksComBook.Id unionId) {
        return BooksContract.findEbooksComBook(context, book.fsProviderId, unionId.value, unionId.type == EbooksComBook.Type.Epub);
    }

    private void updateBookTimestamps(Context context, long id, String bkPath, Date updated) {
        BooksContract.updateDate(context, id, updated);
        BooksContract.updatePath(context, id, bkPath);
    }

    /**
     * An empty lookup becomes a null book, which requireMetadata rejects further down the chain.
     */
    private static ScheduleBooksModel attachEbooksComBook(Func0<Optional<EbooksComBook>> func, ScheduleBooksModel cachedBook) {
        return cachedBook.withBook(func.call().orElse(null));
    }

    private static ScheduleBooksModel createScheduleModel(EbooksComFSProvider provider) {
        return new ScheduleBooksModel().withProvider(provider);
    }

    /**
     * Mutable holder filled step by step in the SCHEDULE_EBOOKS_COM chain. Each with method sets
     * one field and returns the same instance.
     */
    private static class ScheduleBooksModel {
        EbooksComBook book;
        FSProvider provider;

        public ScheduleBooksModel withBook(EbooksComBook cached) {
            this.book = cached;
            return this;
        }

        public ScheduleBooksModel withProvider(FSProvider fsProvider) {
            this.provider = fsProvider;
            return this;
        }

    }

    private Optional findEbooksComBookByCloudId(long cloudUserId, long id) {
        return EbooksComCommands.findBookById(this, cloudUserId, id);
    }

    private Optional findEbooksComBookById(long cloudUserId, String uniqueId) {
        return EbooksComCommands.findBook(this, cloudUserId, EbooksComBook.Id.parse(uniqueId));
    }

    /**
     * Marker exception that tells handleScheduleError to broadcast NO_METADATA.
     */
    private static class NoMetaError extends RuntimeException {

    }

    /**
     * Started-only service that does not support binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Scales covers to the static bookshelf cover limits, which loadDimensions fills once per
     * process.
     */
    public static class BookCoverSize {
        private static boolean dimensionsLoaded;
        public int width;
        public int height;

        public static int maxWidth;
        public static int maxHeight;

        public BookCoverSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Uses the smaller of the two ratios so the result fits both limits. Example: limits
         * 120x180 with a 600x800 cover give min(0.2, 0.225) = 0.2, so 120x160. Before
         * loadDimensions runs, both limits are 0 and the result is 0x0.
         */
        public static BookCoverSize computeScaledSize(int fullWidth, int fullHeight) {
            final double scale = Math.min(maxWidth / (double) fullWidth, maxHeight / (double) fullHeight);
            return new BookCoverSize((int) (fullWidth * scale), (int) (fullHeight * scale));
        }

        /**
         * Guarded by the static flag, so only the first caller's resources are read.
         * onStartCommand calls this on every start.
         */
        public static void loadDimensions(Context context) {
            if (!dimensionsLoaded) {
                maxWidth = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_item_cover_width);
                maxHeight = context.getResources().getDimensionPixelSize(R.dimen.bookshelf_item_cover_height);
                dimensionsLoaded = true;
            }
        }
    }
}
