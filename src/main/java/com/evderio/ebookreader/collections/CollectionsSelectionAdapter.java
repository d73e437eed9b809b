/*
 * Renders collection rows for the per-book selection screen, each with a title and a mark button
 * whose selected state shows whether that collection is marked. Rows are recycled through a
 * ViewHolder kept in the view tag, and taps on a row go to the listener given to setListener.
 */
package com.evderio.ebookreader.collections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.collections.list.CollectionsAdapter;

public class CollectionsSelectionAdapter extends CollectionsAdapter {

	private CollectionItemListener mListener;

	public CollectionsSelectionAdapter(Context context, Cursor data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate the new view
		if (convertView == null) {
			// Runs only for a fresh view; recycled views keep their holder in the tag, so the ID
			// lookups happen once per row view.
			convertView = getInflater().inflate(R.layout.item_collection, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = convertView.findViewById(R.id.title);
			viewHolder.markButton = convertView.findViewById(R.id.mark_button);
			convertView.setTag(viewHolder);
		}
		// Set the data for the view
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		final CollectionsAdapter.CollectionModel model = (CollectionsAdapter.CollectionModel) getItem(position);
		// With no model, a recycled view is returned with the previous row's title and click
		// listener still attached.
		if (model != null) {
			viewHolder.title.setText(model.title);
			// The only button is always visible
			viewHolder.markButton.setVisibility(View.VISIBLE);
			viewHolder.markButton.setSelected(model.marked);
			// Attach the listeners
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// Reports the marked flag as it was when this row was bound, not a live
						// value; with no listener set, the tap is ignored.
						mListener.onClick(model.id, model.marked);
					}
				}
			});
		}
		return convertView;
	}

	// The event listener for the list cell
	public interface CollectionItemListener {

		void onClick(long id, boolean marked);
	}

	public void setListener(CollectionItemListener listener) {
		mListener = listener;
	}
}
