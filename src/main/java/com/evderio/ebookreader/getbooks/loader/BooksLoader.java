/*
 * Downloads one book per run from a per-account download queue and reports each outcome to a
 * LoadingListener. run takes a row already in the DOWNLOADING state, or else the first QUERIED
 * row, and passes it to importBook. importBook decodes the row, skips books already stored, checks
 * cancellation and the Wi-Fi-only setting, and may fetch a link token first through a blocking
 * validateLink call. startDownload then runs DownloadBookUseCase asynchronously, and
 * onDownloadResult loads metadata before ending in onItemFinished or onItemFailed. The running
 * flag is cleared when an item ends or the queue is empty, and CancellationState holds the node
 * set shared with the public cancellation methods.
 */
package com.evderio.ebookreader.getbooks.loader;

import android.content.Context;
import android.text.format.DateUtils;

import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.clouds.InvalidBookException;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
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
import com.evderio.ebookreader.getbooks.CoverFilePathGenerator;
import com.evderio.ebookreader.getbooks.FSProviders;
import com.evderio.ebookreader.getbooks.GetBooksReceiver;
import com.evderio.ebookreader.getbooks.usecases.BookHttpLoaderWrapper;
import com.evderio.ebookreader.getbooks.usecases.DownloadBookUseCase;
import com.evderio.ebookreader.getbooks.usecases.DownloadManagerCommands;
import com.evderio.ebookreader.getbooks.usecases.LoadBookMetadataLocalUseCase;
import com.evderio.ebookreader.getbooks.usecases.LoadNetworkBookMetadataUseCase;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.usecases.BaseUseCase;
import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.functions.Action0;

/**
 * Runnable that handles one queue item per run; the caller must invoke run again to advance the
 * queue.
 */
public class BooksLoader implements Runnable {

	/**
	 * Callbacks for one item's lifecycle. onError and onLoaded end an item, while onFinished
	 * signals that the queue is empty or that the link check got no response.
	 */
	public interface LoadingListener {
		void onDownloadStarted(FSProviders.DecodedCompositeNode node);
		void onProgress(ItemInfo info, FSProvider.DownloadProgress progress, FSNode source);
		void onLoaded(ItemInfo info, BookInfo book);
		void onError(ItemInfo info,   Error error);
		void onFinished();
	}

	/**
	 * Per-item context passed back through every listener callback; fields are mutable so
	 * importBook can raise prioritized after construction.
	 */
	public static class ItemInfo {
		public FSProviders.DecodedCompositeNode decoded;
		public EncodedCompositeFsNode node;
		public Long cloudUserId;
		public FSNode fsNode;
		/**
		 * Set when the download row's createdAt is 0, or when an existing book has expired and is
		 * being replaced.
		 */
		public boolean prioritized;

		public ItemInfo(FSProviders.DecodedCompositeNode decoded, EncodedCompositeFsNode node, Long cloudUserId, FSNode fsNode, boolean prioritized) {
			this.decoded = decoded;
			this.node = node;
			this.cloudUserId = cloudUserId;
			this.fsNode = fsNode;
			this.prioritized = prioritized;
		}

		public ItemInfo() {
		}
	}

	/**
	 * Result of a successful load. The cloudUserId here is the account id that was read from
	 * preferences when run started.
	 */
	public static class BookInfo {
		public final File    file;
		public final File    coverFile;
		public final String  format;
		public final ReaderBookMetadata metadata;
		public final long    cloudUserId;

		public BookInfo(File file, File coverFile, String format, ReaderBookMetadata metadata, long cloudUserId) {
			this.file = file;
			this.coverFile = coverFile;
			this.format = format;
			this.metadata = metadata;
			this.cloudUserId = cloudUserId;
		}
	}

	public static class Error {
		public final ErrorReason reason;
		public Error(ErrorReason reason) {
			this.reason = reason;
		}

		public String toString() {
			return "[Error reason: " + reason + "]";
		}

		/**
		 * Reports that the book already has a stored file; bookId is the id of that existing book.
		 */
		public static class AlreadyPresent extends Error {
			public final long bookId;

			public AlreadyPresent(ErrorReason reason, long bookId) {
				super(reason);
				this.bookId = bookId;
			}
		}


	}

	/**
	 * Guards against overlapping runs; set by run and cleared by markIdle on each terminal path.
	 */
	private final AtomicBoolean running = new AtomicBoolean();
	private final LoadingListener listener;
	private final Context        context;

