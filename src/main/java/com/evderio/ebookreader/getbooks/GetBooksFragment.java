/*
 * Shows the nodes of one FSProvider in a list and lets the user import chosen files through
 * GetBooksService. The current node lives in nodeSubject, a BehaviorSubject. Each adapter built by
 * initAdapter subscribes to it, and in PICKER mode the adapter's directory stream feeds
 * updateBreadcrumbs, whose tab taps push nodes back into nodeSubject. Tapping a directory moves
 * into it, and tapping a file starts an action mode whose import action schedules the selected
 * nodes. readArguments must run in onCreate before onCreateView, which seeds nodeSubject and
 * builds the breadcrumbs and recycler before setMode creates the first adapter.
 */
package com.evderio.ebookreader.getbooks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.clouds.android.AndroidFSProvider;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComFSProvider;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.ui.listeners.ReaderLauncherListener;
import com.evderio.ebookreader.utils.UtilsTint;
import com.evderio.ebookreader.utils.UtilsUi;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.evderio.ebookreader.utils.actionmode.MaterialCabActionModeManager;
import com.evderio.ebookreader.utils.ui.DisableableTabLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class GetBooksFragment extends BaseFragment {

    /**
     * Browsing mode. PICKER shows breadcrumbs and uses the picker adapter, while SCANNER and NONE
     * use the scanner adapter, and only NONE offers sort actions and the explanation dialog. The
     * ordinal is saved in instance state, so reordering the constants changes what a saved value
     * restores.
     */
    private enum Mode {
        PICKER,
        SCANNER,
        NONE;

        /**
         * Cached once so fromOrdinal does not copy the array on each call; an ordinal outside 0 to
         * 2 throws ArrayIndexOutOfBoundsException.
         */
        private static final Mode[] VALUES = Mode.values();

        public static Mode fromOrdinal(int ordinal) {
            return VALUES[ordinal];
        }
    }

    private FSProvider provider;
    /**
     * Stays -1 until readArguments finds "account_id"; newInstance stores 1 for AndroidFSProvider
     * and the preference account id for any other provider.
     */
    private long accountId = -1;
    /**
     * Null until setMode runs in onCreateView; onSaveInstanceState skips saving it while null.
     */
    private Mode mode;
    private View appBarLayout = null;
    private DisableableTabLayout breadcrumbs = null;
    /**
     * Set by updateBreadcrumbs so the tab selection caused by rebuilding the tabs is not sent back
     * into nodeSubject; the next onTabSelected clears it.
     */
    private boolean ignoreTabSelection = false;
    private RecyclerView recycler = null;
    private GetBooksAdapter adapter = null;
    private View progressBar;
    private View placeholderView;
    /**
     * Holds the current node and replays it to each new subscriber, so an adapter created by a
     * later mode switch still starts at the current location.
     */
    private BehaviorSubject<FSNode> nodeSubject = BehaviorSubject.create();

    /**
     * Passed to the scanner adapter only in NONE mode; SCANNER gets SortType.NONE in initAdapter.
     */
    private EbooksComFSProvider.SortType sortType = EbooksComFSProvider.SortType.INVOICE_ID;
    private MaterialDialog explanationDialog;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while the recycler is dragging or settling; onOptionsItemSelected consumes menu clicks
     * during that time.
     */
    private boolean scrolling = false;

    /**
     * Mirrors onResume and onPause so initAdapter registers a new adapter's receiver only while
     * the fragment is resumed.
     */
    private boolean inForeground = false;

    /**
     * Receives selection-mode events from the action mode manager created in onAttach.
     */
    private ActionModeManager.Listener actionModeListener = new ActionModeManager.BaseListener() {

        private static boolean isDirectoryItem(GetBooksAdapter.Item item) {
            return GetBooksFragment.isDirectory(item.getNode());
        }

        private static boolean isFileItem(GetBooksAdapter.Item item) {
            return GetBooksFragment.isFile(item.getNode());
        }

        private void selectItemNode(GetBooksAdapter.Item item) {
            nodeSubject.onNext(item.getNode());
        }

        private void enterActionMode(GetBooksAdapter.Item item) {
            getActionModeManager().startActionMode();
        }

        @Override
        public boolean onActionItemClicked(MenuItem item) {
            ActionModeManager actionModeManager = getActionModeManager();
            // A position whose item is missing yields an empty Optional and is dropped, so the
            // list can be shorter than the selection. It is built before finishActionMode so the
            // selection is read while the mode is still active.
            if (item.getItemId() == R.id.action_import) {
                List<GetBooksAdapter.Item> selectedItems = StreamSupport.stream(actionModeManager.getMultiSelector().getSelectedPositions())
                        .map(adapter::getItem)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList());

                actionModeManager.finishActionMode();
                GetBooksService.scheduleFsNodes(requireContext(), accountId, provider,
                        StreamSupport.stream(selectedItems).map(GetBooksAdapter.Item::getNode).collect(Collectors.toList()));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onItemClick(View view, int position, long id) {
            Optional<GetBooksAdapter.Item> item = adapter.getItem(position);
            // isFileItem is the negation of isDirectoryItem, so exactly one branch runs. A
            // directory becomes the current node, a file starts selection mode, and a position
            // with no item does nothing.
            item.filter(it -> isDirectoryItem(it))
                    .ifPresent(it -> {
                        selectItemNode(it);
                    });
            item.filter(it -> isFileItem(it))
                    .ifPresent(this::enterActionMode);
        }

        @Override
        public void onStart() {
            // Breadcrumb navigation and app bar scrolling are turned off while selecting, so the
            // listed directory cannot change under the selection; onStop restores both.
            breadcrumbs.setEnabled(false);
            UtilsUi.setScrollFlags(appBarLayout, false);
        }

        @Override
        public void onStop() {
            UtilsUi.setScrollFlags(appBarLayout, true);
            breadcrumbs.setEnabled(true);
        }
    };

    @Override
    public boolean isCustomNavigationEnabled() {
        // Back navigation first closes an active selection and reports it as handled, so the
        // fragment stays open.
        if (isActionModeActive()) {
            getActionModeManager().finishActionMode();
            return true;
        }
        return super.isCustomNavigationEnabled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The manager is bound to the attaching activity and to actionModeListener; onDetach
        // clears both references.
        setActionModeManager(new MaterialCabActionModeManager((AppCompatActivity) activity, R.id.toolbar_cab, R.menu.actions_getbooks_cab, R.id.action_cab_select_all, R.id.action_cab_deselect_all, R.string.cab_title, R.string.exit_selection_mode, actionModeListener));
    }

    @Override
    public void onContentReady() {
        super.onContentReady();
        // Null when the explanation dialog was never shown in this instance.
        if (explanationDialog != null) {
            explanationDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    private static long accountIdFor(FSProvider provider) {
        // Local storage always uses account 1; every other provider uses the account id stored in
        // preferences.
        if (provider instanceof AndroidFSProvider) {
            return 1L;
        } else {
            return EbookReaderPrefs.Accounts.getAccountId();
        }
    }

    private Observable<? extends FSNode> pickerNodes() {
        // Valid only while adapter is a GetBooksPickerAdapter; initAdapter checks that before
        // calling it.
        return ((GetBooksPickerAdapter) adapter).getDirectoryNodes();
    }

    private Optional<FSNode> parentNode() {
        if (mode == Mode.PICKER) {
            // The last tab is the current directory, so its parent is the tab before it. With tabs
            // root, Books, Fiction the count is 3 and index 1 gives Books. With only the root tab
            // the index is -1 and the result is empty, which hides the Up action.
            int beforeLast = breadcrumbs.getTabCount() - 2;
            if (beforeLast < 0) {
                return Optional.empty();
            }
            return Optional.of(BreadcrumbTab.fromTab(breadcrumbs.getTabAt(beforeLast)).node);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateTintedMenu(menu, inflater, R.menu.actions_getbooks);
        // Each submitted query goes to filterItems, and closing the search view removes the filter
        // through clearFilter.
        setupSearchViewWithSearchable(menu, R.id.action_search, false, this::filterItems)
                .setOnCloseListener(this::clearFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this instance across configuration changes, so provider, adapter and nodeSubject
        // survive while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_getbooks, container, false);
        view.setId(R.id.root_container);
        appBarLayout = view.findViewById(R.id.app_bar_layout);
        progressBar = view.findViewById(R.id.progressBar);
        placeholderView = view.findViewById(R.id.placeholder);
        Toolbar toolbar = setupToolbar(view, R.id.toolbar, 0);
        UtilsTint.tintToolbarOverflow(toolbar, R.drawable.ic_more_vert_black_24dp);
        ProviderDescription desc = EbookReaderApp.getFSProviders().getDescription(provider);
        toolbar.setTitle(R.string.title_section_import);
        toolbar.setSubtitle(desc.title);
        FSNode startNode;
        // A saved node id is resolved back through the provider; without one, browsing starts at
        // the provider root.
        if (savedInstanceState != null && savedInstanceState.containsKey("node")) {
            startNode = provider.findNode(savedInstanceState.getString("node"));
        } else {
            startNode = provider.getRoot();
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("sort_type")) {
            sortType = (EbooksComFSProvider.SortType) savedInstanceState.getSerializable("sort_type");
        }

        // Seeded before setMode so the adapter created in initAdapter receives this node as soon
        // as it subscribes.
        nodeSubject.onNext(startNode);
        // Both views must exist before setMode, which changes breadcrumb visibility and attaches
        // the adapter to the recycler.
        initBreadcrumbs(view);
        initRecycler(view);

        // A saved mode is restored only when the provider supports the picker. Otherwise the mode
        // is recomputed, which gives NONE for providers without picker support.
        if (savedInstanceState != null && savedInstanceState.containsKey("mode") && desc.supportsPicker) {
            setMode(Mode.fromOrdinal(savedInstanceState.getInt("mode")));
        } else {
            setMode(EbookReaderApp.getFSProviders().getDescription(provider).supportsPicker ? Mode.PICKER : Mode.NONE);
        }

        // The dialog cannot be cancelled. Only the negative button records it as shown, so
        // choosing the positive button leaves it to appear again next time.
        if (mode == Mode.NONE && EbookReaderPrefs.General.shouldShowGetBooksExplanation()) {
            explanationDialog = new MaterialDialog.Builder(requireContext())
                    .title(R.string.getbooks_explanation_dialog_title)
                    .content(R.string.getbooks_explanation_dialog_content)
                    .positiveText(R.string.getbooks_explanation_dialog_positive)
                    .negativeText(R.string.getbooks_explanation_dialog_negative)
                    .onNegative(GetBooksFragment::dismissExplanation)
                    .cancelable(false)
                    .show();
        }

        return view;
    }

    private static void dismissExplanation(MaterialDialog dialog, DialogAction which) {
        EbookReaderPrefs.General.markGetBooksExplanationShown();
    }

    private void initBreadcrumbs(View rootView) {
        breadcrumbs = rootView.findViewById(R.id.breadcrumbs);
        breadcrumbs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab carries its BreadcrumbTab as the tag set in createBreadcrumbTab.
                BreadcrumbTab breadcrumbTab = BreadcrumbTab.fromTab(tab);
                // A selection caused by updateBreadcrumbs is skipped. A user tap sends the tab's
                // node to nodeSubject, which the current adapter observes.
                if (!ignoreTabSelection) {
                    nodeSubject.onNext(breadcrumbTab.node);
                }
                ignoreTabSelection = false;
                breadcrumbTab.view.invalidate();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
    }

    private void initRecycler(View rootView) {
        Context context = rootView.getContext();
        recycler = rootView.findViewById(R.id.recycler);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any state other than idle, including settling after a fling, counts as
                // scrolling.
                scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
            }
        });
        // Lets the action mode manager track selection over this recycler's items.
        getActionModeManager().setRecyclerView(recycler);
        recycler.setBackgroundColor(ContextCompat.getColor(context, R.color.bookshelf_item_bg));
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    private static class BreadcrumbTab {

        public View view;
        public FSNode node;
        public TextView nameView;
        public View iconView;

        public BreadcrumbTab(View view, FSNode node, TextView nameView, View iconView) {
            this.view = view;
            this.node = node;
            this.nameView = nameView;
            this.iconView = iconView;
        }

        public static BreadcrumbTab fromTab(TabLayout.Tab tab) {
            return (BreadcrumbTab) tab.getTag();
        }
    }

    private void updateBreadcrumbs(FSNode node) {
        // Raised before removing and re-adding tabs because adding a selected tab fires
        // onTabSelected.
        ignoreTabSelection = true;
        Logs.getBooksLog.debug("updateBreadcrumbs node: %s", node);
        breadcrumbs.removeAllTabs();
        List<FSNode> path = new ArrayList<>();
        FSNode root = provider.getRoot();
        // Walks up with getParent until the root instance is reached (compared by identity),
        // collecting nodes from leaf upward, then reverses them. For Fiction inside Books inside
        // the root, the path becomes [Fiction, Books] and then [Books, Fiction], giving tabs root,
        // Books, Fiction.
        while (node != root) {
            path.add(node);
            node = provider.getParent(node);
        }
        Collections.reverse(path);
        // The root tab is selected only when the node is the root itself; otherwise the last tab
        // is selected and its icon is hidden.
        addRootTab(root, R.string.fs_root, path.isEmpty());
        for (int i = 0; i < path.size(); i++) {
            if (i == path.size() - 1) {
                BreadcrumbTab breadcrumbTab = BreadcrumbTab.fromTab(addNodeTab(path.get(i), true));
                breadcrumbTab.iconView.setVisibility(View.GONE);
                breadcrumbTab.view.invalidate();
            } else {
                addNodeTab(path.get(i), false);
            }
        }
        // Posted rather than called directly so it runs after the current main-thread work, once
        // the rebuilt tabs are in place. invalidateOptionsMenu re-runs onPrepareOptionsMenu so the
        // Up action matches the new path.
        handler.post(this::scrollBreadcrumbsToEnd);
        getActivity().invalidateOptionsMenu();
    }

    private void scrollBreadcrumbsToEnd() {
        breadcrumbs.fullScroll(View.FOCUS_RIGHT);
    }

    private TabLayout.Tab addRootTab(FSNode node, @StringRes int textId, boolean selected) {
        TabLayout.Tab tab = createBreadcrumbTab(node);
        BreadcrumbTab breadcrumbTab = BreadcrumbTab.fromTab(tab);
        breadcrumbTab.nameView.setText(textId);
        breadcrumbs.addTab(tab, selected);
        return tab;
    }

    private TabLayout.Tab addNodeTab(FSNode node, boolean selected) {
        TabLayout.Tab tab = createBreadcrumbTab(node);
        BreadcrumbTab breadcrumbTab = BreadcrumbTab.fromTab(tab);
        breadcrumbTab.nameView.setText(node.getTitle());
        breadcrumbs.addTab(tab, selected);
        return tab;
    }

    private TabLayout.Tab createBreadcrumbTab(FSNode node) {
        TabLayout.Tab tab = breadcrumbs.newTab();
        View tabContentView =
                LayoutInflater.from(getActivity()).inflate(R.layout.item_fspath, breadcrumbs, false);
        tab.setCustomView(tabContentView);
        // Stores the node and child views on the tab so fromTab can recover them on selection and
        // during updates.
        tab.setTag(new BreadcrumbTab(tabContentView, node, tabContentView.findViewById(R.id.dirname), tabContentView.findViewById(R.id.icon)));
        return tab;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (scrolling) {
            // Menu actions are ignored while the list is scrolling.
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_mode_picker:
                setMode(Mode.PICKER);
                return true;
            case R.id.action_mode_scanner:
                // Scanner mode always starts from the provider root.
                nodeSubject.onNext(provider.getRoot());
                setMode(Mode.SCANNER);
                return true;
            case R.id.action_up:
                parentNode().ifPresent(nodeSubject::onNext);
                return true;
            case R.id.action_sort_by_purchase_date:
                // The sort actions are visible only in NONE mode, where initAdapter always builds
                // a GetBooksScannerAdapter, so these casts hold whenever the items can be tapped.
                sortType = EbooksComFSProvider.SortType.INVOICE_ID;
                ((GetBooksScannerAdapter) adapter).setSortType(sortType);
                return true;
            case R.id.action_sort_by_author:
                sortType = EbooksComFSProvider.SortType.AUTHOR;
                ((GetBooksScannerAdapter) adapter).setSortType(sortType);
                return true;
            case R.id.action_sort_by_title:
                sortType = EbooksComFSProvider.SortType.TITLE;
                ((GetBooksScannerAdapter) adapter).setSortType(sortType);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Ends the adapter's subscriptions before its views go away; the adapter itself outlives
        // the view because the instance is retained.
        adapter.clearSubscriptions();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Drops the manager's references to the listener and the detaching activity.
        getActionModeManager().setListener(null);
        getActionModeManager().setActivity(null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        inForeground = false;
        // adapter is still null if the view was never created.
        if (adapter != null) {
            adapter.unregisterReceiver();
        }
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_up).setVisible(parentNode().isPresent());
        menu.findItem(R.id.action_mode_picker).setVisible(mode == Mode.SCANNER);
        menu.findItem(R.id.action_mode_scanner).setVisible(mode == Mode.PICKER);
        menu.findItem(R.id.action_sort_by_author).setVisible(mode == Mode.NONE);
        menu.findItem(R.id.action_sort_by_title).setVisible(mode == Mode.NONE);
        menu.findItem(R.id.action_sort_by_purchase_date).setVisible(mode == Mode.NONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.registerReceiver();
        }
        inForeground = true;
    }

    /**
     * Arguments carry the provider's display name, which readArguments resolves back through
     * getProviderById.
     */
    public static GetBooksFragment newInstance(FSProvider provider) {
        GetBooksFragment fragment = new GetBooksFragment();
        long accountId = accountIdFor(provider);
        Bundle args = new Bundle();
        args.putString("provider", provider.getDisplayName());
        args.putLong("account_id", accountId);
        fragment.setArguments(args);
        return fragment;
    }

    private void readArguments() {
        Bundle args = getArguments();
        // Without arguments, provider stays null and accountId stays -1.
        if (args == null) {
            return;
        }
        String providerName = args.getString("provider");
        provider = EbookReaderApp.getFSProviders().getProviderById(providerName);
        accountId = args.getLong("account_id", -1);
    }

    /**
     * Any node whose type is not DIR is treated as a file by isFile.
     */
    public static boolean isDirectory(FSNode fsNode) {
        return fsNode.getType() == FSNode.Type.DIR;
    }

    public static boolean isFile(FSNode fsNode) {
        return !isDirectory(fsNode);
    }

    private void setMode(Mode mode) {
        this.mode = mode;
        // Breadcrumbs are shown only in PICKER mode; the other modes list content without a path.
        breadcrumbs.setVisibility(mode == Mode.PICKER ? View.VISIBLE : View.GONE);
        initAdapter(mode);
        requireActivity().invalidateOptionsMenu();
    }

    private void initAdapter(Mode mode) {
        // The previous adapter is destroyed before being replaced so its resources are released on
        // each mode switch.
        if (adapter != null) {
            adapter.destroy();
        }
        Action1<String> startAuth = this::startAuth;
        if (mode == Mode.PICKER) {
            adapter = new GetBooksPickerAdapter(requireContext(), getActionModeManager(), provider, this::scrollRecyclerToTop, startAuth, new CommunicationInterface() {
                @Override
                public void onLoadStarted() {
                    showProgressAction.call();
                }

                @Override
                public void openBook(FSNode node) {
                    // The host activity must implement ReaderLauncherListener. The book id is
                    // looked up from the node's provider display name and node id.
                    FSProvider provider = EbookReaderApp.getFSProviders().getProviderForNode(node);
                    String sourceName = provider.getDisplayName();
                    String sourceId = provider.getNodeId(node);
                    long bookId = BooksContract.findBookIdByProviderAndSrc(requireContext(), sourceName, sourceId);
                    ((ReaderLauncherListener) getActivity()).launchReader(bookId);
                }
            });
        } else {
            // setMode assigns this.mode before calling here, so it equals mode. NONE gets the
            // chosen sortType and SCANNER gets SortType.NONE.
            adapter = new GetBooksScannerAdapter(requireContext(), getActionModeManager(), provider, startAuth, (this.mode == Mode.NONE ? sortType : EbooksComFSProvider.SortType.NONE), new CommunicationInterface() {
                @Override
                public void onLoadStarted() {
                    showProgressAction.call();
                }

                @Override
                public void openBook(FSNode node) {
                    FSProvider provider = EbookReaderApp.getFSProviders().getProviderForNode(node);
                    String sourceName = provider.getDisplayName();
                    String sourceId = provider.getNodeId(node);
                    long bookId = BooksContract.findBookIdByProviderAndSrc(requireContext(), sourceName, sourceId);
                    ((ReaderLauncherListener) getActivity()).launchReader(bookId);
                }
            });
        }
        recycler.setAdapter(adapter);
        // The picker's directory stream drives the breadcrumbs, and an error is logged instead of
        // being thrown.
        if (adapter instanceof GetBooksPickerAdapter) {
            pickerNodes()
                    .compose(bindToLifecycle())
                    .subscribe(this::updateBreadcrumbs, GetBooksFragment::logInitError);
        }
        // If the fragment is paused, onResume registers the receiver later.
        if (inForeground) {
            adapter.registerReceiver();
        }
        // Connected last; the BehaviorSubject replays the current node to the new adapter, and
        // bindToLifecycle ends the subscription with the fragment's lifecycle.
        nodeSubject
                .asObservable()
                .compose(bindToLifecycle())
                .subscribe(adapter.getNodeObserver());
    }

    public interface ItemListener {
        void openBook(FSNode node);
    }

    public interface CommunicationInterface extends ItemListener {
        void onLoadStarted();
    }

    private void startAuth(String providerName) {
        // The request code is derived from the request_code_auth id resource through
        // BaseActivity.toUnsignedShort.
        EbooksComAuthActivity.start(requireActivity(), BaseActivity.toUnsignedShort(R.id.request_code_auth), providerName);
    }

    private void scrollRecyclerToTop() {
        recycler.scrollToPosition(0);
    }

    private static void logInitError(Throwable error) {
        Logs.getBooksLog.error(error, "initAdapter");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read by readArguments and onCreateView.
        outState.putLong("account_id", accountId);
        if (provider != null) {
            outState.putString("provider", provider.getDisplayName());
            // Saved as the provider's node id and resolved back with findNode on restore.
            outState.putString("node", provider.getNodeId(nodeSubject.getValue()));
        }
        if (mode != null) {
            outState.putInt("mode", mode.ordinal());
        }
        // The sort type is saved only while the scanner adapter is active.
        if (adapter != null && adapter instanceof GetBooksScannerAdapter) {
            outState.putSerializable("sort_type", sortType);
        }
    }

    private void hidePlaceholder() {
        placeholderView.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showPlaceholder() {
        placeholderView.setVisibility(View.VISIBLE);
    }

    /**
     * Each call shows the progress bar, hides the placeholder and restarts a 2 second timer.
     * Progress is hidden only after 2 seconds with no new call, and the placeholder returns then
     * only if adapter.getItemCount() is 0.
     */
    private Action0 showProgressAction = new Action0() {

        // Tags the hide message so onHideMessage can tell it apart from any other message on this
        // handler.
        final int hideMessageWhat = 5;
        long delayMillis = 2_000;
        // Handler(Callback) uses the looper of the thread that creates the fragment, and every
        // message it sends is routed to onHideMessage.
        Handler handler = new Handler(this::onHideMessage);
        // Runs when the delay ends and hands over to the handler as the hide message.
        Runnable hideRunnable = this::postHideMessage;

        private boolean onHideMessage(Message msg) {
            // Returning false lets the handler treat any other message normally.
            if (msg.what != hideMessageWhat) {
                return false;
            }

            hideProgress();
            if (adapter.getItemCount() == 0) {
                showPlaceholder();
            }

            return true;
        }

        private void postHideMessage() {
            handler.sendEmptyMessage(hideMessageWhat);
        }

        @Override
        public void call() {
            showProgress();
            hidePlaceholder();
            // Removing the pending runnable before posting again makes the delay restart. With
            // calls at 0 s and 1.5 s, progress hides at 3.5 s.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, delayMillis);
        }
    };

    /**
     * Returns true, reporting the close as handled, only when an adapter exists to clear.
     */
    private boolean clearFilter() {
        if (adapter != null) {
            adapter.setPath(Optional.empty());
            return true;
        }
        return false;
    }

    private void filterItems(String text) {
        if (adapter != null) {
            // Empty text removes the filter; any other text is uppercased before it is passed to
            // the adapter.
            adapter.setPath(TextUtils.isEmpty(text) ? Optional.empty() : Optional.of(text.toUpperCase()));
        }
    }
}
