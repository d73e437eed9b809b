/*
 * Searches a book for a pattern one spine page at a time and collects hits in a shared buffer.
 * startSearch escapes the pattern and builds a javascript: URL that calls window.core.search, and
 * loadPage loads the spine item at mCurrentHtmlPageIndex; when that page finishes loading,
 * PageInfoReader runs the URL. Page scripts report results through JavaInterface: addText opens an
 * item, addSpineWidth and addRect fill it, append moves it into mBuffer, and finish advances the
 * index. finish then either hands the buffer to the listener or loads the next page, and both
 * actions are posted to mHandler.
 */
package biz.valnonix.epubview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.epub.model.EpubBookHtmlPageInfo;
import biz.valnonix.epub3reader.epub.model.SearchResultItem;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.epub3reader.v2.views.AbstractEpub3WebView;
import biz.valnonix.epubview.utils.ScriptGenerator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressLint("SetJavaScriptEnabled")
public class SearchWebView extends AbstractEpub3WebView {

	public interface OnBookSearchListener {
		void onStart();

		void onFinish(List<SearchResultItem> list);
	}

	/**
	 * These two values are passed as the second and third arguments of window.core.search.
	 */
	protected final static int MAX_OCCURRENCES_PER_PAGE = 500;
	protected final static int CHARS_TO_SURROUND = 60;
	protected static String JAVA_SCRIPT = "javascript:";
	/**
	 * Once mBuffer holds this many items after a page, finish reports instead of loading the next
	 * page, so a page with many hits can push the list past this size.
	 */
	protected final static int MAX_LIST_SIZE_PER_SEARCH = 50;

	private int mCurrentHtmlPageIndex;
	private EpubBook mEpubBook;
	private OnBookSearchListener mOnBookSearchListener;
	/**
	 * Created on the constructing thread; finish posts to it because JavaScript interface calls
	 * arrive on a different thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Reused across search rounds; the listener must copy the list, because it is cleared after
	 * onFinish returns.
	 */
	private ArrayList<SearchResultItem> mBuffer;
	private String mFormatScripts;
	private String mPattern;

	public SearchWebView(Context context) {
		super(context);
		final WebSettings ws = getSettings();
		ws.setUseWideViewPort(false);
		ws.setLoadWithOverviewMode(false);
		ws.setJavaScriptEnabled(true);
		setWebViewClient(new PageInfoReader());
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
		addJavascriptInterface(new JavaInterface(), "JSInterface");
		mBuffer = new ArrayList<SearchResultItem>();
	}