	public BooksLoader(Context context, LoadingListener listener) {
		this.context = context;
		this.listener = listener;
		cancellationState = new CancellationState() ;
	}

	@Override
	public void run() {
		Logs.getBooksLog.verbose("Downloading process started");
		if (isRunning()) {
			return;
		}
		markRunning();
		long accountId = EbookReaderPrefs.Accounts.getAccountId();

		EbooksComCommands.fetchBookshelf(context, accountId);

		Logs.getBooksLog.verbose("Getting new node from query...");
		List<DownloadModel> queueNodes = DownloadsContract.getDownloadsByUsersAndState(
				context,
				DownloadModel.DownloadingState.QUERIED,
				accountId, 1L);


		// totalCount is the queue-size baseline. It is captured only while it is 0, which is at
		// first use and after an empty queue resets it.
		if(totalCount == 0)
		totalCount = queueNodes.size();

		DownloadModel queueNode = queueNodes.isEmpty() ? null: queueNodes.get(0);

		List<DownloadModel> downloadNodes = DownloadsContract.getDownloadsByUsersAndState(
				context,
				DownloadModel.DownloadingState.DOWNLOADING,
				accountId, 1L);

		DownloadModel downloadNode = downloadNodes.isEmpty() ? null: downloadNodes.get(0);

		// Stops only when both states are empty. A QUERIED row alone is enough to continue.
		if (downloadNode == null && queueNode == null) {
			Logs.getBooksLog.warn("Popped nothing. Stopping.");
			onLoaderStopped();
			totalCount = 0;
			return;
		}

		// Wait a few seconds when the queue size has changed
		pauseIfQueueChanged(queueNodes.size());


		// An in-progress DOWNLOADING row takes precedence over a newly queued one, so an
		// interrupted download is resumed before new ones start.
		DownloadModel model = downloadNode != null ? downloadNode : queueNode;
		EncodedCompositeFsNode encodedNode = new EncodedCompositeFsNode(model.getFilePath(), new EncodedFsNode(model.getUrl()));
		importBook(encodedNode, model, accountId);
	}

	/**
	 * Blocks the calling thread until the first emission. Any error is turned into a null result,
	 * which importBook reports as NO_INTERNET_CONNECTION. requestCount counts these calls and
	 * appears only in log messages.
	 */
	public BookLoaderModel validateLink(String bookUrl) {

		requestCount++;
		Logs.getBooksLog.debug("\uD83C\uDFAC \uD83C\uDfC1 \uD83C\uDFAC \uD83C\uDfC1  ##### Start validate link request " + requestCount);

		BookLoaderModel book = (BookLoaderModel) new BookHttpLoaderWrapper().fetchBook(bookUrl)
				.onErrorResumeNext(Observable.just(null))
				.toBlocking()
				.first();

		return book;
	}

