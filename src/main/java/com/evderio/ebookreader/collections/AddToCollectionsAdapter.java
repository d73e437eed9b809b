/*
 * Binds collection cursor rows to checkbox rows and records the user's choices in a map from
 * collection id to checked state. A row that has not been touched has no map entry. The view
 * holder then derives its state from how many of the chosen books the collection already holds.
 */
package com.evderio.ebookreader.collections;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.utils.cpao.IterableCursor;
import com.evderio.ebookreader.utils.recyclerview.RecyclerCursorAdapter;

import java.util.HashMap;
import java.util.Map;

public class AddToCollectionsAdapter extends RecyclerCursorAdapter<AddToCollectionsViewHolder> {
    private int bookCount;

    /**
     * An absent key means the user has not changed that row. TRUE means the books are to be added,
     * and FALSE means they are to be removed. The fragment reads this map when the user confirms.
     */
    private final Map<Long, Boolean> selections = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());

    public AddToCollectionsAdapter(int bookCount) {
        super(null);
        this.bookCount = bookCount;
    }

    public Map<Long, Boolean> getSelections() {
        return selections;
    }

    private void notifyItemChangedAt(int position) {
        notifyItemChanged(position);
    }

    private void onCheckChanged(Collection collection, int position, Boolean checked) {
        selections.put(collection.id, checked);
        // The refresh is posted to the main looper, so the rebind that reads the new selection
        // runs after the click handler returns. The position used is the one captured when the row
        // was bound.
        handler.post(() -> notifyItemChangedAt(position));
    }

    @Override
    public void onBindViewHolder(AddToCollectionsViewHolder holder, int position, Cursor cursor) {
        Collection collection = CollectionsContract.fromCursor(cursor);
        Boolean selection = selections.get(collection.id);
        // books_count is how many of the chosen books the collection already holds. The view
        // holder compares it with bookCount to decide between checked, unchecked and partial.
        int booksInCollection = IterableCursor.getInt(cursor, "books_count");

        holder.bind(collection, selection, booksInCollection, bookCount,
                (checked) -> onCheckChanged(collection, position, checked)
        );
    }

    @Override
    public AddToCollectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_add_to_collections, parent, false);
        return new AddToCollectionsViewHolder(itemView);
    }
}
