/*
 * Base for list entries: a title plus a view kind reported as a Types ordinal, which the
 * ViewHolder also stores.
 */
package com.evderio.ebookreader.imported;

public abstract class FileItemBase
{
	public enum Types {
		FILE_ITEM,
		FILE_ITEM_HEADER
	}
	
	public String title;
	
	public FileItemBase(String aTitle)
	{
		title = aTitle;
	}
	
	public abstract int getType();
	
	public static class ViewHolder
	{
		public int _type;

		public ViewHolder(int aType) {
			_type = aType;
		}
	}
}
