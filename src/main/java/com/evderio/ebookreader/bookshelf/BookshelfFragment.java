/*
 * Shows the user's books in a sectioned RecyclerView that joins two sources: a cursor-backed local
 * list from the BOOKSHELF loader, and an account section filled by GetBookshelfBooksUseCase. A
 * header shows the current book and a spinner selects a collection. The search text, sort and
 * collection live in cursorLoaderBuilder and sortingMode; each change to them calls
 * refreshBookshelf, which restarts the loader and reruns the use case. Search text is also pushed
 * into a subject that filters, debounces and fetches remote suggestions. Download results,
 * purchase broadcasts and session changes all lead back to refreshBookshelf or reinitLoaders,
 * while onCreate, onCreateView, onStart, onResume and onStop set up and release the shared views
 * and receivers in that order.
 */
package com.evderio.ebookreader.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.CollectionArgsData;
import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.FragmentArgsManager;
import com.evderio.ebookreader.Loaders;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.sections.BookShelfSectionedAdapter;
import com.evderio.ebookreader.bookshelf.usecases.GetBookshelfBooksUseCase;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSProvider;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.collections.AddToCollectionsActivity;
import com.evderio.ebookreader.db.contracts.AccountsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.getbooks.FSProviders;
import com.evderio.ebookreader.getbooks.GetBooksReceiver;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.settings.SettingsActivity;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.ui.dialogs.LatestBooksFragmentDialog;
import com.evderio.ebookreader.ui.dialogs.MaxDeviceCountDialog;
import com.evderio.ebookreader.ui.listeners.ReaderLauncherListener;
import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;
import com.evderio.ebookreader.utils.GlobalEventListener;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsTint;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.evderio.ebookreader.utils.actionmode.MaterialCabActionModeManager;
import com.evderio.ebookreader.utils.cpao.IterableCursor;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * The host activity must implement ReaderLauncherListener, which onAttach checks.
 * showLatestBooksDialog also casts the host to MainActivity.
 */
public class BookshelfFragment extends BaseFragment {
    // UI
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in setupHeader during onCreateView. The loader callbacks, the search listeners and
     * the action-mode listener all dereference it, so it must exist before the loaders deliver
     * results.
     */
    private BookshelfHeader bookshelfHeader = null;
    private RecyclerView recyclerView = null;
    /**
     * Column count for grid mode, read from R.integer.bookshelf_grid_row_count. It stays 0 until
     * updateGridRowCount runs in grid mode, and list mode never updates it.
     */
    private int gridRowCount = 0;
    /**
     * True while the list is not idle; onMenuItemSelected reports menu clicks as handled without
     * acting on them while this is set.
     */
    private boolean isScrolling = false;