	private void importBook(EncodedCompositeFsNode node, DownloadModel newNode, long accountId) {
		// An undecodable node is deleted from the downloads table so the next run does not pick it
		// again. The listener is not notified on this path.
		Optional<FSProviders.DecodedCompositeNode> maybeNode = EbookReaderApp.getFSProviders().decodeCompositeNode(node);
		if (!maybeNode.isPresent()) {
			Logs.getBooksLog.warn("Cannot decode node. Node: " + newNode.getUrl());
			DownloadsContract.deleteByNode(context, newNode.getUrl());
			markIdle();
			return;
		}
		EbooksComCommands.CancellationNotifier cancelNotifier = createCancellationNotifier(cancellationState, node);
		// Replaces any previous cancel action, so only the node of the latest import reacts when
		// addToCancellation adds nodes.
		cancellationState.setCancelAction(() -> cancelNotifierIfCancelled(cancelNotifier));

		FSProviders.DecodedCompositeNode decodeNode    = maybeNode.get();
		FSProvider                       provider      = decodeNode.provider;
		FSNode      fsnode = provider.getNode(node.node);
		ItemInfo grip        = new ItemInfo(decodeNode, node, accountId, fsnode, newNode.getCreatedAt() == 0);

		Logs.getBooksLog.debugFormat("Importing book [%s]", node);

		// The first cancellation check runs before onDownloadStarted, so a node cancelled while
		// still queued never reports a start.
		if (cancellationState.isCancelled(node)) {
			SLogBase.downloadLog.warn("CANCELED " + node.encode());
			onItemFailed(grip, new Error(ErrorReason.CANCELED));
			return;
		}

		listener.onDownloadStarted(decodeNode);

		Optional<Book> existingBook = Optional.empty();
		// The existing-book lookup applies only to this provider, and only when the node value
		// parses as an EbooksComBook.Id. Otherwise existingBook stays empty.
		if (provider instanceof EbooksComFSProvider) {
			existingBook = EbooksComBook.Id.tryParse(grip.decoded.node.getValue()).flatMap((EbooksComBook.Id id) ->
					findExistingBook(provider, id));
		}

		if (existingBook.isPresent()) {
			Logs.getBooksLog.warn("User already has this book. Node: " + newNode.getUrl());
			Book existingBookEx = existingBook.get();
			// An expired book has its file deleted and is downloaded again with priority. A
			// non-expired book is skipped only if its file exists; without a file it is downloaded
			// again.
			if (existingBookEx.isExpired()) {
				Logs.getBooksLog.warn("Book has expired. Node: " + newNode.getUrl() + ", expiration date: " + existingBookEx.expiryDate);
				grip.prioritized = true;
				BooksContract.deleteBookFile(context, existingBook.get().id);
			} else if (BooksContract.hasBookFile(context, existingBookEx.id)) {
				onItemFailed(grip, new Error.AlreadyPresent(ErrorReason.ALREADY_PRESENT, existingBookEx.id));
				return;
			}
		}


		// The check is repeated because the lookup and file deletion above take time, during which
		// a cancellation may arrive.
		if (cancellationState.isCancelled(node)) {
			SLogBase.downloadLog.warn("CANCELED " + node.encode());
			onItemFailed(grip, new Error(ErrorReason.CANCELED));
			return;
		}

		String    serverUrl      = node.node.getValue();
		String    directoryName  = UtilsString.toFileName(serverUrl);
		String    format         = provider.toEncodedName(serverUrl);
		// createBookFile deletes and recreates the file in the books directory only when the
		// provider has no local file of its own.
		File      bookTempFile   = provider.getLocalFile(serverUrl)
				.orElseGet(() -> createBookFile(context, directoryName));
		// The mobile-data check rejects the item before any progress is reported.
		Context c = context;

		if (isBlockedByMobileData(c, provider)) {
			onItemFailed(grip, new Error(ErrorReason.NOT_ALLOWED_3G));
			return;
		}
		int progressStart = 1;
		// Reports progress as 0 of 1 so the listener can show the item as started before real byte
		// counts arrive.
		listener.onProgress(grip, FSProvider.DownloadProgress.of(0, progressStart), fsnode);

		// In this branch the book must first pass link validation. The resulting token is stored
		// in linkToken, which startDownload reads.
		if (DownloadManagerCommands.isDownloadManagerEnabled() && provider instanceof EbooksComFSProvider) {
			EbooksComBook.Id bookId = parseBookId(node.node);
			if (bookId == null) {
				onItemFailed(grip, new Error(ErrorReason.BOOK_CORRUPTED));
				return;
			}

			BookLoaderModel bookLinkModel = validateLink(EbooksComCommands.getBookUrl(bookId));
			if (bookLinkModel != null) {
				// A non-remote result means the link was refused. The source URL value
				// MAX_DEVICES_REACHED selects the device-limit handling, which also cancels every
				// other queued and downloading item.
				if (!bookLinkModel.isRemote()) {
					if ("MAX_DEVICES_REACHED".equals(bookLinkModel.getSourceUrl())) {
						cancelQueuedDownloads();
						onItemFailed(grip, new Error(ErrorReason.MAX_DEVICES_REACHED));
					} else {
						onItemFailed(grip, new Error(ErrorReason.HANDLED));
						GetBooksReceiver.sendLoaderLinkTaskFailed(bookLinkModel.getSecondaryText());
					}
					return;
				}

				// Only a result carrying primary text starts a download in this branch. That text
				// becomes linkToken for DownloadBookUseCase.
				if (bookLinkModel.hasPrimaryText()) {
					linkToken = bookLinkModel.getPrimaryText();
					//Manager Download book with returned token ...
					startDownload(grip, fsnode, newNode, cancelNotifier, provider, node, bookTempFile, serverUrl, decodeNode, directoryName, format, accountId);
					return;
				}

				if (bookLinkModel.hasSecondaryText()) {
					if ("MAX_DEVICES_REACHED".equals(bookLinkModel.getSourceUrl())) {
						cancelQueuedDownloads();
						onItemFailed(grip, new Error(ErrorReason.MAX_DEVICES_REACHED));
					} else {
						onItemFailed(grip, new Error(ErrorReason.HANDLED));
						GetBooksReceiver.sendLoaderLinkTaskFailed(bookLinkModel.getSecondaryText());
					}
				} else {
					onItemFailed(grip, new Error(ErrorReason.UNKNOWN));
				}
			}
			else {
				// A null result comes from validateLink on error. Unlike onItemFailed, this path
				// keeps the node in the cancellation set and also calls onFinished.
				markIdle();
				listener.onError(grip, new Error(ErrorReason.NO_INTERNET_CONNECTION));
				listener.onFinished();
			}
			return;
		}

		else {
			// This branch passes whatever value linkToken currently holds, because the field is
			// assigned only in the branch above.
			startDownload(grip, fsnode, newNode, cancelNotifier, provider, node, bookTempFile, serverUrl, decodeNode, directoryName, format, accountId);
			return;
		}
	}

