package com.evderio.ebookreader.contentprovider;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Регистрирует в ContentProvider все ContentProviderAccessObject и ищет их по URI
 */
public class AccessObjectsManager
{
	/** Authority of {@link ContentProvider} */
	private String mAuthority;

	/** For search {@link ContentProviderAccessObject} by URI */
	private UriMatcher mUriMatcher;

	/** For search {@link ContentProviderAccessObject} by UriMatcher */
	private List<BaseContentProviderAccessObject> mAccessObjects;

	/**
	 * Init all collections
	 * 
	 * @param authority
	 *            Authority of ContentProvider
	 */
	public AccessObjectsManager(String authority)
	{
		this.mAuthority = authority;
		// URIs that were never registered match as NO_MATCH (-1).
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mAccessObjects = new ArrayList<BaseContentProviderAccessObject>();
	}

	/**
	 * Add AccessObject to collection
	 * 
	 * @param accessObject
	 *            Concrete entities access object
	 */
	public void register(BaseContentProviderAccessObject accessObject)
	{
		// The list index becomes the matcher code, so entries are only ever appended. Removing or
		// reordering an entry would map codes to the wrong object.
		mAccessObjects.add(accessObject);
		// 1 code == 1 object
		mUriMatcher.addURI(mAuthority, accessObject.getPath(), mAccessObjects.size() - 1);
	}

	/**
	 * @param uri
	 *            Orignal URI
	 * @return Access object for current URI (selected by UriMatcher)
	 * @throws IllegalArgumentException
	 *             If URI is not correct
	 */
	public BaseContentProviderAccessObject resolve(Uri uri)
	{
		// Resolve AccessObject
		try
		{
			// An unmatched URI yields NO_MATCH (-1), and get(-1) throws IndexOutOfBoundsException,
			// which is turned below into IllegalArgumentException.
			int idx = mUriMatcher.match(uri);
			return mAccessObjects.get(idx);
		}
		catch(IndexOutOfBoundsException e)
		{
			// If the provided URI could not be matched to a valid row id.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	/**
	 * Force set context to all access objects, that is need always
	 * 
	 * @param context
	 *            Application context
	 */
	public void setContext(Context context)
	{
		// Only objects registered before this call receive the context.
		for(BaseContentProviderAccessObject accessObject : mAccessObjects)
		{
			accessObject.setContext(context);
		}
	}
}
