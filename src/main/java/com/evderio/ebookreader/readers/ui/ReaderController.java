/*
 * Coordinates the reader screen by wiring a reader fragment and its activity to the slider-menu,
 * annotations, settings, search and guide controllers, and by routing menu, key, back and
 * lifecycle events between them through a ReaderState machine. Listeners built in the constructor
 * are handed to those controllers, and ReaderState calls back into the state listener to open
 * search, enter or leave highlighting and fullscreen, or end the session. Screen orientation is
 * locked around transient modes such as search, highlighting and dialogs, and is unlocked again
 * only when the stored rotation lock preference is -1. Instance-state keys written by saveState
 * are read back by the constructor and restoreState, and release drops the activity reference, so
 * it comes last.
 */
package com.evderio.ebookreader.readers.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.readers.AppReaderBook;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.controllers.ReaderAnnotationsController;
import com.evderio.ebookreader.readers.controllers.ReaderGuideController;
import com.evderio.ebookreader.readers.controllers.ReaderSearchController;
import com.evderio.ebookreader.readers.controllers.ReaderSettingsController;
import com.evderio.ebookreader.readers.controllers.ReaderSliderMenuController;
import com.evderio.ebookreader.readers.controllers.SearchMode;
import com.evderio.ebookreader.readers.listeners.ReaderSettingsInnerListener;
import com.evderio.ebookreader.readers.listeners.ReaderSliderMenuListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderBackAction;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.readers.social.DefaultSharingProvider;
import com.evderio.ebookreader.utils.ScreenOrientation;
import com.evderio.ebookreader.utils.ui.SlidingPanelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.Comparators;

/**
 * Generic over the concrete reader fragment so that the slider, annotations and search controllers
 * are all built for the same reader type.
 */
public class ReaderController<Reader extends ReaderFragment> {

    private final AppPlugin plugin;
    private final AppReaderBook book;
    private final Handler handler = new Handler();
    public final Reader reader;
    /**
     * Method reference handed to the annotations controller so that its dialogs lock orientation
     * while shown and restore it when they close.
     */
    private final DialogStateListener dialogStateListener = this::handleDialogState;
    public final ReaderSliderMenuController sliderMenuController;
    public final ReaderAnnotationsController annotationsController;
    public final ReaderState state;
    public final ReaderSettingsController settingsController;
    public final ReaderSearchController searchController;
    /**
     * Listener supplied by the builder; it gets the first chance at every slider menu action and
     * is the only source of progress data.
     */
    private final ReaderSliderMenuListener delegateSliderListener;
    private final ReaderState.Listener stateListener;
    private final ReaderSettingsInnerListener settingsListener;
    private final ReaderSliderMenuListener sliderMenuListener;
    private final ReaderGuideController guideController;
    /**
     * Set by showFragment and cleared only when a fragment was actually found and removed or
     * detached; a back press uses it to close the fragment instead of moving the state.
     */
    private boolean fragmentShown = false;
    /**
     * Not final because release sets it to null; after that, getActivity returns null and
     * createOptionsMenu returns false.
     */
    private ReaderActivity activity;
    /**
     * True only for the duration of an Up-button back press, so that onStateEntered finishes the
     * activity instead of showing the return dialog.
     */
    private boolean navigatingUp;

