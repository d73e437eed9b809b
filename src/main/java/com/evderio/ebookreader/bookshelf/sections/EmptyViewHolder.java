/*
 * Holds the text view of a section's empty-state row, so the owning section can set, from a string
 * resource, the message shown when it has no books.
 */
package com.evderio.ebookreader.bookshelf.sections;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    private TextView emptyText;

    public EmptyViewHolder(View itemView) {
        super(itemView);
        emptyText = itemView.findViewById(R.id.empty);
    }

    public void setEmptyMessage(@StringRes int message) {
        emptyText.setText(message);
    }

}
