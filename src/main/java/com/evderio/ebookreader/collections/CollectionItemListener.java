/*
 * Ties a CollectionsAdapter to one Collection under the view holder's item listener interface,
 * which declares no methods.
 */
package com.evderio.ebookreader.collections;

import com.evderio.ebookreader.db.models.Collection;

public final class CollectionItemListener implements CollectionsViewHolder.OnItemInteractionListener
{
	public final CollectionsAdapter adapter;
	public final Collection        collection;

	public CollectionItemListener(CollectionsAdapter adapter, Collection collection)
	{
		this.adapter = adapter;
		this.collection = collection;
	}
}
