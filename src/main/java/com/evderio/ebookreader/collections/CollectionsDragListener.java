/*
 * Gives the adapter's drag-start listener a reference to the fragment that created it.
 */
package com.evderio.ebookreader.collections;

public final class CollectionsDragListener implements CollectionsAdapter.OnStartDragListener
{
	public final CollectionsFragment fragment;

	public CollectionsDragListener(CollectionsFragment fragment)
	{
		this.fragment = fragment;
	}
}
