/*
 * Declares the paging behaviour an EPUB page view hands off to: setting up scrolling, supplying
 * scripts, turning scroll coordinates into page numbers, moving to a percent position in a spine
 * item, and laying out and measuring an EpubHtmlPageView. getType reports which of the two
 * horizontal modes an implementation uses.
 */
package biz.valnonix.epubview;

import biz.valnonix.epub3reader.v2.views.EpubHtmlPageView;

public interface EpubBookBehaivor {
	/**
	 * HORIZONTAL_PREPAGINATED and HORIZONTAL_REFLOWABLE are the codes getType can return;
	 * NO_NEW_PAGE_NUMBER is a negative marker kept apart from them.
	 */
	public final static int HORIZONTAL_PREPAGINATED = 0;
	public final static int HORIZONTAL_REFLOWABLE = 1;
	public final static int NO_NEW_PAGE_NUMBER = -1;

	public void setUpScroller();

	public String getScripts();

	public int getNewPageNumber(int x, int y);

	public boolean canScrollPage(int x, int y);

	public void scrollTo(int x, int y);

	public void moveToPercentPositionInSpine(int percent);

	public int getType();

	public void layoutViews(int l, int t, int r, int b);

	public void measure(EpubHtmlPageView webView, int widthMeasureSpec,
			int heightMeasureSpec);
	
	public int getScreenPageNumberInHtmlPage(int screenWidth, int screenHeight, int htmlWidth, int htmlHeight);
	
	public boolean isJustStartScrolling();
}
