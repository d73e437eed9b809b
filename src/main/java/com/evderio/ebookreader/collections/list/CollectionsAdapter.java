package com.evderio.ebookreader.collections.list;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evderio.ebookreader.contentprovider.CollectionsContract;

/**
 * The ListView adapter of the older collection screens (CollectionsManagingAdapter,
 * CollectionsSelectionAdapter), over a cursor of the collections of a user. Its name in the
 * collections package is held by the newer RecyclerView adapter, so those two import it from here.
 * A row of the cursor is a collection the user made: editable, and marked when the cursor's
 * "marked" column (the collections of one book) is above 0.
 */
public abstract class CollectionsAdapter extends BaseAdapter {

	public static class CollectionModel {
		public final long id;
		public final String title;
		public final boolean editable;
		public final boolean marked;

		public CollectionModel(long id, String title, boolean editable, boolean marked) {
			this.id = id;
			this.title = title;
			this.editable = editable;
			this.marked = marked;
		}
	}

	/**
	 * The views of one row, kept as its tag.
	 */
	public static class ViewHolder {
		public TextView title;
		public ImageButton editButton;
		public ImageButton deleteButton;
		public ImageButton markButton;
	}

	private final LayoutInflater mInflater;
	private Cursor mCursor;

	public CollectionsAdapter(Context context, Cursor cursor) {
		mInflater = LayoutInflater.from(context);
		mCursor = cursor;
	}

	protected LayoutInflater getInflater() {
		return mInflater;
	}

	/**
	 * Shows the rows of the new cursor; the previous one is not closed (its loader owns it).
	 */
	public void swapCursor(Cursor cursor) {
		mCursor = cursor;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (mCursor == null || mCursor.isClosed()) ? 0 : mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		if (mCursor == null || !mCursor.moveToPosition(position)) {
			return null;
		}
		int marked = mCursor.getColumnIndex(CollectionsContract.Columns.MARKED);
		return new CollectionModel(
				mCursor.getLong(mCursor.getColumnIndexOrThrow(CollectionsContract.Columns._ID)),
				mCursor.getString(mCursor.getColumnIndexOrThrow(CollectionsContract.Columns.TITLE)),
				true,
				marked >= 0 && mCursor.getInt(marked) > 0);
	}

	@Override
	public long getItemId(int position) {
		Object item = getItem(position);
		return item == null ? -1 : ((CollectionModel) item).id;
	}
}
