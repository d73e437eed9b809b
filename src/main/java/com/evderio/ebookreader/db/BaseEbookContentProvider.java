package com.evderio.ebookreader.db;

import com.evderio.ebookreader.utils.cpao.BaseContentProvider;

/**
 * Base content provider for the application with its own authority.
 */
public abstract class BaseEbookContentProvider extends BaseContentProvider {

	@Override
	public String getAuthority() {
		return "com.evderio.ebookreader.provider";
	}
}
