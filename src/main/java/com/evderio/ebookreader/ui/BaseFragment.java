/*
 * Shared base for the app's fragments, giving subclasses helpers for tinted menus, search views,
 * toolbars, an optional action-mode manager and lifecycle-bound jobs. Access to the host goes
 * through Optional wrappers, so work requested while detached is dropped instead of dereferencing
 * null. Search setup funnels into setupSearchViewFull and toolbar setup into setupToolbarFull,
 * which delegates to UtilsUi. onAttach rejects hosts that are not AppCompatActivity, and
 * getBaseActivityOptional further casts the host to BaseActivity.
 */
package com.evderio.ebookreader.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.MenuRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.usecases.BaseUseCase;
import com.evderio.ebookreader.utils.UtilsTint;
import com.evderio.ebookreader.utils.UtilsUi;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.trello.rxlifecycle.components.support.RxFragment;

import java8.util.Optional;

import rx.Observable;

public class BaseFragment extends RxFragment {

    /**
     * Static, so one value serves every fragment; it stays 0 until setDefaultActionIcon runs, and
     * setupToolbar passes it on.
     */
    public static @DrawableRes
    int defaultActionIcon;
    /**
     * Created on the first getJobLifecycleBinder call and reused afterwards.
     */
    private BaseUseCase.JobLifecycleBinder jobLifecycleBinder;

    /**
     * Stays null until a subclass calls setActionModeManager; isActionModeActive reads null as
     * inactive.
     */
    private ActionModeManager actionModeManager = null;

