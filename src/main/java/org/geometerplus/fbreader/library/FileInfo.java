/*
 * Tree node for a named file; id defaults to -1 when not given, and fileSize stays -1 until set.
 */
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.core.tree.ZLTree;

public final class FileInfo extends ZLTree<FileInfo> {
	public final String Name;
	public long id;
	public long fileSize=-1;

	FileInfo(String name, FileInfo parent, long id) {
		super(parent);
		Name = name;
		this.id = id;
	}

	FileInfo(String name, FileInfo parent) {
		super(parent);
		Name = name;
		this.id = -1;
	}
}
