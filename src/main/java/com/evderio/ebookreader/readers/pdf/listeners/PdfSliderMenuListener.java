/*
 * Supplies the slider menu with reading progress, taken as the displayed page index and the
 * adapter's page count. It handles no menu actions.
 */
package com.evderio.ebookreader.readers.pdf.listeners;

import com.evderio.ebookreader.readers.listeners.BaseReaderSliderMenuListener;
import com.evderio.ebookreader.readers.listeners.ReaderSliderMenuListener;
import com.evderio.ebookreader.readers.pdf.PdfFragment;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;

public class PdfSliderMenuListener extends BaseReaderSliderMenuListener<PdfFragment> {
	@Override
	public boolean onMenuItemSelected(ReaderSliderMenuListener.Action action) {
		// Returning false leaves every action unhandled here.
		return false;
	}

	@Override
	public ReaderSliderMenuListener.ProgressData getProgress() {
		PdfReaderView readingView = controller.reader.getReadingView();

		// Both values come from the current reading view, which is dereferenced without a null
		// check.
		return new ReaderSliderMenuListener.ProgressData(readingView.getDisplayedViewIndex(), readingView.getAdapter().getCount());
	}
}
