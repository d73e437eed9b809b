/*
 * Maps URLs to files in one cache directory, creating the directory when it is missing and naming
 * each file by the decimal hash code of the URL.
 */
package com.evderio.ebookreader.lazybitmap;

import java.io.File;
import java.io.IOException;

public class FileCache {

	private File mCacheDir;

	public FileCache(final String cacheDir) {
		mCacheDir = new File(cacheDir);
		if (!mCacheDir.exists())
			if (!mCacheDir.mkdirs())
			    ;
	}

	/**
	 * An existing local path is returned as is; otherwise the URL's cache file is returned.
	 */
	public File getFile(final String url) {
		File f = new File(url);
		if (!f.exists()) {
			f = getCacheFile(url);
		}
		return f;
	}
	
	public File getCacheDir() {
		return mCacheDir;
	}

	/**
	 * The file in the cache directory for the URL, even when the URL is an existing path.
	 */
	public File getCacheFile(final String url) {
		// hashCode can be negative, giving names like "-1234", and URLs with equal hashes share
		// one file.
		final String filename = String.valueOf(url.hashCode());
		return new File(mCacheDir, filename);
	}

	/**
	 * Does nothing unless eraseCache is true. It deletes top-level entries on a new thread and
	 * returns before deletion finishes; each failed delete prints a stack trace.
	 */
	void clear(final boolean eraseCache) {
		if (eraseCache) {
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					final File[] files = mCacheDir.listFiles();
					if (files == null)
						return;
					for (final File f : files) {
						if (!f.delete())
							new IOException("Can't delete:" + mCacheDir.getAbsolutePath()).printStackTrace();
					}
				}
			};
			new Thread(runnable).start();
		}
	}
	
}
