/*
 * Paginates a book off screen by loading its spine pages one at a time and counting how many
 * view-width pages each one produces. calculateBookInformation starts the chain. For a formatted
 * book every spine item counts as one page at once; otherwise InnerHandler calls startPagination,
 * which loads the spine item at mCurrentHtmlPageIndex. getContentSize, exposed to page scripts as
 * JSInterface, turns the reported content width into a page count, records the item's first and
 * last page numbers, adds the count to mPages and queues the next item. Past the last item,
 * fireOnBookCalculateFinish stores the totals in the book's pagePositionInfo and notifies the
 * broadcast and the listener.
 */
package biz.valnonix.epubview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.epub.model.EpubBookHtmlPageInfo;
import biz.valnonix.epub3reader.epub.model.EpubBookPagesPositionInfo;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.epub3reader.v2.views.AbstractEpub3WebView;
import biz.valnonix.epubview.utils.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
public class HiddenWebView extends AbstractEpub3WebView {

	/**
	 * Message code that makes InnerHandler run startPagination for the item at
	 * mCurrentHtmlPageIndex.
	 */
	private final static int MSG_WHAT_LOAD_PAGE = 1;
	/**
	 * Reflected static field android.webkit.BrowserFrame.sConfigCallback, or null when the class
	 * or field is absent on this platform; destroy clears it.
	 */
	private static Field sConfigCallback;

	private EpubBook mEpubBook;
	private int mCurrentHtmlPageIndex;
	private OnBookCalculatingListener mOnBookCalculatingListener;
	/**
	 * Page count per spine item, in spine order; it becomes the EpubBookPagesPositionInfo when
	 * calculation finishes.
	 */
	private ArrayList<Integer> mPages;
	private Handler mHandler;
	/**
	 * Set on detach; once true, getContentSize stops queueing the next spine item, so the chain
	 * ends without a finish call.
	 */
	private boolean mStopCalculatingBook;

	/**
	 * The context is cast to Activity for the link-opening client, so it must be an Activity or
	 * construction throws ClassCastException, while the view itself is built on the application
	 * context.
	 */
	public HiddenWebView(Context context) {
		super(context.getApplicationContext());
		// The lookup runs again for every constructed view and overwrites the shared static field
		// each time.
		try {
			Class<?> browserFrame = Class.forName("android.webkit.BrowserFrame");
			sConfigCallback = browserFrame.getDeclaredField("sConfigCallback");
			sConfigCallback.setAccessible(true);
		} catch (ClassNotFoundException | NoSuchFieldException e) {
			sConfigCallback = null;
		}
		mStopCalculatingBook = false;
		final WebSettings ws = getSettings();
		ws.setUseWideViewPort(false);
		ws.setLoadWithOverviewMode(false);
		ws.setJavaScriptEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
		// Exposes getContentSize and message to page scripts under the name JSInterface.
		addJavascriptInterface(new JSInterface(), "JSInterface");
		mHandler = new InnerHandler(this);
		setWebViewClient(new PageInfoReader((Activity) context));
	}

	public HiddenWebView(Context context, AttributeSet attrs) {
		super(context.getApplicationContext(), attrs);
		try {
			Class<?> browserFrame = Class.forName("android.webkit.BrowserFrame");
			sConfigCallback = browserFrame.getDeclaredField("sConfigCallback");
			sConfigCallback.setAccessible(true);
		} catch (ClassNotFoundException | NoSuchFieldException e) {
			sConfigCallback = null;
		}
		mStopCalculatingBook = false;
		final WebSettings ws = getSettings();
		ws.setUseWideViewPort(false);
		ws.setLoadWithOverviewMode(false);
		ws.setJavaScriptEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
		addJavascriptInterface(new JSInterface(), "JSInterface");
		mHandler = new InnerHandler(this);
		setWebViewClient(new PageInfoReader((Activity) context));
	}