	/**
	 * Both loads always run. The local result supplies the publication date, which is copied onto
	 * the network metadata. If the network load fails, the local result is returned instead, and
	 * it may itself be a failure.
	 */
	private Either<Failure, ReaderBookMetadata> loadBookMetadata(FSProviders.DecodedCompositeNode decodeNode, File coverFile, File originalFile, String directoryName, String format) {
		Either<Failure, ReaderBookMetadata> networkResult =
				new LoadNetworkBookMetadataUseCase().execute(new LoadNetworkBookMetadataUseCase.Request(decodeNode.provider, decodeNode.node, coverFile));

		LoadBookMetadataLocalUseCase loadBookMetadataLocalUseCase = new LoadBookMetadataLocalUseCase(context);
		Either<Failure, ReaderBookMetadata> localResult = loadBookMetadataLocalUseCase.execute(new LoadBookMetadataLocalUseCase.Request(originalFile, EbookReaderPaths.getImportDir(context, directoryName, true), format, coverFile));
		Date publicationDate = localResult.isRight() ? localResult.getRight().publicationDate : null;

		if (networkResult.isRight()) {
			networkResult.getRight().publicationDate = publicationDate;
		}

		if (networkResult.isLeft()) {
			SLogBase.downloadLog.debugThrowable(networkResult.getLeft().cause, "Cannot load metadata from network. FsNode: " + decodeNode.node);
			return localResult;
		}

		return networkResult;
	}

	/**
	 * Called only when the queue is empty. It clears every cancelled node, so cancellations do not
	 * carry over to the next batch.
	 */
	private void onLoaderStopped() {
		Logs.getBooksLog.verbose("Downloading process stopped");
		markIdle();
		cancellationState.clear();
		listener.onFinished();
		Logs.getBooksLog.debug("\uD83D\uDED1\uD83D\uDED1\uD83D\uDED1\uD83D\uDED1\uD83D\uDED1\uD83D\uDED1  Exit from Loader. No need to load anymore");
	}

	/**
	 * Ends an item. Clearing the running flag lets the next run proceed, and removing the node
	 * lets it be queued and downloaded again later.
	 */
	private void onItemFailed(ItemInfo grip, Error error) {
		Logs.getBooksLog.verbose("Item Failed: " + grip.node + ", error: " + error);
		markIdle();

		removeFromCancellation(grip.node);
		listener.onError(grip, error);

		Logs.getBooksLog.debug("\uD83D\uDE29\uD83D\uDE29\uD83D\uDE29\uD83D\uDE29\uD83D\uDE29  Failed to load number " + requestCount + " book from Server. Book FS Node ---" + grip.node.node.getValue());
	}

	private void onItemFinished(ItemInfo grip, BookInfo book) {
		Logs.getBooksLog.verbose("Item Finished: " + grip.node);
		markIdle();

		removeFromCancellation(grip.node);
		listener.onLoaded(grip, book);

		Logs.getBooksLog.debug("\uD83D\uDc4D\uD83C\uDFFC\uD83D\uDc4D\uD83C\uDFFC\uD83D\uDc4D\uD83C\uDFFC\uD83D\uDc4D\uD83C\uDFFC\uD83D\uDc4D\uD83C\uDFFC  Finished number " + requestCount + " load the book from Server. Book Title ---" + book.metadata.title);
	}

