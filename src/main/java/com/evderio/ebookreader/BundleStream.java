/*
 * Holds an input stream together with a length supplied by the caller, and returns both unchanged
 * through its getters.
 */
package com.evderio.ebookreader;

import java.io.InputStream;

public class BundleStream {

	private InputStream mStream;
	private long mLength;

	public BundleStream(InputStream stream, long length) {
		mStream = stream;
		mLength = length;
	}

	public InputStream getStream() {
		return mStream;
	}

	public long getLength() {
		return mLength;
	}
}
