/*
 * Holds the views of a bookshelf section header and sets its title, either from a string resource
 * id or from plain text.
 */
package com.evderio.ebookreader.bookshelf.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;

public class BookshelfHeaderViewHolder extends RecyclerView.ViewHolder
{
    private View    progressView;
    private TextView titleView;
    private TextView emptyView;

    public BookshelfHeaderViewHolder(View itemView)
    {
        super(itemView);

        // findViewById returns null when the inflated layout lacks an id, so setTitleRes and
        // setTitleText need a layout that contains R.id.title.
        this.progressView = itemView.findViewById(R.id.progress);
        this.titleView = itemView.findViewById(R.id.title);
        this.emptyView = itemView.findViewById(R.id.empty);
    }

    public void setTitleRes(@StringRes int titleId)
    {
        this.titleView.setText(titleId);
    }

    public void setTitleText(String titleText)
    {
        this.titleView.setText(titleText);
    }
}