	private void onDownloadProgress(ItemInfo grip, FSNode source, FSProvider.DownloadProgress downloadProgress) {
		Logs.getBooksLog.verboseFormat("[download progress: %s]", downloadProgress);
		listener.onProgress(grip, downloadProgress, source);
	}

	/**
	 * Returns null on any parse exception; importBook treats that as BOOK_CORRUPTED.
	 */
	private EbooksComBook.Id parseBookId(EncodedFsNode node) {
		try {
			return EbooksComBook.Id.parse(node.toString());
		} catch (Exception e) {
			Logs.getBooksLog.warnThrowableMessage(e, "Cannot parse node: " + node);
			return null;
		}
	}

	private void onDownloadResult(String serverUrl, ItemInfo grip, FSProviders.DecodedCompositeNode providerNode, File originalFile, String directoryName, String format, long userId, Either<Failure, Either.Nothing> result) {
		// A download failure is mapped to an ErrorReason. Metadata is loaded only after a
		// successful download.
		if (result.isLeft()) {
			Logs.failedLog.warnFormatted("%s", serverUrl);
			Logs.getBooksLog.warnThrowable(result.getLeft().cause);
			ErrorReason reason = toErrorReason(result.getLeft());
			onItemFailed(grip, new Error(reason));
			return;
		}

		// The cover path depends only on serverUrl; metadata loading writes the cover into this
		// file.
		File coverFile = new CoverFilePathGenerator(context).getCoverFile(serverUrl);
		Either<Failure, ReaderBookMetadata> metadataEither = loadBookMetadata(providerNode, coverFile, originalFile, directoryName, format);
		if (metadataEither.isLeft()) {
			Logs.getBooksLog.debugThrowable(metadataEither.getLeft().cause, "Cannot load metadata from network. FsNode: " + serverUrl);
			onItemFailed(grip, new Error(ErrorReason.BOOK_CORRUPTED));
		} else {
			ReaderBookMetadata metadata = metadataEither.getRight();
			onItemFinished(grip, new BookInfo(originalFile, coverFile, format, metadata, userId));
		}
	}

	/**
	 * Invoked through CancellationState every time nodes are added. It fires the notifier only if
	 * its own node is among the cancelled ones.
	 */
	private static void cancelNotifierIfCancelled(EbooksComCommands.CancellationNotifier notifier) {
		if (notifier.isCancelled()) {
			notifier.cancel();
		}
	}

	/**
	 * Matches an existing book by provider display name, id.accountId, and whether the id type is
	 * Epub.
	 */
	private Optional<Book> findExistingBook(FSProvider provider, EbooksComBook.Id id) {
		return BooksContract.getBookByFsnode(
				context,
				provider.getDisplayName(),
				id.accountId,
				id.type == EbooksComBook.Type.Epub);
	}

	/**
	 * The checks run in order, so a DownloadError is always mapped by its code even when its cause
	 * is an InvalidBookException. For example, a cause of UnknownHostException on a plain Failure
	 * gives NO_INTERNET_CONNECTION, and anything unmatched gives UNKNOWN.
	 */
	private ErrorReason toErrorReason(Failure failure) {
		ErrorReason reason = ErrorReason.UNKNOWN;
		if (failure instanceof Failure.DownloadError) {
			reason = ErrorReason.fromCode(((Failure.DownloadError) failure).downloadId);
		} else if (failure.cause instanceof InvalidBookException) {

			boolean recoverable = ((InvalidBookException) failure.cause).getRecoverable();
			reason = recoverable ? ErrorReason.BOOK_CORRUPTED_STORE : ErrorReason.BOOK_CORRUPTED;
		} else if (failure.cause instanceof UnknownHostException) {
			reason = ErrorReason.NO_INTERNET_CONNECTION;
		}
		return reason;
	}

	private boolean isRunning() {
		return running.get();
	}

	/**
	 * Blocks only when all three conditions hold: the provider name equals ebookscom ignoring
	 * case, the Wi-Fi-only setting is on, and the mobile connection is active.
	 */
	private boolean isBlockedByMobileData(Context context, FSProvider provider) {
		return provider.getDisplayName().equalsIgnoreCase("ebookscom") &&
				EbookReaderPrefs.Sync.isDownloadWifiOnly()
				&& UtilsNetwork.isMobileConnected(context);
	}

