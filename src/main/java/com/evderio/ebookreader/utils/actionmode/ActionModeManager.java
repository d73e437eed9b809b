/*
 * Tracks multi-selection for a list shown under a contextual action bar and keeps the bar's title
 * and its select-all and deselect-all items in step with it. Subclasses supply the bar itself
 * through isActive and invalidateActionMode. For a RecyclerView, taps reach onItemClicked and
 * onItemLongClicked through ViewHolder. Selection lives in a MultiSelector that setRecyclerView
 * creates, and an optional ISelectable or SelectableAdapter contract on the header-unwrapped
 * adapter decides which positions can be chosen. A long click on a selectable position starts the
 * mode; later taps toggle positions, recompute allSelected, retitle and invalidate the menu.
 * setRecyclerView must run before any click or count query, since those read its adapter and
 * MultiSelector.
 */
package com.evderio.ebookreader.utils.actionmode;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.SwappingHolder;
import com.evderio.ebookreader.utils.UtilsTint;
import com.evderio.ebookreader.utils.recyclerview.RecyclerHeaderAdapter;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.IntStreams;
import java8.util.stream.StreamSupport;

public abstract class ActionModeManager {
    /**
     * Null until it is given through the constructor or setActivity. updateTitle does nothing
     * while it is null, and it also supplies the tint colour and the navigation description.
     */
    private Context context;
    private AppCompatDelegate delegate;

    @StringRes
    private int titleFormatRes;
    /**
     * Resolved once at construction from an optional string resource. It stays null when none is
     * given, and subclasses then leave the navigation description alone.
     */
    private String navigationDescription;
    @IdRes
    private int selectAllItemId;
    @IdRes
    private int deselectAllItemId;

    private boolean checkedStateDirty;

    private AbsListView listView = null;
    private RecyclerView recyclerView = null;
    private Listener listener;

    private CharSequence title = null;
    /**
     * Compares the selected count with getSelectionCount. configureMenu reads it to show either
     * select-all or deselect-all. The click paths recompute it, and setItemsSelected sets it when
     * a full set is toggled.
     */
    private boolean allSelected = false;
    private int savedChoiceMode = 0;
    private long[] savedCheckedIds = null;
    /**
     * Created by setRecyclerView. It holds the selected positions and ids for the RecyclerView
     * path and is handed to each ViewHolder.
     */
    private MultiSelector multiSelector = null;


    /**
     * navigationDescriptionRes is boxed so that null can mean no description. When it is non-null,
     * context must be non-null too, because the string is resolved here at once.
     */
    public ActionModeManager(Context context, AppCompatDelegate delegate, @IdRes int selectAllItemId, @IdRes int deselectAllItemId, @StringRes int titleFormatRes, @StringRes Integer navigationDescriptionRes, Listener listener) {
        this.context = context;
        this.delegate = delegate;
        this.selectAllItemId = selectAllItemId;
        this.deselectAllItemId = deselectAllItemId;
        this.titleFormatRes = titleFormatRes;
        this.listener = listener;

        configureListView();
        setNavigationDescriptionRes(navigationDescriptionRes);
    }


    /**
     * Callers must check isSelectableAdapter first, because any other adapter fails the cast to
     * SelectableAdapter.
     */
    private boolean isPositionSelectable(RecyclerView.Adapter adapter, int position) {
        if (adapter instanceof ISelectable) {
            return ((ISelectable) adapter).isSelectable(position);
        } else {
            return ((SelectableAdapter) adapter).isSelectable(position);
        }
    }

    private void handleItemClick(AdapterView parent, View view, int position, long id) {
        onItemClicked(view, position, id);
    }

    private boolean handleItemLongClick(AdapterView parent, View view, int position, long id) {
        return onItemLongClicked(view, position, id);
    }

    /**
     * Sets the state explicitly instead of toggling it, using the adapter's item id for that
     * position. Selecting an already selected position therefore leaves it selected.
     */
    private void setItemSelected(RecyclerView.Adapter adapter, boolean selection, Integer i) {
        multiSelector.setSelected(i, adapter.getItemId(i), selection);
    }

