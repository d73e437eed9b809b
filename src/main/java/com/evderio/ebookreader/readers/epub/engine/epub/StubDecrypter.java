package com.evderio.ebookreader.readers.epub.engine.epub;

import com.evderio.ebookreader.readers.Decrypter;

import java.io.InputStream;

/**
 * Decrypter that returns the stream unchanged.
 */
public class StubDecrypter implements Decrypter {

	/**
	 * Returns the same stream without reading it, so bytes are extracted unchanged.
	 */
	@Override
	public InputStream decrypt(final InputStream in) {
		return in;
	}
}