	private void startDownload(ItemInfo grip, FSNode source, DownloadModel newNode, EbooksComCommands.CancellationNotifier cancelNotifier,
				       FSProvider provider, EncodedCompositeFsNode node, File bookTempFile, String serverUrl, FSProviders.DecodedCompositeNode decodeNode,
				       String directoryName, String format, long accountId) {

		// The lifecycle binder returns the observable unchanged, so the job is not tied to any
		// component lifecycle.
		DownloadBookUseCase bookUseCase = new DownloadBookUseCase(
				linkToken,
				new BaseUseCase.JobLifecycleBinder() {
					@Override
					public Observable bind(Observable input) {
						return input;
					}
				},
				progress -> onDownloadProgress(grip, source, progress)
		);
		// The download-manager id is read from the model's finishedAt value. Completion arrives
		// through the callback, which may run after this method returns.
		long downloadManagerId = newNode.getFinishedAt();
		bookUseCase.executeAsync(new DownloadBookUseCase.Request(cancelNotifier, provider, node, bookTempFile, downloadManagerId), result -> onDownloadResult(serverUrl, grip, decodeNode, bookTempFile, directoryName, format, accountId, result));
	}



	/**
	 * Deletes any file of the same name and creates it again empty. If creation throws
	 * IOException, the error is only logged and the File is still returned.
	 */
	private static File createBookFile(Context context, String fileName) {
		File bookFile = new File(EbookReaderPaths.getBooksDir(context), fileName);
		try {
			bookFile.delete();
			bookFile.createNewFile();
		} catch (IOException e) {
			Logs.getBooksLog.warnThrowableMessage(e, "Unable to create file for imported book");
		}
		return bookFile;
	}

	/**
	 * The notifier reads the shared set on every call, so it reflects cancellations made after it
	 * was created.
	 */
	private static EbooksComCommands.CancellationNotifier createCancellationNotifier(CancellationState cancellationState, EncodedCompositeFsNode node) {
		return new EbooksComCommands.CancellationNotifier() {
			Optional<EbooksComCommands.CancellationListener> cancelListener = Optional.empty();

			@Override
			public void addCancelListener(EbooksComCommands.CancellationListener listener) {
				// A listener registered after its node is already cancelled is fired at once, so
				// no cancellation is missed. A new listener replaces the previous one.
				cancelListener = Optional.ofNullable(listener);
				if (isCancelled()) {
					cancel();
				}
			}

			@Override
			public void cancel() {
				cancelListener.ifPresent(EbooksComCommands.CancellationListener::onCancel);
			}

			@Override
			public boolean isCancelled() {
				return cancellationState.isCancelled(node);
			}
		};
	}

