/*
 * Runs the navigation drawer. Each Section ties a drawer entry to a fragment class or to an
 * action, and SectionsManager binds the entry views and highlights the chosen one. Every tap goes
 * through navigateToSection: it closes the drawer, tells the hosting NavigationListener activity
 * about sections not already selected, and updates the highlight. The login entry follows the
 * session observable, and the import entry opens the system document picker and imports each
 * returned URI on an IO thread. The host must call setupDrawer before the drawer or its toggle is
 * used.
 */
package com.evderio.ebookreader.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.collections.CollectionsFragment;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.getbooks.DownloadsFragment;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.settings.SettingsActivity;
import com.evderio.ebookreader.startup.ImportRunner;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.listeners.NavigationListener;
import com.evderio.ebookreader.utils.UtilsPerm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.schedulers.Schedulers;

/**
 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
 */
public class NavDrawerFragment extends BaseFragment {

    /**
     * Passed as EXTRA_MIME_TYPES, so the picker offers only PDF and EPUB documents.
     */
    private static final String[] SUPPORTED_MIME_TYPES = new String[] {
            "application/pdf",
            "application/epub+zip",
            "application/epub+xml"
    };

    /**
     * Action for the device import entry; it ignores the view id and opens the document picker.
     */
    private static final Action2<NavDrawerFragment, Integer> OPEN_DOCUMENT_ACTION =
            NavDrawerFragment::invokeDocumentPicker;
    /**
     * Sections built with a fragment class have no action, and sections built with an action have
     * no fragment class. Only IMPORT_DEVICE carries a view id; the other action sections pass null
     * to their action. IMPORT_DEVICE and SETTINGS are not selectable, so tapping them never moves
     * the highlight.
     */
    public enum Section {
        BOOKSHELF(true, BookshelfFragment.class),
        IMPORT_DEVICE(R.id.fs_device, false, OPEN_DOCUMENT_ACTION),
        COLLECTIONS(true, CollectionsFragment.class),
        DOWNLOADS(true, DownloadsFragment.class),
        SETTINGS(false, Section::openSettings),
        STORE(true, Section::openStore),
        SHOP(true, Section::openShop),
        FREE(true, Section::openFree),
        HELP_CENTRE(true, Section::openHelpCentre);

        // used to decode ordinal values in OnSaveInstanceState
        private final static Section[] VALUES = Section.values();

        @IdRes
        private Integer viewId;
        private Class<? extends Fragment> fragmentClass = null;
        private Action2<NavDrawerFragment, Integer> action = null;
        private boolean selectable;

        Section(boolean selectable, Class<? extends Fragment> fragmentClass) {
            this.fragmentClass = fragmentClass;
            this.selectable = selectable;
        }

        Section(boolean selectable, Action2<NavDrawerFragment, Integer> action) {
            this.action = action;
            this.selectable = selectable;
        }

        Section(@IdRes int viewId, boolean selectable, Action2<NavDrawerFragment, Integer> action) {
            this.viewId = viewId;
            this.action = action;
            this.selectable = selectable;
        }

        /**
         * Convert ordinal value into the enum value.
         * @param value value of the ordinal to convert
         * @return enum value
         */
        public static Section fromIndex(int value) {
            // value must be an ordinal from 0 to 8; anything else throws
            // ArrayIndexOutOfBoundsException. Reordering the constants changes what a saved
            // ordinal decodes to.
            return VALUES[value];
        }

        private static void openSettings(NavDrawerFragment owner, Integer viewId) {
            SettingsActivity.launch(owner.getActivity());
        }

        private static void openHelpCentre(NavDrawerFragment owner, Integer viewId) {
            MainActivity.startSupportUri(owner.getActivity(), "https://support.shop.example/hc/en-gb/sections/115001295863-Reader-App");
        }

        private static void openStore(NavDrawerFragment owner, Integer viewId) {
            MainActivity.openStoreUrl(owner.getActivity(), "https://www.shop.example");
        }

        private static void openShop(NavDrawerFragment owner, Integer viewId) {
            MainActivity.openStoreUrl(owner.getActivity(), "https://www.shop.example");
        }

        private static void openFree(NavDrawerFragment owner, Integer viewId) {
            MainActivity.openStoreUrl(owner.getActivity(), "https://www.shop.example/iphone/free.asp");
        }

        public Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        public boolean isSelectable() {
            return this.selectable;
        }

