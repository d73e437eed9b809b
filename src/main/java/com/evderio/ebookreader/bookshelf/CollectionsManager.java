/*
 * Keeps the list of book collections and the selected one, shows the selection's name in an inline
 * dropdown, and reports each new selection through CollectionsListener. bindViews must run before
 * the spinner or dialog is used, because it creates the InlineSpinner whose open state brings up a
 * picker dialog. Choosing a row, or the see-all entry, dismisses the dialog and selects that
 * collection. setCollections replaces the list and falls back to ALL_MY_EBOOKS when the current
 * selection is no longer in it.
 */
package com.evderio.ebookreader.bookshelf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.views.inlinespinner.InlineSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java8.util.stream.StreamSupport;

public class CollectionsManager
{
    private Context context;

    interface CollectionsListener {
        void onCollectionSelected(long collectionId);
    }

    private InlineSpinner inlineSpinner;

    /**
     * Starts as ALL_MY_EBOOKS and is never null, because selectCollection ignores null.
     */
    private Collection selectedCollection = CollectionsContract.Predefined.ALL_MY_EBOOKS;
    private CollectionsListener listener;
    private List<Collection> collections;

    private TextView titleView;
    /**
     * Holds the most recently shown dialog so the click handlers and dismissDialog can close it.
     * It stays null until the dropdown first opens with collections.
     */
    private MaterialDialog dialog;

    public CollectionsManager(Context context, CollectionsListener listener)
    {
        this.context = context;
        this.listener = listener;
        collections = new ArrayList<>();
    }

    /**
     * Builds the accessibility text from whatever the title currently shows, so it has to be
     * called after the title text is set.
     */
    private String getDescription()
    {
        return context.getString(R.string.bookshelf_collection_dropdown_description, titleView.getText());
    }

    /**
     * A new dialog is inflated each time the dropdown opens. Its adapter gets the list reference
     * current at that moment, so a later setCollections call does not reach a dialog that is
     * already open.
     */
    private void showCollectionsDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.collections_dialog, null);
        final View showAllView = view.findViewById(R.id.see_all);
        final RecyclerView collectionsRecyclerView = view.findViewById(R.id.recycler);
        collectionsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        dialog = new MaterialDialog.Builder(context)
                .title(R.string.collections_select)
                .customView(view, true)
                .negativeText(R.string.collections_dialog_action_close)
                .dismissListener(this::onDialogDismissed)
                .show();
        showAllView.setOnClickListener(this::onSeeAllClicked);
        collectionsRecyclerView.setAdapter(new CollectionsDialogAdapter(collections, this::onCollectionClicked));
    }

    private static boolean isUserCollection(Collection collection) {
        return !collection.isDefault;
    }

    /**
     * Closing the dialog any way, including the close button, collapses the spinner so its open
     * state matches.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        inlineSpinner.collapse();
    }

    private void onSeeAllClicked(View view) {
        dialog.dismiss();
        selectCollection(CollectionsContract.Predefined.ALL_MY_EBOOKS);
        listener.onCollectionSelected(getSelectedId());
    }

    private void onCollectionClicked(Collection collection) {
        dialog.dismiss();
        selectCollection(collection);
        listener.onCollectionSelected(getSelectedId());
    }

    /**
     * Opening with a non-empty list changes the title to the select prompt and shows the dialog.
     * Opening with no collections, or closing, shows the selected collection's name instead. The
     * content description is refreshed in both cases.
     */
    private void onDropdownToggled(boolean isOpen) {
        if (isOpen && !collections.isEmpty()) {
            titleView.setText(R.string.collections_select);
            showCollectionsDialog();
        } else {
            titleView.setText(selectedCollection.name);
        }

        inlineSpinner.setContentDescription(getDescription());
    }

    private static long idOf(Collection collection) {
        return collection.id;
    }

    private boolean isSelected(long id) {
        return selectedCollection.id == id;
    }

    /**
     * Compares ids only. With collections [5, 7] and selection 9, nothing matches, so
     * ALL_MY_EBOOKS is selected and the listener is notified. An empty list always resets.
     */
    private void resetIfMissing() {
        boolean isSelectedCollectionMissing = StreamSupport.stream(collections)
                .mapToLong(CollectionsManager::idOf)
                .noneMatch(this::isSelected);

        if (isSelectedCollectionMissing) {
            selectCollection(CollectionsContract.Predefined.ALL_MY_EBOOKS);
        }
    }

    /**
     * Does nothing before bindViews. Once the views are bound, the title is refreshed on every
     * selection.
     */
    private void refreshTitle() {
        if (titleView != null) {
            titleView.setText(selectedCollection.name);
            inlineSpinner.setContentDescription(getDescription());
        }
    }

    public long getSelectedId()
    {
        return selectedCollection.id;
    }
    
    public boolean hasUserCollections() {
        return StreamSupport.stream(collections).anyMatch(CollectionsManager::isUserCollection);
    }
    
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * hideSpinner and showSpinner need bindViews to have run, because inlineSpinner is created
     * there.
     */
    public void hideSpinner() {
        inlineSpinner.hide();
    }

    public void bindViews(View rootView) {
        titleView = rootView.findViewById(R.id.collections_picker_title);
        final ViewGroup dropdown = rootView.findViewById(R.id.collections_picker_dropdown);

        inlineSpinner = new InlineSpinner(rootView.findViewById(R.id.collections_picker), dropdown, false);
        inlineSpinner.addOnStateChangeListener(InlineSpinner.createStateListener(rootView.findViewById(R.id.collections_picker_title_icon)));
        inlineSpinner.addOnStateChangeListener(this::onDropdownToggled);
        // Runs both state listeners once, so the icon and the title start in step with the
        // spinner's state.
        inlineSpinner.notifyListeners();
    }

    /**
     * A null collection is ignored and the old selection stays. Any other value notifies the
     * listener, even if it is already selected.
     */
    public void selectCollection(Collection collection) {
        if (collection == null) {
            return;
        }

        selectedCollection = collection;
        refreshTitle();
        listener.onCollectionSelected(getSelectedId());
    }

    public void showSpinner() {
        inlineSpinner.show();
    }

    /**
     * Null becomes an empty list, which then resets the selection to ALL_MY_EBOOKS. A non-null
     * list is kept by reference.
     */
    public void setCollections(List<Collection> collections) {

        if (collections == null) {
            this.collections = Collections.emptyList();
        } else {
            this.collections = collections;
        }

        resetIfMissing();
    }
}