    /**
     * Example: a format resource of "%d selected" with three checked items gives "3 selected". The
     * call is skipped while no context is attached, so the previous title stays.
     */
    private void updateTitle() {
        if (context != null) {
            setTitle(String.format(context.getString(titleFormatRes), getSelectedItemCount()));
        }
    }

    private void setNavigationDescriptionRes(@StringRes Integer navigationDescriptionRes) {
        if (navigationDescriptionRes != null) {
            navigationDescription = context.getString(navigationDescriptionRes);
        }
    }

    /**
     * Selection logic runs on the adapter returned by getInnerAdapter when the RecyclerView holds
     * a RecyclerHeaderAdapter.
     */
    private RecyclerView.Adapter getUnderlyingAdapter() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof RecyclerHeaderAdapter) {
            adapter = ((RecyclerHeaderAdapter) adapter).getInnerAdapter();
        }

        return adapter;
    }

    private int getItemCount() {
        return getUnderlyingAdapter().getItemCount();
    }


    /**
     * Gives the count that means everything is selected: the contract's getSelectedCount, or every
     * item for a plain adapter. Example: with a plain 10-item adapter, allSelected becomes true
     * only when 10 positions are checked.
     */
    private int getSelectionCount() {
        if (isSelectableAdapter(getUnderlyingAdapter())) {
            return selectedCountOf(getUnderlyingAdapter());
        }
        return getUnderlyingAdapter().getItemCount();
    }

    private int selectedCountOf(RecyclerView.Adapter adapter) {
        if (adapter instanceof ISelectable) {
            return ((ISelectable) adapter).getSelectedCount();
        } else {
            return ((SelectableAdapter) adapter).getSelectedCount();
        }
    }

    /**
     * Lists the positions that select-all and deselect-all act on: the contract's
     * getSelectedPositions, or 0 to itemCount-1 for a plain adapter, for example [0, 1, 2] for
     * three items.
     */
    private List<Integer> getPositionsToToggle() {
        if (isSelectableAdapter(getUnderlyingAdapter())) {
            return selectedPositionsOf(getUnderlyingAdapter());
        }
        return IntStreams.range(0, getItemCount())
                .boxed()
                .collect(Collectors.toList());
    }

    private List<Integer> selectedPositionsOf(RecyclerView.Adapter adapter) {
        if (adapter instanceof ISelectable) {
            return ((ISelectable) adapter).getSelectedPositions();
        } else {
            return ((SelectableAdapter) adapter).getSelectedPositions();
        }
    }

    private boolean isSelectableAdapter(RecyclerView.Adapter adapter) {
        return adapter instanceof ISelectable || adapter instanceof SelectableAdapter;
    }

    /**
     * A plain adapter has no selectable positions, so without a contract neither a long click nor
     * a tap can start or change a selection.
     */
    private boolean isSelectablePosition(int position) {
        if (isSelectableAdapter(getUnderlyingAdapter())) {
            return isPositionSelectable(getUnderlyingAdapter(), position);
        }
        return false;
    }


    /**
     * The listener gets the first chance; when it returns true, the built-in select-all and
     * deselect-all handling is skipped. Returns false only for ids that neither the listener nor
     * these two ids cover.
     */
    protected boolean handleMenuItem(MenuItem item) {
        boolean isHandled = true;
        if ((listener != null) && listener.onActionItemClicked(item)) {
        } else {
            int id = item.getItemId();
            if (id == selectAllItemId) {
                setAllSelected(true);
                invalidateActionMode();
            } else if (id == deselectAllItemId) {
                setAllSelected(false);
                invalidateActionMode();
            } else {
                isHandled = false;
            }
        }
        return isHandled;
    }

    /**
     * Outside the mode the tap goes only to the listener. Inside it, a selectable position is
     * toggled, allSelected is recomputed, the title and menu are refreshed and the row is rebound
     * so its look updates. Taps on unselectable positions are ignored while the mode is active.
     */
    public void onItemClicked(View view, int position, long id) {
        if (!isActive() && listener != null) {
            listener.onItemClick(view, position, id);
        }
        if (isActive() && isSelectablePosition(position)) {
            if (multiSelector != null) {
                multiSelector.tapSelection(position, id);
            }
            allSelected = getSelectedItemCount() == getSelectionCount();
            updateTitle();
            invalidateActionMode();
            getUnderlyingAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Works only from the inactive state on a selectable position. Earlier selections are cleared
     * so the pressed row is the only one selected. startActionMode runs before updateTitle so the
     * bar exists when the count title is pushed to it. Returns true only in that case.
     */
    public boolean onItemLongClicked(View view, int position, long id) {
        boolean handled = false;

        if (!isActive() && isSelectablePosition(position)) {
            multiSelector.clearSelections();
            multiSelector.tapSelection(position, id);
            allSelected = getSelectedItemCount() == getSelectionCount();
            startActionMode();
            updateTitle();
            invalidateActionMode();
            getUnderlyingAdapter().notifyItemChanged(position);
            handled = true;
        }
        return handled;
    }


    /**
     * Select-all shows while not everything is selected, deselect-all once everything is. The
     * listener runs afterwards and may change that. Both ids must exist in the menu, or findItem
     * returns null.
     */
    protected void configureMenu(Menu menu) {

        menu.findItem(selectAllItemId).setVisible(!allSelected);
        menu.findItem(deselectAllItemId).setVisible(allSelected);

        if (listener != null) {
            listener.onMenuPrepared(menu);
        }
    }

    /**
     * Tints the menu with the context's primary colour and then tells the listener the mode has
     * started. Subclasses call it when the bar's menu is created, so onStart comes after menu
     * setup.
     */
    protected void tintMenu(Menu menu) {
        UtilsTint.tintMenu(menu, UtilsTint.getPrimaryColor(context));
        if (listener != null) {
            listener.onStart();
        }
    }

    /**
     * The listener hears onStop first. The title, allSelected and the selection are then reset so
     * the next start begins empty.
     */
    protected void clearActionMode() {
        if (listener != null) {
            listener.onStop();
        }
        setTitle("");
        allSelected = false;

        if (listView != null) {
            listView.clearChoices();
            listView.requestLayout();
        } else if (multiSelector != null) {
            multiSelector.clearSelections();
        }
    }


    /**
     * Acts only when a ListView is attached. It saves the current choice mode, switches to
     * multiple choice and routes item clicks into the same handlers the RecyclerView path uses.
     */
    protected void configureListView() {
        if (listView != null) {
            savedChoiceMode = listView.getChoiceMode();

            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

            listView.setLongClickable(true);

            // Set click event handlers
            listView.setOnItemClickListener(this::handleItemClick);
            listView.setOnItemLongClickListener(this::handleItemLongClick);

            listView.clearChoices();
        }
    }


    /**
     * Passing null detaches both the context and the delegate. updateTitle is then skipped, and
     * subclasses that check the delegate will not start a mode.
     */
    public void setActivity(AppCompatActivity activity) {
        this.context = activity;
        this.delegate = (activity == null) ? null : activity.getDelegate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        configureListView();
    }

    /**
     * Each call creates a fresh MultiSelector, which drops any earlier selection. It also clears
     * the ListView so that counts come from the MultiSelector. Build ViewHolders after this,
     * because each one is given the current MultiSelector when it is constructed.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        multiSelector = new MultiSelector();
        multiSelector.setSelectable(true);
        this.listView = null;

        configureListView();
    }


    /**
     * Sets each listed position, then retitles. allSelected and the menu change only when the list
     * is as long as getSelectionCount, as it is for setAllSelected; shorter lists leave
     * allSelected as it was.
     */
    public void setItemsSelected(List<Integer> items, boolean selection) {
        RecyclerView.Adapter adapter = getUnderlyingAdapter();

        StreamSupport.stream(items)
                .forEach(i -> setItemSelected(adapter, selection, i));

        updateTitle();
        if (items.size() == getSelectionCount()) {
            allSelected = selection;
            invalidateActionMode();
        }
    }

    /**
     * Example: with a plain 4-item adapter, setAllSelected(false) deselects positions 0 to 3.
     * Because 4 equals getSelectionCount, allSelected becomes false and the menu shows select-all
     * again.
     */
    protected void setAllSelected(boolean selection) {
        setItemsSelected(getPositionsToToggle(), selection);
    }

    /**
     * Only stores the title; subclasses override it to push the title to their bar as well.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    abstract public boolean isActive();

    /**
     * Enables the CAB.
     */
    public void startActionMode() {
        if (listView != null) {
            configureListView();

            checkedStateDirty = false;
        }
    }

    /**
     * End the current CAB session.
     */
    public void finishActionMode() {
        if (listView != null) {
            configureListView();

            listView.setChoiceMode(savedChoiceMode);

            savedCheckedIds = null;
        }
    }

    /**
     * @return The total amount of checked items.
     */
    public int getSelectedItemCount() {
        // Uses the ListView's checked count when one is attached, otherwise the size of the
        // MultiSelector's selected positions.
        return (listView != null) ? listView.getCheckedItemCount() : multiSelector.getSelectedPositions().size();
    }

    /**
     * Subclasses refresh the bar's menu here so that configureMenu checks allSelected again.
     */
    abstract protected void invalidateActionMode();

    protected AppCompatDelegate getDelegate() {
        return delegate;
    }

    protected String getNavigationDescription() {
        return navigationDescription;
    }

    //--------------------------------------------------------------------------------
    // Callback for supporting RecyclerView
    //--------------------------------------------------------------------------------

    public MultiSelector getMultiSelector() {
        return multiSelector;
    }

    public List<Integer> getSelectedPositions() {
        return multiSelector.getSelectedPositions();
    }

    protected CharSequence getTitle() {
        return title;
    }


    /**
     * Routes an item view's taps and long taps to the manager, using the holder's current adapter
     * position and item id. The SwappingHolder base receives the manager's MultiSelector.
     */
    public static class ViewHolder extends SwappingHolder {
        ActionModeManager manager;

        public ViewHolder(View itemView, ActionModeManager manager) {
            super(itemView, manager.getMultiSelector());

            this.manager = manager;

            itemView.setOnClickListener((v) -> handleClick(manager, v));
            itemView.setOnLongClickListener((v) -> handleLongClick(manager, v));
        }

        private void handleClick(ActionModeManager manager, View v) {
            manager.onItemClicked(v, getAdapterPosition(), getItemId());
        }

        private boolean handleLongClick(ActionModeManager manager, View v) {
            return manager.onItemLongClicked(v, getAdapterPosition(), getItemId());
        }

        public void toggleSelection() {
            // Does not flip any state itself: it passes the holder to MultiSelector.bindHolder
            // with its current position and id.
            manager.getMultiSelector().bindHolder(this, getAdapterPosition(), getItemId());
        }

        public boolean isSelected() {
            // Reads the manager's MultiSelector by adapter position, not any state kept in the
            // holder.
            return manager.getSelectedPositions().contains(getAdapterPosition());
        }
    }

    /**
     * An adapter opts in either by extending this class or by implementing ISelectable. Both carry
     * the same three methods, and the manager checks for each with instanceof.
     */
    public static abstract class SelectableAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
        abstract public boolean isSelectable(int position);

        abstract public int getSelectedCount();

        abstract public List<Integer> getSelectedPositions();
    }

    public interface ISelectable {
        boolean isSelectable(int position);

        int getSelectedCount();

        List<Integer> getSelectedPositions();
    }

    public interface Listener {

        /**
         * Invoked when an action mode item is clicked.
         *
         * @param item The action mode item that was clicked.
         */
        boolean onActionItemClicked(MenuItem item);

        /**
         * Sets up menu items.
         *
         * @param menu The menu.
         */
        void onMenuPrepared(Menu menu);

        /**
         * Invoked when a view in the dataset is clicked in non-action-mode.
         *
         * @param view     the ListView item that was clicked
         * @param position the position of the view in the list
         * @param id       the row id of the item that was clicked
         */
        void onItemClick(View view, int position, long id);

        /**
         * Invoked after action mode has been set up and the view initialized.
         */
        void onStart();

        /**
         * Invoked before action mode has been torn down.
         */
        void onStop();
    }

    /**
     * No-op defaults. onActionItemClicked returns false, so menu clicks fall back to the
     * select-all and deselect-all handling.
     */
    public static abstract class BaseListener implements Listener {

        @Override
        public boolean onActionItemClicked(MenuItem item) {
            return false;
        }

        @Override
        public void onMenuPrepared(Menu menu) {
        }

        @Override
        public void onItemClick(View view, int position, long id) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }
    }
}
