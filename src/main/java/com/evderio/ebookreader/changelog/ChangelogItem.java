/*
 * One release: its version name and code plus its change lines, starting empty.
 */
package com.evderio.ebookreader.changelog;

import java.util.ArrayList;
import java.util.List;

public class ChangelogItem
{
	public String versionName;
	public int    versionCode;
	
	public List<String> changes;

	public ChangelogItem()
	{
		this.changes = new ArrayList<>();
	}
}