        /**
         * Does nothing for sections that only name a fragment class.
         */
        public void performAction(NavDrawerFragment owner) {
            if (action != null) {
                action.call(owner, viewId);
            }
        }
    }

    /**
     * Maps sections to their entry views under one root view and remembers the last selectable
     * section chosen; what is shown as selected is the views' own selected state.
     */
    protected static class SectionsManager {

        private final View rootView;

        private Section selectedSection;

        private Map<Section, View> sectionViews = new HashMap<>();

        private SectionsManager(View rootView) {
            this.rootView = rootView;
        }

        /**
         * Answers from the view's selected state, not from selectedSection; a section that was
         * never registered reads as not selected.
         */
        private boolean isSectionSelected(Section section) {
            for (Map.Entry<Section, View> pair : sectionViews.entrySet()) {
                if (pair.getKey() == section) {
                    return pair.getValue().isSelected();
                }
            }
            return false;
        }

        private static void invokeSectionAction(Action1 action, Section section) {
            action.call(section);
        }

        private static void invokeAction(Action0 action, View view) {
            action.call();
        }

        private static View bindClick(View view, Action0 action, boolean selected) {
            view.setSelected(selected);
            view.setOnClickListener(v -> invokeAction(action, v));
            return view;
        }

        /**
         * Null and non-selectable sections are ignored, which leaves the previous highlight in
         * place. Otherwise selectedSection is updated, only this section's registered view is
         * marked selected, and every other registered view is cleared.
         */
        private void selectSection(Section section) {
            if (section != null && section.isSelectable()) {
                selectedSection = section;
                for (Map.Entry<Section, View> pair : sectionViews.entrySet()) {
                    boolean isSelected = pair.getKey() == section;
                    pair.getValue().setSelected(isSelected);
                }
            }
        }

        /**
         * The view id must exist under the root view. The view starts selected only if its section
         * is already the selected one. Registering a section again replaces its earlier view in
         * the map.
         */
        public void register(Section section, int viewId, Action1<Section> action) {
            View view = rootView.findViewById(viewId);
            bindClick(view, () -> invokeSectionAction(action, section), selectedSection == section);
            sectionViews.put(section, view);
        }
    }

    private DrawerLayout drawerLayout;
    private View drawerView;
    private ActionBarDrawerToggle drawerToggle;

    private Optional<UtilsPerm.PermissionRequest> pendingPermissionRequest = Optional.empty();
    private NavigationListener navigationListener;
    protected SectionsManager sectionsManager;

    /**
     * Set by skipDefaultSection; when true, onActivityCreated makes no initial navigation.
     */
    private boolean defaultSectionSkipped = false;

    /**
     * Signed-in state: the entry shows the email and no summary, takes no clicks, and is drawn
     * selected.
     */
    private static void bindSessionItem(NavDrawerItem item, Session.SessionInfo session) {
        item.setTitle(session.email);
        item.setSummary("");
        item.setOnClickListener(null);
        item.setSelected(true);
    }

    /**
     * Moves to the bookshelf before starting sign-in; the request code is the resource id reduced
     * to 16 bits.
     */
    private void onLoginClick(Activity owner, View view) {
        selectBookshelf();
        EbooksComAuthActivity.startForResult(
                owner,
                BaseActivity.toUnsignedShort(R.id.request_code_auth),
                null);
    }

    /**
     * Signed-out state: the entry shows the prompt title and explanation, is unselected, and a tap
     * starts sign-in from the given activity.
     */
    private void bindLoggedOutItem(NavDrawerItem item, Activity owner) {
        item.setTitle(requireContext().getString(R.string.navdrawer_login_title));
        item.setSummary(requireContext().getString(R.string.navdrawer_login_explanation));
        item.requestLayout();
        item.setSelected(false);

        item.setOnClickListener(view -> onLoginClick(owner, view));
    }

    /**
     * Runs on the main thread for every session emission, so the entry switches state whenever the
     * session changes. The app is notified after each check.
     */
    private void onSessionLoaded(NavDrawerItem item, Activity owner, Optional<Session.SessionInfo> info) {
        info.ifPresentOrElse(session -> bindSessionItem(item, session),
               () -> bindLoggedOutItem(item, owner));
        EbookReaderApp.onSessionChecked();
    }

    /**
     * A failed session lookup leaves the login entry as it was last bound.
     */
    private static void ignoreError(Throwable error) {
        // ignore errors
    }

