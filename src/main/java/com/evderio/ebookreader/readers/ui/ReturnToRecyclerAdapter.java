/*
 * Shows a list of ReaderBackAction entries and forwards a tap on any row to an ItemClickListener
 * as that row's action. The last position is given view type 2 and inflated from
 * return_to_custom_item; every other row uses return_to_item. Both holder subclasses inherit the
 * summary TextView lookup from ViewHolder, so binding sets the text the same way whichever layout
 * a row came from.
 */
package com.evderio.ebookreader.readers.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.models.ReaderBackAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReturnToRecyclerAdapter extends RecyclerView.Adapter<ReturnToRecyclerAdapter.ViewHolder> {

    /**
     * Starts empty, so a null list passed to the constructor leaves the adapter with zero rows
     * instead of failing on size().
     */
    private List<ReaderBackAction> items = new ArrayList<>();
    private ItemClickListener itemClickListener;

    public ReturnToRecyclerAdapter(List<ReaderBackAction> items, ItemClickListener itemClickListener) {

        // A non-null list is kept by reference, so the caller's list is the one read by
        // getItemCount and onBindViewHolder.
        if (items != null)
            this.items = items;

        this.itemClickListener = itemClickListener;
    }

    private void onItemClicked(ReaderBackAction action, View view) {
        // With no listener set, taps are silently ignored.
        if (itemClickListener != null)
            itemClickListener.onItemClick(action);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ReaderBackAction readerBackAction = items.get(position);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(readerBackAction.getTimestamp()));

        holder.summaryText.setText(readerBackAction.getSummary());
        // The click listener is set again on every bind because holders are recycled, and each new
        // one captures the action for the current position.
        holder.itemView.setOnClickListener((v) -> onItemClicked(readerBackAction, v));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewHolder vh;

        if (viewType == 2) {
            View currentLocationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.return_to_custom_item, parent, false);
            vh = new CustomItemHolder(currentLocationView);
        } else {
            View currentLocationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.return_to_item, parent, false);
            vh = new ItemHolder(currentLocationView);
        }

        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With three items, position 2 returns 2 (custom layout) and positions 0 and 1 return 1;
        // with a single item, that only row uses the custom layout.
        return position == getItemCount() - 1 ? 2 : 1;
    }

    interface ItemClickListener {

        void onItemClick(ReaderBackAction action);
    }

    private class CustomItemHolder extends ViewHolder {
        CustomItemHolder(View itemView) {
            super(itemView);
        }
    }

    private class ItemHolder extends ViewHolder {
        ItemHolder(View itemView) {
            super(itemView);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView summaryText;

        public ViewHolder(View itemView) {
            super(itemView);
            summaryText = itemView.findViewById(R.id.summary);
        }
    }
}
