/*
 * Flattens a MuPDF outline tree into a pre-order list of contents items, each holding its title,
 * page target and nesting depth.
 */
package com.evderio.ebookreader.readers.pdf.misc;

import com.artifex.mupdf.fitz.Outline;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.pdf.models.PdfContentsTarget;

import java.util.ArrayList;
import java.util.List;

public class OutlineParser {
	private void addOutlineItems(List<ContentsItem> contentsItems, Outline[] outlines, int level) {
		for (int i = 0; i < outlines.length; i++) {
			Outline outline = outlines[i];
			String title = outline.title;
			int page = outline.page;
			Outline[] children = outline.down;

			contentsItems.add(new ContentsItem(title, new PdfContentsTarget(page), level));

			// Each parent is added before its children, so a chapter at level 0 is followed by its
			// sections at level 1, then by the next chapter.
			if (children != null && children.length != 0) {
				addOutlineItems(contentsItems, children, level + 1);
			}
		}
	}

	public List<ContentsItem> parseOutlines(Outline[] outlines) {
		List<ContentsItem> contentsItems = new ArrayList<>();
		addOutlineItems(contentsItems, outlines, 0);

		return contentsItems;
	}
}
