/*
 * Shows the user's book downloads as a filterable list and lets them cancel or retry them. On
 * resume, it loads the download records of each file-system provider off the main thread, turns
 * them into Items sorted newest first and hands them to the adapter, which then receives live
 * updates until pause. A spinner filters the adapter by state, the options menu cancels every
 * queued download or reschedules every failed one through GetBooksService, and a contextual action
 * bar cancels the queued items among the selected rows. The adapter is built in onAttach and the
 * views in onViewCreated, so the recycler always receives an existing adapter.
 */
package com.evderio.ebookreader.getbooks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.clouds.android.AndroidFSProvider;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSNode;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSProvider;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.getbooks.holders.DownloadsItemViewHolder;
import com.evderio.ebookreader.getbooks.models.Item;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsTint;
import com.evderio.ebookreader.utils.UtilsUi;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.evderio.ebookreader.utils.actionmode.MaterialCabActionModeManager;
import com.evderio.ebookreader.views.inlinespinner.InlineSpinnerView;
import com.evderio.ebookreader.views.inlinespinner.Titled;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds state filled in across the lifecycle: the session and adapter in onAttach, the cover path
 * generator in onCreate, and the views in onViewCreated.
 */
public class DownloadsFragment extends BaseFragment {

    /**
     * App bar whose scroll flags are switched off while the contextual action bar is shown and
     * back on when it stops.
     */
    private View appBarLayout = null;
    /**
     * Built in onCreate; it gives each Android-provider item a cover file path derived from its
     * node id.
     */
    private CoverFilePathGenerator coverPathGenerator;
    private RecyclerView recyclerView = null;

    /**
     * Stays null until onAttach, which is why onPrepareMenu, onPause and onResume check it before
     * use.
     */
    private DownloadsAdapter adapter = null;
    /**
     * Initial spinner selection, bound as the selected entry when the selector is set up.
     */
    private DownloadsStateSelectorItem allSelectorItem;
    /**
     * Loaded in onAttach; its local id, or Session.getVersion() when no session exists, is passed
     * to the adapter.
     */
    private Optional<Session.SessionInfo> sessionInfo = Optional.empty();
    private List<DownloadsStateSelectorItem> selectorItems = new ArrayList<>();

    /**
     * True whenever the recycler is not idle; the menu provider swallows clicks while it is set.
     */
    private boolean scrolling = false;

    /**
     * Linear scan for the first book whose uniqueId equals the id; an empty result makes
     * loadEbooksComItems drop that download.
     */
    private Optional<EbooksComBook> findBookById(List<EbooksComBook> ebooks, EbooksComBook.Id bookId) {
        return StreamSupport.stream(ebooks)
            .filter((EbooksComBook ebook) -> matchesBookId(bookId, ebook))
            .findFirst();
    }

    /**
     * Runs on a computation thread from onResume: it collects one list per provider, flattens them
     * and sorts them newest first, so dates 100, 300, 200 come out as 300, 200, 100.
     */
    private List<Item> loadDownloadItems() {

        Context context = getActivity();

        return StreamSupport
            .stream(EbookReaderApp.getFSProviders().getProviders())
            .map((FSProvider fsProv) -> loadItemsForProvider(context, fsProv))
            .flatMap(StreamSupport::stream)
            .sorted(DownloadsFragment::compareByDateAdded)
            .collect(Collectors.toList());
    }

    /**
     * The Android provider always uses account id 1; every other provider uses the account id
     * stored in preferences, which is what redownload scheduling passes on.
     */
    private static long getAccountIdForProvider(FSProvider provider) {
        return provider instanceof AndroidFSProvider
            ? 1
            : EbookReaderPrefs.Accounts.getAccountId();
    }

