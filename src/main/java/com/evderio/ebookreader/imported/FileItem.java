/*
 * A list entry for one file or directory, holding its path, icon, directory flag and import state
 * on top of the title kept by FileItemBase. Its natural order puts directories before files, then
 * sorts by title ignoring case.
 */
package com.evderio.ebookreader.imported;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public class FileItem extends FileItemBase implements Comparable<FileItem>
{
	public String fullpath;
	public int icon;
	public boolean isDirectory; 
	public FileAdapter.FileState state;

	public FileItem(String aName, String aPath, int aIcon, boolean aIsDir, FileAdapter.FileState aState) {
		super(aName);
		fullpath = aPath;
		icon = aIcon;
		isDirectory = aIsDir;
		state = aState;
	}
	
	/**
	 * Defaults to no path, icon 0, not a directory and NOT_IMPORTED.
	 */
	public FileItem(String aName) {
		this(aName, null, 0, false, FileAdapter.FileState.NOT_IMPORTED);
	}
	
	@Override
	public int getType() {
		return FileItemBase.Types.FILE_ITEM.ordinal();
	}
	
	@Override
	public int compareTo(FileItem another) {
		// XOR is true only when exactly one side is a directory. For example, a directory compared
		// with a file returns -1, so directories sort first.
		if(isDirectory ^ another.isDirectory) {
			return isDirectory ? -1 : 1;
		}
		else {
			return title.toLowerCase(Locale.getDefault()).compareTo(another.title.toLowerCase(Locale.getDefault()));
		}
	}
    
	public static class ViewHolder extends FileItemBase.ViewHolder
	{
		public TextView title;
		public ImageView checkmark;
		public ProgressBar progress;

		public ViewHolder(int aType) {
			super(aType);
		}
	}
}
