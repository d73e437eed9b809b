package com.evderio.ebookreader.collections;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.collections.list.CollectionsAdapter;

/**
 * Puts three fixed collections ahead of the cursor rows. Positions 0-2 map to BASE_COLLECTIONS and
 * position p >= 3 maps to cursor row p - 3.
 */
public class CollectionsManagingAdapter extends CollectionsAdapter {

	// Base collections, that the user can't delete or modify
	public static final CollectionsAdapter.CollectionModel[] BASE_COLLECTIONS = new CollectionsAdapter.CollectionModel[] {
			new CollectionsAdapter.CollectionModel(-1L, "All books", false, false),
			new CollectionsAdapter.CollectionModel(-2L, "Purchased books", false, false),
			new CollectionsAdapter.CollectionModel(-3L, "Imported books", false, false) };

	// Number of predefined elements
	public static final int PREDEFINED_ELEMENTS_SIZE = BASE_COLLECTIONS.length;

	private CollectionItemListener mListener;

	public CollectionsManagingAdapter(Context context, Cursor data) {
		super(context, data);
	}

	@Override
	public int getCount() {
		// Add predefined elements size to the base
		return PREDEFINED_ELEMENTS_SIZE + super.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Null if negative
		if (position < 0) {
			return null;
		}
		// Predefined collections first
		if (position < PREDEFINED_ELEMENTS_SIZE) {
			return BASE_COLLECTIONS[position];
		}
		// Then get object from database
		return super.getItem(position - PREDEFINED_ELEMENTS_SIZE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate the new view
		if (convertView == null) {
			convertView = getInflater().inflate(R.layout.item_collection, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = convertView.findViewById(R.id.title);
			viewHolder.editButton = convertView.findViewById(R.id.edit_button);
			viewHolder.deleteButton = convertView.findViewById(R.id.delete_button);
			convertView.setTag(viewHolder);
		}
		// Set the data for the view
		ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		final CollectionsAdapter.CollectionModel model = (CollectionsAdapter.CollectionModel) getItem(position);
		if (model != null) {
			viewHolder.title.setText(model.title);
			// Show or hide - depends on the editability of the collection
			if (model.editable) {
				viewHolder.editButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				// Non-focusable buttons let the list row itself still receive clicks.
				viewHolder.editButton.setFocusable(false);
				viewHolder.deleteButton.setFocusable(false);
			} else {
				viewHolder.editButton.setVisibility(View.GONE);
				viewHolder.deleteButton.setVisibility(View.GONE);
			}
			// Needed for alerting about rename and delete
			final String title = viewHolder.title.getText().toString();
			// Attach the listeners
			viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onEditClick(model.id, title);
					}
				}
			});
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onDeleteClick(model.id, model.title);
					}
				}
			});
			// Clicking on the whole cell just selects this collection
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onSelectClick(model.id);
					}
				}
			});
		}
		return convertView;
	}

	// The event listener for the list cell
	public interface CollectionItemListener {

		// Clicking on the cell means select this cell
		void onSelectClick(long id);

		// Edit current
		void onEditClick(long id, String oldTitle);

		// Delete current
		void onDeleteClick(long id, String oldTitle);
	}

	public void setListener(CollectionItemListener listener) {
		mListener = listener;
	}
}