    public ReaderController(final BaseReaderControllerBuilder<Reader, ?, ?, ?, ?> builder) {
        plugin = builder.plugin;
        book = builder.book;
        reader = builder.reader;
        activity = builder.activity;
        delegateSliderListener = builder.sliderMenuListener;
        // Wraps the builder's listener: the built-in handling below runs only when the delegate
        // returns false, and actions neither of them handles return false to the caller.
        sliderMenuListener = new ReaderSliderMenuListener() {
            @Override
            public boolean onMenuItemSelected(final Action action) {
                if (delegateSliderListener.onMenuItemSelected(action)) return true;
                switch (action) {
                    case BACK:
                        goToPreviousPosition();
                        break;
                    case SEARCH:
                        state.canTransition(ReaderState.Transitions.ON_SEARCH);
                        break;
                    case SHARE:
                        new DefaultSharingProvider().share(activity, book);
                        break;
                    case ROTATION_LOCK:
                        toggleRotationLock();
                        break;
                    case CONTENTS:
                        // Moves the state machine back to its reset state before leaving for the
                        // contents screen; the request code 1002 lets the activity tell this
                        // result apart from the annotations screen's 1001.
                        state.canTransition(ReaderState.Transitions.ON_RESET);
                        ContentsActivity.start(activity, 1002, plugin, book.bookId);
                        break;
                    case SETTINGS:
                        state.canTransition(ReaderState.Transitions.ON_SETTINGS);
                        break;
                    case ANNOTATIONS:
                        state.canTransition(ReaderState.Transitions.ON_RESET);
                        AnnotationsActivity.start(activity, 1001, plugin);
                        break;
                    default:
                        return false;
                }
                return true;
            }

            @Override
            public ProgressData getProgress() {
                return delegateSliderListener.getProgress();
            }

            @Override
            public void detachController() {
            }
        };
        // The listener bodies use state, searchController and annotationsController, which are
        // assigned further down in this constructor, so ReaderState receives this listener only
        // after those fields exist.
        stateListener = new ReaderState.Listener() {
            @Override
            public void onStateEntered() {
                // On Up navigation the session ends with RESULT_OK; on a plain back the state is
                // reset and the return dialog lists saved positions.
                if (navigatingUp) {
                    finishWithResult();
                } else {
                    state.canTransition(ReaderState.Transitions.ON_RESET);
                    showReturnDialog();
                }
            }

            @Override
            public void onSearchOpened() {
                // Orientation stays locked while searching; onFullscreenReset later calls
                // restoreOrientation, which unlocks only when the preference is -1.
                lockOrientation();
                searchController.openSearch(ReaderController.this, activity);
            }

            @Override
            public void onSearchHidden() {
                searchController.hideKeyboardNow(activity);
            }

            @Override
            public void onSearchTop() {
                // A search that is already active is resumed with RESTORED_AND_STARTED; otherwise
                // a fresh one begins with STARTED.
                final SearchMode mode = searchController.isSearchActive()
                        ? SearchMode.RESTORED_AND_STARTED
                        : SearchMode.STARTED;
                lockOrientation();
                searchController.onSearchModeChanged(ReaderController.this, activity, mode);
                // The options menu is rebuilt because createOptionsMenu inflates a different menu
                // resource for each state.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onFullscreenReset() {
                searchController.onSearchModeChanged(ReaderController.this, activity, SearchMode.COMPLETED);
                activity.invalidateOptionsMenu();
                restoreOrientation();
            }

            @Override
            public void onFullscreen() {
                resetActionBar();
            }

            @Override
            public void onHighlightEnter() {
                lockOrientation();
                // Entering highlight mode locks orientation, then the annotations screen;
                // onHighlightExit releases them in the opposite order.
                annotationsController.setScreenLocked(true, ReaderController.this);
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onHighlightExit() {
                annotationsController.setScreenLocked(false, ReaderController.this);
                restoreOrientation();
                activity.invalidateOptionsMenu();
            }
        };
        settingsListener = new ReaderSettingsInnerListener() {
            @Override
            public void setBrightness(final BrightnessProperties properties) {
                // The activity returns the brightness it actually applied. In manual mode that
                // value replaces the requested one before both are stored, while in automatic mode
                // the requested value is stored unchanged.
                float brightness = activity.setScreenBrightness(properties.brightness, properties.automatic);
                if (!properties.automatic) {
                    properties.brightness = brightness;
                }
                ReaderPreferences.setBrightnessAuto(properties.automatic);
                ReaderPreferences.setBrightness(properties.brightness);
            }

            @Override
            public BrightnessProperties getBrightness() {
                return new BrightnessProperties(
                        ReaderPreferences.isBrightnessAuto(),
                        ReaderPreferences.getBrightness()
                );
            }

            @Override
            public void setDayNightMode(final DayNightMode mode) {
                ReaderPreferences.setNightMode(mode);
                // The preference is written first, then the settings controller is given the same
                // mode.
                settingsController.setDayNightMode(mode);
            }

            @Override
            public DayNightMode getDayNightMode() {
                return ReaderPreferences.getNightMode();
            }

            @Override
            public boolean isVolumeButtonsMode() {
                return ReaderPreferences.isVolumeButtonsMode();
            }

            @Override
            public void setVolumeButtonsMode(boolean enabled) {
                ReaderPreferences.setVolumeButtonsMode(enabled);
                // Volume-key paging is applied to the activity at once as well as being stored.
                activity.setVolumeKeysEnabled(enabled);
            }

            @Override
            public void setEpubScrollDisabled(boolean disabled) {
                ReaderPreferences.setEpubScrollDisabled(disabled);
            }

            @Override
            public boolean isEpubScrollDisabled() {
                return ReaderPreferences.isEpubScrollDisabled();
            }

            @Override
            public void setGuideShownOnEveryOpening(boolean shown) {
                ReaderPreferences.setGuideShownOnEveryOpening(shown);
            }

            @Override
            public boolean isGuideShownOnEveryOpening() {
                return ReaderPreferences.isGuideShownOnEveryOpening();
            }
        };

        // Runs before the controllers exist. With the unlocked preference (-1) this pins the
        // current orientation and schedules an unlock 3000 ms later; by then sliderMenuController
        // has been assigned.
        applyInitialOrientation(activity);
        // The animated views are looked up once and shared: the slider menu gets the bottom view,
        // search gets the secondary bottom view, settings gets the sliding panel, and ReaderState
        // gets all of them.
        final ReaderState.AnimatedViews views = createAnimatedViews(builder.activity);
        sliderMenuController = new ReaderSliderMenuController<>(
                reader,
                builder.activity,
                (ViewGroup) views.bottomView,
                sliderMenuListener
        );

        annotationsController = new ReaderAnnotationsController<>(
                builder.reader,
                builder.activity,
                builder.readerPlugin,
                builder.annotationsListener,
                builder.plugin.getAnnotationListener(),
                dialogStateListener
        );

        settingsController = new ReaderSettingsController(
                builder.activity,
                views.slidingPanel,
                builder.readerPlugin,
                settingsListener,
                builder.settingsListener
        );
        searchController = new ReaderSearchController<>(
                builder.activity,
                (ViewGroup) views.secondaryBottomView,
                builder.searchListener
        );
        guideController = new ReaderGuideController(
                activity,
                activity.findViewById(R.id.guide_container),
                builder.readerPlugin.getScrollingDirection()
        );

        // Null when there are no arguments or no "state" key; it is the same key that saveState
        // writes.
        final String initialState = builder.args == null ? null : builder.args.getString("state");
        state = new ReaderState(builder.activity, views, initialState, stateListener);
        // The builder configures the finished controller before the rotation icon and orientation
        // are applied again.
        builder.configure(this);
        updateRotationLock();
        applyInitialOrientation(builder.activity);
    }

    private ReaderState.AnimatedViews createAnimatedViews(final ReaderActivity activity) {
        final ReaderState.AnimatedViews viewState = new ReaderState.AnimatedViews();
        viewState.topView = activity.findViewById(R.id.toolbar_container);
        viewState.bottomView = activity.findViewById(R.id.menu_container);
        viewState.secondaryBottomView = activity.findViewById(R.id.searchnav_container);

        viewState.slidingPanel = activity.findViewById(R.id.panel_settings);
        // While the settings panel is open, the reading view is hidden from accessibility
        // services; closing the panel resets the state and makes the view accessible again.
        viewState.slidingPanel.setOnStateChangedListener(new SlidingPanelView.OnStateChangedListener() {
            @Override
            public void onOpened() {
                reader.getReadingView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }

            @Override
            public void onClosed() {
                state.canTransition(ReaderState.Transitions.ON_RESET);
                reader.getReadingView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        });
        return viewState;
    }

    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Checks run in priority order: search is left first, then highlighting is cancelled, then a
     * shown fragment is closed, and only otherwise does ON_BACK go to the state machine.
     */
    private void handleBackPress() {
        if (state.isSearching()) {
            searchController.hideKeyboardIfFocused(activity);
            state.canTransition(ReaderState.Transitions.ON_BACK);
            return;
        }
        if (state.isHighlighting()) {
            annotationsController.onHighlightCancel();
            state.canTransition(ReaderState.Transitions.ON_HIGHLIGHT_EXIT);
            return;
        }
        if (fragmentShown){
            closeFragmentAndRestoreBar();
        } else {
            state.canTransition(ReaderState.Transitions.ON_BACK);
        }
    }

    /**
     * Highlight mode wins over search when picking the menu resource; the method returns false
     * once release has cleared the activity.
     */
    public boolean createOptionsMenu(final Menu menu) {
        if (this.activity == null) return false;
        final MenuInflater inflater = this.activity.getMenuInflater();
        if (state.isHighlighting()) {
            inflater.inflate(R.menu.menu_highlight_mode, menu);
        } else if (state.isSearching()) {
            inflater.inflate(R.menu.menu_search, menu);
        } else {
            inflater.inflate(R.menu.menu_reader, menu);
        }
        return true;
    }

    public boolean handleKeyDown(final int keyCode, final KeyEvent event) {
        // The hardware menu key is handled as a back press and consumed; every other key is left
        // to the caller.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            handleBackPress();
            return true;
        }
        return false;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The flag is read by onStateEntered if the ON_BACK transition reaches it, then
            // cleared so that later plain back presses show the return dialog.
            navigatingUp = true;
            handleBackPress();
            navigatingUp = false;
            return true;
        }
        // Outside search, every other item goes to the annotations controller, whose return value
        // tells whether it was consumed.
        if (state.isSearching()) {
            return searchController.onMenuItemSelected(item, activity);
        }
        return annotationsController.onOptionsItemSelected(item);
    }

