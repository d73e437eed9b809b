/*
 * Builds and fills the header row of a downloads list, showing a title, a count and a placeholder
 * text that stands in when the count is zero. createViewHolder picks one of three header layouts
 * by a view-type id and wraps the inflated view; the caller then calls setHeader and setQuantity
 * when binding. The constructor looks up the three text views by id, so every layout it may
 * inflate must contain views with those ids.
 */
package com.evderio.ebookreader.getbooks.holders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;

public class DownloadsHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView placeholderView;
    private TextView headerView;
    private TextView quantityView;

    public DownloadsHeaderViewHolder(View itemView) {
        super(itemView);
        headerView = itemView.findViewById(R.id.header);
        quantityView = itemView.findViewById(R.id.quantity);
        placeholderView = itemView.findViewById(R.id.placeholder);
    }

    /**
     * The id selects the layout: the completed-header and errors-header ids each get their own
     * layout, and any other id falls through to the generic header layout. The view is inflated
     * without attaching it to the parent, as RecyclerView attaches it later.
     */
    public static DownloadsHeaderViewHolder createViewHolder(ViewGroup parent, @IdRes int id) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        int layoutId;
        if(id == R.id.viewholder_downloads_completed_header) {
            layoutId = R.layout.downloads_header_layout_completed;
        } else if (id == R.id.viewholder_downloads_errors_header) {
            layoutId = R.layout.downloads_header_layout_error;
        } else {
            layoutId = R.layout.downloads_header_layout;
        }

        return new DownloadsHeaderViewHolder(inflater.inflate(layoutId, parent, false));
    }

    /**
     * The count is written as plain text and also decides the placeholder: setQuantity(0) shows
     * it, while setQuantity(3) shows "3" and hides the placeholder with GONE.
     */
    public void setQuantity(int quantity) {
        quantityView.setText(String.valueOf(quantity));
        if(quantity == 0) {
            showPlaceholder();
        } else {
            hidePlaceholder();
        }
    }

    public void setHeader(String header) {
        headerView.setText(header);
    }

    private void hidePlaceholder() {
        placeholderView.setVisibility(View.GONE);
    }

    private void showPlaceholder() {
        placeholderView.setVisibility(View.VISIBLE);
    }
}
