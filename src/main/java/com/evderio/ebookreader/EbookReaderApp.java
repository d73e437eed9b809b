/*
 * The application class that wires the reader together at startup. onCreate stores the instance,
 * runs the platform and environment initializers and the base setup, then registers reader
 * plugins, builds the file-system provider list, initializes readers and installs a crash logger.
 * Static accessors reach per-instance registries through getInstance2, so they work only after
 * onCreate has called setInstance. The provider list is built at startup and rebuilt by
 * onSessionChecked. Encoded nodes are decoded by those providers and resolved to a stored book id
 * before MainActivity is started with it.
 */
package com.evderio.ebookreader;

import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.getbooks.EbookFSProviders;
import com.evderio.ebookreader.getbooks.FSProviders;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.moved.MovedScreenPrompt;
import com.evderio.ebookreader.readers.EbookReaderPlugins;
import com.evderio.ebookreader.readers.ReaderPlugins;
import com.evderio.ebookreader.readers.Readers;
import com.evderio.ebookreader.startup.SplashActivity;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.rx.UtilsRx;

public class EbookReaderApp extends EbookReaderAppBase {

	/**
	 * Where the consent service places the request; unknown (true) until it answers.
	 */
	private static boolean requestLocationInEeaOrUnknown = true;

	/**
	 * Filled by EbookReaderPlugins.register during onCreate; getReaderPlugins hands out this same
	 * instance.
	 */
	private ReaderPlugins readerPlugins = new ReaderPlugins();
	private FSProviders fsProviders = new FSProviders();

	private void logAppInfo() {
		SLogBase.DEFAULT
		.infoFormat("Ebook Reader %s (%s)", "5.3.1",
				"local");
	}

	/**
	 * Clearing first makes repeated calls (startup, then each session check) replace the list
	 * instead of stacking duplicate providers.
	 */
	public static void initFsProviders() {
		EbookReaderApp app = getInstance2();
		app.fsProviders.clear();
		EbookFSProviders.addEbookProviders(app, app.fsProviders);
	}

	public static FSProviders getFsProviders() {
		return getInstance2().fsProviders;
	}

	/** Same as getFsProviders. */
	public static FSProviders getFSProviders() {
		return getFsProviders();
	}

	/**
	 * Called once the navigation drawer knows whether a user is signed in. The store provider is
	 * registered only while signed in, so the providers are rebuilt for the current session.
	 */
	public static void onSessionChecked() {
		initFsProviders();
	}

	/**
	 * getInstance returns whatever setInstance stored, so before onCreate this yields null and the
	 * static getters that dereference it would throw.
	 */
	public static EbookReaderApp getInstance2() {
		return (EbookReaderApp) getInstance();
	}

	public static void setRequestLocationInEeaOrUnknown(boolean value) {
		requestLocationInEeaOrUnknown = value;
	}

	/**
	 * Ad consent is asked for requests from the EEA or from an unknown location.
	 */
	public static boolean isConsentRequired() {
		return requestLocationInEeaOrUnknown;
	}

	public static ReaderPlugins getReaderPlugins() {
		return getInstance2().readerPlugins;
	}

	/**
	 * For example, an IllegalStateException with message "closed" is formatted as
	 * "(IllegalStateException) closed".
	 */
	private static String formatError(Throwable err) {
		return UtilsString.format("(%s) %s", err.getClass().getSimpleName(),
				err.getMessage());
	}

	/**
	 * After logging, the exception and the original thread go to the handler captured when this
	 * one was installed, so the earlier crash behaviour still runs.
	 */
	private static void handleUncaughtException(Thread.UncaughtExceptionHandler old, Thread thread, Throwable ex) {
		SLogBase.DEFAULT
		.errorFormat("Uncaught exception in thread [%d] \"%s\"\nBuild info: %s", Thread.currentThread().getId(), Thread.currentThread().getName(), "local");
		old.uncaughtException(thread, ex);
	}

	/**
	 * The book is looked up by the provider's id plus the node's source; -1 means nothing matches,
	 * and the still-encoded string is logged to help trace it.
	 */
	private void openBookFromNode(String nodeData, FSProviders.DecodedCompositeNode node) {
		long bookId =
			BooksContract.findBookIdByProviderAndSrc(getAppContext(), node.provider.getId(), node.src);

		if(bookId != -1)
			MainActivity.startWithBook(this, bookId);
		else
			SLogBase.DEFAULT.error("Cannot open book. encoded node: " + nodeData);
	}


	private static void logDecodeError(String nodeData) {
		SLogBase.DEFAULT.error("Cannot decode node: " + nodeData);
	}

	@Override
	public DownloadScheduler getDownloadScheduler() {
		return GetBooksService.getDownloadScheduler();
	}

	@Override
	public FSProvider getProvider(FSNode node) {
		return fsProviders.getProviderForNode(node);
	}

	@Override
	public Class<? extends BaseActivity> getLaunchActivity() {
		return SplashActivity.class;
	}

	/**
	 * An empty parse result means the string could not be decoded into a provider and source; that
	 * is logged and nothing is opened.
	 */
	@Override
	public void openBookFromEncodedNode(String nodeData) {
		getFsProviders().parseCompositeNode(nodeData)
				.ifPresentOrElse(node -> openBookFromNode(nodeData, node),
						() -> logDecodeError(nodeData));
	}

	@Override
	public void showMainActivity() {
		MainActivity.startDownloads(this);
	}

	@Override
	public void onCreate() {
		// Runs first so that later steps reaching the app through the static accessors, such as
		// initFsProviders via getInstance2, find this instance.
		EbookReaderAppBase.setInstance(this);
		PlatformSpecificInitializer.initialize(this);
		EnvironmentSpecificInitializer.initialize();
		super.onCreate();
		UtilNotification.createNotificationChannels(this);
		// Rx errors are reported as "(ExceptionClass) message"
		UtilsRx.setErrorFormatter(e -> formatError(e));
		logAppInfo();
		// Plugins are registered before the providers and readers are set up.
		EbookReaderPlugins.register(this, readerPlugins);
		initFsProviders();
		Readers.init(this);
		BaseFragment.setDefaultActionIcon(R.drawable.ic_menu_black_24dp);

		// The prompt is registered only while the fullscreen control flag is on.
		if (FeatureFlags.Controls.showFullscreen)
			MovedScreenPrompt.register(this);

		// Log uncaught exceptions, then pass them on to the previous handler
		Thread.UncaughtExceptionHandler def = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleUncaughtException(def, t, e));
	}
}
