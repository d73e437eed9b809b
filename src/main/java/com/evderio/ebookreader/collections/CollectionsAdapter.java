/*
 * Binds collection rows from a cursor. Each row has a tap action and a popup menu offering rename
 * and delete, and rows can be reordered by dragging. Rename, delete and tap are passed to the
 * CollectionsActionListener given at construction. Moves are stored through
 * CollectionsContract.swapOrder and then shown with notifyItemMoved.
 */
package com.evderio.ebookreader.collections;

import android.content.Context;
import android.database.Cursor;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.utils.itemtouchhelper.ItemTouchHelperMovableAdapter;
import com.evderio.ebookreader.utils.recyclerview.RecyclerCursorAdapter;

public class CollectionsAdapter extends RecyclerCursorAdapter<CollectionsViewHolder> implements ItemTouchHelperMovableAdapter {
    private Context context;

    private final OnStartDragListener dragListener;

    private CollectionsActionListener actionListener;

    public interface OnStartDragListener {
    }

    public interface CollectionsActionListener {
        void onRenameRequested(long id, String name);

        void onDeleteRequested(long id, String name);

        void onCollectionClick(Collection collection);
    }

    public CollectionsAdapter(Context context, OnStartDragListener dragListener, CollectionsActionListener actionListener) {
        super(null);
        this.context = context;
        this.dragListener = dragListener;
        this.actionListener = actionListener;
    }

    /**
     * Dismisses the popup and returns true only for rename or delete. Any other item returns
     * false, leaving it unhandled here.
     */
    private boolean onMenuItemSelected(Collection collection, PopupMenu menu, MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.collection_rename) {
            actionListener.onRenameRequested(collection.id, collection.name);
            menu.dismiss();
            return true;
        }

        if (id == R.id.collection_delete) {
            actionListener.onDeleteRequested(collection.id, collection.name);
            menu.dismiss();
            return true;
        }

        return false;
    }

    private void showPopupMenu(Collection collection, View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_collection, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(collection, popup, item));
        popup.show();
    }

    private void onItemClick(Collection collection, View view) {
        actionListener.onCollectionClick(collection);
    }

    @Override
    public CollectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CollectionsViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(CollectionsViewHolder holder, int position, Cursor item) {
        Collection collection = CollectionsContract.fromCursor(item);

        holder.bind(collection, new CollectionItemListener(this, collection));

        // Listeners are set again on every bind, so a recycled holder always acts on the
        // collection it currently shows.
        holder.popupView.setOnClickListener(view -> showPopupMenu(collection, view));
        holder.itemView.setOnClickListener((v) -> onItemClick(collection, v));
    }

    /**
     * Moves the shared cursor to the given position and reads that row's parentId, which
     * onItemMove passes to swapOrder as the row's order. As a side effect, it leaves the cursor's
     * position changed.
     */
    private int orderAt(int position) {
        getCursor().moveToPosition(position);
        return (int) CollectionsContract.fromCursor(getCursor()).parentId;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Logs.collectionsLog.log("onItemMove: %d -> %d", fromPosition, toPosition);
        // Moves from or into positions 0 to 3 are refused, so the four fixed rows keep their place.
        // Returning false leaves the item where it was.
        if (fromPosition < 4 || toPosition < 4) return false;
        // The stored orders are swapped first, using the cursor items at both positions as they are
        // before the move.
        CollectionsContract.swapOrder(context, getItem(fromPosition), orderAt(fromPosition), getItem(toPosition), orderAt(toPosition));
        // The move is shown only after swapOrder has stored both new orders.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
