package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** Basic object, which allow send request to the ContentProvider */
public abstract class BaseContentProviderAccessObject implements ContentProviderAccessObject
{
	/** Reference to {@link ContentProvider} Context */
	private Context mContext;

	/** Database for ContentProvider */
	private SQLiteDatabase mDatabase;

	/** Path for URI, use do add into URI matcher */
	private String mUriPath;

	/** Mime type of received cursor */
	private String mMimeType;

	/**
	 * @param database
	 *            Database for Providers
	 * @param uriPath
	 *            Uri path of this URI
	 * @param mimeType
	 *            Mime type of cursor, that return by ContentProvider
	 */
	public BaseContentProviderAccessObject(SQLiteDatabase database, String uriPath, String mimeType)
	{
		this.mDatabase = database;
		this.mUriPath = uriPath;
		this.mMimeType = mimeType;
	}

	/*
	 * Getters / Setters
	 */

	@Override
	public Context getContext()
	{
		// Null until setContext is called.
		return mContext;
	}

	// Context, to be set when creating ContentProvider
	@Override
	public void setContext(Context context)
	{
		this.mContext = context;
	}

	protected SQLiteDatabase getDatabase()
	{
		return mDatabase;
	}

	/**
	 * Path, corresponding to this access object Path at URI
	 */
	@Override
	public String getPath()
	{
		return mUriPath;
	}

	/**
	 * Mime type of received cursor
	 */
	@Override
	public String getMimeType()
	{
		return mMimeType;
	}

	/*
	 * Realization
	 */

	protected static Uri getInsertUri(Uri uri, long insertId)
	{
		// SQLiteDatabase.insert returns -1 on failure, and null then signals that nothing was
		// added. For example, id 5 on .../books/settings_pdf gives .../books/settings_pdf/5.
		if(insertId > 0)
		{
			// Если элемент был добавлен
			return ContentUris.withAppendedId(uri, insertId);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Clients must register to receive notifications about content changes.<br>
	 * Notifies registered observers that rows were updated and attempts to sync changes to the network.
	 */
	@Override
	public void notifyChanges(ContentResolver contentResolver, Uri mainUri)
	{
		// A null observer excludes no one, so every observer of mainUri is notified, including the
		// caller's own.
		contentResolver.notifyChange(mainUri, null);
	}
}
