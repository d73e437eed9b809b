/*
 * Shows an EPUB book in a WebView-based reading view, or, when WebView cannot be loaded, a screen
 * that offers to install it from the app store. A book load runs through a LoaderManager loader
 * that needs the decrypter and work directory set beforehand. The loaded book is handed to the
 * plugin and to the adapter shared with the reading view, and the view is then moved to the
 * pending cursor. A local broadcast receiver turns the reading view's EpubActions intents into
 * reader-controller updates, stored-highlight queries and merges through the app's annotation
 * listener, pagination progress, and position saves on a background executor.
 */
package com.evderio.ebookreader.readers.epub.engine.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.readers.AppReaderBook;
import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.controllers.ReaderSliderMenuController;
import com.evderio.ebookreader.readers.epub.EpubPlugin;
import com.evderio.ebookreader.readers.epub.EpubPreferences;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.engine.BundleKeys;
import com.evderio.ebookreader.readers.epub.engine.action.EpubActions;
import com.evderio.ebookreader.readers.epub.engine.adapters.EpubAdapter3;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubLocalPage;
import com.evderio.ebookreader.readers.epub.engine.highlights.Highlight;
import com.evderio.ebookreader.readers.epub.engine.loaders.EpubBookLoader;
import com.evderio.ebookreader.readers.epub.engine.views.EpubPageView;
import com.evderio.ebookreader.readers.epub.engine.views.EpubView2;
import com.evderio.ebookreader.readers.epub.models.EpubBackActionModel;
import com.evderio.ebookreader.readers.epub.models.EpubContentsTarget;
import com.evderio.ebookreader.readers.epub.models.EpubPositionTextCursor;
import com.evderio.ebookreader.readers.highlight.HighlightsMerger;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.listeners.ReaderSliderMenuListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.models.ReaderBookState;
import com.evderio.ebookreader.readers.models.ReaderContentsTarget;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.ui.ReaderController;
import com.evderio.ebookreader.readers.ui.ReaderState;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.ScreenOrientation;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.functions.Action0;

public class Epub3Fragment extends ReaderFragment<EpubView2> {

    /**
     * Shared with the reading view through setAdapter and holds the current EpubBook. It is
     * created in onAttach and set to null in onDetach, so getBook and supportsSearch report no
     * book after detach.
     */
    private EpubAdapter3 adapter;
    /**
     * Handed to EpubBookLoader when a load starts and to the reading view. It is written to saved
     * instance state under "decrypter" so that it survives recreation.
     */
    private Decrypter decrypter;
    /**
     * Position that setupBook jumps to when called with applyPosition true, which happens after
     * each finished load. loadBook sets it before starting the loader.
     */
    private PositionTextCursor pendingCursor;
    /**
     * Becomes true on any explicit page, position or range jump. It is reset in createReadingView
     * and onPause. While it is false, setupBook without applyPosition reloads the current spine;
     * once true, it leaves the view where the user moved it.
     */
    private boolean alreadyNavigated = false;
    /**
     * Single loader id used by initLoader, by destroyLoader in onLoadFinished and by destroyLoader
     * in onStop, so only one book load is tracked at a time.
     */
    private int loaderId = 0x0400;
    /**
     * In the shown code, used only to run savePosition off the broadcast thread for
     * POSITION_CHANGED.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private LoaderManager loaderManager;
    private File workDir;
    /**
     * Null until the first usesReadingView call, then caches whether WebView could be loaded, so
     * the probe runs once per fragment instance.
     */
    private Boolean webViewAvailable;
    private EpubPlugin epubPlugin;
    private EpubHighlightsMerger highlightsMerger;
    /**
     * Set in setPlugin. Every highlight query, save and delete, and every back-action update, goes
     * through it, so setPlugin has to run before highlight broadcasts or merges arrive.
     */
    private AppAnnotationListener annotationListener;

