/*
 * Supplies one EpubPageView per spine position of the set EpubBook to a pager-style host, and
 * takes the page count from the book's pagination. A new page view gets a SpineEpub3WebView sized
 * to the parent and, when the behavior offers one, a JavaScript interface. A reused view only gets
 * its spine index changed. setContext, setBook and setBehavior must all be called before getView
 * builds a new view. Observers are kept in a private DataSetObservable and are told only about
 * invalidation.
 */
package com.evderio.ebookreader.readers.epub.engine.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.ViewGroup;

import com.evderio.ebookreader.readers.epub.engine.BaseJSInterface;
import com.evderio.ebookreader.readers.epub.engine.EpubBookBehavior;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.views.EpubPageView;
import com.evderio.ebookreader.readers.epub.engine.views.SpineEpub3WebView;
import com.evderio.ebookreader.readers.epub.utils.UtilsEpub;
import com.evderio.ebookreader.readers.plugins.ReaderAdapter;

public class EpubAdapter3 extends ReaderAdapter<EpubPageView> {

	private Context context;
	private EpubBook book;

	private EpubBookBehavior behavior;

	private final DataSetObservable observable = new DataSetObservable();

	@Override
	public EpubPageView getView(
		int position,
		EpubPageView convertView,
		ViewGroup parent
	) {
		EpubPageView view = convertView;
		// Only a fresh view is configured; a recycled convertView keeps its web view, its injected
		// interface and the parent size measured when it was built.
		if (view == null) {
			view = new EpubPageView(context);
			// book.prepaginated holds the fixed-layout flag set by EpubBookUnpacker.
			view.setPrepaginated(book.prepaginated);
			final SpineEpub3WebView epubView = new SpineEpub3WebView(context);
			// getJsInterface returns an Optional, so no script interface is injected when it is
			// empty.
			behavior.getJsInterface(epubView).ifPresent(bjsi -> injectJs(epubView, bjsi));
			epubView.setParentWidth(UtilsEpub.getViewWidthOrDisplay(context, parent));
			epubView.setParentHeight(parent.getHeight());
			view.setEpub3WebView(epubView);
		}
		view.setSpineIndex(position);
		return view;
	}

	private static void injectJs(SpineEpub3WebView epubView, BaseJSInterface bjsi) {
		BaseJSInterface.inject(epubView, bjsi);
	}

	public EpubBook getBook() {
		return book;
	}

	@Override
	public String getItem(int position) {
		return null;
	}

	public void setBehavior(EpubBookBehavior behavior) {
		this.behavior = behavior;
	}

	@Override
	public int getCount() {
		// The count equals the number of spine items that EpubBookUnpacker stored as pages, and is
		// 0 while no book is set, matching isEmpty.
		return book != null
			? book.pagination.getPageInfoCount()
			: 0;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	public void setBook(final EpubBook book) {
		this.book = book;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	/**
	 * Tells the observers that the book changed, so the reading view picks its behaviour again.
	 */
	public void notifyDataSetInvalidated() {
		observable.notifyInvalidated();
	}

	@Override
	public boolean isEmpty() {
		return book == null;
	}
}