    /**
     * Builds the four selector entries in a fixed order with ALL first, binds the spinner with ALL
     * selected, and routes later choices to onSelectionChanged.
     */
    private void setupStateSelector(View rootView) {

        allSelectorItem = new DownloadsStateSelectorItem(requireContext(), DownloadsSelectionType.ALL);

        selectorItems = Arrays.asList(
            allSelectorItem,
            new DownloadsStateSelectorItem(requireContext(), DownloadsSelectionType.ACTIVE),
            new DownloadsStateSelectorItem(requireContext(), DownloadsSelectionType.COMPLETED),
            new DownloadsStateSelectorItem(requireContext(), DownloadsSelectionType.WITH_ERRORS)
        );

        InlineSpinnerView<DownloadsStateSelectorItem> spinner = rootView.findViewById(R.id.inline_spinner);
        spinner.bind(allSelectorItem, requireContext().getString(R.string.downloads_type_selector_title_select_state), selectorItems);
        spinner.setSelectionListener(this::onSelectionChanged);
    }

    /**
     * Wires the recycler to the adapter created in onAttach and registers it with the action mode
     * manager so rows can be selected.
     */
    private void setupRecycler(View rootView) {
        Context context = rootView.getContext();
        recyclerView = rootView.findViewById(R.id.recycler);
        // Tracks whether the list is moving so the menu provider can ignore clicks during a scroll
        // or fling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
        getActionModeManager().setRecyclerView(recyclerView);
        recyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.bookshelf_item_bg));
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Disabling change animations stops the item animator from cross-fading a row each time
        // its contents are updated in place.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Download state filters shown in the spinner; each filter name is the constant name in
     * lowercase, e.g. WITH_ERRORS gives with_errors.
     */
    enum DownloadsSelectionType {

        ALL(R.string.downloads_type_selector_all),
        ACTIVE(R.string.downloads_type_selector_active),
        COMPLETED(R.string.downloads_type_selector_completed),
        WITH_ERRORS(R.string.downloads_type_selector_error);

        @StringRes
        private final int labelRes;

        DownloadsSelectionType(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Matching ignores case, so Completed gives COMPLETED; a null or unknown value falls back
         * to ALL.
         */
        public static DownloadsSelectionType fromString(String value) {
            if (value == null) {
                return ALL;
            }
            for (DownloadsSelectionType t : DownloadsSelectionType.values()) {
                if (t.getFilterName().equalsIgnoreCase(value)) {
                    return t;
                }
            }
            return ALL;
        }

        public String getFilterName() {
            return this.name().toLowerCase(Locale.ENGLISH);
        }

        @StringRes
        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Spinner entry whose title is resolved once at construction from the type's label resource;
     * its filter name is what the adapter receives.
     */
    private static class DownloadsStateSelectorItem implements Titled {

        private final DownloadsFragment.DownloadsSelectionType selectionType;
        private final String title;

        public DownloadsStateSelectorItem(Context context, DownloadsSelectionType selectionType) {
            this.selectionType = selectionType;
            this.title = context.getString(selectionType.getLabelRes());
        }

        @Override
        public String getTitle() {
            return title;
        }

        private String getSelectionType() {
            return selectionType.getFilterName();
        }
    }

    /**
     * Plain equality on the parsed book id against the book's uniqueId.
     */
    private static boolean matchesBookId(EbooksComBook.Id bookId, EbooksComBook e) {
        return e.uniqueId.equals(bookId);
    }

    /**
     * Callbacks of the contextual action bar used for multi-selection in the list.
     */
    private final ActionModeManager.Listener actionModeListener = new ActionModeManager.BaseListener() {

        @Override
        public boolean onActionItemClicked(MenuItem item) {

            ActionModeManager actionModeManager = getActionModeManager();

            // Only the cancel action is handled here; any other item returns false so it is left
            // to other handlers.
            switch(item.getItemId()) {
                case R.id.cancel:

                    // Only queued items among the selected ones are cancelled
                    final List<Integer> positions =
                        actionModeManager.getMultiSelector().getSelectedPositions();

                    // The selected positions are read before the action mode is finished, while
                    // the selection is still in place.
                    actionModeManager.finishActionMode();
                    cancelSelected(positions);
                    return true;
            }

            return false;
        }

        // Shows the selection count on the cancel action, e.g. three selected rows give the label
        // followed by (3); with none selected it shows the bare label.
        @Override
        public void onMenuPrepared(Menu menu) {
            super.onMenuPrepared(menu);

            final List<Integer> positions =
                getActionModeManager().getMultiSelector().getSelectedPositions();

            MenuItem cancelItem = menu.findItem(R.id.cancel);

            String label = requireContext().getString(R.string.downloads_menu_item_cancel);
            if (positions.size() > 0) {
                cancelItem.setTitle(label + " (" + positions.size() + ")");
            } else {
                cancelItem.setTitle(label);
            }
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            super.onItemClick(view, position, id);

            if (!getActionModeManager().isActive()) {

                // Start the action mode only for selectable items
                if (adapter.isSelectable(position)) {
                    getActionModeManager().startActionMode();
                }
            }
        }

        // Keeps the app bar from scrolling away while the action bar is shown.
        @Override
        public void onStart() {
            UtilsUi.setScrollFlags(appBarLayout, false);
        }

        // Restores the app bar's scroll behaviour once the action mode ends.
        @Override
        public void onStop() {
            UtilsUi.setScrollFlags(appBarLayout, true);
        }
    };

    /**
     * Builds a manager that shows the downloads action menu in the toolbar_cab toolbar, with
     * select-all and deselect-all actions and this fragment's listener.
     */
    public ActionModeManager createActionModeManager() {
        return new MaterialCabActionModeManager(
            (AppCompatActivity) getActivity(),
            R.id.toolbar_cab,
            R.menu.actions_downloads_cab,
            R.id.action_cab_select_all,
            R.id.action_cab_deselect_all,
            R.string.cab_title,
            null,
            actionModeListener);
    }

    /**
     * The arguments are compared in reverse so larger dates sort first: dates 5 and 9 give a
     * positive result, placing 9 ahead of 5.
     */
    private static int compareByDateAdded(Item current, Item next) {
        return Long.compare(next.getDateAdded(), current.getDateAdded());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        coverPathGenerator = new CoverFilePathGenerator(requireContext());
    }

    /**
     * When a selection is active, navigation only closes the action mode and reports it as
     * handled; otherwise the default behaviour applies.
     */
    @Override
    public boolean isCustomNavigationEnabled() {
        if (isActionModeActive()) {
            getActionModeManager().finishActionMode();
            return true;
        } else {
            return super.isCustomNavigationEnabled();
        }
    }

    /**
     * Passes the entry's filter name, such as completed, to the adapter as its state filter.
     */
    private void onSelectionChanged(DownloadsStateSelectorItem selectedItem) {
        this.adapter.applySelectionFilter(Optional.of(selectedItem.getSelectionType()));
    }

    private static Long getSessionLocalId(Session.SessionInfo sessionInfo) {
        return sessionInfo.localId;
    }

    /**
     * Sets up what does not depend on the view: the action mode manager, the stored session and
     * the adapter with its callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        setActionModeManager(createActionModeManager());
        sessionInfo = Session.loadSession();

        setActionModeManager(new MaterialCabActionModeManager(
            (AppCompatActivity) activity,
            R.id.toolbar_cab,
            R.menu.actions_downloads_cab,
            R.id.action_cab_select_all,
            R.id.action_cab_deselect_all,
            R.string.cab_title,
            null,
            actionModeListener));

        // The adapter receives the providers, a listener for error rows, a session value and a
        // callback that shows the no-connection snackbar with a message.
        adapter = new DownloadsAdapter(
            activity,
            getActionModeManager(),
            EbookReaderApp.getFSProviders(),
            new DownloadsItemViewHolder.ErrorItemListener() {

                private void onRetryConfirmed(Activity activity, Item item, Session.SessionInfo sessionInfo) {
                    removeErrorItem(activity, item);
                }

                // Removing an error row deletes its download record and notification, then
                // refreshes the row.
                @Override
                public void onRemove(Item item) {
                    removeErrorItem(activity, item);
                }

                @Override
                public void onRedownload(Item item) {
                    redownloadItems(Collections.singletonList(item));
                }

            },
            sessionInfo.map(DownloadsFragment::getSessionLocalId).orElse(Session.getVersion()),
            this::showNoConnectionSnackbar
        );
    }

    /**
     * Calls startDownloadService once the host activity has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startDownloadService();
    }

    /**
     * Only inflates the layout; toolbar, recycler and selector are set up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_downloads, container, false);

        return result;
    }

    /**
     * Registered in onViewCreated with the RESUMED state, so the items are offered only while the
     * fragment is resumed.
     */
    private final MenuProvider menuProvider = new MenuProvider() {

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem item) {

            // Menu clicks are consumed without action while the list scrolls
            if (scrolling) {
                return true;
            }

            // Cancel all and redownload are both handed to background work; any other item returns
            // false.
            switch(item.getItemId()) {
                case R.id.action_cancel_all:
                    cancelAllDownloads();
                    return true;
                case R.id.action_redownload:
                    redownloadAll();
                    return true;
            }

            return false;
        }

        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
            menuInflater.inflate(R.menu.actions_downloads, menu);
        }

        // Shows the number of failed downloads on the redownload action, e.g. two error items give
        // the label followed by (2); it does nothing before the adapter exists.
        @Override
        public void onPrepareMenu(@NonNull Menu menu) {
            MenuProvider.super.onPrepareMenu(menu);

            if (adapter == null) {
                return;
            }

            List<Item> errorItems = adapter.getItemsByState(Item.ItemState.ERROR);
            int numOfErrorItems = errorItems.size();
            MenuItem item = menu.findItem(R.id.action_redownload);
            if (item != null) {
                // The title is read through the application context instead of the fragment's.
                String redownloadTitle = EbookReaderAppBase.getAppContext()
                    .getString(R.string.downloads_menu_item_redownload);
                if (numOfErrorItems == 0) {
                    item.setTitle(redownloadTitle);
                } else {
                    item.setTitle(redownloadTitle + " (" + numOfErrorItems + ")");
                }
            }
        }
    };

    /**
     * Clears the adapter's subscriptions before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        adapter.clearSubscriptions();
        super.onDestroyView();
    }

    /**
     * Clears the manager's listener and activity so it no longer refers to them once the fragment
     * is detached.
     */
    @Override
    public void onDetach() {
        getActionModeManager().setListener(null);
        getActionModeManager().setActivity(null);
        super.onDetach();
    }

    /**
     * Stops the update stream started in onResume, so updates arrive only between resume and
     * pause.
     */
    @Override
    public void onPause() {
        if (adapter != null) {
            adapter.stopReceiving();
        }
        super.onPause();
    }

    /**
     * Runs on the main thread and replaces the adapter's whole list with the freshly loaded items.
     */
    private void onItemsLoaded(List<Item> items) {
        adapter.setItems(items);
    }

    /**
     * Each resume reloads the list from the stored records and resumes live updates; both steps
     * are skipped until the adapter exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {

            // Reload the items of all providers in the background
            Observable.fromCallable(this::loadDownloadItems)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(this::onItemsLoaded);

            // Start receiving updates for the download items
            adapter.startReceiving();
        }
    }

    /**
     * Ties the menu to the view lifecycle, sets the toolbar and tints its overflow icon, then
     * builds the recycler and the state selector.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requireActivity().addMenuProvider(menuProvider, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        appBarLayout = view.findViewById(R.id.app_bar_layout_content);

        UtilsTint.tintOverflowIcon(setupToolbar(view, R.id.toolbar, R.string.navdrawer_downloads_title), R.drawable.ic_more_vert_black_24dp);

        setupRecycler(view);
        setupStateSelector(view);
    }

    private void startDownloadService() {
        getArguments();
    }

    /**
     * Cancels the notification whose id is stored in the download record.
     */
    private void removeNotification(Context context, DownloadModel model){
        UtilNotification.cancelNotification(
            context,
            model.getNotificationId()
        );
    }

    /**
     * The record is looked up before it is deleted because the notification id comes from it; the
     * adapter then refreshes the row.
     */
    private void removeDownloadedItem(Context context, Item item, FSProviders.DecodedCompositeNode node) {

        DownloadsContract.findByNodeId(context, node.nodeId).ifPresent((DownloadModel dm) -> removeNotification(context, dm));
        DownloadsContract.deleteByNodeId(context, node.nodeId);
        adapter.updateItem(item);
    }

    /**
     * The item key is parsed into a composite node; if it cannot be parsed, nothing is removed.
     */
    private void removeErrorItem(Context context, Item item) {
        EbookReaderApp
            .getFSProviders()
            .parseCompositeNode(item.getKey())
            .ifPresent(node -> removeDownloadedItem(context, item, node));
    }

    private void onSnackbarDismiss(Snackbar snackbar, View view) {
        dismissSnackbar(snackbar);
    }

    /**
     * The snackbar stays until the user acts or it is dismissed, and its text may wrap to five
     * lines.
     */
    private void showNoConnectionSnackbar(String message) {
        final Snackbar snackbar = Snackbar.make(requireView(), message, Snackbar.LENGTH_INDEFINITE);

        TextView snackTextView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackTextView.setMaxLines(5);

        snackbar
            .setAction(R.string.bookshelf_no_connection_snackbar_action_dismiss, view -> onSnackbarDismiss(snackbar, view));
        // On any dismissal the snackbar goes through dismissSnackbar, which acts only on one still
        // shown.
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                dismissSnackbar(snackbar);
            }
        });
        snackbar.show();
    }

    /**
     * Accepts null and does nothing for a snackbar that is no longer shown.
     */
    private void dismissSnackbar(Snackbar snackBar) {
        if (snackBar != null && snackBar.isShown()) {
            snackBar.dismiss();
        }
    }

    /**
     * Records are queried by the provider's display name; a provider of any other type contributes
     * an empty list.
     */
    private List<Item> loadItemsForProvider(Context context, FSProvider fsProv) {
        if (fsProv instanceof EbooksComFSProvider) {
            List<DownloadModel> ebooksComDownloads = DownloadsContract.getByProvider(requireContext(), fsProv.getDisplayName());
            return loadEbooksComItems(context, ebooksComDownloads);
        } else if (fsProv instanceof AndroidFSProvider) {
            List<DownloadModel> androidDownloads = DownloadsContract.getByProvider(requireContext(), fsProv.getDisplayName());
            return loadAndroidItems(androidDownloads, (AndroidFSProvider) fsProv);
        }
        return new ArrayList<>();
    }

    /**
     * Keeps records whose provider key is android in any case, pairs each with the node found by
     * its node id, and builds items titled android.
     */
    private List<Item> loadAndroidItems(List<DownloadModel> downloadItems, AndroidFSProvider fsProv) {
        return StreamSupport
            .stream(downloadItems)
            .filter((DownloadModel dm) -> matchesAndroidDownload("android", dm))
            .map((DownloadModel dm) -> pairWithNode(fsProv, dm))
            .map((Pair<DownloadModel, FSNode> p) -> buildAndroidItem("android", p))
            .collect(Collectors.toList());
    }

    /**
     * Unlike ebooks.com items, Android items get an icon override pointing to the cover file
     * generated for the node id.
     */
    private Item buildAndroidItem(String downloadSectionTitle, Pair<DownloadModel, FSNode> pair){

        DownloadModel downloadItem = pair.first;
        FSNode node = pair.second;

        Item item = new Item(
            downloadSectionTitle,
            node,
            toItemState(downloadItem.getState()),
            ErrorReason.fromCode(downloadItem.getErrorReasonCode()),
            downloadItem.getDateAdded()
        );

        item.setIconOverride(
            coverPathGenerator.getCoverFile(
                downloadItem.getNodeId()
            ).getAbsolutePath()
        );
        return item;
    }

    /**
     * Both QUERIED and DOWNLOADING count as QUEUED and DOWNLOADED maps straight across; every
     * other state counts as ERROR.
     */
    private static Item.ItemState toItemState(DownloadModel.DownloadingState state) {
        switch (state) {
            case QUERIED:
            case DOWNLOADING: return Item.ItemState.QUEUED;
            case DOWNLOADED: return Item.ItemState.DOWNLOADED;
            default: return Item.ItemState.ERROR;
        }
    }

    /**
     * Each record's node id is parsed as a book id and matched against the stored books; records
     * without a matching book are dropped, and the rest are wrapped as EbooksComFSNode items
     * titled ebookscom.
     */
    private List<Item> loadEbooksComItems(Context context, List<DownloadModel> downloadItems) {

        // Blocking read of every stored book, with an empty list as the default; this is done on
        // the background thread of the reload.
        List<EbooksComBook> books = EbooksComBookContract
                .getBooks(context)
                .toList()
                .toBlocking()
                .firstOrDefault(new ArrayList<>());

        return StreamSupport
            .stream(downloadItems)
            .map(DownloadsFragment::pairWithBookId)
            .map((Pair<DownloadModel, EbooksComBook.Id> p)-> pairWithEbooksComBook(books, p))
            .filter(DownloadsFragment::hasBook)
            .map(DownloadsFragment::unwrapBook)
            .map(DownloadsFragment::wrapBookNode)
            .map((Pair<DownloadModel, FSNode> p) -> buildEbooksComItem("ebookscom", p))
            .collect(Collectors.toList());
    }

    /**
     * Builds the item from the record's state, error code and date, without any icon override.
     */
    private static Item buildEbooksComItem(final String fsKey, Pair<DownloadModel, FSNode> pair) {

        Item item = new Item(
                fsKey,
                pair.second,
                toItemState(pair.first.getState()),
                ErrorReason.fromCode(pair.first.getErrorReasonCode()),
                pair.first.getDateAdded()
        );

        return item;
    }

    /**
     * Looks the node up in the Android provider by the record's node id.
     */
    private static Pair<DownloadModel, FSNode> pairWithNode(AndroidFSProvider fsProv, DownloadModel downloadItem) {
        return Pair.of(downloadItem, fsProv.findNode(downloadItem.getNodeId()));
    }

    /**
     * Replaces the book with an EbooksComFSNode wrapping it, keeping the same record.
     */
    @SuppressWarnings("unchecked")
    private static Pair<DownloadModel, FSNode> wrapBookNode(Pair<DownloadModel, EbooksComBook> pair) {
        return pair.withSecond(new EbooksComFSNode(pair.second));
    }

    /**
     * Unwraps the optional book; in loadEbooksComItems it runs only after hasBook has removed
     * empty entries.
     */
    @SuppressWarnings("unchecked")
    private static Pair<DownloadModel, EbooksComBook> unwrapBook(Pair<DownloadModel, Optional<EbooksComBook>> pair) {
        return pair.withSecond(pair.second.get());
    }

    private static boolean hasBook(Pair<DownloadModel, Optional<EbooksComBook>> pair) {
        return pair.second.isPresent();
    }

    /**
     * Keeps the record and swaps its parsed id for the matching book, if one exists.
     */
    private Pair<DownloadModel, Optional<EbooksComBook>> pairWithEbooksComBook(List<EbooksComBook> books, Pair<DownloadModel, EbooksComBook.Id> pair) {
        return pair.withSecond(findBookById(books, pair.second));
    }

    /**
     * Parses the record's node id into a book id.
     */
    @SuppressWarnings("unchecked")
    private static Pair<DownloadModel, EbooksComBook.Id> pairWithBookId(DownloadModel downloadItem) {
        return Pair.of(downloadItem, EbooksComBook.Id.parse(downloadItem.getNodeId()));
    }

    /**
     * On an io thread, takes the adapter's queued items, keeps those still QUEUED, turns them into
     * node keys and sends them to the service as one list; errors are logged.
     */
    private void cancelAllDownloads() {
        Observable
            .fromCallable(this::getQueuedItems)
            .flatMapIterable(DownloadsFragment::asIterable)
            .filter((Item item) -> item.getState() == Item.ItemState.QUEUED)
            .map(this::getItemPath)
            .toList()
            .subscribeOn(Schedulers.io())
            .subscribe(this::cancelDownloadsService, SLogBase.LOG::error);
    }

    /**
     * Maps the selected positions to items, skipping positions with no item and keeping queued
     * ones only, then cancels their node keys in one call.
     */
    private void cancelSelected(List<Integer> positions){
        Observable
            .from(positions)
            .map((Integer position) -> adapter.getItem(position))
            .filter((Optional<Item> optionalItem) -> optionalItem.isPresent())
            .map((Optional<Item> optionalItem) -> optionalItem.get())
            .filter((Item item) -> item.getState() == Item.ItemState.QUEUED)
            .map((Item item) -> getItemPath(item))
            .toList()
            .subscribeOn(Schedulers.io())
            .subscribe(this::cancelDownloads, SLogBase.LOG::error);
    }

    /**
     * The item's title serves as the provider id; the key joins that provider with the item's
     * node.
     */
    private String getItemPath(Item item) {
        return FSProviders.getNodeKey(
            EbookReaderApp.getFSProviders().getProviderById(item.getTitle()),
            item.getNode()
        );
    }

    /**
     * Reads the adapter's error items on an io thread and reschedules them; errors are logged.
     */
    private void redownloadAll() {
        Observable
            .fromCallable(this::getErrorItems)
            .subscribeOn(Schedulers.io())
            .subscribe(this::redownloadItems, SLogBase.LOG::error);
    }

    /**
     * Lets flatMapIterable emit the list's items one by one.
     */
    private static Iterable<Item> asIterable(List<Item> items) {
        return items;
    }

    private List<Item> getErrorItems() throws Exception {
        return adapter.getItemsByState(Item.ItemState.ERROR);
    }

    /**
     * Builds one model per provider, even when none of the items belong to it, and schedules each
     * separately; with items from two providers, each call receives only its own nodes.
     */
    private void redownloadItems(List<Item> items) {
        Observable
            .from(EbookReaderApp.getFSProviders().getProviders())
            .map((FSProvider fsProv) -> createRedownloadModel(items, fsProv))
            .subscribeOn(Schedulers.io())
            .subscribe(this::redownload, SLogBase.LOG::error);
    }

    /**
     * Hands the provider's nodes and the account id to GetBooksService for scheduling.
     */
    private void redownload(RedownloadModel redownload) {
        GetBooksService.scheduleFsNodes(
            getActivity(),
            redownload.accountId,
            redownload.provider,
            redownload.nodes
        );
    }

    private void cancelDownloads(List<String> nodeKeys) {
        GetBooksService.cancelDownloads(getActivity(), nodeKeys);
    }

    private void cancelDownloadsService(List<String> nodeKeys) {

        GetBooksService.cancelDownloads(getActivity(), nodeKeys);
    }

    /**
     * Collects the items whose title matches the provider's display name and that have an error,
     * then pairs their nodes with the provider's account id.
     */
    private static RedownloadModel createRedownloadModel(List<Item> items, FSProvider fsProv) {

        List<FSNode> nodes = StreamSupport
            .stream(items)
            .filter((Item item) -> matchesProviderId(fsProv, item))
            .filter(Item::hasError)
            .map(Item::getNode)
            .collect(Collectors.toList());

        return new RedownloadModel(getAccountIdForProvider(fsProv), fsProv, nodes);
    }

    private List<Item> getQueuedItems() throws Exception {
        return adapter.getItemsByState(Item.ItemState.QUEUED);
    }

    /**
     * Compares without regard to case; String.valueOf turns a null title into the text null
     * instead of throwing.
     */
    private static boolean matchesProviderId(FSProvider fsProv, Item item) {
        return String.valueOf(item.getTitle()).equalsIgnoreCase(fsProv.getDisplayName());
    }

    /**
     * Work unit for one provider; the node list is copied into the model's own list.
     */
    private static class RedownloadModel {
        final long accountId;
        final FSProvider provider;
        final List<FSNode> nodes = new ArrayList<>();

        public RedownloadModel(long accountId, FSProvider fsProv, List<FSNode> nodes) {
            this.accountId = accountId;
            this.provider = fsProv;
            this.nodes.addAll(nodes);
        }
    }

    /**
     * Case-insensitive match of the record's provider key against the given key.
     */
    private static boolean matchesAndroidDownload(String fsKey, DownloadModel item) {
        return fsKey.equalsIgnoreCase(item.getProviderKey());
    }
}