    private FragmentArgsManager fragmentArgs;
    // State
    private Mode displayMode = Mode.fromOrdinal(EbookReaderPrefs.Bookshelf.getMode());
    /**
     * Most recent delete confirmation dialog; onContentReady dismisses it if it is still present.
     */
    private MaterialDialog deleteDialog;
    /**
     * Reason of the error snackbar now shown. A second showErrorSnackbar call with the same reason
     * is dropped, dismissErrorSnackbar clears it, and onSaveInstanceState stores it so
     * restoreState can show it again.
     */
    private ErrorReason lastErrorReason;
    private Snackbar errorSnackbar;
    /**
     * Captured in onCreateView together with appBarScrollFlags so that the action-mode listener
     * can zero the flags while selecting and later put back the original value.
     */
    private AppBarLayout.LayoutParams appBarLayoutParams;
    private int appBarScrollFlags;
    // Search
    private SearchView searchView;
    /**
     * Live only between onSearchOpened and onSearchClosed; stopSearchingSuggestions unsubscribes
     * it.
     */
    private Subscription suggestionsSubscription;
    /**
     * Every search text change is pushed here. Being a PublishSubject it replays nothing, so text
     * typed while no subscription is active never reaches the suggestion pipeline.
     */
    private final PublishSubject<String> suggestionQuerySubject = PublishSubject.create();
    /**
     * Checked in loadEbooksComBooks so that a second account load is not started while one is
     * still subscribed.
     */
    private Subscription ebooksComSubscription;
    // Sorting
    private BookshelfSortingMode sortingMode = BookshelfSortingMode.DEFAULT;
    // Collections
    private CollectionsManager collectionsManager;
    // Adapter
    private BookShelfSectionedAdapter sectionedAdapter;
    // Loaders
    BooksCursorLoaderBuilder cursorLoaderBuilder = new BooksCursorLoaderBuilder()
        .setSortingMode(BookshelfSortingMode.BY_DATE_ADDED);
    /**
     * Registered on each CURRENT_BOOK cursor; a change reloads that loader. The activity check
     * skips the reload once the fragment is detached.
     */
    private final ContentObserver currentBookObserver = new ContentObserver(mainHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (getActivity() != null) {
                onCurrentBookChanged();
            }
        }
    };
    // Send/Receive
    private GlobalEventListener purchaseListener;
    /**
     * Creates and consumes the three cursor loaders, keyed by the ordinal of their Loaders
     * constant.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // requireContext throws if the fragment is not attached; loaders are only started from
            // lifecycle methods that run while it is attached.
            final Context context = requireContext();
            switch (Loaders.fromIndex(id)) {
                case BOOKSHELF:
                    // The bookshelf query is built from the current search text, sort and
                    // collection held by cursorLoaderBuilder.
                    return cursorLoaderBuilder.createLoader(context, "ebookscom", false);
                case CURRENT_BOOK:
                    // The current-book query is scoped to the account id stored in preferences.
                    return BooksContract.createCurrentBookLoader(context, EbookReaderPrefs.Accounts.getAccountId());
                case BOOKSHELF_COLLECTIONS:
                    return CollectionsContract.createCollectionsLoader(context);
            }
            // Any id outside the three handled constants is rejected instead of returning a null
            // loader.
            throw new IllegalArgumentException("Unsupported loader id");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            switch (Loaders.fromLoader(loader)) {
                case BOOKSHELF:
                    final Context context = requireContext();
                    // Turns every cursor row into a BookshelfBook and gathers them into one list.
                    // Schedulers.immediate keeps the conversion on the thread that delivered the
                    // cursor, and bindToLifecycle drops the result if the fragment's lifecycle has
                    // ended.
                    IterableCursor.of(cursor)
                            .toObservable()
                            .compose(bindToLifecycle())
                            .map(row -> toBookshelfBook(context, row))
                            .toList()
                            .subscribeOn(Schedulers.immediate())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this::applyBooks,
                                    e -> logLocalBooksError(e));
                    break;
                case BOOKSHELF_COLLECTIONS:
                    try {
                        // A failure while reading collections is logged as a warning, and the
                        // spinner keeps its previous list.
                        List userCollections = IterableCursor.of(CollectionsContract.asCollectionsCursor(cursor))
                                .stream()
                                .map(CollectionsContract::readCollection)
                                .collect(Collectors.toList());
                        // The manager receives a read-only list, so the collections it holds
                        // cannot be changed through it.
                        collectionsManager.setCollections(Collections.unmodifiableList(userCollections));
                    } catch (Exception ex) {
                        SLogBase.rootLog.logWarning(ex, "Cannot refresh collections on the bookshelf");
                    }
                    break;
                case CURRENT_BOOK:
                    try {
                        // Lets currentBookObserver reload the header when the row changes; a null
                        // or closed cursor throws here, and the exception is swallowed so the
                        // header is still bound.
                        cursor.registerContentObserver(currentBookObserver);
                    } catch (NullPointerException | IllegalStateException ex) {
                        // suppress
                    }
                    bookshelfHeader.bindCursor(cursor);
                    // Search and action mode both hide the header, so it is shown again only when
                    // neither of them is active.
                    if (!isSearchExpanded() && !isActionModeActive()) {
                        bookshelfHeader.show();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported loader id");
            }
        }

        // Nothing from the cursors is kept outside the callbacks, so a reset needs no cleanup.
        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        }

        private static BookshelfBook toBookshelfBook(Context context, Cursor cursor) {
            return BooksContract.readBookshelfBook(context, cursor);
        }

        // Forwards the converted list to onBookshelfBooksLoaded on the main thread.
        private void applyBooks(List books) {
            onBookshelfBooksLoaded(books);
        }

        private static void logLocalBooksError(Throwable e) {
            SLogBase.rootLog.logError(e, "Cannot update local books");
        }
    };
    /**
     * Registered in onViewCreated against the view lifecycle, so the menu exists only while the
     * view is resumed.
     */
    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull final Menu menu, @NonNull MenuInflater menuInflater) {
            inflateTintedMenu(menu, menuInflater, R.menu.actions_bookshelf);

            // The helper calls onSearchQueryChanged for each change of the query text.
            searchView = setupSearchViewWithSearchable(menu, R.id.action_search, true,
                    this::onSearchQueryChanged);
            searchView.setOnSearchClickListener(view -> onSearchOpened(menu, view));
            searchView.setOnCloseListener(() -> onSearchClosed(menu));

            // When the menu is rebuilt while search text is still held, the search box is expanded
            // again with that text. Passing false to setQuery fills it without submitting.
            if (cursorLoaderBuilder != null) {
                String searchText = cursorLoaderBuilder.getSearchText();
                if (!TextUtils.isEmpty(searchText)) {
                    menu.findItem(R.id.action_search).expandActionView();
                    searchView.setQuery(searchText, false);
                }
            }
        }

        // Each keystroke updates the loader query, feeds the suggestion stream and reloads both
        // sections. For example, typing "ab" runs two refreshes, one for "a" and one for "ab".
        private void onSearchQueryChanged(String text) {
            cursorLoaderBuilder.setSearchText(text);
            suggestionQuerySubject.onNext(text);
            refreshBookshelf();
        }

        // Hides the header, starts the suggestion pipeline, and moves four actions into the
        // overflow so the expanded search field has room.
        private void onSearchOpened(final Menu menu, View view) {
            bookshelfHeader.hide();

            startSearchingSuggestions();

            menu.findItem(R.id.action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.action_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.action_grid).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.action_sorting).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // Undoes onSearchOpened: clears the search text, hides suggestions, shows the header
        // unless selection is active, stops the pipeline and restores the actions' show-as-action
        // flags. Returning true tells SearchView that the listener handled the close.
        private boolean onSearchClosed(Menu menu) {
            cursorLoaderBuilder.setSearchText(null);
            sectionedAdapter.hideSuggestions();
            if (!isActionModeActive()) {
                bookshelfHeader.show();
            }

            stopSearchingSuggestions();

            menu.findItem(R.id.action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.action_grid).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.findItem(R.id.action_sorting).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            invalidateMenu();

            return true;
        }

        // Runs each time the menu is invalidated, which keeps the layout toggle and the sort check
        // mark in step with the fields.
        @Override
        public void onPrepareMenu(@NonNull final Menu menu) {

            MenuProvider.super.onPrepareMenu(menu);

            final MenuItem listItem = menu.findItem(R.id.action_list);
            final MenuItem gridItem = menu.findItem(R.id.action_grid);

            if (listItem != null) {
                // Only the toggle that leads to the other mode is visible: grid mode shows the
                // list action, and list mode shows the grid action.
                listItem.setVisible(displayMode == Mode.GRID);
            }
            if (gridItem != null) {
                gridItem.setVisible(displayMode == Mode.LIST);
            }

            // Each BookshelfSortingMode carries the menu id of its radio item, so this marks the
            // active sort.
            menu.findItem(sortingMode.getResId()).setChecked(true);
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            // Menu clicks are ignored while the list scrolls, but they are still reported as
            // handled.
            if (isScrolling) {
                return true;
            }

            switch (menuItem.getItemId()) {
                case R.id.action_edit:
                    // Opens selection mode with nothing selected; the user then taps books to add
                    // them.
                    getActionModeManager().startActionMode();
                    getActionModeManager().setItemsSelected(Collections.emptyList(), true);
                    return true;
                case R.id.action_list:
                    displayMode = Mode.LIST;
                    applyLayoutMode(displayMode);
                    // Invalidating the options menu runs onPrepareMenu, which swaps the visible
                    // layout toggle.
                    requireActivity().invalidateOptionsMenu();
                    return true;
                case R.id.action_grid:
                    displayMode = Mode.GRID;
                    applyLayoutMode(displayMode);
                    requireActivity().invalidateOptionsMenu();
                    return true;
                case R.id.sorting_by_title:
                case R.id.sorting_by_author:
                case R.id.sorting_by_date_added:
                case R.id.sorting_by_date_accessed:
                case R.id.sorting_by_popularity:
                    // All five sort items share this branch. The mode is looked up from the item
                    // id, applied to the loader query, the list is reloaded and the menu is
                    // invalidated so the check mark moves.
                    sortingMode = BookshelfSortingMode.fromResId(menuItem.getItemId());
                    cursorLoaderBuilder.setSortingMode(sortingMode);
                    refreshBookshelf();
                    requireActivity().invalidateOptionsMenu();
                    return true;
            }
            // Returning false leaves unhandled items to other menu handlers.
            return false;
        }
    };

    /**
     * Receives download task events. onResume registers it and onStop unregisters it, so events
     * are only handled while the fragment is visible.
     */
    private final GetBooksReceiver getBooksReceiver = new GetBooksReceiver(new GetBooksReceiver.NonPrioritizedListener() {
        // Decodes a composite node string through the app's providers. Only nodes from
        // EbooksComFSProvider produce an id; any other node yields an empty Optional, so its
        // failures are ignored here.
        private Optional<EbooksComBook.Id> findEbooksComId(String compositeNode) {
            return EbookReaderApp.getFSProviders().parseCompositeNode(compositeNode)
                    .filter(node -> isEbooksComNode(node))
                    .map(node -> toEbooksComId(node));
        }

        private static boolean isEbooksComNode(FSProviders.DecodedCompositeNode node) {
            return node.provider instanceof EbooksComFSProvider;
        }

        private static EbooksComBook.Id toEbooksComId(FSProviders.DecodedCompositeNode node) {
            return EbooksComBook.Id.parse(node.nodeId);
        }

        @Override
        public void onProgress(String node, FSProvider.DownloadProgress progress) {

        }

        @Override
        public void onFailure(String node, ErrorReason reason) {
            // A failure is acted on only when its node belongs to ebooks.com.
            findEbooksComId(node).ifPresent(id -> handleTaskFailed(reason, id));
        }

        // Reloads first so that the list reflects the failed task. CANCELED and HANDLED show
        // nothing more, MAX_DEVICES_REACHED opens the device-limit dialog, and every other reason
        // goes to the error snackbar.
        private void handleTaskFailed(ErrorReason reason, EbooksComBook.Id id) {
            refreshBookshelf();

            switch (reason) {
                case CANCELED:
                case HANDLED:
                    return;

                case MAX_DEVICES_REACHED:
                    showMaxDevicesDialog();
                    break;

                default:
                    showErrorSnackbar(reason);
                    break;
            }
        }

        // Unlike onFailure, success is acted on for any node. The list scrolls to the top, the
        // sort returns to DEFAULT in both the field and the loader query, the menu is invalidated
        // so the check mark moves, and the list reloads.
        @Override
        public void onSuccess(String node) {
            findEbooksComId(node).ifPresent(id -> ignoreId(id));
            recyclerView.scrollToPosition(0);
            sortingMode = BookshelfSortingMode.DEFAULT;
            cursorLoaderBuilder.setSortingMode(sortingMode);
            requireActivity().invalidateOptionsMenu();

            refreshBookshelf();
        }

        @Override
        public void onMessage(String message) {
            // Shows the message in an indefinite snackbar, or a default text when the message is
            // empty.
            showOtherConnectionError(message);
        }

        @Override
        public void onStateChanged(String node) {
            refreshBookshelf();
        }

        private static void ignoreId(EbooksComBook.Id id) {
            /* suppress */
        }
    });

    /**
     * Handles the contextual action bar and item taps. While selection is active it hides the
     * header and the spinner and freezes app bar scrolling.
     */
    private final ActionModeManager.Listener actionModeListener = new ActionModeManager.BaseListener() {
        @Override
        public boolean onActionItemClicked(MenuItem menuItem) {
            // Select-all and deselect-all are left to the manager, also while nothing is selected.
            if (menuItem.getItemId() == R.id.action_cab_select_all || menuItem.getItemId() == R.id.action_cab_deselect_all) {
                return false;
            }
            ActionModeManager mgr = getActionModeManager();
            // Adapter positions are turned into book ids through getItemId, so the ids match the
            // rows on screen at the moment of the click.
            List<Integer> positions = mgr.getMultiSelector().getSelectedPositions();
            // Either action needs at least one book; with none selected a toast is shown and the
            // click is still consumed.
            if (positions.isEmpty()) {
                Toast.makeText(getContext(), R.string.cab_error_select_at_least_one_book, Toast.LENGTH_SHORT).show();
                return true;
            }

            List<Long> bookIds = new ArrayList<>();
            for (int position : positions) {
                bookIds.add(sectionedAdapter.getItemId(position));
            }

            switch (menuItem.getItemId()) {
                case R.id.action_cab_add_to_collection:
                    // Adding to a collection needs at least one user collection. Selection mode is
                    // ended before the picker activity opens.
                    if (!collectionsManager.hasUserCollections()) {
                        Toast.makeText(getContext(), R.string.cab_error_create_collection_first, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    mgr.finishActionMode();
                    AddToCollectionsActivity.start(requireActivity(), bookIds);
                    return true;
                case R.id.action_cab_delete:
                    // The ids are passed as a Long array so that getDeleteConfirmationText can
                    // choose between the singular and plural messages; deleteBooks runs only if
                    // the user confirms.
                    showDeleteConfirmation(requireContext(), () -> deleteBooks(bookIds, mgr),
                            StreamSupport.stream(bookIds)
                                    .toArray(size -> newLongArray(size)));
                    return true;
            }

            return false;
        }

        // The books leave the adapter at once. Then each id's download is removed on an io thread,
        // and doOnTerminate reloads the list after either completion or an error. Selection mode
        // ends right away, without waiting for the deletes.
        private void deleteBooks(List<Long> bookIds, ActionModeManager mgr) {
            sectionedAdapter.removeBooks(bookIds);
            // The account id and context are read on the main thread, before the work moves to the
            // io scheduler.
            final long accountId = EbookReaderPrefs.Accounts.getAccountId();
            final Context context = requireContext();
            Observable.from(bookIds)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(this::refreshAfterDelete)
                    .subscribe(
                            bookId -> deleteDownload(context, accountId, bookId),
                            ex -> logDeleteError(ex)
                    );

            mgr.finishActionMode();
        }

        private static Long[] newLongArray(int size) {
            return new Long[size];
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            // Taps that arrive after detach, or before the adapter exists, are ignored.
            FragmentActivity activity = getActivity();
            if (activity == null || sectionedAdapter == null) {
                return;
            }

            try {
                // An id of -1 from the adapter means no book is launched. A position that is out
                // of range for the current data is dropped through the caught exception.
                long bookId = sectionedAdapter.getItemId(position);
                if (bookId != -1) {
                    ((ReaderLauncherListener) activity).launchReader(bookId);
                }
            } catch (IndexOutOfBoundsException e) {
                return;
            }
        }

        // While selecting, the header is hidden, the collection spinner is hidden and the app bar
        // scroll flags are zero. onStop reverses all three, but it shows the header again only
        // when search is closed.
        @Override
        public void onStart() {
            super.onStart();
            bookshelfHeader.hide();
            collectionsManager.hideSpinner();
            clearScrollFlags();

            // The hint appears each time selection starts until the user turns it off in the
            // snackbar.
            showSelectionHint();
        }

        @Override
        public void onStop() {
            super.onStop();
            if (!isSearchExpanded()) {
                bookshelfHeader.show();
            }
            collectionsManager.showSpinner();
            restoreScrollFlags();
        }

        private void clearScrollFlags() {
            // Zero scroll flags keep the toolbar fixed while selecting.
            appBarLayoutParams.setScrollFlags(0);
        }

        private void restoreScrollFlags() {
            // Puts back the flags captured in onCreateView.
            appBarLayoutParams.setScrollFlags(appBarScrollFlags);
        }

        private void refreshAfterDelete() {
            refreshBookshelf();
        }

        private static void cancelDownloadNotification(Context context, Integer notificationId) {
            UtilNotification.cancelNotification(context, notificationId);
        }

        // Removes the stored download for this account and book; the callback cancels the
        // notification with the id it receives.
        private static void deleteDownload(final Context context, long accountId, Long bookId) {
            DownloadsContract.removeBookDownload(context, accountId, bookId, notificationId -> cancelDownloadNotification(context, notificationId));
        }

        private static void logDeleteError(Throwable ex) {
            // The cause is wrapped so that the log shows which operation failed.
            SLogBase.logException(new RuntimeException("Cannot delete book", ex));
        }
    };

    /**
     * CURRENT_BOOK and BOOKSHELF are destroyed first so that initLoader and restartLoader build
     * fresh loaders with the current query instead of reusing existing ones. The collections
     * loader is only initialized, so an existing one and its data are kept.
     */
    private void initLoaders(LoaderManager loaderManager) {
        final Loaders currentBook = Loaders.CURRENT_BOOK;
        loaderManager.destroyLoader(currentBook.ordinal());

        final Loaders bookshelf = Loaders.BOOKSHELF;
        loaderManager.destroyLoader(bookshelf.ordinal());

        loaderManager.initLoader(currentBook.ordinal(), null, loaderCallbacks);
        loaderManager.restartLoader(bookshelf.ordinal(), null, loaderCallbacks);
        loaderManager.initLoader(Loaders.BOOKSHELF_COLLECTIONS.ordinal(), null, loaderCallbacks);
    }

    /**
     * Decides the account section from the use case result. A failure is only logged and leaves
     * the section as it was. The imported-from-device collection, or having no account, hides the
     * section. Once account books are loaded, an empty result with no search text hides it, while
     * a search with no hits shows an empty section. Before the books are loaded, the section shows
     * loading.
     */
    private void onEbooksComBooksLoaded(final Either<Failure, List<BookshelfBook>> result) {
        if (result.isLeft()) {
            SLogBase.rootLog.logError(result.getLeft().cause, "Cannot load ebooks.com books");

        } else if (isImportedFromDeviceCollectionSelected() || !EbookReaderPrefs.Accounts.hasAccount()) {
            sectionedAdapter.hideAccountSection();

        } else if (EbookReaderPrefs.Accounts.areBooksLoaded()) {
            if (TextUtils.isEmpty(cursorLoaderBuilder.getSearchText()) && result.getRight().isEmpty()) {
                sectionedAdapter.hideAccountSection();
            } else {
                sectionedAdapter.setAccountBooks(result.getRight());
            }

        } else {
            sectionedAdapter.showAccountLoading();
        }
    }

    /**
     * The ordinal is stored in preferences and in the saved bundle, so reordering the constants
     * would change saved modes. fromOrdinal throws for an ordinal outside 0..1.
     */
    public enum Mode {
        GRID, LIST; // values order must be preserved

        private static final Mode[] modeValues = values();

        public static Mode fromOrdinal(int ordinal) {
            return modeValues[ordinal];
        }
    }

    /**
     * Text, action and duration for the error snackbar. The two-argument constructor makes it
     * indefinite, so it stays until dismissed.
     */
    private static class SnackbarModel {
        @StringRes
        int textRes;
        @NonNull
        Action action;
        int duration;

        public SnackbarModel(int textRes, Action action) {
            this(textRes, action, Snackbar.LENGTH_INDEFINITE);
        }

        public SnackbarModel(int textRes, Action action, int duration) {
            this.textRes = textRes;
            this.action = action;
            this.duration = duration;
        }

        /**
         * Label and click handler for the snackbar's single action button.
         */
        static class Action {
            @StringRes
            int textRes;
            Action1<View> listener;

            public Action(int textRes, Action1<View> listener) {
                this.textRes = textRes;
                this.listener = listener;
            }
        }
    }

    /**
     * Runs the deletion passed to showDeleteConfirmation once the positive button is pressed.
     */
    private void onDeleteConfirmed(Action0 onConfirmed, MaterialDialog dialog, DialogAction which) {
        onConfirmed.call();
    }

    private static void onDontShowSelectionHintClick(View v) {
        // Turns the selection hint off for later selection sessions.
        EbookReaderPrefs.General.setShowSelectionHint(false);
    }

    /**
     * Supplies the per-book strings listed by the latest-books dialog, taken from the checksum
     * field.
     */
    private static String bookTitle(BookshelfBook book) {
        return book.checksum;
    }

    private void onErrorSnackbarDismiss(Snackbar snackbar, View v) {
        dismissSnackbarIfShown(snackbar);
    }

    private static void onErrorSnackbarAction(SnackbarModel model, View v) {
        // Forwards the action button click to the handler stored in the model.
        model.action.listener.call(v);
    }

    private void onSuggestionQuery(String query) {
        // Runs for every query before the length filter, so shortening the query below three
        // characters clears earlier suggestions.
        runOnActivity(sectionedAdapter::hideSuggestions);
    }

    /**
     * Three characters minimum: "ab" is dropped and "abc" passes on to the loading state and the
     * fetch.
     */
    private static Boolean isQueryLongEnough(String query) {
        return query.length() >= 3;
    }

    private void onSuggestionQueryFiltered(String query) {
        // Shows the loading state as soon as a long enough query arrives, before the debounce
        // delay ends.
        runOnActivity(sectionedAdapter::showSuggestionsLoading);
    }

    /**
     * Stores the cover URL built from the book id in the isbn field of the same object and returns
     * it.
     */
    private static BookshelfBook withEbooksComUrl(BookshelfBook book) {
        book.isbn = EbooksComUrls.getCoverUrl(book.id);
        return book;
    }

    /**
     * Collects every book emitted for one query into a single list for the adapter.
     */
    private static Observable<List<BookshelfBook>> fetchSuggestions(String query) {
        return EbooksComCommands.fetchBookshelfBooks(query)
                .map(BookshelfFragment::withEbooksComUrl)
                .toList();
    }

    private void showSuggestions(List books) {
        sectionedAdapter.setSuggestionBooks(books);
    }

    /**
     * Clears the suggestions. An error also terminates the Rx subscription, so suggestions stop
     * until search is opened again.
     */
    private void onSuggestionsError(Throwable t) {
        sectionedAdapter.setSuggestionBooks(null);
    }

    /**
     * Purchase broadcasts trigger a bookshelf sync only while the fragment is added and a session
     * exists.
     */
    private void onPurchaseEvent() {
        if (!isAdded()) {
            return;
        }

        Session.loadSession()
                .filter(BookshelfFragment::isSyncStale)
                .ifPresent(this::syncSessionBooks);
    }

    /**
     * Starts the account book load only when an account exists and its books are not yet loaded.
     * The subscription check keeps a running load from being doubled, and the list reloads when
     * the load completes.
     */
    private void loadEbooksComBooks() {
        if (!isAdded()) {
            return;
        }

        if (EbookReaderPrefs.Accounts.hasAccount() && !EbookReaderPrefs.Accounts.areBooksLoaded()) {
            if (ebooksComSubscription == null || ebooksComSubscription.isUnsubscribed()) {
                sectionedAdapter.showAccountLoading();
                // Work runs on the computation scheduler and results are observed on the main
                // thread; errors hide the account section.
                ebooksComSubscription = EbooksComCommands.loadBooks(
                        requireContext(), EbookReaderPrefs.Accounts.getAccountId(), true)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(bindToLifecycle())
                        .subscribe(
                                BookshelfFragment::onPurchasedBookReceived,
                                this::onPurchasedBooksError,
                                this::refreshBookshelf
                        );
            }
        }
    }

    private static boolean isSyncStale(Session.SessionInfo sessionInfo) {
        return EbooksComCommands.isSyncStale();
    }

    private void syncSessionBooks(Session.SessionInfo sessionInfo) {
        // Fetches the bookshelf for the session's localId. Completion calls onSessionSyncDone,
        // which reloads the list.
        EbooksComCommands.fetchBookshelf(requireContext(), sessionInfo.localId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        BookshelfFragment::onSessionBooksReceived,
                        BookshelfFragment::logStartupSyncError,
                        this::onSessionSyncDone
                );
    }

    /**
     * Individual emissions need no handling; the refresh in onSessionSyncDone reruns the loader
     * and the use case.
     */
    private static void onSessionBooksReceived(List books) {

    }

    private static void logStartupSyncError(Throwable t) {
        SLogBase.rootLog.logStartupError(t, "Cannot update bookshelf on app start");
    }

    private void onSessionSyncDone() {
        refreshBookshelf();
        SLogBase.rootLog.debug("Updated bookshelf with books from the acc");
    }

    private void onPurchasedBooksError(Throwable t) {
        // A failed account load removes the loading section instead of leaving it spinning.
        sectionedAdapter.hideAccountSection();
        SLogBase.rootLog.logThrowable(t);
    }

    /**
     * Per-book emissions are not handled; the onCompleted action, refreshBookshelf, reloads the
     * list.
     */
    private static void onPurchasedBookReceived(EbooksComBook book) {

    }

    /**
     * The default is the download-failure text with a dismiss action. For example,
     * NO_INTERNET_CONNECTION keeps the dismiss action but changes the text, and NOT_ALLOWED_3G
     * uses the mobile-data text with an action that opens settings.
     */
    private SnackbarModel createErrorSnackbarModel(ErrorReason reason) {
        SnackbarModel.Action action = new SnackbarModel.Action(R.string.bookshelf_no_connection_snackbar_action_dismiss,
                this::onNoConnectionDismiss);
        int textRes = R.string.bookshelf_book_download_fail_snackbar_text;
        switch (reason) {
            case NO_INTERNET_CONNECTION:
                textRes = R.string.bookshelf_no_connection_snackbar_text;
                break;
            case NOT_ALLOWED_3G:
                action = new SnackbarModel.Action(R.string.bookshelf_no_connection_snackbar_action_settings,
                        this::onOpenSettings);
                textRes = R.string.bookshelf_3g_connection_error_snackbar_text;
                break;
        }
        return new SnackbarModel(textRes, action);
    }

    /**
     * Does nothing once the fragment is no longer added. Otherwise it reloads the local section by
     * restarting the loader and the account section by rerunning the use case.
     */
    private void refreshBookshelf() {
        if (!isAdded()) {
            return;
        }
        getLoaderManagerOptional()
                .ifPresent(this::restartBookshelfLoader);
        loadBookshelfBooks();
    }

    private void restartBookshelfLoader(LoaderManager loaderManager) {
        final Loaders bookshelf = Loaders.BOOKSHELF;
        // Destroying the loader before restarting it means the new one is built from the current
        // cursorLoaderBuilder state.
        loaderManager.destroyLoader(bookshelf.ordinal());
        loaderManager.restartLoader(bookshelf.ordinal(), null, loaderCallbacks);
    }

    private void onCurrentBookChanged() {
        // Skipped when the fragment has no loader manager.
        getLoaderManagerOptional()
                .ifPresent(this::reinitCurrentBookLoader);
    }

    private void reinitCurrentBookLoader(LoaderManager loaderManager) {
        final Loaders currentBook = Loaders.CURRENT_BOOK;
        // Destroying first makes initLoader create a new loader rather than return the existing
        // one.
        loaderManager.destroyLoader(currentBook.ordinal());
        loaderManager.initLoader(currentBook.ordinal(), null, loaderCallbacks);
    }

    private void reinitLoaders() {
        getLoaderManagerOptional()
                .ifPresent(this::initLoaders);
    }

    /**
     * Returns early when the count is unchanged and positive. It updates only in grid mode, and it
     * reapplies the layout only when layoutAgain is true. For example, a grid going from 3 to 5
     * columns after rotation stores 5 and rebuilds the grid, while list mode leaves the stored
     * count unchanged.
     */
    private void updateGridRowCount(Context context, boolean layoutAgain) {
        final int newGridRowCount = context.getResources().getInteger(R.integer.bookshelf_grid_row_count);

        if (gridRowCount == newGridRowCount && gridRowCount > 0) {
            return;
        }
        if (displayMode == Mode.GRID) {
            gridRowCount = newGridRowCount;
            if (layoutAgain) {
                applyLayoutMode(displayMode);
            }
        }
    }

    private void restoreState(@NonNull Bundle savedInstanceState) {
        // "mode" is always written by onSaveInstanceState, so every saved bundle has it.
        displayMode = Mode.fromOrdinal(savedInstanceState.getInt("mode"));
        if (savedInstanceState.containsKey("key_error_reason")) {
            // Posted: getView is not set yet here, and the activity's start may still rebuild the
            // view.
            final ErrorReason reason = (ErrorReason) savedInstanceState.getSerializable("key_error_reason");
            mainHandler.post(() -> showErrorSnackbar(reason));
        }
    }

    /**
     * Runs asynchronously, bound through getJobLifecycleBinder. The request carries the account
     * id, the current search text and sortingMode, and the result goes to onEbooksComBooksLoaded.
     */
    private void loadBookshelfBooks() {
        final GetBookshelfBooksUseCase useCase = new GetBookshelfBooksUseCase(getJobLifecycleBinder(), requireContext());
        useCase.executeAsync(
                new GetBookshelfBooksUseCase.Request(
                        EbookReaderPrefs.Accounts.getAccountId(),
                        cursorLoaderBuilder.getSearchText(),
                        sortingMode),
                this::onEbooksComBooksLoaded);
    }

    private void dismissSnackbarIfShown(Snackbar snackbar) {
        // Only a snackbar that is showing is dismissed; null is ignored.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    private void dismissErrorSnackbar() {
        if (errorSnackbar != null && errorSnackbar.isShown()) {
            errorSnackbar.dismiss();
        }
        // Clearing the reason lets the same error be shown again later.
        lastErrorReason = null;
    }

    private void showSelectionHint() {
        if (!EbookReaderPrefs.General.shouldShowSelectionHint()) {
            return;
        }
        // Shown for 5000 ms; five lines let the longer hint text fit.
        final String message = getString(R.string.snackbar_info_selection);
        final Snackbar snackbar = Snackbar.make(requireView(), message, 5000);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
        snackbar.setAction(R.string.snackbar_info_selection_don_t_show, BookshelfFragment::onDontShowSelectionHintClick);
        snackbar.show();
    }

    /**
     * A null or empty id array gives null, which stops showDeleteConfirmation. One id gets a
     * message chosen by its source, and two or more get the shared plural message.
     */
    private static String getDeleteConfirmationText(Context context, Long[] bookIds) {
        if (bookIds == null || bookIds.length == 0) {
            return null;
        } else if (bookIds.length == 1) {
            return getRemoveBookMessage(context, bookIds[0]);
        } else {
            return context.getString(R.string.caution_bookshelf_adapter_remove_books);
        }
    }

    private void showLatestBooksDialog(List<BookshelfBook> books) {
        MainActivity activity = (MainActivity) getActivity();
        // The cast requires a MainActivity host. The dialog is skipped while that activity is not
        // in the foreground or has no pending downloads to offer.
        if (activity == null || !activity.isInForeground || !activity.hasPendingDownloads) {
            return;
        }
        // The dialog receives one string per loaded local book, in list order.
        final List<String> titles = StreamSupport.stream(books)
                .map(BookshelfFragment::bookTitle)
                .collect(Collectors.toList());
        LatestBooksFragmentDialog.show(getChildFragmentManager(), EbookReaderPrefs.Accounts.getAccountId(), titles);
    }

    /**
     * The message depends on the book's source: BOUGHT, THIRD_PARTY and DEFAULT each have their
     * own text. An id of -1, or any other source type, gives null and no dialog.
     */
    private static String getRemoveBookMessage(Context context, long bookId) {
        if (bookId != -1) {
            AccountsContract.BookSourceType type = AccountsContract.getBookSourceType(context, bookId, "ebookscom");
            switch (type) {
                case BOUGHT:
                    return context.getString(R.string.caution_bookshelf_adapter_remove_book_from_device);
                case THIRD_PARTY:
                    return context.getString(R.string.caution_bookshelf_adapter_remove_book_from_bookshelf);
                case DEFAULT:
                    return context.getString(R.string.caution_bookshelf_adapter_remove_book_from_device_pre_installed);
            }
        }
        return null;
    }

    private void showMaxDevicesDialog() {
        MaxDeviceCountDialog.show(getChildFragmentManager());
    }

    /**
     * Fills the local section and may offer the latest-books dialog. With the imported-from-device
     * collection selected the adapter ends the suggestions state; otherwise it ends the account
     * loading state.
     */
    private void onBookshelfBooksLoaded(List<BookshelfBook> books) {
        sectionedAdapter.setLocalBooks(books);
        showLatestBooksDialog(books);

        if (!isImportedFromDeviceCollectionSelected()) {
            sectionedAdapter.onAccountLoadingHidden();
        } else {
            sectionedAdapter.onSuggestionsHidden();
        }
    }

    private void showOtherConnectionError(String message) {
        // An empty message falls back to the generic connection error text.
        String msg = getString(R.string.bookshelf_other_connection_error_snackbar_text);
        if (!message.isEmpty()) {
            msg = message;
        }

        // Indefinite, so it stays until the user presses dismiss.
        final Snackbar snackbar = Snackbar.make(requireView(), msg, Snackbar.LENGTH_INDEFINITE);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
        snackbar.setAction(R.string.bookshelf_no_connection_snackbar_action_dismiss,
                v -> onErrorSnackbarDismiss(snackbar, v));
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                dismissSnackbarIfShown(transientBottomBar);
            }
        });
        snackbar.show();
    }

    private void setupHeader(View fragmentMainView) {
        final View header = fragmentMainView.findViewById(R.id.bookshelf_header);
        // Tapping the header opens the current book in the reader.
        header.setOnClickListener(this::onHeaderClick);
        bookshelfHeader = new BookshelfHeader(header);
    }

    /**
     * Skipped when there is no view, or when the same reason is already shown. Storing the reason
     * before showing blocks duplicates, and the dismissal callback clears it again.
     */
    private void showErrorSnackbar(final ErrorReason reason) {
        if (getView() == null || lastErrorReason == reason) {
            return;
        }
        lastErrorReason = reason;
        // The new Exception only supplies a stack trace to the log entry.
        SLogBase.generalLog.logError(new Exception(), "showSnackBar " + reason);

        final SnackbarModel snackbarModel = createErrorSnackbarModel(reason);
        // Duration and text come from the model, so every reason except the two special cases uses
        // the default download-failure text.
        errorSnackbar = Snackbar.make(getView(), snackbarModel.textRes, snackbarModel.duration);
        ((TextView) errorSnackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
        errorSnackbar.setAction(snackbarModel.action.textRes, v -> onErrorSnackbarAction(snackbarModel, v));
        errorSnackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                dismissErrorSnackbar();
            }
        });
        errorSnackbar.show();
    }

    /**
     * Loads account books if needed, syncs purchases if stale, and then reloads both sections.
     */
    private void refreshOnResume() {
        loadEbooksComBooks();
        onPurchaseEvent();

        refreshBookshelf();
    }

    /**
     * Every query hides old suggestions; queries of three or more characters show loading. After
     * 500 ms with no new query, the latest one is fetched, and switchMap drops any earlier fetch
     * still running. For example, typing "a", "ab", "abc", "abcd" quickly fetches only "abcd".
     */
    private void startSearchingSuggestions() {
        final SLogBase log = Logs.generalLog;
        log.debug("BookshelfFragment.startSearchingSuggestions()");
        suggestionsSubscription = suggestionQuerySubject
                .doOnNext(this::onSuggestionQuery)
                .lift(log.verboseOperator("SuggestionsSubject"))
                .filter(BookshelfFragment::isQueryLongEnough)
                .doOnNext(this::onSuggestionQueryFiltered)
                .debounce(500, TimeUnit.MILLISECONDS)
                .lift(log.verboseOperator("SuggestionsSubject [filter + debounce]"))
                .switchMap(BookshelfFragment::fetchSuggestions)
                .lift(log.verboseOperator("SuggestionsSubject getSuggestions"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(
                        this::showSuggestions,
                        this::onSuggestionsError
                );
    }

    /**
     * Binds the list to the action-mode manager, builds a new adapter each time the view is
     * created, and applies the current layout mode. Through applyLayoutMode this also starts the
     * loaders.
     */
    private void setupRecyclerView(View fragmentMainView) {
        final Context context = fragmentMainView.getContext();
        recyclerView = fragmentMainView.findViewById(R.id.book_recycler);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
        final ActionModeManager mgr = getActionModeManager();
        mgr.setRecyclerView(recyclerView);

        recyclerView.setBackgroundColor(ContextCompat.getColor(context,
                R.color.bookshelf_item_bg));

        // An adapter left from an earlier view has its local books cleared before it is replaced.
        if (sectionedAdapter != null) {
            sectionedAdapter.setLocalBooks(null);
        }
        sectionedAdapter = new BookShelfSectionedAdapter(
                getActivity(), mgr, id -> confirmBookDelete(context, id));

        recyclerView.setAdapter(sectionedAdapter);
        // refresh the adapter once more after a delay
        mainHandler.postDelayed(this::onDelayedRefresh, 5_000);

        // Must run after the adapter is set, because applyLayoutMode calls into sectionedAdapter.
        applyLayoutMode(displayMode);
    }

    private void stopSearchingSuggestions() {
        // Safe to call when search never started, since a null or finished subscription is
        // skipped.
        if (suggestionsSubscription != null && !suggestionsSubscription.isUnsubscribed()) {
            suggestionsSubscription.unsubscribe();
        }
    }

    private GlobalEventListener createPurchaseListener() {
        // Listens for the PURCHASE event on the app's local broadcast manager; onStart registers
        // it and onStop unregisters it.
        return new GlobalEventListener(
                EbookReaderAppBase.getLocalBroadcastManager(),
                GlobalEventListener.Event.PURCHASE,
                this::onPurchaseEvent);
    }

    /**
     * Stores the mode in preferences and refreshes the column count, then installs a linear or
     * grid layout manager. The recycled pool is cleared so rows inflated for the old mode are not
     * reused, and then every loader restarts.
     */
    private void applyLayoutMode(final Mode displayMode) {
        EbookReaderPrefs.Bookshelf.setMode(displayMode.ordinal());
        final Context context = requireContext();
        updateGridRowCount(context, false);
        sectionedAdapter.setMode(displayMode);
        recyclerView.setLayoutManager(displayMode == Mode.LIST ?
                new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
                : sectionedAdapter.configureSpanSizes(
                new GridLayoutManager(context, gridRowCount, GridLayoutManager.VERTICAL, false),
                gridRowCount));
        recyclerView.getRecycledViewPool().clear();
        reinitLoaders();
    }

    private boolean isImportedFromDeviceCollectionSelected() {
        // The account section is hidden while this predefined collection is selected.
        return collectionsManager.getSelectedId() == CollectionsContract.Predefined.IMPORTED_FROM_DEVICE.id;
    }

    private boolean isSearchExpanded() {
        // A non-iconified SearchView is an expanded one.
        return searchView != null && !searchView.isIconified();
    }

    private void onHeaderClick(View view) {
        // -1 means no current book is bound, so nothing is launched.
        final long currentBookId = bookshelfHeader.getBookId();
        final FragmentActivity activity = getActivity();
        if (activity != null && currentBookId != -1) {
            ((ReaderLauncherListener) activity).launchReader(currentBookId);
        }
    }

    private void cancelDownloadNotification(Integer notificationId) {
        UtilNotification.cancelNotification(requireContext(), notificationId);
    }

    /**
     * Removes the download for a single book on the calling thread, then reloads the list.
     */
    private void deleteBookDownload(Context context, Long bookId) {
        DownloadsContract.removeBookDownload(context, EbookReaderPrefs.Accounts.getAccountId(),
                bookId, this::cancelDownloadNotification);
        refreshBookshelf();
    }

    private void confirmBookDelete(Context context, Long bookId) {
        // Single-book path from the adapter; the dialog text depends on the book's source.
        showDeleteConfirmation(context, () -> deleteBookDownload(context, bookId), bookId);
    }

    private void onDelayedRefresh() {
        // Runs once, 5 seconds after the adapter is created, and redraws every row.
        sectionedAdapter.notifyDataSetChanged();
    }

    private void onSessionChanged(Optional sessionInfo) {
        // Any session emission, whether present or empty, restarts all loaders.
        reinitLoaders();
    }

    private void onCollectionSelected(long collectionId) {
        // The new collection becomes part of the loader query before the reload.
        cursorLoaderBuilder.setCollectionId(collectionId);
        refreshBookshelf();
    }

    private void onNoConnectionDismiss(View v) {
        dismissErrorSnackbar();
    }

    private void onOpenSettings(View v) {
        // The snackbar is dismissed before settings open, so it is not shown when the user
        // returns.
        dismissErrorSnackbar();
        SettingsActivity.launch(requireActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passing true rebuilds the grid if the column count changed.
        updateGridRowCount(requireContext(), true);
        // Session changes are observed until the lifecycle ends; failures go to the bookshelf log.
        Session.observeSession()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::onSessionChanged,
                        Logs.bookshelfLog::logFailure
                );
    }

    @Override
    public boolean isCustomNavigationEnabled() {
        // A back or up press during selection only ends selection mode and is reported as handled.
        if (isActionModeActive()) {
            getActionModeManager().finishActionMode();
            return true;
        } else {
            return super.isCustomNavigationEnabled();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing here keeps the later casts to ReaderLauncherListener from failing at the moment
        // a book is tapped.
        if (!(activity instanceof ReaderLauncherListener)) {
            throw new ClassCastException(activity.toString() + " must implement ReaderLauncherListener");
        }
        // The manager is created on each attach and gets the activity, the contextual toolbar and
        // menu, the select-all and deselect-all ids, the title strings and actionModeListener.
        setActionModeManager(new MaterialCabActionModeManager(
                (AppCompatActivity) activity,
                R.id.toolbar_cab,
                R.menu.actions_bookshelf_cab,
                R.id.action_cab_select_all,
                R.id.action_cab_deselect_all,
                R.string.cab_title,
                R.string.exit_selection_mode,
                actionModeListener));
    }

    @Override
    public void onContentReady() {
        super.onContentReady();
        // Both the collection dialog and any open delete dialog are closed.
        collectionsManager.dismissDialog();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
    }

    /**
     * collectionsManager must exist before onCreateView, which binds its views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentArgs = new FragmentArgsManager(this);
        // Built here, but registered only between onStart and onStop.
        purchaseListener = createPurchaseListener();
        collectionsManager = new CollectionsManager(requireContext(), this::onCollectionSelected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar layout has to exist before the app bar parameters and the header are read.
        setHasOptionsMenu(true);
        final View fragmentMainView = inflater.inflate(R.layout.fragment_bookshelf, container, false);
        fragmentMainView.setId(R.id.root_container);
        final Toolbar toolbar = setupToolbar(fragmentMainView,
                R.id.toolbar,
                R.string.title_section_bookshelf);

        appBarLayoutParams = (AppBarLayout.LayoutParams)
                fragmentMainView.findViewById(R.id.toolbar_container)
                        .getLayoutParams();
        // Captured before any selection session zeroes the flags.
        appBarScrollFlags = appBarLayoutParams.getScrollFlags();

        UtilsTint.tintToolbarOverflow(toolbar, R.drawable.ic_more_vert_black_24dp);
        setupHeader(fragmentMainView);
        collectionsManager.bindViews(fragmentMainView);
        // collectionsManager and the header are ready before this, since setupRecyclerView starts
        // the loaders whose results use them.
        setupRecyclerView(fragmentMainView);
        if (savedInstanceState != null) {
            // Runs after the list is set up.
            restoreState(savedInstanceState);
        }
        return fragmentMainView;
    }

    @Override
    public void onDetach() {
        // Removes the listener and the activity from the manager so it no longer refers to the
        // departing activity.
        getActionModeManager().setListener(null);
        getActionModeManager().setActivity(null);
        super.onDetach();
    }

    /**
     * Does nothing when no message applies; otherwise it shows a yes/no dialog and keeps it in
     * deleteDialog.
     */
    public void showDeleteConfirmation(Context context, Action0 onConfirmed, Long... bookIds) {
        String message = getDeleteConfirmationText(context, bookIds);
        if (message == null) {
            return;
        }
        deleteDialog = new MaterialDialog.Builder(context)
                .title(R.string.dialog_delete_book)
                .content(message)
                .positiveText(R.string.yes)
                .positiveColor(ContextCompat.getColor(context, R.color.color_red))
                .negativeText(R.string.no)
                .onPositive((dialog, which) -> onDeleteConfirmed(onConfirmed, dialog, which))
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before refreshOnResume so the receiver is already active when the refresh
        // starts.
        getBooksReceiver.register();
        refreshOnResume();

        // A collection passed in through the fragment arguments is selected on each resume while
        // the arguments still hold it.
        if (fragmentArgs.hasData("collections_fragment_select_collection")) {
            CollectionArgsData data = (CollectionArgsData) fragmentArgs.getData("collections_fragment_select_collection");
            if (data != null) {
                collectionsManager.selectCollection(data.getCollection());
            }
        }

        // Rebuilds the menu so the toggles and sort check mark match the current state.
        invalidateMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mode and error reason are the only UI state saved here; the search text is not written
        // to the bundle.
        outState.putInt("mode", displayMode.ordinal());
        if (lastErrorReason != null) {
            outState.putSerializable("key_error_reason", lastErrorReason);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Registered here and unregistered in onStop. getBooksReceiver is paired the same way, with
     * onResume and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        purchaseListener.register();
    }

    @Override
    public void onStop() {
        // Unregisters both receivers, so download and purchase events are not handled while the
        // fragment is stopped.
        getBooksReceiver.unregister();
        purchaseListener.unregister();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding to the view lifecycle at RESUMED removes the menu when the view pauses or is
        // destroyed.
        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resources can give a new column count after a configuration change; the grid is rebuilt
        // only if it changed.
        updateGridRowCount(requireContext(), true);
    }
}
