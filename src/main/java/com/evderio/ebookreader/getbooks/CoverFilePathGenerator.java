/*
 * Builds the cover image file for an item id inside the covers directory.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.File;

public class CoverFilePathGenerator {
	private Context context;

	public CoverFilePathGenerator(Context context) {
		this.context = context;
	}

	public String getExtension() {
		return "png";
	}

	/**
	 * The id is first converted with toFileName and then given the png extension, so id X maps to
	 * coversDir/<converted X>.png.
	 */
	public File getCoverFile(String itemId) {
		itemId = UtilsString.toFileName(itemId);
		return new File(EbookReaderPaths.getCoversDir(context), itemId + "." + getExtension());
	}
}