	public SearchWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final WebSettings ws = getSettings();
		ws.setUseWideViewPort(false);
		ws.setLoadWithOverviewMode(false);
		ws.setJavaScriptEnabled(true);
		setWebViewClient(new PageInfoReader());
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
		addJavascriptInterface(new JavaInterface(), "JSInterface");
		mBuffer = new ArrayList<SearchResultItem>();
	}

	public SearchWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final WebSettings ws = getSettings();
		ws.setUseWideViewPort(false);
		ws.setLoadWithOverviewMode(false);
		ws.setJavaScriptEnabled(true);
		setWebViewClient(new PageInfoReader());
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
		addJavascriptInterface(new JavaInterface(), "JSInterface");
		mBuffer = new ArrayList<SearchResultItem>();
	}

	@Override
	public boolean isPrepaginated() {
		return false;
	}

	@Override
	public void setUpMeasuredSize(int availableWidth, int availableHeight) {
		throw new UnsupportedOperationException(
				"Don't use setUpMeasuredSize", null);
	}

	public void setOnBookSearchListener(
			OnBookSearchListener onBookSearchListener) {
		mOnBookSearchListener = onBookSearchListener;
	}

	@Override
	protected String onPageSourceLoaded(String pageSource) {
		String result = super.onPageSourceLoaded(pageSource);
		ScriptGenerator.ScriptBundleBuilder builder = new ScriptGenerator.ScriptBundleBuilder();
		return Scripts
				.generateStyleInjector()
				.generate(
						builder.putHtmlSource(result)
								.putParentWidth(getParentWidth())
								.putParentHeight(getParentHeight())
								.putWebviewType("search").build());
	}

	@Override
	public void load() {
		super.load();
		startPage();
	}

	@Override
	public String getDebugTag() {
		return "srch";
	}

	private final class PageInfoReader extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Resets the scroll and then runs the script built by startSearch, so mFormatScripts
			// must be set before any page loads.
			scrollTo(0, 0);
			loadUrl(mFormatScripts);
		}
	}

	private class JavaInterface {
		/**
		 * The item being built; addSpineWidth and addRect dereference it, so addText must run
		 * first for each hit.
		 */
		private SearchResultItem mSearchResultItem;
		private List<String> mLogList = new ArrayList<String>();

		@JavascriptInterface
		public void message(String message) {
			ELog.v(2301, "[srch] js message: %s", new Object[] { message });
		}

		@JavascriptInterface
		public void logAdd(String str) {
			// Each entry gets a trailing tab, and logGet returns the list's toString form in
			// square brackets.
			mLogList.add(str + "\t");
		}

		@JavascriptInterface
		public void logClear() {
			mLogList.clear();
		}

		@JavascriptInterface
		public String logGet() {
			return mLogList.toString();
		}

		// js function java support
		@JavascriptInterface
		public void addText(String text) {
			// Starts a new hit tagged with the current spine index; an earlier item that was not
			// yet appended is discarded.
			mSearchResultItem = new SearchResultItem();
			mSearchResultItem.text = text;
			mSearchResultItem.paragraphIndex = mCurrentHtmlPageIndex;
		}

		@JavascriptInterface
		public void addSpineWidth(String str) {
			ELog.v(180220141, "addSpinWidth (%s) index:%d",
					new Object[] { str, mSearchResultItem.paragraphIndex });
			// The value is truncated toward zero: 812.7 becomes 812.
			mSearchResultItem.spineWidth = (int) Double.parseDouble(str);
		}

		@JavascriptInterface
		public void addRect(String leftString, String topString,
				String rightString, String bottomString) {
			double left = Double.parseDouble(leftString);
			double top = Double.parseDouble(topString);
			double right = Double.parseDouble(rightString);
			double bottom = Double.parseDouble(bottomString);
			if (mSearchResultItem.rects == null) {
				mSearchResultItem.rects = new ArrayList<Rect>();
			}
			// Coordinates are truncated the same way before the Rect is formed.
			Rect rect = new Rect((int) left, (int) top, (int) right,
					(int) bottom);
			mSearchResultItem.rects.add(rect);
		}

		@JavascriptInterface
		public void append() {
			// Repeated calls without a new addText add nothing.
			if (mSearchResultItem != null) {
				mBuffer.add(mSearchResultItem);
				mSearchResultItem = null;
			}
		}

		@JavascriptInterface
		public void finish() {
			// The returned old index is unused; after the increment, the check sees the next
			// page's index.
			incrementCurrentIndex();
			// With 12 spine items, finishing item 11 makes the index 12 and reports even with few
			// hits; 50 buffered hits report early, and getCurrentIndex then gives the point to
			// resume from.
			if ((mBuffer.size() >= MAX_LIST_SIZE_PER_SEARCH || mCurrentHtmlPageIndex >= mEpubBook.epubBookHtmlPageInfos
					.size())) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						fireOnBookSearchListenerOnFinish(mBuffer);
					}
				});
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						loadPage();
					}
				});
			}
		}

		@JavascriptInterface
		public void getContentSize(String widthString, String heightString,
				String pixelRatio) {

		}
	}

	/**
	 * The index is past the end here only when startSearch was given an index at or beyond the
	 * item count; the listener then gets a fresh empty list.
	 */
	private void loadPage() {
		ELog.v(180220141, "loadPage %d", new Object[] { mCurrentHtmlPageIndex });
		if (mCurrentHtmlPageIndex < mEpubBook.epubBookHtmlPageInfos.size()) {
			EpubBookHtmlPageInfo htmlPageInfo = mEpubBook.epubBookHtmlPageInfos
					.get(mCurrentHtmlPageIndex);
			scrollTo(0, 0);
			setUrl(htmlPageInfo.url);
			load();
		} else {
			fireOnBookSearchListenerOnFinish(new ArrayList<SearchResultItem>());
		}
	}

	public void startSearch(EpubBook epubBook, String pattern, int paragraphIndex) {
		mEpubBook = epubBook;
		mCurrentHtmlPageIndex = paragraphIndex;
		// Escaping keeps quotes and backslashes from ending the single-quoted script argument.
		mPattern = StringEscapeUtils.escapeEcmaScript(pattern);
		// % becomes %25 because a javascript: URL is percent-decoded before it runs, so 50%
		// reaches the script as 50%.
		mFormatScripts = JAVA_SCRIPT
				+ Scripts.wrapInTryCatch(" window.core.search('" + mPattern.replace("%", "%25")
						+ "', " + MAX_OCCURRENCES_PER_PAGE + ", "
						+ CHARS_TO_SURROUND + "); ");

		// mBuffer is not reset here; it is emptied only after a listener's onFinish.
		loadPage();
	}

	private void fireOnBookSearchListenerOnFinish(
			List<SearchResultItem> searchResultItems) {
		// With no listener the list is left as it is, so mBuffer keeps growing across rounds.
		if (mOnBookSearchListener != null) {
			mOnBookSearchListener.onFinish(searchResultItems);
			searchResultItems.clear();
		}
	}

	public int getCurrentIndex() {
		return mCurrentHtmlPageIndex;
	}

	/**
	 * Post-increment: returns the index as it was before advancing.
	 */
	public int incrementCurrentIndex() {
		return mCurrentHtmlPageIndex++;
	}

	public void resetCurrentIndex() {
		mCurrentHtmlPageIndex = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Records the spec sizes after measuring, for the style injector in onPageSourceLoaded.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setParentWidth(MeasureSpec.getSize(widthMeasureSpec));
		setParentHeight(MeasureSpec.getSize(heightMeasureSpec));
	}

}