    /**
     * Builds the merger's callback. Removed and merged annotations go to the app's annotation
     * listener with the context captured at attach time. A merge text request is passed to the
     * current page view only when that view shows the requested spine; requests for any other
     * spine are dropped.
     */
    private EpubHighlightsMerger createHighlightsMerger(Context context) {
        // Create callback listener. All managing back the highlights to the app is
        // done through it.
        EpubHighlightsMerger.Listener listener = new EpubHighlightsMerger.Listener() {
            @Override
            public void onHighlightRemoved(long hid) {
                annotationListener.deleteAnnotationById(context, hid);
            }

            private static boolean matchesSpine(int spine, EpubPageView view) {
                return view.getSpineIndex() == spine;
            }

            @Override
            public void onAnnotationMerged(ReaderAnnotation am) {
                annotationListener.addAnnotation(context, am);
            }

            private static void processRequest(HighlightsMerger.MergeTextRequest request, EpubPageView view) {
                view.processMergeRequest(request);
            }

            @Override
            public void onMergeRequest(int spine, HighlightsMerger.MergeTextRequest request) {
                // Without WebView there is no reading view to pass the request to.
                if (!usesReadingView()) return;
                getReadingView().getCurrentPageView()
                        .filter(view -> matchesSpine(spine, view))
                        .ifPresent(view -> processRequest(request, view));
            }
        };

        return new EpubHighlightsMerger(listener);
    }

    private void onBackClicked(View v) {
        requireActivity().finish();
    }

    /**
     * The activity is finished whether or not the store could be opened.
     */
    private void onInstallClicked(View v) {
        openPlayStore();
        requireActivity().finish();
    }

    private void goPreviousPage(EpubPageView view) {
        getReadingView().scrollToPrev();
    }

    private void goNextPage(EpubPageView view) {
        getReadingView().scrollToNext();
    }

    /**
     * Loader callbacks for one book load. onCreateLoader uses bookFile, decrypter and workDir, so
     * setBookDirectory and the decrypter must be set before loadBook.
     */
    LoaderManager.LoaderCallbacks<EpubBook> bookLoaderCallbacks = new LoaderManager.LoaderCallbacks<EpubBook>() {

        @NonNull
        @Override
        public Loader<EpubBook> onCreateLoader(int id, Bundle args) {
            Logs.fragment.log("E3F.onCreateLoader()");
            // Progress is shown when the loader is created and hidden in onLoadFinished when a
            // real loader delivers.
            postShowProgress();
            return new EpubBookLoader(requireContext(), bookFile, decrypter, workDir);
        }

        @Override
        public void onLoadFinished(Loader<EpubBook> loader, EpubBook book) {
            Logs.fragment.log("E3F.onLoadFinished()");

            // A null loader carries no result, so the adapter's current book is used instead and
            // the progress indicator is left as it is.
            if(loader != null) {
                postHideProgress();
            }
            else {
                // No loader: use the book already held by the adapter
                book = adapter.getBook();
            }

            if(book != null) {
                setContents(book.getContents());
                // applyPosition is true, so the view jumps to pendingCursor instead of keeping its
                // current spine.
                setupBook(book, true);
                fireBookLoadFinish();
            }
            else {
                fireBookLoadError();
            }
            // Destroying the loader makes the next initLoader with the same id create a fresh
            // loader instead of redelivering this cached book.
            loaderManager.destroyLoader(loaderId);
        }

        @Override
        public void onLoaderReset(Loader<EpubBook> loader) {

        }
    };

    @Override
    public boolean isMenuShown() {
        // Without WebView there is no page to load, so the menu never counts as shown.
        if(!usesReadingView()) return false;

        return getReadingView().isCurrentPageLoaded();
    }

    @Override
    public boolean supportsSearch() {
        return adapter != null && adapter.getBook() != null;
    }

