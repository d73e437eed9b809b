package com.evderio.ebookreader.bookshelf;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.collections.CollectionsViewHolder;
import com.evderio.ebookreader.db.models.Collection;

import java.util.List;

import java8.util.function.Consumer;

/**
 * Rows of the bookshelf's collection picker dialog. A tap on a row hands its collection to the
 * click listener; the rename and delete popup of the collections screen is not offered here.
 */
class CollectionsDialogAdapter extends RecyclerView.Adapter<CollectionsViewHolder> {
    private final List<Collection> collections;
    private final Consumer<Collection> clickListener;

    CollectionsDialogAdapter(List<Collection> collections, Consumer<Collection> clickListener) {
        this.collections = collections;
        this.clickListener = clickListener;
    }

    @Override
    public CollectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CollectionsViewHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(CollectionsViewHolder holder, int position) {
        Collection collection = collections.get(position);
        holder.bind(collection, null);
        if (holder.popupView != null) {
            holder.popupView.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> clickListener.accept(collection));
    }

    @Override
    public int getItemCount() {
        return collections.size();
    }
}
