/*
 * Builds a single-line search field for the action bar and routes what the user types to a
 * listener. The keyboard's search key and the search menu item both go through submitSearch.
 * submitSearch trims the text, skips empty queries, passes the query to the listener and then
 * hides the keyboard. The prev and next buttons found in the passed view forward to the listener's
 * navigation calls. onSearchModeChanged controls when the field is shown: a fresh start clears it,
 * a restore keeps its text, and both install it as the custom action bar view and focus it.
 */
package com.evderio.ebookreader.readers.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.listeners.BaseReaderSearchListener;
import com.evderio.ebookreader.readers.listeners.ReaderSearchListener;
import com.evderio.ebookreader.readers.ui.ReaderController;
import com.evderio.ebookreader.utils.CheckDevice;
import com.evderio.ebookreader.utils.UtilsUi;

import java.lang.ref.WeakReference;

/**
 * Handles reader fragment search interface: provides search bar with text field etc
 */
public class ReaderSearchController<T extends BaseReaderSearchListener> {

    /**
     * Owned by this controller; it only becomes the action bar's custom view when openSearch runs.
     */
    private final EditText searchField;
    private T listener;
    /**
     * Set true by setQuery and cleared on RESTORED_AND_STARTED; nothing else in this class changes
     * it.
     */
    private boolean searchActive = false;

    public ReaderSearchController(final Context context, final ViewGroup view, T listener) {
        this.listener = listener;

        searchField = new EditText(context);
        searchField.setId(R.id.toolbar_custom_view);
        searchField.setSingleLine();
        // IME_ACTION_SEARCH gives the keyboard a search key that is delivered to onEditorAction;
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a full-screen editor over the
        // reader.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        searchField.setHint(R.string.action_search);
        searchField.setTextColor(ContextCompat.getColor(context, R.color.primary));
        searchField.setGravity(GravityCompat.START | Gravity.CENTER_VERTICAL);
        UtilsUi.setNoActionMode(searchField);
        UtilsUi.setBackground(searchField, null);

        // The editor listener lives as long as the field, so it holds the context only weakly;
        // once the context is collected, the IME_ACTION_SEARCH branch of onEditorAction no longer
        // fires.
        final WeakReference<Context> contextRef = new WeakReference<Context>(context);

        searchField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(contextRef, v, actionId, event));
        view.findViewById(R.id.search_prev).setOnClickListener(this::onPrevClicked);
        view.findViewById(R.id.search_next).setOnClickListener(this::onNextClicked);
    }

    private boolean onEditorAction(WeakReference<Context> contextRef, TextView v, int actionId, KeyEvent event) {
        Context context = contextRef.get();
        // Returning true consumes the action so the editor skips its default handling; the
        // IME_NULL branch covers an Enter key sent without an action id when the device check
        // matches.
        if ((context != null && actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_NULL && CheckDevice.isBlackBerry())) {
            submitSearch(context);
            return true;
        }

        return false;
    }

    private void onPrevClicked(View v) {
        // Read into a local so the null check and the call use the same reference even if release
        // clears the field in between.
        T listener = this.listener;
        if (listener != null) {
            listener.onSearchPrevious();
        }
    }

    private void onNextClicked(View v) {
        T listener = this.listener;
        if (listener != null) {
            listener.onSearchNext();
        }
    }

    private void hideKeyboard(Context context) {
        UtilsUi.hideSoftInput(context, searchField);
    }

    private void addSearchView(ReaderController controller, EditText searchField) {
        controller.setActionBarDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
        controller.setCustomActionBarView(searchField, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void clearSearchFocus() {
        if (searchField != null && searchField.isFocused()) {
            searchField.clearFocus();
        }
    }

    /**
     * Breaks the link both ways: the listener drops its controller, and this controller drops the
     * listener, after which prev, next and submit do nothing.
     */
    public void release() {
        listener.clearController();
        listener = null;
    }

    @Nullable
    public String getQuery() {
        // Trimmed, so input made only of spaces becomes an empty string that submitSearch ignores.
        return searchField != null ? searchField.getText().toString().trim() : null;
    }

    public void hideKeyboardIfFocused(Context context) {
        if (searchField != null && searchField.isFocused()) {
            UtilsUi.hideSoftInput(context, searchField);
        }
    }

    public Boolean isSearchActive() {
        return searchActive;
    }

    public boolean onMenuItemSelected(MenuItem item, Context context) {
        int id = item.getItemId();
        if (id == R.id.action_search) {
            submitSearch(context);
            return true;
        }
        return false;
    }

    public void hideKeyboardNow(Context context) {
        UtilsUi.hideSoftInput(context, searchField);
    }

    /**
     * Unlike setDisplayedQuery, this also marks search as active and tells the listener the query
     * changed.
     */
    public void setQuery(String query) {
        searchField.setText(query);
        searchActive = true;

        T listener = this.listener;
        if (listener != null) {
            listener.onQueryChanged(query);
        }
    }

    public void openSearch(ReaderController controller, Context context) {
        addSearchView(controller, searchField);
        UtilsUi.focusAndShowKeyboard(context, searchField);
    }

    /**
     * STARTED wipes the field before showing it, RESTORED_AND_STARTED keeps the text but resets
     * searchActive, and COMPLETED only notifies the listener.
     */
    public void onSearchModeChanged(ReaderController controller, Context context, SearchMode mode) {
        switch (mode) {
            case STARTED:
                searchField.setText("");
                openSearch(controller, context);
                break;
            case COMPLETED:
                listener.onSearchClosed();
                break;
            case RESTORED_AND_STARTED:
                searchActive = false;
                openSearch(controller, context);
                break;
        }
    }

    public void setDisplayedQuery(String displayedQuery) {
        searchField.setText(displayedQuery);
    }

    public void submitSearch(Context context) {
        String query = getQuery();
        if (!TextUtils.isEmpty(query)) {
            ReaderSearchListener listener = this.listener;
            if (listener != null) {
                listener.onSearch(query);
            }

            // Posted to the field's message queue, so the keyboard is hidden after the current
            // editor action has finished dispatching.
            searchField.post(() -> hideKeyboard(context));
        }
    }
}
