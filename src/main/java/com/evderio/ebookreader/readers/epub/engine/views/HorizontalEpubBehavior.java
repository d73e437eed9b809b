/*
 * Base horizontal behaviour for an EpubView2. Scrolling goes straight to the view's raw scroll,
 * and each page is measured at its requested size times the view's scale factor. Spine scrolling,
 * resume and release do nothing, the spine index is 0 and no JavaScript interface is offered.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import android.content.Context;
import android.view.View;

import com.evderio.ebookreader.readers.epub.engine.BaseJSInterface;
import com.evderio.ebookreader.readers.epub.engine.EpubBookBehavior;

import java8.util.Optional;

public abstract class HorizontalEpubBehavior implements EpubBookBehavior {
	private EpubView2 view;

	public HorizontalEpubBehavior(EpubView2 view) {
		this.view = view;
	}

	@Override
	public void scrollTo(int x, int y) {
		getView().scrollToRaw(x, y);
	}

	@Override
	public void bindPageView(EpubPageView pageView, int widthMS, int heightMS) {
		float scale = getView().getScaleFactor();

		// Example: scale 1.5 and a 400 px spec measure the page at exactly 600 px; fractions are
		// truncated.
		int width = (int) (View.MeasureSpec.getSize(widthMS) * scale);
		int height = (int) (View.MeasureSpec.getSize(heightMS) * scale);

		int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

		pageView.measure(widthSpec, heightSpec);
	}

	@Override
	public void scrollToSpinePercent(int percent) {

	}

	@Override
	public void onResume() {

	}

	@Override
	public int getSpineIndex() {
		return 0;
	}

	@Override
	public Optional<BaseJSInterface> getJsInterface(GenericEpub3WebView view) {
		return Optional.empty();
	}

	@Override
	public void release() {
		// Nothing to release
	}

	protected Context getViewContext() {
		return view.getContext();
	}

	protected EpubView2 getView() {
		return view;
	}
}