    /**
     * The result comes back to this fragment's onActivityResult under the 16-bit import request
     * code. When no activity can handle the intent, a device restrictions dialog is shown instead.
     */
    private void startDocumentPicker() {
        Intent openDocIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                // open document intent will send request with content which MUST be openable
                .addCategory(Intent.CATEGORY_OPENABLE)
                // accept any type here, the actual filter is given by EXTRA_MIME_TYPES
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, SUPPORTED_MIME_TYPES)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(openDocIntent, BaseActivity.toUnsignedShort(R.id.request_code_import_document));
        } catch (ActivityNotFoundException exception) {
            new MaterialDialog.Builder(requireContext())
                    .content(R.string.device_restrictions_dialog_msg)
                    .positiveText(R.string.ok_text_button_dialog)
                    .show();
        }
    }

    /**
     * A multi-select result arrives as ClipData and a single pick as getData; ClipData wins when
     * both exist. Null URIs are skipped. The method stops early when the fragment has no context
     * or no URIs remain. The application context is used so the background work holds no activity,
     * and the subscription is not tied to the fragment's lifecycle.
     */
    private void importPickedDocuments(Intent data) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        List<Uri> urisToImport = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    urisToImport.add(uri);
                }
            }
        } else if (data.getData() != null) {
            urisToImport.add(data.getData());
        }
        if (urisToImport.isEmpty()) {
            return;
        }

        Context importContext = context.getApplicationContext();
        Observable.from(urisToImport)
                .subscribeOn(Schedulers.io())
                .subscribe(uri -> importDocument(importContext, uri),
                        NavDrawerFragment::logImportError);
    }

    /**
     * A RuntimeException for one URI is logged and swallowed, so the remaining URIs in the stream
     * are still imported.
     */
    private static void importDocument(Context context, Uri uri) {
        try {
            ImportRunner.importUri(context, uri);
        } catch (RuntimeException error) {
            logImportError(error);
        }
    }

    private static void logImportError(Throwable error) {
        Logs.importer.logError(error, "Unable to import picked document.");
    }

    private static void forwardPermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults,
            UtilsPerm.PermissionRequest request) {
        request.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static void invokeDocumentPicker(NavDrawerFragment owner, Integer viewId) {
        owner.startDocumentPicker();
    }

    private void selectBookshelf() {
        navigateToSection(Section.BOOKSHELF);
    }

    /**
     * The shop section shows only when both the store flag and the shop section flag are on. The
     * shop button shows only when the store is on and the shop section is off; otherwise it is
     * INVISIBLE and keeps its space. Example: store on and shop section off gives a visible button
     * and a gone section. Entries that are gone are still registered below.
     */
    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, savedInstanceState);

        View shopButton = fragmentView.findViewById(R.id.shop_button);
        shopButton.setVisibility(FeatureFlags.Controls.shopSectionEnabled || !FeatureFlags.Controls.storeEnabled ? View.INVISIBLE : View.VISIBLE);
        shopButton.setOnClickListener(v -> navigateToSection(Section.SHOP));
        View shop = fragmentView.findViewById(R.id.section_shop);
        shop.setVisibility(FeatureFlags.Controls.shopSectionEnabled && FeatureFlags.Controls.storeEnabled ? View.VISIBLE : View.GONE);
        View free = fragmentView.findViewById(R.id.free);
        free.setVisibility(FeatureFlags.Controls.freeSectionEnabled && FeatureFlags.Controls.storeEnabled ? View.VISIBLE : View.GONE);
        View help = fragmentView.findViewById(R.id.help_center);
        help.setVisibility(FeatureFlags.Controls.storeEnabled ? View.VISIBLE : View.GONE);

        // The manager must exist before register and before any navigation, since
        // navigateToSection reads its selection.
        sectionsManager = new SectionsManager(fragmentView);
        NavDrawerItem item = fragmentView.findViewById(R.id.login);
        observeSession(getActivity(), item);

        sectionsManager.register(Section.BOOKSHELF, R.id.bookshelf, this::navigateToSection);
        sectionsManager.register(Section.COLLECTIONS, R.id.collections, this::navigateToSection);
        // With the store disabled, taps on the store entry go to onSectionDisabled, which does
        // nothing here unless a subclass overrides it.
        sectionsManager.register(Section.STORE, R.id.section_store,
                FeatureFlags.Controls.storeEnabled ? this::navigateToSection : this::onSectionDisabled);
        sectionsManager.register(Section.SHOP, R.id.section_shop, this::navigateToSection);
        sectionsManager.register(Section.FREE, R.id.free, this::navigateToSection);
        sectionsManager.register(Section.IMPORT_DEVICE, R.id.import_ebooks, this::navigateToSection);
        sectionsManager.register(Section.DOWNLOADS, R.id.downloads, this::navigateToSection);
        sectionsManager.register(Section.HELP_CENTRE, R.id.help_center, this::navigateToSection);
        sectionsManager.register(Section.SETTINGS, R.id.section_settings, this::navigateToSection);
    }

    protected void onSectionDisabled(Section section) {
    }

    public void updateSectionSelection(Section section) {
        sectionsManager.selectSection(section);
    }

    public boolean isDrawerOpen() {
        // False until setupDrawer has supplied the layout and drawer view.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public void openDrawer() {
        // Requires setupDrawer first; opens the drawer on the left edge.
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    /**
     * viewId names the drawer's content view in the activity, which closeDrawer(View) and
     * isDrawerOpen rely on. With the light scrim flag the scrim is recoloured; otherwise a shadow
     * is drawn at the start edge.
     */
    public void setupDrawer(int viewId, DrawerLayout drawerLayout) {
        drawerView = requireActivity().findViewById(viewId);
        this.drawerLayout = drawerLayout;

        if (FeatureFlags.Controls.lightNavDrawerScrim) {
            this.drawerLayout.setScrimColor(ContextCompat.getColor(requireContext(), R.color.navdrawer_scrim_light));
        } else {
            this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        }

        drawerToggle = new ActionBarDrawerToggle(
                getActivity(), this.drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // syncState is posted so it runs after the current work, once the drawer's open or closed
        // state is in place. The listener then keeps the toggle icon in step with drags.
        this.drawerLayout.post(drawerToggle::syncState);

        this.drawerLayout.addDrawerListener(drawerToggle);
    }

    public void skipDefaultSection() {
        this.defaultSectionSkipped = true;
    }

    /**
     * Closes the drawer if it is set up, then notifies the listener only when the section's view
     * is not already selected. Example: tapping Bookshelf while it is highlighted only closes the
     * drawer. Tapping Settings, which never becomes selected, notifies every time. There is no
     * notification before attach or after detach.
     */
    protected void navigateToSection(Section section) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }

        if (navigationListener != null && !sectionsManager.isSectionSelected(section)) {
            navigationListener.onSectionSelected(section);
        }

        updateSectionSelection(section);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Needs setupDrawer to have run, or drawerToggle is null.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navdrawer, container, false);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        pendingPermissionRequest.ifPresent(
                request -> forwardPermissionResult(
                        requestCode,
                        permissions,
                        grantResults, request));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host activity does not implement NavigationListener, attaching fails with a
            // ClassCastException carrying this message.
            navigationListener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The options menu is enabled so that home button taps reach onOptionsItemSelected and the
        // drawer toggle.
        setHasOptionsMenu(true);
        // skipDefaultSection must be called before this point to have any effect.
        if (defaultSectionSkipped) {
            return;
        }
        // A restored ordinal from onSaveInstanceState wins; otherwise the bookshelf is the
        // starting section.
        if (savedInstanceState != null && savedInstanceState.containsKey("selected_section")) {
            navigateToSection(Section.fromIndex(savedInstanceState.getInt("selected_section")));
        } else {
            navigateToSection(Section.BOOKSHELF);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is compared in its 16-bit form, matching startDocumentPicker; cancelled
        // picks and missing data are ignored.
        if (requestCode == BaseActivity.toUnsignedShort(R.id.request_code_import_document)
                && resultCode == Activity.RESULT_OK
                && data != null) {
            importPickedDocuments(data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once a selectable section has been chosen; fromIndex reads it back on
        // recreation.
        if (sectionsManager != null && sectionsManager.selectedSection != null) {
            outState.putInt("selected_section", sectionsManager.selectedSection.ordinal());
        }
    }

    private void observeSession(Activity owner, NavDrawerItem item) {
        // bindToLifecycle ends the subscription with the fragment's lifecycle, so no callbacks
        // reach a destroyed view.
        Session.observeSessionInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(session -> onSessionLoaded(item, owner, session), NavDrawerFragment::ignoreError);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button first; other items fall through to the superclass.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