    /**
     * The loader manager is created once and kept across re-attaches. The adapter is recreated
     * because onDetach clears it. The receiver is registered for every EpubActions name, both with
     * LocalBroadcastManager and as a non-exported context receiver, so intents sent either way
     * reach onReceive. The merger is rebuilt each time so its listener holds the new context.
     */
    @Override
    public void onAttach(Context ctx) {
        Logs.fragment.log("E3F.onAttach()");
        super.onAttach(ctx);
        if (adapter == null) {
            adapter = new EpubAdapter3();
        }
        if (loaderManager == null) {
            loaderManager = getLoaderManager(this);
        }
        adapter.setContext(ctx);

        // Subscribe for actions
        IntentFilter filter = new IntentFilter();
        // Only enum names pass the filter, and onReceive turns the action back into the enum with
        // EpubActions.valueOf.
        for (EpubActions action : EpubActions.values()) {
            filter.addAction(action.name());
        }
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(highlightReceiver, filter);
        ContextCompat.registerReceiver(requireContext(),
                highlightReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Create highlights merger object
        highlightsMerger = createHighlightsMerger(ctx);
    }

    @Override
    public View createNonReadingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.layout_no_webview, container, false);
        view.findViewById(R.id.action_back).setOnClickListener(this::onBackClicked);
        view.findViewById(R.id.action_install).setOnClickListener(this::onInstallClicked);
        return view;
    }

    @Override
    public EpubView2 createReadingView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view has not been positioned yet, so the next setupBook without applyPosition
        // reloads its current spine.
        alreadyNavigated = false;
        EpubView2 readingView = new EpubView2(getContext(), ScreenOrientation.of(requireActivity()));
        readingView.setAdapter(adapter);
        return readingView;
    }

    /**
     * Open Google Play Store to install Android System WebView.
     */
    private void openPlayStore() {

        // Tries the store app's package first. If that app is missing, ActivityNotFoundException
        // triggers a retry without a package, so any handler of the link can open it. If that also
        // fails, a toast is shown.
        try {
            Intent vending = new Intent(Intent.ACTION_VIEW);
            vending.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
            vending.setPackage("com.android.vending");
            startActivity(vending);
        } catch (ActivityNotFoundException exception) {
            try {
                Intent vending = new Intent(Intent.ACTION_VIEW);
                vending.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                startActivity(vending);
            } catch (Exception otherException) {
                Toast.makeText(requireContext(), "Unable to open app store.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The int is handed to the activity as a background color; onResume and applyPreferences pass
     * the background-color preference.
     */
    private void updateReaderProgress(int percent) {
        getReaderActivity().setBackgroundColor(percent);
    }

    /**
     * Does nothing without WebView. The book is set on the plugin and the adapter before the view
     * refreshes, so the view reads the new book. With applyPosition true, the view jumps to the
     * chapter and offset of pendingCursor. With it false, the current spine is reloaded only if no
     * navigation happened since the view was created or the fragment paused. Invalidating the
     * options menu makes search and menu state be checked again against the new book.
     */
    private void setupBook(EpubBook book, boolean applyPosition) {
        if(!usesReadingView()) return;

        EpubView2 view = getReadingView();

        this.epubPlugin.setBook(book);
        this.adapter.setBook(book);

        view.refreshBookBehavior();

        Logs.fragment.logf("E3F.setup() [shouldSetPosition: %b, alreadyNavigated: %b]", applyPosition, alreadyNavigated);

        if (applyPosition) {

            view.resetSpineAndScroll(EpubPositionTextCursor.getChapterIndex(pendingCursor),
                    EpubPositionTextCursor.getOffset(pendingCursor));

        } else if (!alreadyNavigated) {

            view.reloadCurrentSpine();
        }

        this.adapter.notifyDataSetInvalidated();
        view.onLoadFinished();

        getReaderActivity().invalidateOptionsMenu();
    }

    /**
     * Maps a global page index to a spine and a page within that spine through the book's
     * pagination. For index 0, the log shows page 1, and the local page index is likewise logged
     * one-based. The navigated flag is set before the null-book check, so even a skipped jump
     * stops setupBook from reloading the spine.
     */
    @Override
    public void onPageIndexChanged(int index) {

        Logs.fragment.logf("E3F.jumpToPage() [%b]", alreadyNavigated);
        if(!usesReadingView()) return;

        alreadyNavigated = true;
        EpubBook book = getReadingView().getAdapter().getBook();

        if (book == null) {
            return;
        }

        EpubLocalPage lPage = book.pagination.findLocalPage(index);

        Logs.paging.logf(
                "E3F.jumpToPage() [global: %4d, local: (%3d, %3d)]",
                index + 1, lPage.spineIndex, lPage.pageIndex + 1
        );
        getReadingView().goToLocalPage(index, lPage);
    }

    @Override
    public void onPositionChanged(PositionTextCursor position, boolean animated) {
        Logs.fragment.logf("E3F.jumpToPosition() [%b]", alreadyNavigated);
        if(!usesReadingView()) return;

        alreadyNavigated = true;
        getReadingView().goToPosition(position, animated);
    }

    @Override
    public void selectRange(RangeTextCursor range) {
        Logs.fragment.logf("E3F.jumpToRange() [%b]", alreadyNavigated);
        if(!usesReadingView()) return;

        alreadyNavigated = true;
        // Only the start of the range is used; the view moves there without selecting the end.
        getReadingView().goToRange(range.start);
    }

    @Override
    public void navigateToTarget(ReaderContentsTarget target) {
        if(!usesReadingView()) return;

        // Any other ReaderContentsTarget subtype fails this cast with ClassCastException.
        EpubContentsTarget t = (EpubContentsTarget) target;
        String name = t.getAnchor();
        getReadingView().goToAnchor(name);
    }

    public EpubBook getBook() {
        if(this.adapter == null) return null;

        return this.adapter.getBook();
    }

    @Override
    public void loadBook(PositionTextCursor containerPosition) {
        if(!usesReadingView()) return;

        Logs.fragment.logf("E3F.loadBook() [file: %s, position: (%s)]", bookFile.getAbsolutePath(), containerPosition);
        setPendingCursor(containerPosition);
        fireBookLoadStart();
        loaderManager.initLoader(loaderId, null, bookLoaderCallbacks);
    }

    @Override
    public void onDetach() {
        Logs.fragment.log("E3F.onDetach()");
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(highlightReceiver);
        requireContext().unregisterReceiver(highlightReceiver);
        adapter = null;
        super.onDetach();
    }

    @Override
    public void runWhenReady(@NonNull Action0 call) {
        call.call();
    }

    @Override
    public void clearSelection() {
        Logs.fragment.log("E3F.restoreBook()");
        setupBook(this.adapter.getBook(), false);
    }

    @Override
    public void onLeftZoneTap() {
        if(!usesReadingView()) return;

        getReadingView().getCurrentPageView()
                .filter(EpubPageView::isReady)
                .ifPresent(this::goPreviousPage);
    }

    @Override
    public void onRightZoneTap() {
        if(!usesReadingView()) return;

        getReadingView().getCurrentPageView()
                .filter(EpubPageView::isReady)
                .ifPresent(this::goNextPage);
    }

    /**
     * Dispatches reading-view actions. All actions are ignored without WebView or with a null
     * intent.
     */
    private BroadcastReceiver highlightReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (!usesReadingView()) return;

            if (intent == null) return;

            EpubActions action = EpubActions.valueOf(intent.getAction());
            switch (action) {
                // Start/end highlight mode selected from menu
                case RESPONSE_START_HIGHLIGHT_MODE: {
                    getReaderController().setHighlighting(true);
                    break;
                }
                case RESPONSE_END_HIGHLIGHT_MODE: {
                    getReaderController().setHighlighting(false);
                    break;
                }

                // Start\end highlight moving
                case HIGHLIGHT_START_MOVING: {
                    ReaderState readerState = getReaderController().state;
                    readerState.canTransition(ReaderState.Transitions.ON_HIGHLIGHT_START_MOVING);
                    break;
                }
                case HIGHLIGHT_END_MOVING: {
                    ReaderState readerState = getReaderController().state;
                    // The end-moving transition is checked only while a highlight is actually
                    // moving.
                    if (readerState.isHighlightMoving()) {
                        readerState.canTransition(ReaderState.Transitions.ON_HIGHLIGHT_END_MOVING);
                    }
                    break;
                }

                // A missing spine extra yields -1. The visible highlights are redrawn from storage
                // first. Then the same spine's stored highlights, queried with the same bounds as
                // collectHighlights, go to the merger. Its listener later sends merge requests to
                // the page view showing that spine.
                case REQUEST_STORED_HIGHLIGHTS: {
                    int currentSpine = intent.getIntExtra(BundleKeys.CURRENT_SPINE.name(), -1);

                    // Update visible highlights
                    refreshHighlights(currentSpine);

                    // Request merge of the stored highlights of this spine
                    List<ReaderAnnotation> annotations = annotationListener.getAnnotationsInRange(
                            getContext(),
                            ReaderAnnotation.Type.HIGHLIGHT,
                            EpubPositionTextCursor.create(currentSpine, 0),
                            EpubPositionTextCursor.create(currentSpine, 10000)
                    );
                    highlightsMerger.requestMerge(currentSpine, annotations);

                    break;
                }
                case RESPONSE_TEXTS_FOR_HIGHLIGHTS: {
                    // Responses without a spine index are ignored.
                    int spineIndex = intent.getIntExtra(BundleKeys.SPINE_INDEX.name(), -1);
                    if (spineIndex == -1) {
                        break;
                    }

                    HighlightsMerger.MergeTextResponse response = (HighlightsMerger.MergeTextResponse)
                            intent.getSerializableExtra(BundleKeys.TEXT_RESPONSE.name());
                    highlightsMerger.onMergeResponse(spineIndex, response);

                    // Schedule text refresh for page views
                    getReadingView().getCurrentPageView()
                            .ifPresent(view -> refreshHighlightsFor(view));
                    break;
                }
                // Deletions are applied before the addition, and the spine's highlights are
                // redrawn only after both are stored.
                case RESPONSE_SAVE_HIGHLIGHTS: {
                    int currentSpine = intent.getIntExtra(BundleKeys.CURRENT_SPINE.name(), -1);

                    // Store list of deleted highlights
                    ArrayList<Highlight> deleted = (ArrayList<Highlight>) intent
                            .getSerializableExtra(BundleKeys.DELETED_HIGHLIGHTS.name());

                    // Store info about a new highlight
                    Highlight added = (Highlight) intent
                            .getSerializableExtra(BundleKeys.ADDED_HIGHLIGHT.name());

                    // Save deleted and added
                    saveHighlights(deleted, added);

                    // Update currently visible highlights
                    refreshHighlights(currentSpine);
                    break;
                }

                // RECALCULATE PAGES
                case BEGIN_CALCULATE_BOOK_PAGES: {
                    final ReaderController ctrl = getReaderController();
                    ReaderSliderMenuController menu = ctrl.sliderMenuController;
                    // manually disable search
                    menu.setActionEnabled(ReaderSliderMenuListener.Action.SEARCH, false);
                    menu.showPagination();
                    getReaderController().sliderMenuController.setEnabled(false);
                    break;
                }
                case END_CALCULATE_BOOK_PAGES: {
                    final ReaderController ctrl = getReaderController();
                    ReaderSliderMenuController menu = ctrl.sliderMenuController;
                    ctrl.sliderMenuController.setEnabled(true);
                    menu.showProgress();
                    menu.setActionEnabled(ReaderSliderMenuListener.Action.SEARCH, true);
                    requireActivity().invalidateOptionsMenu();
                    menu.setProgressPage(getReadingView().getCurrentPage());
                    break;
                }
                case PERCENT_CALCULATING_PAGES: {
                    // A missing progress extra is passed on as -1.0.
                    float progress = intent.getFloatExtra(BundleKeys.PROGRESS.name(), -1.0f);
                    getReaderController().sliderMenuController.setPaginationProgress(progress, true);
                    getReaderController().sliderMenuController.refresh();
                    break;
                }

                // Scroll completed -> update sliding menu
                case SCROLL_COMPLETED:
                    getReaderController().sliderMenuController.refresh();
                    break;

                // Reading progress
                case READING_PROGRESS: {
                    // A missing page extra is passed on as -1.
                    int page = intent.getIntExtra(BundleKeys.PAGE.name(), -1);
                    getReaderController().sliderMenuController.setProgressPage(page);
                    break;
                }
                case ADDITIONAL_INFO: {
                    // The info text is read as a string under the same PAGE key that
                    // READING_PROGRESS reads as an int.
                    String info = intent.getStringExtra(BundleKeys.PAGE.name());
                    getReaderController().sliderMenuController.setDevText(info);
                    break;
                }
                // Position changed -> save position and update sliding menu
                case POSITION_CHANGED: {
                    // The menu refresh runs on the receiver's thread. Storing the position is
                    // submitted to the executor with the captured extras.
                    final Bundle readInstances = intent.getExtras();
                    getReaderController().sliderMenuController.refresh();
                    executor.submit(() -> {
                        savePosition(readInstances);
                    });
                    break;
                }
                case POSITION_CHANGED_DRAMATICALLY: {
                    final Bundle readInstances = intent.getExtras();
                    // Missing spine and percent keys read as 0, and the page defaults to 0. The
                    // back action is saved at once on this thread.
                    int spineIndex = readInstances.getInt(BundleKeys.SPINE_INDEX.name());
                    int spinePercent = readInstances.getInt(BundleKeys.SPINE_PERCENT.name());
                    int pageIndex = readInstances.getInt(BundleKeys.PAGE.name(), 0);
                    saveBackAction(pageIndex, spineIndex, spinePercent);
                    break;
                }
                case SHOW_MEDIA_PLAYER:
                    String src = intent.getStringExtra(BundleKeys.MEDIA_URI.name());
                    MediaDialogFragment.show(getChildFragmentManager(), Uri.parse(src));
                    break;
                case OPEN_EXTERNAL_URL:
                    String href = intent.getStringExtra(BundleKeys.EXTERNAL_URL.name());
                    openExternalUrl(href);
                    break;
            }
        }

        // Replaces the view's highlights for the spine with every stored highlight annotation in
        // that spine.
        private void refreshHighlights(int spine) {
            if (!usesReadingView()) return;

            getReadingView().setHighlights(spine, collectHighlights(spine));
        }

        private void refreshHighlightsFor(EpubPageView view) {
            refreshHighlights(view.getSpineIndex());
        }

        // Queries the spine from offset 0 to 10000 and converts each stored annotation with
        // Highlight.fromAnnotation.
        private List<Highlight> collectHighlights(int spine) {
            return StreamSupport.stream(annotationListener.getAnnotationsInRange(
                    getContext(),
                    ReaderAnnotation.Type.HIGHLIGHT,
                    EpubPositionTextCursor.create(spine, 0),
                    EpubPositionTextCursor.create(spine, 10000))
            )
                    .map(Highlight::fromAnnotation)
                    .collect(Collectors.toList());
        }

        private void saveHighlights(List<Highlight> deleted, Highlight added) {

            // Remove deleted highlights
            if (deleted != null && deleted.size() > 0) {
                for (Highlight highlight : deleted) {
                    annotationListener.deleteAnnotationById(getContext(), highlight.getId());
                }
            }

            // Add highlight if needed
            if (added != null) {
                // Only type, text, position and bounds are copied from the highlight.
                ReaderAnnotation annotation = new ReaderAnnotation();
                annotation.type = ReaderAnnotation.Type.HIGHLIGHT;
                annotation.label = added.getText();
                annotation.position = added.getPositionCursor();
                annotation.range = added.getRangeCursor();
                annotationListener.addAnnotation(getContext(), annotation);
            }
        }

        // Runs on the executor thread. The cursor is built from the spine index and spine percent
        // in the extras; missing keys read as 0.
        private void savePosition(Bundle args) {
            PositionTextCursor curP = EpubPositionTextCursor.create(
                    args.getInt(BundleKeys.SPINE_INDEX.name()),
                    args.getInt(BundleKeys.SPINE_PERCENT.name())
            );
            plugin.saveCursorPosition(getContext(), curP);
        }
    };

    /**
     * Skipped while the slider menu's progress is hidden. Otherwise it stores the page, the book's
     * total page count, the spine and the spine percent, keyed by the app book id.
     */
    public void saveBackAction(int pageIndex, int spineIndex, int spinePercent) {
        if(getReaderController().sliderMenuController.isProgressHidden()) return;
        EpubBook book = getBook();
        AppReaderBook appReaderBook = getReaderActivity().getBook();
        EpubBackActionModel model = new EpubBackActionModel(pageIndex, book.pagination.getTotalPages(), spineIndex, spinePercent);
        annotationListener.updateBackAction(appReaderBook.bookId, model);
    }

    public void refreshLayout() {
        if(!usesReadingView()) return;

        getReadingView().refreshAllPageViews();
    }

    @Override
    public void setDecrypter2(Decrypter decrypter) {
        // Returns before storing, so without WebView the field stays unchanged.
        if(!usesReadingView()) return;

        this.decrypter = decrypter;
        // onCreate restores the decrypter before the reading view exists; onPostCreate of the
        // activity sets it again once the view is there.
        if (getReadingView() != null) {
            getReadingView().setDecrypter(decrypter);
        }
    }

    public void setPendingCursor(PositionTextCursor pendingCursor) {
        this.pendingCursor = pendingCursor;
    }

    @Override
    public void setBookDirectory(File directory, File workDir, File paginationCacheFile) {
        if(!usesReadingView()) return;

        super.setBookDirectory(directory, workDir, paginationCacheFile);
        this.workDir = workDir;
        getReadingView().setPaginationCache(paginationCacheFile);
    }

    @Override
    public boolean usesReadingView() {
        if(webViewAvailable != null) return webViewAvailable;
        // Obtaining the CookieManager requires WebView to load, so any Throwable marks WebView
        // unavailable and the fallback view is used.
        try {
            CookieManager cm = CookieManager.getInstance();
            this.webViewAvailable = Boolean.TRUE;
        }
        catch(Throwable t) {
            this.webViewAvailable = Boolean.FALSE;
        }
        return this.webViewAvailable;
    }

    /**
     * The text-color preference is passed to the view as layoutMode, and the background-color
     * preference as progress. The latter also goes to the activity.
     */
    public void applyPreferences() {
        if(!usesReadingView()) return;

        final int layoutMode = EpubPreferences.getTextColor();
        final int progress = EpubPreferences.getBackgroundColor();
        updateReaderProgress(progress);
        getReadingView().applySpineOffsets(layoutMode, progress);
    }

    @Override
    public void setPlugin(ReaderPlugin plugin, AppPlugin app) {
        // A wrong plugin type is rejected before super.setPlugin, so no base state changes.
        if(!(plugin instanceof EpubPlugin)) {
            throw new IllegalArgumentException("Reader plugin is supplied with wrong plugin.");
        }
        super.setPlugin(plugin, app);
        this.annotationListener = app.getAnnotationListener();
        this.epubPlugin = (EpubPlugin) plugin;
    }

    @Override
    public void onPause() {
        Logs.fragment.log("E3F.onPause()");
        // Clearing the flag makes a later setupBook without applyPosition reload the current
        // spine.
        alreadyNavigated = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        Logs.fragment.log("E3F.onResume()");
        super.onResume();
        if(!usesReadingView()) return;

        // Reapplies the background color and leaves highlight mode in the view.
        updateReaderProgress(EpubPreferences.getBackgroundColor());
        getReadingView().stopHighlight();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putSerializable("decrypter", decrypter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The decrypter is restored before super.onCreate, under the same "decrypter" key that
        // onSaveInstanceState writes. setDecrypter2 discards it when WebView is unavailable.
        if(savedInstanceState != null) {
            Serializable serializable = savedInstanceState.getSerializable("decrypter");
            if(serializable != null) {
                setDecrypter2((Decrypter) serializable);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        // Drops any unfinished load, so a later loadBook starts a new loader instead of picking up
        // this one.
        this.loaderManager.destroyLoader(this.loaderId);
        super.onStop();
    }

    @Override
    public PositionTextCursor getLastPosition() {
        return EpubPositionTextCursor.create(
                Math.max(0, getReadingView().getSpineIndex()),
                getReadingView().getMaxSpinePercent()
        );
    }

    @Override
    public PositionTextCursor getFirstPosition() {
        return EpubPositionTextCursor.create(
                Math.max(0, getReadingView().getSpineIndex()),
                getReadingView().getMinSpinePercent()
        );
    }

    @Override
    public PositionTextCursor getCurrentPosition() {
        // The current position is derived from getFirstPosition.
        return EpubPositionTextCursor.advance(getFirstPosition());
    }

    @Override
    public Optional<ReaderBookState> getBookState() {
        // Without WebView a present but empty state is returned, whereas with WebView but no spine
        // yet the Optional itself is empty.
        if(!usesReadingView()) {
            return Optional.of(new ReaderBookState());
        }

        EpubView2 view = getReadingView();

        if (view.getSpineIndex() < 0) {
            return Optional.empty();
        }

        ReaderBookState state = new ReaderBookState();

        // The page count and page are filled only in paginated mode; the position is always set.
        if (view.isPaginating()) {
            state.modified = true;
            state.totalPages = getBook().pagination.getTotalPages();
            state.currentPage = view.getCurrentPage();
        }

        state.position = EpubPositionTextCursor.create(view.getSpineIndex(), view.getSpinePercent());

        return Optional.of(state);
    }

    @Override
    public PositionTextCursor getVisiblePosition() {
        return null;
    }
}
