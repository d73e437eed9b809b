/*
 * Inflates a collection row and binds a Collection to it. bind sets the title and its color, and
 * hides the popup control for predefined collections. The item-touch hooks and the listener
 * interface are empty.
 */
package com.evderio.ebookreader.collections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.utils.itemtouchhelper.ItemTouchHelperViewHolder;

public class CollectionsViewHolder extends RecyclerView.ViewHolder implements
		ItemTouchHelperViewHolder
{
	public final TextView titleView;
	public final View popupView;

	public CollectionsViewHolder(View view)
	{
		super(view);

		this.titleView = view.findViewById(R.id.collection_title);
		this.popupView = view.findViewById(R.id.collection_popup);
	}

	public static CollectionsViewHolder create(ViewGroup parent)
	{
		// attachToRoot is false because the RecyclerView adds the row view itself.
		return new CollectionsViewHolder(
				LayoutInflater.from(parent.getContext()).inflate(R.layout.item_collection, parent, false)
		);
	}

	public void bind(Collection collection, OnItemInteractionListener listener)
	{
		// Each view is checked for null, since findViewById returns null when the layout lacks
		// that id.
		if (this.titleView != null) {
			this.titleView.setText(collection.name);
			this.titleView.setTextColor(
					ContextCompat.getColor(
							this.titleView.getContext(),
							collection.isDefault ? R.color.collections_title_predefined
									: R.color.collections_title
					)
			);
		}

		// Predefined collections cannot be renamed or deleted
		if (this.popupView != null)
			this.popupView.setVisibility(
					collection.isDefault ? View.INVISIBLE : View.VISIBLE
					);
	}

	/**
	 * The drag-selection and clear hooks required by ItemTouchHelperViewHolder do nothing here.
	 */
	@Override
	public void onItemSelected()
	{
	}

	@Override
	public void onItemClear()
	{
	}

	public interface OnItemInteractionListener
	{
	}
}