    public void onSearchPause() {
        searchController.clearSearchFocus();
    }

    public boolean prepareOptionsMenu(final Menu menu) {
        annotationsController.updateMenu(menu);
        return true;
    }

    private void resetActionBar() {
        // Removes any custom view added to the toolbar, reinstalls the toolbar as the support
        // action bar, then reapplies the title, subtitle and up icon.
        final Toolbar toolbar = this.activity.findViewById(R.id.toolbar);
        toolbar.removeView(toolbar.findViewById(R.id.toolbar_custom_view));
        this.activity.setSupportActionBar(toolbar);
        configureActionBar();
    }

    /**
     * Reopening settings takes precedence; a saved query is restored only when the saved state
     * name is a searching state and the query is non-empty.
     */
    public void restoreState(final @Nullable Bundle state) {
        if (state == null) return;
        final String query = state.getString("search_query");
        final String currentState = state.getString("state");
        if (state.getBoolean("show-settings")) {
            this.state.canTransition(ReaderState.Transitions.ON_SETTINGS);
        } else if (this.state.isSearchingStateName(currentState)) {
            if (!TextUtils.isEmpty(query)) {
                searchController.setQuery(query);
            }
        }
    }

    public void onResumeUi() {
        // On resume the guide controller is asked to show and the menu is rebuilt; the plain
        // action bar is restored only when the state is not searching.
        guideController.show();
        activity.invalidateOptionsMenu();
        if (!state.isSearching()) {
            resetActionBar();
        }
    }

