/*
 * Turns a list of file entries into list rows of two kinds: file rows and section headers.
 * getItemViewType asks each entry for its type ordinal, and getView picks the matching layout from
 * that. A recycled row is reused only when its holder carries the same type. File rows show a
 * title with an icon, and their import state decides whether the title is enabled and whether a
 * progress bar or a checkmark shows.
 */
package com.evderio.ebookreader.imported;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evderio.ebookreader.R;

import java.util.List;

class FileAdapter extends BaseAdapter
{
	/**
	 * Row display by state: IN_PROGRESS shows the progress bar, CHECKED shows the checkmark,
	 * IMPORTED greys the title, and any other state shows neither.
	 */
	public static enum FileState { NOT_IMPORTED, IMPORTED, IN_PROGRESS, CHECKED, UNAVAILABLE }

	private LayoutInflater	mInflater;
	private Context			mContext;
	/**
	 * The caller's list is kept by reference, so the owner must call notifyDataSetChanged after
	 * changing it.
	 */
	private List<? extends FileItemBase> mItems;

	public FileAdapter(Context context, List<? extends FileItemBase> items)
	{
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mItems = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			FileItemBase.ViewHolder holder = (FileItemBase.ViewHolder)convertView.getTag();
			// A recycled row of the other kind is dropped so a fresh one is inflated; otherwise
			// the holder casts below would fail.
			if (holder._type != getItemViewType(position))
				convertView = null;
		}

		// The item's getType must be a valid ordinal of FileItemBase.Types, since it indexes
		// values() directly.
		switch (FileItemBase.Types.values()[getItemViewType(position)])
		{
		case FILE_ITEM:
			{
				FileItem item = (FileItem)getItem(position);
				FileItem.ViewHolder holder;
				if (convertView == null)
				{
					convertView = mInflater.inflate(R.layout.item_filepicker, parent, false);
					holder = new FileItem.ViewHolder(FileItemBase.Types.FILE_ITEM.ordinal());
					holder.title     = convertView.findViewById(R.id.text);
					holder.progress  = convertView.findViewById(R.id.progress);
					holder.checkmark = convertView.findViewById(R.id.checkmark);
					convertView.setTag(holder);
				}
				else
				{
					holder = (FileItem.ViewHolder)convertView.getTag();
				}
	
				holder.title.setText(item.title);
				int image = 0;
				// A negative icon means no drawable, and 0 tells
				// setCompoundDrawablesWithIntrinsicBounds to draw none.
				if (item.icon >= 0)
					image = item.icon;
				// Converts 5dp to pixels, rounded to nearest; e.g. density 1.5 gives 7.5 + 0.5 = 8
				// pixels.
				int padding = (int)(5*mContext.getResources().getDisplayMetrics().density + 0.5f);
				holder.title.setCompoundDrawablesWithIntrinsicBounds(image, 0, 0, 0);
				holder.title.setCompoundDrawablePadding(padding);
				holder.title.setEnabled(item.state != FileState.IMPORTED);
	
				// Every branch sets both views, because a recycled row keeps the visibility of
				// whatever row it showed before.
				if (item.state == FileState.IN_PROGRESS)
				{
					holder.progress.setVisibility(View.VISIBLE);
					holder.checkmark.setVisibility(View.INVISIBLE);
				}
				else if (item.state == FileState.CHECKED)
				{
					holder.progress.setVisibility(View.INVISIBLE);
					holder.checkmark.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.progress.setVisibility(View.INVISIBLE);
					holder.checkmark.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case FILE_ITEM_HEADER:
			{
				FileItemHeader item = (FileItemHeader)getItem(position);
				FileItemHeader.ViewHolder holder;
				if (convertView == null)
				{
					convertView = mInflater.inflate(R.layout.item_filepicker_header, parent, false);
					holder = new FileItemHeader.ViewHolder(FileItemBase.Types.FILE_ITEM_HEADER.ordinal());
					holder.title = convertView.findViewById(R.id.text);
					convertView.setTag(holder);
				}
				else
				{
					holder = (FileItemHeader.ViewHolder)convertView.getTag();
				}
	
				holder.title.setText(item.title);
			}
			break;
		default:
			throw new IllegalStateException("Wrong item type for this adapter.");
		}
		return convertView;
	}

	@Override
	public int     getCount() { return mItems.size(); }
	@Override
	public Object  getItem(int position) { return mItems.get(position); }
	@Override
	public long    getItemId(int position) { return position; }
	@Override
	public int     getViewTypeCount() { return FileItemBase.Types.values().length; }
	@Override
	public int     getItemViewType(int position)
	{
		FileItemBase item = (FileItemBase)getItem(position);
		return item.getType();
	}
}
