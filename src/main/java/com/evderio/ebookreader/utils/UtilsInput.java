/*
 * Reads a raw resource fully into a String and closes the stream; an IOException is logged as a
 * warning and yields null.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class UtilsInput {

	private static final SLog logger = new SLog("input", SLogBase.rootLog);

	public static String readRawResource(Context context, int resourceId) {
		String ret = null;
		try {
			try (InputStream inputStream = context.getResources().openRawResource(resourceId)) {
				// This IOUtils overload decodes with the platform default charset.
				ret = IOUtils.toString(inputStream);
			}
		} catch (IOException e) {
			logger.warnThrowableMessage(e, "Cannot load script from resources");
		}
		return ret;
	}

    private UtilsInput() {

	}
}
