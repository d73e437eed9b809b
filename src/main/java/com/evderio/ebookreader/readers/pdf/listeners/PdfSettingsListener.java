/*
 * Connects the reader's settings panel to the PDF view. Only day/night mode and font size take
 * effect: the font size is stored in PdfPreferences and applied as a zoom. Line spacing and
 * padding always report zero, and their setters do nothing.
 */
package com.evderio.ebookreader.readers.pdf.listeners;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.listeners.BaseReaderSettingsPluginListener;
import com.evderio.ebookreader.readers.pdf.PdfFragment;
import com.evderio.ebookreader.readers.pdf.PdfPreferences;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;

public class PdfSettingsListener extends BaseReaderSettingsPluginListener<PdfFragment> {
	@Override
	public int getPadding() {
		// There is no padding setting, and createSettingsView adds nothing.
		return 0;
	}

	@Override
	public void createSettingsView(LayoutInflater inflater, ViewGroup parent) {
	}

	@Override
	public void onDayNightModeChanged(DayNightMode dayNightMode) {
		// This needs the reading view to exist, since the result is dereferenced without a null
		// check.
		controller.reader.getReadingView().setDayNightMode(dayNightMode);
	}

	@Override
	public int getLineSpacing() {
		return 0;
	}

	@Override
	public void setLineSpacing(int lineSpacing) {
	}

	@Override
	public void setPadding(int padding) {
	}

	@Override
	public int getFontSize() {
		return PdfPreferences.getFontSize();
	}

	/**
	 * The font size is used as a zoom percent: 150 gives a scale of 1.5.
	 */
	@Override
	public void setFontSize(int zoom) {
		PdfPreferences.setFontSize(zoom);

		PdfReaderView readingView = controller.reader.getReadingView();
		// Dividing by 100f keeps the fraction, whereas integer division would turn 150 into 1.
		float rescale = zoom / 100f;

		readingView.zoomToCenter(rescale);
	}
}
