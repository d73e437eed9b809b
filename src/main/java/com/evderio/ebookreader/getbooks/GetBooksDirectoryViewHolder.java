/*
 * Row view holder for directory entries that shows a title and, if known, a modification date.
 * create inflates the row layout, and bind fills it from a node.
 */
package com.evderio.ebookreader.getbooks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;

import java.text.DateFormat;
import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused"})
public class GetBooksDirectoryViewHolder extends ActionModeManager.ViewHolder {
    public final TextView titleView;

    public final TextView dateView;

    public GetBooksDirectoryViewHolder(View view, ActionModeManager actionModeManager) {
        super(view, actionModeManager);

        titleView = (TextView) view.findViewById(R.id.title);
        dateView = (TextView) view.findViewById(R.id.date);
    }

    public static GetBooksDirectoryViewHolder create(ViewGroup parent, ActionModeManager actionModeManager) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view = inflater.inflate(R.layout.item_getbooks_directory, parent, false);
        return new GetBooksDirectoryViewHolder(view, actionModeManager);
    }

    private void showDate(Date date) {
        dateView.setVisibility(View.VISIBLE);
        // Formatted with the default date style of the default locale.
        dateView.setText(DateFormat.getDateInstance().format(date));
    }

    private void hideDate() {
        // INVISIBLE rather than GONE, so the row keeps the date's space and its layout does not
        // shift.
        dateView.setVisibility(View.INVISIBLE);
    }

    public void bind(FSNode item) {
        // Selection is toggled on every bind, before and regardless of the node check below.
        super.toggleSelection();
        // A null or non-directory node leaves whatever title and date the recycled view already
        // showed.
        if (item != null && item.getType() == FSNode.Type.DIR) {
            titleView.setText(item.getTitle());
            item.getModifiedDate().ifPresentOrElse(this::showDate, this::hideDate);
        }
    }
}