	public HiddenWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context.getApplicationContext(), attrs, defStyle);
		try {
			Class<?> browserFrame = Class.forName("android.webkit.BrowserFrame");
			sConfigCallback = browserFrame.getDeclaredField("sConfigCallback");
			sConfigCallback.setAccessible(true);
		} catch (ClassNotFoundException | NoSuchFieldException e) {
			sConfigCallback = null;
		}
		mStopCalculatingBook = false;
		final WebSettings ws = getSettings();
		ws.setUseWideViewPort(false);
		ws.setLoadWithOverviewMode(false);
		ws.setJavaScriptEnabled(true);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
		addJavascriptInterface(new JSInterface(), "JSInterface");
		mHandler = new InnerHandler(this);
		setWebViewClient(new PageInfoReader((Activity) context));
	}

	/**
	 * After the normal teardown, sets the reflected static field to null when it was found; any
	 * failure there is rethrown as a RuntimeException.
	 */
	public void destroy() {
		super.destroy();
		try {
			if (sConfigCallback != null) {
				sConfigCallback.set(null, null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isPrepaginated() {
		return false;
	}

	public void setUpMeasuredSize(int availableWidth, int availableHeight) {
		throw new UnsupportedOperationException(
				"Don't use setUpMeasuredSize", null);
	}

	public String getDebugTag() {
		return "hddn";
	}

	/**
	 * A null book returns before any broadcast or listener call, leaving mEpubBook null.
	 */
	public void calculateBookInformation(EpubBook epubBook) {
		ELog.v(1006, "calculateBookInformation");
		mEpubBook = epubBook;
		if (mEpubBook == null)
			return;

		// Formatted books skip loading: item i gets start = end = i and one page, so three items
		// give pages 0, 1 and 2 and mPages [1, 1, 1].
		if (epubBook.isFormatted) {

			mPages = new ArrayList<Integer>();
			for (int i = 0; i < mEpubBook.epubBookHtmlPageInfos.size(); i++) {
				EpubBookHtmlPageInfo htmlPageInfo = mEpubBook.epubBookHtmlPageInfos
						.get(i);
				htmlPageInfo.start = i;
				htmlPageInfo.end = htmlPageInfo.start;
				mPages.add(1);
			}

			fireOnBookCalculateFinish();
		} else {
			// Unformatted books rebuild pagesAndSpins from scratch and restart at item 0; the
			// message makes the first load run from the handler's queue rather than inside this
			// call.
			mEpubBook.pagesAndSpins = new ArrayList<Integer>();
			mCurrentHtmlPageIndex = 0;

			fireOnBookCalculateStart();
			mHandler.sendEmptyMessage(MSG_WHAT_LOAD_PAGE);
		}
	}

	/**
	 * Holds the view only weakly, so queued messages don't keep it alive; a message that arrives
	 * after the view is collected is dropped.
	 */
	private static class InnerHandler extends Handler {

		private WeakReference<HiddenWebView> mWeakReference;

		public InnerHandler(HiddenWebView hideWebView) {
			mWeakReference = new WeakReference<HiddenWebView>(hideWebView);
		}

		@Override
		public void handleMessage(Message msg) {
			HiddenWebView hiddenWebView = mWeakReference.get();
			if (hiddenWebView == null)
				return;

			switch (msg.what) {
			// JavaScript interface calls arrive on a thread other than the UI thread, so
			// getContentSize sends the next load back here, to the thread that created the
			// handler.
			case MSG_WHAT_LOAD_PAGE:
				hiddenWebView.startPagination();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected String onPageSourceLoaded(String pageSource) {
		// The parent transforms the source first; the style injector then wraps it with the width
		// and height captured in onMeasure and the type tag hidden.
		String result = super.onPageSourceLoaded(pageSource);
		return Scripts
				.generateStyleInjector()
				.generate(
						new ScriptGenerator.ScriptBundleBuilder().putHtmlSource(result)
								.putParentWidth(getParentWidth())
								.putParentHeight(getParentHeight())
								.putWebviewType("hidden").build());
	}

	@Override
	public void load() {
		super.load();
		startPage();
	}

	public interface OnBookCalculatingListener {
		void onStart();

		void onFinish();
	}

	public void setOnBookCalculatingListener(
			OnBookCalculatingListener onBookCalculatingListener) {
		this.mOnBookCalculatingListener = onBookCalculatingListener;
	}

	/**
	 * Each call ends one step: a load leads to getContentSize, which queues the next index, and
	 * running out of items finishes.
	 */
	private void startPagination() {

		if (mCurrentHtmlPageIndex < mEpubBook.epubBookHtmlPageInfos.size()) {
			EpubBookHtmlPageInfo htmlPageInfo = mEpubBook.epubBookHtmlPageInfos
					.get(mCurrentHtmlPageIndex);

			ELog.v(2301, "[hddn] paginating [%s]", new Object[] { htmlPageInfo.url });
			ELog.c("epub", "Processing %s", htmlPageInfo.url);

			// Progress is whole percent of items started, by integer division: item 3 of 8 reports
			// 3 * 100 / 8 = 37.
			EpubBroadcastSender
					.percentCalculatingPages(
							getContext(),
							mCurrentHtmlPageIndex * 100
									/ mEpubBook.epubBookHtmlPageInfos.size());
			try {
				setUrl(htmlPageInfo.url);
				load();
			} catch (Exception e) {
				ELog.v(2301, "HiddenWebView load error " + e.getMessage());
				// A spine page that cannot be loaded counts as zero screen pages so the chain
				// moves on to the next one.
				new JSInterface().getContentSize("0", "0", "1");
			}
		} else {
			// Also reached right after the last item's getContentSize queues an index equal to the
			// item count.
			fireOnBookCalculateFinish();
		}
	}

	private class JSInterface {

		@JavascriptInterface
		public void message(String message) {
			ELog.v(2301, "[hddn] js message: %s", new Object[] { message });
		}

		@JavascriptInterface
		public void getContentSize(String widthString, String heightString,
				String pixelRatio) {

			ELog.v(2301, "[hddn] getContentSize start");
			if (mEpubBook != null) {
				// The page count is the content width in device pixels divided by the view width,
				// rounded: 1080 CSS px at ratio 2.0 in a 720 px view gives round(2160 / 720) = 3.
				double width = Double.parseDouble(widthString);
				int parentWidth = getWidth();

				double devicePixelRatio = Double.parseDouble(pixelRatio);

				int pageCount = (int) Math.round(width * devicePixelRatio
						/ parentWidth);

				Integer spineNum = mCurrentHtmlPageIndex;

				// pagesAndSpins gets one entry per screen page holding the spine index, so item 4
				// with 3 pages adds 4, 4, 4.
				if (!mEpubBook.isFormatted) {
					for (int i = 0; i < pageCount; i++) {
						mEpubBook.pagesAndSpins.add(spineNum);
					}
				}

				if (mCurrentHtmlPageIndex < mEpubBook.epubBookHtmlPageInfos
						.size()) {
					EpubBookHtmlPageInfo htmlPageInfo = mEpubBook.epubBookHtmlPageInfos
							.get(mCurrentHtmlPageIndex);
					// Page numbers continue from the previous item's end: a previous end of 4 and
					// pageCount 3 give start 5, end 7, while pageCount 0 gives end = start - 1, so
					// the next item starts at the same number.
					if (mCurrentHtmlPageIndex == 0) {
						htmlPageInfo.start = 0;
					} else {
						EpubBookHtmlPageInfo previousHtmlPageInfo = mEpubBook.epubBookHtmlPageInfos
								.get(mCurrentHtmlPageIndex - 1);
						htmlPageInfo.start = previousHtmlPageInfo.end + 1;
					}
					htmlPageInfo.end = htmlPageInfo.start + pageCount - 1;
				}
				ELog.v(2301,
						"[hddn] getContentSize. pageCount: %d, index: %d, size: [%s,%s] - %d",
						new Object[] { pageCount, mCurrentHtmlPageIndex,
								widthString, heightString, getWidth() });
				ELog.c("epub", "Spine stats: [page count: %d, index: %d]",
						pageCount, mCurrentHtmlPageIndex);
				// Adds the count to mPages, which the final position info is built from.
				fireOnBookCalculateFlush(pageCount);

				// Advances only while the view is attached; otherwise the index stays and nothing
				// more is loaded.
				if (!mStopCalculatingBook) {
					mCurrentHtmlPageIndex++;
					mHandler.sendEmptyMessage(MSG_WHAT_LOAD_PAGE);
				}
			}
		}

	}

	private final class PageInfoReader extends WebViewClient {

		/**
		 * Opens links in an external application.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Always returns true so the WebView never navigates by itself; the link goes to an
			// ACTION_VIEW intent only while the activity is still alive, and runtime failures such
			// as no matching app are ignored.
			try {
				Activity activity = mActivityRef.get();
				if (activity != null) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
				}
			} catch (RuntimeException e) {
			}
			return true; 
		}

		/**
		 * Replaces missing local resources with stub assets.
		 */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			Uri uri = Uri.parse(url);
			try {
				// The URL path is treated as a local file path; a null path throws
				// NullPointerException, which is caught below and means no override.
				File file = new File(uri.getPath());
				if (!file.exists()) {
					String realUri = null;
					String mimeType = null;
					// The stub is chosen by the suffix of the whole URL: .../style.css gets
					// stub.txt as text/css, .../app.js gets stub.txt as application/javascript,
					// and anything else gets stub.png.
					if (url.endsWith("css")) {
						realUri = "stub.txt";
						mimeType = "text/css";
					} else if (url.endsWith("js")) {
						realUri = "stub.txt";
						mimeType = "application/javascript";
					} else {
						realUri = "stub.png";
						mimeType = "image/png";
					}

					try {
						return new WebResourceResponse(mimeType, "UTF-8",
								getContext().getAssets().open(realUri));
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}
			} catch (NullPointerException e) {
				return null;
			}
			// Returning null lets the WebView load the request normally, which happens whenever
			// the file exists.
			return null;
		};

		/**
		 * Weak, so the client does not keep the activity alive.
		 */
		protected WeakReference<Activity> mActivityRef;

		public PageInfoReader(Activity activity) {
			mActivityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

		}
	}

	/**
	 * Clears the previous counts and position info before the first item loads, then broadcasts
	 * the start and calls onStart.
	 */
	private void fireOnBookCalculateStart() {
		mPages = new ArrayList<Integer>();
		mEpubBook.pagePositionInfo = null;
		EpubBroadcastSender.beginCalculateBookPages(getContext());

		if (mOnBookCalculatingListener != null) {
			mOnBookCalculatingListener.onStart();
		}
	}

	/**
	 * Called once per spine item; the listener receives onStart again here, not a separate
	 * progress callback.
	 */
	private void fireOnBookCalculateFlush(int pageCount) {
		mPages.add(pageCount);
		if (mOnBookCalculatingListener != null) {
			mOnBookCalculatingListener.onStart();
		}
	}

	/**
	 * Unloads the last spine page, ignoring failures, then publishes mPages as the book's page
	 * positions; formatted books, whose mPages was filled directly, take the same path.
	 */
	private void fireOnBookCalculateFinish() {
		try {
			loadUrl("about:blank");
		} catch (Exception e) {
		}
		mEpubBook.pagePositionInfo = new EpubBookPagesPositionInfo(mPages);
		EpubBroadcastSender.endCalculateBookPages(getContext());
		if (mOnBookCalculatingListener != null) {
			mOnBookCalculatingListener.onFinish();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Set before detaching, so a getContentSize call still in flight sees it and does not
		// queue another load.
		mStopCalculatingBook = true;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Records the spec sizes before the parent measures; onPageSourceLoaded passes them to the
		// style injector.
		setParentWidth(MeasureSpec.getSize(widthMeasureSpec));
		setParentHeight(MeasureSpec.getSize(heightMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
