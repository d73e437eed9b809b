/*
 * A section heading in the file list: it carries only a title and reports the FILE_ITEM_HEADER
 * ordinal, so its holder needs just one TextView.
 */
package com.evderio.ebookreader.imported;

import android.widget.TextView;

public class FileItemHeader extends FileItemBase
{	
	public FileItemHeader(String aTitle)
	{
		super(aTitle);
	}
	
	@Override
	public int getType() {
		return FileItemBase.Types.FILE_ITEM_HEADER.ordinal();
	}
	
	public static class ViewHolder extends FileItemBase.ViewHolder
	{
		public TextView title;
		
		public ViewHolder(int aType) {
			super(aType);
		}
	}
}
