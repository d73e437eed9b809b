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
	public int getLayoutId() {
		// There is no settings layout, and createSettingsView adds nothing.
		return 0;
	}

	@Override
	public void createSettingsView(LayoutInflater inflater, ViewGroup parent) {
	}

	@Override
	public void onDayNightModeChanged(DayNightMode dayNightMode) {
		controller.reader.getReadingView().setDayNightMode(dayNightMode);
	}

	@Override
	public int getTextSize() {
		return 0;
	}

	@Override
	public void setTextSize(int i) {
	}

	@Override
	public void onTextSizeChanged(int i) {
	}

	@Override
	public int getMargin() {
		return PdfPreferences.getFontSize();
	}

	/**
	 * The margin value is used as a zoom percent and stored as the font size: 150 gives a scale of
	 * 1.5.
	 */
	@Override
	public void setMargin(int zoom) {
		PdfPreferences.setFontSize(zoom);

		PdfReaderView readingView = controller.reader.getReadingView();
		float rescale = zoom / 100f;

		readingView.zoomToCenter(rescale);
	}
}