    public void saveState(final Bundle outState) {
        // Writes the keys that restoreState and the constructor read back; the query is saved only
        // while searching and only when it is non-empty.
        outState.putBoolean("show-settings", state.isSettingsOpen());

        outState.putString("state", state.getStateName());
        final boolean isSearch = state.isSearching();
        final String query = searchController.getQuery();
        if (isSearch && !TextUtils.isEmpty(query)) {
            outState.putString("search_query", query);
        }
    }

    public void closeFragmentAndRestoreBar() {
        removeContainerFragment();
        resetActionBar();
    }

    public void setCustomActionBarView(final View view, final ActionBar.LayoutParams params) {
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(view, params);
        }
    }

    public ActionBar setActionBarDisplayOptions(final int options) {
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(options);
        }
        return actionBar;
    }

    private void configureActionBar() {
        // Expects a support action bar to be installed, as resetActionBar does just before calling
        // this; any custom title view is hidden rather than removed.
        final int options = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE;
        final ActionBar actionBar = setActionBarDisplayOptions(options);
        actionBar.setTitle(book.title);
        actionBar.setSubtitle(book.author);
        actionBar.setHomeAsUpIndicator(R.drawable.ab_ic_back);
        final View titleView = actionBar.getCustomView();
        if (titleView != null) {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Leaving highlight mode restores the standard action bar before the state transition, and
     * orientation unlocks only when the preference is -1.
     */
    public void setHighlighting(boolean highlight) {
        if (highlight) {
            this.state.canTransition(ReaderState.Transitions.ON_HIGHLIGHT_ENTER);
        } else {
            configureActionBar();
            this.state.canTransition(ReaderState.Transitions.ON_HIGHLIGHT_EXIT);
            restoreOrientation();
        }
    }

    /**
     * Called by the annotations controller with true when its dialog appears and false when it
     * goes away.
     */
    public interface DialogStateListener {
        void onStateChanged(final boolean shown);
    }

    public void showFragment(final String tag, final Fragment fragment) {
        final FragmentManager manager = this.activity.getSupportFragmentManager();
        final int containerId = R.id.fragment_container;
        final Fragment fr = manager.findFragmentById(containerId);
        // A different fragment replaces the container content and may commit after state has been
        // saved, while the fragment already in the container is only shown; either way
        // fragmentShown becomes true.
        if (fragment != fr) {
            manager.beginTransaction()
                    .replace(containerId, fragment, tag)
                    .commitAllowingStateLoss();
        } else {
            manager.beginTransaction()
                    .show(fr)
                    .commit();
        }
        fragmentShown = true;
    }

    private void toggleRotationLock() {
        // Unlocked before the toggle means locked after it. The value returned by
        // setOrientationLocked becomes the new stored preference.
        final boolean locked = isRotationUnlocked();
        ReaderPreferences.setRotationLock(ScreenOrientation.setOrientationLocked(activity, locked));
        sliderMenuController.updateRotationIcon(locked);
    }

    /**
     * Removes the current fragment; the flag is left unchanged when the container is already
     * empty.
     */
    private void removeContainerFragment() {
        final FragmentManager manager = this.activity.getSupportFragmentManager();
        final Fragment fragment = manager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            manager.beginTransaction()
                    .remove(fragment)
                    .commit();
            fragmentShown = false;
        }
    }

    private void restoreOrientation() {
        // Only undoes locks taken while the preference is -1; a stored fixed orientation is never
        // unlocked here.
        if (isRotationUnlocked()) {
            ScreenOrientation.unlockOrientation(activity);
        }
    }

    private boolean isRotationUnlocked() {
        // The value -1 marks no rotation lock; any other stored value is an orientation that
        // applyInitialOrientation passes to ScreenOrientation.setOrientation.
        return ReaderPreferences.getRotationLock() == -1;
    }

    /**
     * Does nothing while the progress area is hidden.
     */
    private void goToPreviousPosition() {
        if (sliderMenuController.isProgressHidden()) {
            return;
        }
        final long id = EbookReaderPrefs.Accounts.getAccountId();
        final List<ReaderBackAction> backActions = plugin.getAnnotationListener().getBackActions(id, book.bookId);
        // Sorts newest first: timestamps 100, 300 and 200 become 300, 200 and 100, so the entry
        // stamped 300 is taken. It is deleted, so the next press goes one step further back, and
        // then its position is opened.
        Collections.sort(backActions, Collections.reverseOrder(Comparators.comparingLong(ReaderBackAction::getTimestamp)));
        if (!backActions.isEmpty()) {
            final ReaderBackAction action = backActions.get(0);
            plugin.getAnnotationListener().deleteBackAction(action);
            final PositionTextCursor cursor = PositionTextCursor.parse(action.getPosition());
            reader.onPositionChanged(cursor, false);
        }
    }

    private void finishWithResult() {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * With the unlocked preference the screen is pinned to its current orientation, and a delayed
     * task unlocks it after 3000 ms if the activity is present and the progress area is visible;
     * otherwise the stored orientation is applied directly.
     */
    private void applyInitialOrientation(final ReaderActivity activity) {
        final int option = ReaderPreferences.getRotationLock();
        if (option == -1) {
            ScreenOrientation.lockToCurrentOrientation(activity);
            handler.postDelayed(() -> unlockOrientationIfIdle(activity), 3000);
        } else {
            ScreenOrientation.setOrientation(activity, option);
        }
    }

    private void updateRotationLock() {
        final int lock = ReaderPreferences.getRotationLock();
        final boolean locked = lock != -1;
        sliderMenuController.updateRotationIcon(locked);
    }

    /**
     * The activity parameter is the one captured when the task was posted, not the current field.
     */
    private void unlockOrientationIfIdle(final ReaderActivity activity) {
        if (activity != null && !sliderMenuController.isProgressHidden()) {
            ScreenOrientation.unlockOrientation(activity);
        }
    }

    public void showReturnDialog() {
        // When the progress area is hidden, an empty list is passed, so the dialog shows no saved
        // positions.
        final List<ReaderBackAction> positions = sliderMenuController.isProgressHidden()
                ? new ArrayList<ReaderBackAction>()
                : plugin.getAnnotationListener().getBackActions(EbookReaderPrefs.Accounts.getAccountId(), book.bookId);
        final ReturnToDialogFragment fragment = ReturnToDialogFragment.newInstance(positions);
        fragment.setItemClickListener(action -> onReturnActionSelected(fragment, action));
        fragment.show(activity.getSupportFragmentManager(), null);
    }

    private void handleDialogState(final boolean shown) {
        if (shown) {
            lockOrientation();
        } else {
            restoreOrientation();
        }
    }

    /**
     * The chosen entry is deleted before it is acted on: an exit entry finishes the activity with
     * RESULT_OK, and any other is parsed as a text position and opened without a second argument
     * of true.
     */
    void onReturnActionSelected(final ReturnToDialogFragment fragment, final ReaderBackAction action) {
        plugin.getAnnotationListener().deleteBackAction(action);
        fragment.dismiss();
        if (ReaderBackAction.isExit(action)) {
            finishWithResult();
        } else {
            final PositionTextCursor cursor = PositionTextCursor.parse(action.getPosition());
            reader.onPositionChanged(cursor, false);
        }
    }

    /**
     * Does nothing when a rotation lock preference is stored.
     */
    private void lockOrientation() {
        if (isRotationUnlocked()) {
            ScreenOrientation.lockToCurrentOrientation(activity);
        }
    }

    /**
     * Releases each controller and the builder's slider listener, then drops the activity;
     * afterwards getActivity returns null and createOptionsMenu returns false.
     */
    public void release() {
        sliderMenuController.detach();
        annotationsController.release();
        settingsController.destroy();
        searchController.release();
        guideController.release();
        delegateSliderListener.detachController();
        activity = null;
    }

    @Nullable
    public ReaderActivity getActivity() {
        return activity;
    }

    /**
     * Unlike closeFragmentAndRestoreBar, this detaches the fragment instead of removing it and
     * leaves the action bar unchanged; the flag is cleared only when a fragment was found.
     */
    public void detachFragment() {
        final FragmentManager manager = this.activity.getSupportFragmentManager();
        final Fragment fragment = manager.findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            manager.beginTransaction()
                    .detach(fragment)
                    .commit();
            fragmentShown = false;
        }
    }
}
