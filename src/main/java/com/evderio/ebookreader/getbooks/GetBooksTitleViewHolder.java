/*
 * Holds one section header row: create inflates item_getbooks_title without attaching it to the
 * parent, because RecyclerView attaches rows itself, and setTitle writes the given text into the
 * R.id.title TextView.
 */
package com.evderio.ebookreader.getbooks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;

public class GetBooksTitleViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;

    public GetBooksTitleViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.title);
    }

    public static GetBooksTitleViewHolder create(ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new GetBooksTitleViewHolder(
                inflater.inflate(R.layout.item_getbooks_title, parent, false));
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }
}