	/**
	 * Sleeps for 5 seconds on the running thread whenever the current queue size differs from the
	 * baseline. Because the baseline is not updated afterwards, every later run pauses until the
	 * queue empties. An interrupt ends the sleep early and the run continues.
	 */
	private void pauseIfQueueChanged(int queuedNodesCount) {
		if (queuedNodesCount == totalCount)
			return;

		long time = 5 * DateUtils.SECOND_IN_MILLIS;
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void markRunning() {
		running.set(true);
	}

	private void markIdle() {
		running.set(false);
	}


	/**
	 * Created in the constructor and shared between the loader thread and callers of
	 * addToCancellation or removeFromCancellation.
	 */
	private CancellationState cancellationState;
	/**
	 * Link token from the last successful validateLink; it is consumed by startDownload.
	 */
	private String linkToken;
	private int requestCount = 0;
	/**
	 * Queue-size baseline used by pauseIfQueueChanged. It is reset to 0 when the queue is found
	 * empty.
	 */
	private int totalCount = 0;

	/**
	 * A node stays cancelled until its item finishes or fails, until it is scheduled again, or
	 * until the loader stops and clears the set.
	 */
	private static class CancellationState {
		/**
		 * A synchronized set, because nodes are added from public methods while the loader thread
		 * reads them.
		 */
		private final Set<EncodedCompositeFsNode> cancelledNodes = Collections.synchronizedSet(new HashSet<>());
		private Optional<Action0> cancelAction = Optional.empty();

		boolean isCancelled(EncodedCompositeFsNode node) {
			return cancelledNodes.contains(node);
		}

		/**
		 * Adds the nodes before running the cancel action, so the action sees them as already
		 * cancelled.
		 */
		void addCancelled(List<EncodedCompositeFsNode> nodes) {
			cancelledNodes.addAll(nodes);
			cancelAction.ifPresent(Action0::call);
		}

		void removeCancelled(EncodedCompositeFsNode node) {
			cancelledNodes.remove(node);
		}

		void setCancelAction(Action0 action) {
			cancelAction = Optional.ofNullable(action);
		}

		void clear() {
			cancelledNodes.clear();
		}
	}

	/**
	 * Marking nodes here fires the current import's notifier if its node is among them. Items not
	 * yet started are rejected at importBook's cancellation checks.
	 */
	public synchronized void addToCancellation(List<EncodedCompositeFsNode> items) {
		cancellationState.addCancelled(items);
	}

	public synchronized void removeFromCancellation(EncodedCompositeFsNode node) {
		Logs.getBooksLog.debug("Node was removed from the cancellation list: " + node);
		cancellationState.removeCancelled(node);
	}

	private void cancelQueuedDownloads() {
		// Requires a stored session; the user id comes from the session rather than from the
		// preferences account id that run uses.
		long userId = Session.loadSession().get().localId;
		List<EncodedCompositeFsNode> queued = StreamSupport.stream(DownloadsContract.getDownloadsByUsersAndState(context, DownloadModel.DownloadingState.QUERIED, userId))
				.map(BooksLoader::toQueuedNode)
				.collect(Collectors.toList());

		// Each group is marked cancelled in memory first, then cancelled in the downloads table by
		// URL, and only then announced with a CANCELED broadcast for each node.
		addToCancellation(queued);
		DownloadsContract.cancelDownloads(context, StreamSupport.stream(queued).map(BooksLoader::getQueuedKey).collect(Collectors.toList()));
		StreamSupport.stream(queued).forEach(BooksLoader::notifyQueuedCanceled);

		// Repeats the same steps for rows that are in progress, which can include the item
		// currently being processed.
		List<EncodedCompositeFsNode> downloading = StreamSupport.stream(DownloadsContract.getDownloadsByUsersAndState(context, DownloadModel.DownloadingState.DOWNLOADING, userId))
				.map(BooksLoader::toDownloadingNode)
				.collect(Collectors.toList());

		addToCancellation(downloading);
		DownloadsContract.cancelDownloads(context, StreamSupport.stream(downloading).map(BooksLoader::getDownloadingKey).collect(Collectors.toList()));
		StreamSupport.stream(downloading).forEach(BooksLoader::notifyDownloadingCanceled);
	}

	/**
	 * The node is built from the row's file path and URL, as run does, so it matches the nodes in
	 * the cancellation set.
	 */
	private static EncodedCompositeFsNode toQueuedNode(DownloadModel r) {
		return new EncodedCompositeFsNode(r.getFilePath(), new EncodedFsNode(r.getUrl()));
	}

	/**
	 * The URL value is the key that cancelDownloads uses to find the rows.
	 */
	private static String getQueuedKey(EncodedCompositeFsNode n) {
		return n.node.getValue();
	}

	/**
	 * Broadcasts the encoded node with a CANCELED reason so receivers can update that item.
	 */
	private static void notifyQueuedCanceled(EncodedCompositeFsNode n) {
		GetBooksReceiver.sendTaskFailed(n.encode(), ErrorReason.CANCELED);
	}

	/**
	 * Same conversion as toQueuedNode, applied to DOWNLOADING rows.
	 */
	private static EncodedCompositeFsNode toDownloadingNode(DownloadModel r) {
		return new EncodedCompositeFsNode(r.getFilePath(), new EncodedFsNode(r.getUrl()));
	}

	/**
	 * Same key as getQueuedKey: the node's URL value.
	 */
	private static String getDownloadingKey(EncodedCompositeFsNode n) {
		return n.node.getValue();
	}

	/**
	 * Same broadcast as notifyQueuedCanceled, for items that were already downloading.
	 */
	private static void notifyDownloadingCanceled(EncodedCompositeFsNode n) {
		GetBooksReceiver.sendTaskFailed(n.encode(), ErrorReason.CANCELED);
	}
}
