/*
 * Adapter that supplies one PdfPageView per PDF page, with every view sharing a single Decoder
 * created for the file path. The page count stays zero until the decoder holds a document. A
 * recycled view is pointed at the new position, resized to the parent and given the current
 * day/night mode, so a mode change reaches only views bound afterwards.
 */
package com.evderio.ebookreader.readers.pdf.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.pdf.PdfFragment;
import com.evderio.ebookreader.readers.pdf.codec.PdfDocument;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.views.PdfPageView;

public class PdfPageAdapter extends BaseAdapter {

	private final Decoder decoder;
	private final Context context;
	private DayNightMode dayNightMode;

	public PdfPageAdapter(Context context,
						  PdfFragment.DocumentAnnotationListener annotationListener,
						  String filePath,
						  Decoder.DecoderListener<PdfDocument> listener,
						  DayNightMode dayNightMode) {
		this.context = context;
		// new Handler() binds to the Looper of the thread that constructs the adapter. The decoder
		// reports the opened document through the given listener.
		decoder = Decoder.getDocumentDecoder(new Handler(),
				filePath,
				context,
				annotationListener,
				listener);
		this.dayNightMode = dayNightMode;
	}

	@Override
	public int getCount() {
		// Returns zero while the document has not been loaded, so the list shows no pages until
		// the decoder has a document.
		return decoder != null && decoder.getDocument() != null ? decoder.getDocument().getPageCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * A non-null convertView is cast to PdfPageView, so it must be a view that this adapter
	 * produced.
	 */
	@Override
	public PdfPageView getView(int position, View convertView, ViewGroup parent) {
		PdfPageView pageView;
		if (convertView == null) {
			pageView = new PdfPageView(context,
					new Point(parent.getWidth(), parent.getHeight()),
					decoder,
					position, dayNightMode);
		} else {
			pageView = (PdfPageView) convertView;
			pageView.setPage(position);
			pageView.setViewSize(parent.getWidth(), parent.getHeight());
			pageView.setDayNightMode(dayNightMode);
		}
		return pageView;
	}

	/**
	 * Closes the document held by the shared decoder that all page views use.
	 */
	public void close() {
		decoder.closeDocument();
	}

	public void setDayNightMode(DayNightMode mode) {
		dayNightMode = mode;
	}

	public Decoder getDecoder() {
		return decoder;
	}

}