    private static void runOnActivityUi(Runnable task, BaseActivity activity) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread, otherwise
        // posts it.
        activity.runOnUiThread(task);
    }

    public static void setDefaultActionIcon(@DrawableRes int drawableId) {
        BaseFragment.defaultActionIcon = drawableId;
    }

    protected void invalidateMenu() {
        Activity activity = getActivity();

        // getActivity returns null while detached, so the call becomes a no-op.
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    protected boolean isActionModeActive() {
        return actionModeManager != null && actionModeManager.isActive();
    }

    public boolean isCustomNavigationEnabled() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Checked at attach time so the later AppCompatActivity cast in setupToolbarFull has a
        // matching host.
        if (!(activity instanceof AppCompatActivity)) {
            throw new ClassCastException(activity.toString() + " should be AppCompatActivity");
        }
    }

    /**
     * Empty hook for subclasses to override.
     */
    public void onContentReady() {
    }

    /**
     * Lets the fragment consume a back press; MainActivity asks the shown fragment first.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Reloads what the fragment shows; MainActivity calls it on the shown fragment.
     */
    public void refresh() {
    }

    protected void setActionModeManager(ActionModeManager actionModeManager) {
        this.actionModeManager = actionModeManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hands each destroyed fragment to the app-wide reference watcher that EbookReaderAppBase
        // returns.
        EbookReaderAppBase.getRefWatcher().watch(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Lets the host activity refresh its UI as this fragment leaves the foreground.
        UtilsUi.updateActivityUi(getActivity());
    }

    protected void runOnActivity(Runnable runnable) {
        // When detached the Optional is empty and the runnable is dropped, not queued for later.
        getBaseActivityOptional().ifPresent(activity -> runOnActivityUi(runnable, activity));
    }

    public ActionModeManager getActionModeManager() {
        return actionModeManager;
    }

    public Optional<ActionBar> getActionBarOptional() {
        // Empty if the fragment is detached or the activity itself reports no action bar.
        return getBaseActivityOptional().flatMap(BaseActivity::getActionBarOptional);
    }

    protected Optional<BaseActivity> getBaseActivityOptional() {
        // ofNullable maps a detached fragment to empty; the cast assumes the host is a
        // BaseActivity.
        return Optional.ofNullable((BaseActivity) super.getActivity());
    }

    public Context getAppContext() {
        // Fragment.getContext returns null when the fragment is not attached.
        return super.getContext();
    }

    protected BaseUseCase.JobLifecycleBinder getJobLifecycleBinder() {
        // Lazy creation; every caller shares the same binder instance.
        if (jobLifecycleBinder == null) {
            jobLifecycleBinder = new FragmentJobLifecycleBinder();
        }

        return jobLifecycleBinder;
    }

    /**
     * An IllegalStateException from getLoaderManager() is caught here instead of reaching the
     * caller.
     */
    protected Optional<LoaderManager> getLoaderManagerOptional() {
        Optional<LoaderManager> result;
        try {
            result = Optional.of(getLoaderManager());
        } catch (IllegalStateException e) {
            result = Optional.empty();
        }

        return result;
    }

    protected void inflateTintedMenu(Menu menu, MenuInflater inflater, @MenuRes int menuId) {
        // Inflating first means the tint also covers the new items; tinting is skipped while
        // detached.
        inflater.inflate(menuId, menu);

        if (getActivity() != null) {
            UtilsTint.tintMenuWithAccent(menu, getActivity());
        }
    }

    protected SearchView setupSearchView(Menu menu, @IdRes int searchItemId, OnSearchQueryChangedListener listener) {
        // Plain search: no searchable configuration and no submit listener.
        return setupSearchViewWithSearchable(menu, searchItemId, false, listener);
    }

    protected SearchView setupSearchViewWithSubmit(Menu menu, @IdRes int searchItemId, OnSearchQueryChangedListener listener, OnSearchQuerySubmitListener submitListener) {
        return setupSearchViewFull(menu, searchItemId, false, listener, submitListener);
    }

    protected SearchView setupSearchViewWithSearchable(Menu menu, @IdRes int searchItemId, boolean setupSearchManager, OnSearchQueryChangedListener listener) {
        return setupSearchViewFull(menu, searchItemId, setupSearchManager, listener, null);
    }

    protected SearchView setupSearchViewFull(Menu menu, @IdRes int searchItemId,
                                             boolean setupSearchManager,
                                             OnSearchQueryChangedListener listener,
                                             OnSearchQuerySubmitListener submitListener) {
        MenuItem searchItem = menu.findItem(searchItemId);
        // Requires the menu to contain searchItemId with an androidx SearchView as its action
        // view.
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        if (setupSearchManager) {
            // Searchable info is looked up for the host's component; requireActivity throws if the
            // fragment is detached.
            SearchManager searchManager = (SearchManager) EbookReaderAppBase.getAppContext().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Last text forwarded to the listener; starts empty so an initial empty callback is
            // filtered out.
            private String lastQuery = "";

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Removing focus from the text field ends editing; the submit is reported as
                // handled even without a submitListener.
                searchView.clearFocus();
                if (submitListener != null) {
                    submitListener.onQuerySubmitted(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Forwards unless both the new and the previous text are empty: "" after "" is
                // dropped, "ab" to "" is forwarded so the listener sees the clear, then a further
                // "" is dropped.
                if (!TextUtils.isEmpty(query) || !TextUtils.isEmpty(lastQuery)) {
                    lastQuery = query;

                    if (listener != null) {
                        listener.onQueryChanged(query);
                    }
                }

                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the expansion go ahead.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Setting the text passes through onQueryTextChange, so a non-empty previous query
                // is reported once as "" when the search collapses.
                searchView.setQuery("", false);
                searchView.setIconified(true);
                return true;
            }
        });

        return searchView;
    }

    protected Toolbar setupToolbar(
            View root,
            @IdRes int toolbarId,
            @StringRes int titleId) {
        // Uses the shared defaultActionIcon and no click listener.
        return setupToolbarFull(root, toolbarId, titleId, defaultActionIcon, null);
    }

    protected Toolbar setupToolbarFull(View root,
                                       @IdRes int toolbarId,
                                       @StringRes int titleId,
                                       @DrawableRes int icon,
                                       View.OnClickListener onActionListener) {
        // The cast depends on the onAttach check.
        return UtilsUi.setupToolbar((AppCompatActivity) getActivity(), root, toolbarId, titleId,
                icon, onActionListener);
    }

    protected Toolbar setupToolbarWithListener(
            View root,
            @IdRes int toolbarId,
            @StringRes int titleId,
            View.OnClickListener onActionListener) {
        // Passes 0 for the icon instead of defaultActionIcon, leaving UtilsUi to handle it.
        return setupToolbarFull(root, toolbarId, titleId, 0, onActionListener);
    }

    public interface OnSearchQueryChangedListener {
        /**
         * Receives text changes that pass the empty-text filter in setupSearchViewFull.
         */
        void onQueryChanged(String query);
    }

    public interface OnSearchQuerySubmitListener {
        void onQuerySubmitted(String query);
    }

    /**
     * Inner class, so bindToLifecycle refers to the enclosing fragment: a bound observable is
     * ended at the lifecycle event that matches the one in which it was subscribed.
     */
    protected class FragmentJobLifecycleBinder implements BaseUseCase.JobLifecycleBinder {

        @Override
        public Observable bind(Observable o) {
            return o.compose(bindToLifecycle());
        }
    }
}
