package com.evderio.ebookreader.readers.pdf.listeners;

import com.evderio.ebookreader.readers.listeners.BaseReaderSearchListener;
import com.evderio.ebookreader.readers.pdf.PdfFragment;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;

public class PdfSearchListener extends BaseReaderSearchListener<PdfFragment> {
	private String searchQuery;
	private Decoder decoder;

	/**
	 * Called when the user presses on a search button on the search bar
	 *
	 * @param query Text to search for
	 */
	@Override
	public void onSearch(String query) {
		searchQuery = query;
		// The decoder is kept so onSearchClosed switches search off on the same decoder that
		// received the pattern.
		decoder = controller.reader.getDecoder();
		decoder.setSearchPattern(searchQuery);

		onSearchNext();
	}

	@Override
	public void onSearchClosed() {
		searchQuery = null;

		if (decoder != null) {
			decoder.setSearchEnabled(false);
		}

		PdfReaderView readingView = controller.reader.getReadingView();

		if (readingView != null) {
			readingView.requestLayout();
			readingView.clearSearch();
		}

		decoder = null;
	}

	@Override
	public void onSearchNext() {
		// This passes 1, and onSearchPrevious passes -1; both reuse the last query, which is null
		// after onSearchClosed.
		controller.reader.startSearch(1, searchQuery);
	}

	@Override
	public void onSearchPrevious() {
		controller.reader.startSearch(-1, searchQuery);
	}
}
