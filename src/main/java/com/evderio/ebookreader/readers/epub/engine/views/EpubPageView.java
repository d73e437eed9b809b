/*
 * Hosts one spine item's WebView inside a ViewGroup, showing a progress view until the page script
 * reports its content size, then sizing, centring and revealing the WebView and marking the page
 * ready 800 ms later. Settings changes (zoom, line height, padding, font) run a refresh script in
 * the page and ask again for stored highlights by broadcast; stored highlights come back through
 * setStoredHighlights and are sent to the page as bounds. The page script answers through the
 * inner JS interface with strings that use "@" between rects and "," between fields; these become
 * CharRect or Rect values for the HighlightProcessor, the pending content consumers or the parent
 * EpubView2. Every touch goes to a gesture detector whose listener edits the highlight selection,
 * and work that needs a ready page is queued until markReady runs.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.epub.EpubPreferences;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.engine.BaseJSInterface;
import com.evderio.ebookreader.readers.epub.engine.action.EpubBroadcastSender;
import com.evderio.ebookreader.readers.epub.engine.highlights.CharRect;
import com.evderio.ebookreader.readers.epub.engine.highlights.Highlight;
import com.evderio.ebookreader.readers.epub.engine.highlights.HighlightProcessor;
import com.evderio.ebookreader.readers.epub.engine.highlights.HighlightsTextRequestsProcessor;
import com.evderio.ebookreader.readers.epub.engine.overlay.RectOverlay;
import com.evderio.ebookreader.readers.epub.engine.utils.BrokenBookException;
import com.evderio.ebookreader.readers.epub.engine.utils.CustomGestureDetector;
import com.evderio.ebookreader.readers.epub.engine.utils.LocalImagesDecoderWebViewClient;
import com.evderio.ebookreader.readers.epub.engine.utils.Scripts;
import com.evderio.ebookreader.readers.epub.engine.views.pageview.PageContentConsumer;
import com.evderio.ebookreader.readers.epub.engine.views.pageview.PageContext;
import com.evderio.ebookreader.readers.epub.engine.views.pageview.StartHighlightMode;
import com.evderio.ebookreader.readers.epub.models.EpubPositionTextCursor;
import com.evderio.ebookreader.readers.epub.utils.UtilsEpub;
import com.evderio.ebookreader.readers.highlight.HighlightsMerger;
import com.evderio.ebookreader.readers.plugins.ReaderChildView;
import com.evderio.ebookreader.readers.preferences.ReaderPreferences;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsJS;
import com.evderio.ebookreader.utils.UtilsView;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import rx.functions.Action0;

public class EpubPageView extends ViewGroup implements ReaderChildView, HighlightProcessor.HighlightRectCalculator {
	/**
	 * Static, so one value is shared by every EpubPageView; getContentSize sets it from the page's
	 * text zoom, page coordinates are multiplied by it to reach view pixels, and touch points are
	 * divided by it to go back.
	 */
	public static float zoomScale = 1f;
	/**
	 * Bound to the looper of the thread that builds the view; JS interface callbacks post their UI
	 * work through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Kept as one instance so showProgress can remove exactly the callback that showContent
	 * posted.
	 */
	private final Runnable markReadyTask = this::markReady;

	private SpineEpub3WebView epub3WebView;
	private View progressView;
	private HighlightProcessor highlightProcessor;

	private int spineIndex;
	private int spinePercent;
	/**
	 * False while the progress view is up; markReady sets it, and runWhenReady queues work while
	 * it is false.
	 */
	private boolean ready = false;
	/**
	 * Set when getContentSize arrives and cleared by load, loadPageUrl and clear; onLayout picks
	 * its branch from it.
	 */
	private boolean calculated;
	/**
	 * Must be set before setEpub3WebView, which reads it for the layout params and the fixed text
	 * zoom.
	 */
	private boolean prepaginated = false;

	/**
	 * Grows across doneDomwalker calls and is emptied only when the page script calls
	 * clearCharRectList.
	 */
	private List<CharRect> charRects = new ArrayList<>();
	/**
	 * Filled and emptied within a single doneSelectionRangeRect call.
	 */
	private List<Rect> selectionRects = new ArrayList<>();
	private CustomGestureDetector gestureDetector;

	/**
	 * Target passed to the element position script by anchorScrollTask; null means onPageFinished
	 * starts no polling.
	 */
	private String anchor = null;
	/**
	 * Ensures at most one refresh is posted; finishWebViewRefresh and load clear it again.
	 */
	private boolean scrollScheduled = false;
	private boolean loaded = false;
	/**
	 * Records a refresh asked for before load; load replays it only for prepaginated pages.
	 */
	private boolean pendingHighlightMode = false;
	/**
	 * True while a selection script is waiting for its doneSelectionRangeRect reply, so onScroll
	 * sends at most one script per reply.
	 */
	private boolean scrolling = false;
	private PageContext pageContext;
	/**
	 * Run in insertion order by markReady, then emptied.
	 */
	private List<Action0> pendingActions = new ArrayList<>();
	/**
	 * Each consumer receives the next non-empty batch of char rects from doneDomwalker and is then
	 * dropped; an empty batch drops them all without calling them.
	 */
	private List<PageContentConsumer> contentConsumers = new ArrayList<>();
	/**
	 * Reposts itself every 800 ms until gotoProgressInSpine removes it and clears the anchor, or
	 * clear or destroyWebView removes it. It is started from onPageFinished.
	 */
	private Runnable anchorScrollTask = new Runnable() {
		@Override
		public void run() {
			UtilsJS.evaluateScript(epub3WebView, Scripts.window.core.elementPositionScript(anchor));
			handler.postDelayed(this, 800);
		}
	};
	/**
	 * Set by startHighlightMode and cleared by endHighlightMode; only read through
	 * isHighlightMode.
	 */
	private boolean highlightMode = false;
	/**
	 * While true, onScroll ignores drags; onDown and onActionUp set it false and endHighlightMode
	 * sets it true.
	 */
	private boolean gestureEnabled = true;
	/**
	 * Colours for the search and current-search RectOverlay built in showRectOverlays.
	 */
	private int searchColor;
	private int currentSearchColor;

	/**
	 * The highlight processor gets this view as its rect calculator, and the gesture detector
	 * routes into HighlightOnGestureListener, which drives that processor.
	 */
	public EpubPageView(Context context) {
		super(context);
		this.highlightProcessor = new HighlightProcessor(getContext(), this);
		this.gestureDetector = new CustomGestureDetector(getContext(), new HighlightOnGestureListener());
		setBackgroundColor(EpubPreferences.getBackgroundColor());
		this.searchColor = ContextCompat.getColor(getContext(), R.color.reader_search);
		this.currentSearchColor = ContextCompat.getColor(getContext(), R.color.reader_search_current);
		this.setHapticFeedbackEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		pageContext = createPageContext();
	}

	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		// Only ACTION_DOWN is logged, to keep the log to one line per gesture.
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			Logs.inputLog.debugFormat("EpubPageView.dispatchTouchEvent() [%s]", ev);
		}

		// super.dispatchTouchEvent is not called, so child views, the WebView included, get no
		// touch events through this path.
		return gestureDetector.onTouchEvent(ev);
	}

	/**
	 * Maps a touch to page coordinates: subtract the WebView location, add the parent EpubView2
	 * location, divide by zoomScale, and for y subtract a further 32. Example: x 300 with the
	 * WebView at x 100, no parent offset and zoom 2 gives (300 - 100) / 2 = 100; y 500 with the
	 * WebView at y 100 gives 400 / 2 - 32 = 168.
	 */
	private PointF toContentPoint(MotionEvent ev) {
		if (ev == null) {
			return null;
		}

		Point contentPoint = UtilsView.getViewLocation(epub3WebView);
		// With no EpubView2 parent the offset is (0, 0).
		Point epubViewOffset = getEpubView()
				.map(EpubPageView::epubViewOffset)
				.orElse(new Point(0, 0));

		return new PointF(
				(ev.getX() - contentPoint.x + epubViewOffset.x) / zoomScale,
				(ev.getY() - contentPoint.y + epubViewOffset.y) / zoomScale - 32
		);
	}

	private void startScrolling() {
		scrolling = true;
	}

	private void endScrolling() {
		scrolling = false;
	}

	private void addContentConsumer(PageContentConsumer consumer) {
		contentConsumers.add(consumer);
	}

	/**
	 * Runs the action at once if the page is ready, otherwise stores it for markReady.
	 */
	private void runWhenReady(Action0 action) {
		if (isReady()) {
			action.call();
		} else {
			pendingActions.add(action);
		}
	}

	/**
	 * Coordinates arrive as decimal text and are truncated toward zero to int; the last three
	 * fields are kept as strings. Non-numeric text makes Double.valueOf throw
	 * NumberFormatException, which the calling try blocks catch.
	 */
	private static CharRect parseCharRect(String x1, String y1, String x2, String y2, String bW, String bH, String ch, final int spineIndex) {
		return new CharRect((int) Double.valueOf(x1).doubleValue(),
				(int) Double.valueOf(y1).doubleValue(),
				(int) Double.valueOf(x2).doubleValue(),
				(int) Double.valueOf(y2).doubleValue(),
				bW,
				bH,
				ch,
				spineIndex);
	}

	/**
	 * Needs at least seven fields; a shorter array throws ArrayIndexOutOfBoundsException, ending
	 * the batch at that rect while keeping the rects already processed.
	 */
	private static CharRect parseCharRectArray(String[] array, final int spineIndex) {
		return parseCharRect(array[0], array[1], array[2], array[3], array[4], array[5], array[6], spineIndex);
	}

	/**
	 * Converts page coordinates to WebView content pixels by scaling with zoomScale and adding the
	 * WebView scroll offset. Example: x1 50 at zoom 1.5 with scrollX 1080 gives left 75 + 1080 =
	 * 1155.
	 */
	private static Rect parseScaledRect(String x1, String y1, String x2, String y2, GenericEpub3WebView epub3WebView) {
		int left = (int) (Double.valueOf(x1) * zoomScale + epub3WebView.getScrollX());
		int right = (int) (Double.valueOf(x2) * zoomScale + epub3WebView.getScrollX());
		int top = (int) (Double.valueOf(y1) * zoomScale + epub3WebView.getScrollY());
		int bottom = (int) (Double.valueOf(y2) * zoomScale + epub3WebView.getScrollY());

		return new Rect(left, top, right, bottom);
	}

	private static Rect parseRectArray(String[] array, GenericEpub3WebView epub3WebView) {
		return parseScaledRect(array[0], array[1], array[2], array[3], epub3WebView);
	}

	/**
	 * Handed to the content consumers; char rects they pass to addCharRects go into
	 * applySearchResults and so start highlight mode.
	 */
	private PageContext createPageContext() {
		return new PageContext() {
			@Override
			public void addCharRects(List<CharRect> charRects) {
				applySearchResults(charRects);
			}

			@Override
			public Context getContext() {
				return EpubPageView.this.getContext();
			}

			@Override
			public int getPageWidth() {
				return getSpineIndex();
			}
		};
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logs.viewLog.debugFormat("EPV.onLayout() [spine: %d, isCalculated: %b]", spineIndex, calculated);
		int width = r - l;
		int height = b - t;

		if (calculated) {
			if (epub3WebView != null) {
				EpubViewLayoutParams lp = (EpubViewLayoutParams) epub3WebView.getLayoutParams();
				if (lp.visible) {
					layoutViewInParentCenter(epub3WebView, l, t, r, b);
				} else {
					layoutFullSize(epub3WebView, l, t, r, b);
				}
			}
		} else if (epub3WebView != null) {
			UtilsView.measureExactly(progressView, width, height);
			UtilsView.measureExactly(epub3WebView, width, height);
			layoutViewInParentCenter(progressView, l, t, r, b);
			layoutViewInParentCenter(epub3WebView, l, t, r, b);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (epub3WebView == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		epub3WebView.measureContent(widthSize, heightSize);

		widthMeasureSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST
				? MeasureSpec.makeMeasureSpec(epub3WebView.getMeasuredWidth(), MeasureSpec.EXACTLY)
				: widthMeasureSpec;

		heightMeasureSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST
				? MeasureSpec.makeMeasureSpec(epub3WebView.getMeasuredHeight(), MeasureSpec.EXACTLY)
				: heightMeasureSpec;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * After the page script applies the new size, the stored highlights are asked for again by
	 * broadcast so they are sent back to the page.
	 */
	public void applyTextZoom(float factor) {
		UtilsJS.evaluateScript(epub3WebView, Scripts.window.core.fontSizeSetRefreshScript(factor));
		requestStoredHighlights();
	}

	private void sendCharRects(List rects) {
		UtilsJS.evaluateScript(epub3WebView, Scripts.window.domwalker.highlightRangesScript(rects));
	}

	/**
	 * Order matters: commitSelection must come first so getLastHighlight and getRemovedHighlights
	 * hold the commit, and the broadcast must come before endHighlightMode, which resets the
	 * processor and clears the removed list.
	 */
	public void saveHighlight(boolean shouldAddNew) {
		Logs.highlightsLog.infoFormat("EpubPageView.saveHighlight() [saveNew: %b]", shouldAddNew);
		highlightProcessor.commitSelection(shouldAddNew);

		EpubBroadcastSender.sendSaveHighlights(getContext(),
				spineIndex,
				shouldAddNew ? highlightProcessor.getLastHighlight() : null,
				highlightProcessor.getRemovedHighlights());

		endHighlightMode();
		requestStoredHighlights();
	}

	private void layoutFullSize(View v, int left, int top, int right, int bottom) {
		// Child layout coordinates are relative to this view, so only the width and height of the
		// given bounds are used.
		v.layout(0, 0, right - left, bottom - top);
	}

	/**
	 * Centres the child on its measured size, so a child larger than the parent gets negative
	 * offsets. Example: parent width 1080 and child width 2160 give left 540 - 1080 = -540 and
	 * right 540 + 1080 = 1620.
	 */
	private void layoutViewInParentCenter(View v, int parentLeft, int parentTop, int parentRight, int parentBottom) {
		if (v != null) {
			Logs.layoutLog.debugFormat("EpubPageView.layoutViewInParentCenter() [(%5d, %5d, %5d, %5d), %s]",
					parentLeft,
					parentTop,
					parentRight,
					parentBottom,
					SLogBase.describeMeasuredSize(v));

			int halfViewWidth = v.getMeasuredWidth() / 2;
			int halfViewHeight = v.getMeasuredHeight() / 2;
			int halfP1Width = (parentRight - parentLeft) / 2;
			int halfP1Height = (parentBottom - parentTop) / 2;

			v.layout(
					halfP1Width - halfViewWidth,
					halfP1Height - halfViewHeight,
					halfP1Width + halfViewWidth,
					halfP1Height + halfViewHeight
			);
		}
	}

	/**
	 * The progress view is removed, not hidden, so showProgress inflates a new one next time.
	 */
	private void showContent() {
		if (progressView != null) {
			removeView(progressView);
			progressView = null;
		}

		if (epub3WebView != null) {
			epub3WebView.bringToFront();
			epub3WebView.setHighlightOverlay(highlightProcessor);
			epub3WebView.setVisibility(VISIBLE);
			invalidate();
			requestLayout();

			// ready becomes true only after this delay; showProgress cancels it if a new load
			// starts first.
			handler.postDelayed(markReadyTask, 800);
		}
	}

	/**
	 * Cancelling markReadyTask and clearing ready makes runWhenReady queue work until the next
	 * showContent completes.
	 */
	private void showProgress() {
		if (progressView == null) {
			addView(progressView = LayoutInflater.from(getContext()).inflate(R.layout.progress_layout, this, false));
		}

		if (epub3WebView != null) {
			epub3WebView.setVisibility(INVISIBLE);
		}
		progressView.bringToFront();
		requestLayout();
		handler.removeCallbacks(markReadyTask);
		ready = false;
	}

	public void setColors(int textColor, int backColor) {
		if (epub3WebView != null) {
			epub3WebView.setBackgroundColor(backColor);
			UtilsJS.evaluateScript(epub3WebView, Scripts.window.core.fontSetScript(textColor, backColor));
		}
	}

	/**
	 * The parent is cast without a check, so a parent that is not an EpubView2 throws
	 * ClassCastException; a detached view yields an empty Optional.
	 */
	private Optional<EpubView2> getEpubView() {
		return Optional.ofNullable((EpubView2) getParent());
	}

	private void notifyScrollEnd() {
		getEpubView().ifPresent(EpubView2::updateDomwalkerRange);
	}

	private void showToast(String message, int length) {
		Toast.makeText(getContext(), message, length).show();
	}

	/**
	 * The consumer waits for the next char rect batch; once ready, the parent's
	 * updateDomwalkerRange is called, and the char rects then reported through doneDomwalker reach
	 * this consumer.
	 */
	public void processMergeRequest(HighlightsMerger.MergeTextRequest request) {
		addContentConsumer(new HighlightsTextRequestsProcessor(pageContext, request));
		runWhenReady(this::notifyScrollEnd);
	}

	private void sendHighlights() {
		UtilsJS.evaluateScript(epub3WebView, Scripts.window.domwalker.selectionRangesScript(highlightProcessor.getEditingBounds()));
	}

	/**
	 * Posting the send lets the processor update finish and the current message return before the
	 * selection script runs.
	 */
	private void applySearchResults(List<CharRect> charRects) {
		startHighlightMode();
		highlightProcessor.updateCharRects(charRects);
		handler.post(this::sendHighlights);
	}

	/**
	 * Prepaginated pages receive no highlight bounds; otherwise the overlay is cleared and the
	 * bounds of every stored highlight are sent in one script, posted to the handler.
	 */
	private void sendHighlightsToWebView() {
		if (epub3WebView == null || prepaginated) {
			return;
		}

		highlightProcessor.clearHighlightOverlay();

		List rects = StreamSupport.stream(highlightProcessor.getHighlights())
				.map(Highlight::getBounds)
				.collect(Collectors.toList());

		handler.post(() -> sendCharRects(rects));
	}

	private void clearContentConsumers() {
		contentConsumers.clear();
	}

	/**
	 * markReady sets ready before this runs, so an action that calls runWhenReady runs at once
	 * instead of appending to the list being iterated.
	 */
	private void runPendingActions() {
		for (Action0 action : pendingActions) {
			action.call();
		}
		pendingActions.clear();
	}

	private boolean isScrolling() {
		return scrolling;
	}

	private void markReady() {
		this.ready = true;
		runPendingActions();
	}

	/**
	 * Reads prepaginated for the layout params and text zoom, so setPrepaginated has to be called
	 * first; a null view is only stored.
	 */
	public void setEpub3WebView(SpineEpub3WebView view) {
		if (view != null) {
			view.setPrepaginated(prepaginated);
			ViewGroup.LayoutParams params = new EpubViewLayoutParams(prepaginated);
			view.setLayoutParams(params);

			if (prepaginated) {
				// Prepaginated pages are pinned to 100% WebView text zoom.
				view.getSettings().setTextZoom(100);
			}

			view.disableLongClick();
			view.setWebViewClient(new Epub3WebViewClient());
			BaseJSInterface.inject(view, new EpubPageViewJSInterface());
			addView(view, params);
		}
		this.epub3WebView = view;
	}

	public void setPrepaginated(boolean prepaginated) {
		this.prepaginated = prepaginated;
	}

	/**
	 * Moves the highlight processor to the new spine and asks for that spine's stored highlights.
	 */
	public void setSpineIndex(int spineIndex) {
		this.spineIndex = spineIndex;
		highlightProcessor.setPage(spineIndex);
		requestStoredHighlights();
	}

	/**
	 * Stored as the spine percent; startHighlightMode uses it as the editing position, and clear
	 * resets it to -1.
	 */
	public void setSpinePercent(int spineSize) {
		this.spinePercent = spineSize;
	}

	/**
	 * Forwarded only to the WebView, and with no null check.
	 */
	@Override
	public void setImportantForAccessibility(int mode) {
		epub3WebView.setImportantForAccessibility(mode);
	}

	public void setLineHeight(int lineHeightValueInPercents) {
		UtilsJS.evaluateScript(epub3WebView, Scripts.window.core.lineHeightSetRefreshScript(lineHeightValueInPercents));
		requestStoredHighlights();
	}

	public void setPadding(int padding) {
		UtilsJS.evaluateScript(epub3WebView, Scripts.window.core.paddingSetRefreshScript(padding));
		requestStoredHighlights();
	}

	public void setFontFamily(Optional<String> fontFamily) {
		UtilsJS.evaluateScript(epub3WebView,
				Scripts.window.core.fontFamilySetRefreshScript(
						fontFamily.orElse(null)));
		requestStoredHighlights();
	}

	/**
	 * The anchor is not used here; onPageFinished reads it to start anchorScrollTask.
	 */
	public void loadPageUrl(String url, String anchor) {
		this.calculated = false;
		this.anchor = anchor;
		if (epub3WebView != null) {
			epub3WebView.setUrl(url);
		}
	}

	/**
	 * showProgress runs first so ready is false for the whole load; without a WebView only book
	 * and account details are logged and the method returns.
	 */
	public void load(Decrypter decrypter) {
		this.calculated = false;
		showProgress();
		if (epub3WebView != null) {
			epub3WebView.setDecrypter(decrypter);
			epub3WebView.loadContent();
		} else {
			long bookId = ReaderPreferences.getLastBookId();
			String title = ReaderPreferences.getLastBookTitle();
			String author = ReaderPreferences.getLastBookAuthor();
			String bookUrl = ReaderPreferences.getLastBookUrl();
			Logs.book.info("bookId = " + bookId + "\ntitle = " + title + "\nauthor = " + author + "\nbookUrl = " + bookUrl
					+ "\nuserId = " + EbookReaderPrefs.Accounts.getUserId()
					+ "\naccountId = " + EbookReaderPrefs.Accounts.getAccountId());
		}

		if (epub3WebView == null) {
			return;
		}

		Logs.viewLog.infoFormat("EpubPageView.load() [spine: %d]", spineIndex);
		// isLoading stays true only when the page file was read and holds an HTML document.
		if (!epub3WebView.isLoading()) {
			SLogBase.reportException(new BrokenBookException(ReaderPreferences.getLastBookId(),
					ReaderPreferences.getLastBookUrl(),
					ReaderPreferences.getLastBookFileName()));
			postToast(getContext().getString(R.string.error_missing_pages), Toast.LENGTH_SHORT);
		}

		// Marks the page loaded so scheduleWebViewRefresh can post refreshes, and replays a
		// refresh asked for earlier only on prepaginated pages.
		scrollScheduled = false;
		loaded = true;
		if (pendingHighlightMode && prepaginated) {
			scheduleWebViewRefresh();
			pendingHighlightMode = false;
		}
	}

	/**
	 * StartHighlightMode waits for the next char rect batch; the touch, if given, is converted to
	 * page coordinates and starts the selection.
	 */
	public void beginHighlight(MotionEvent event) {
		addContentConsumer(new StartHighlightMode(pageContext));
		if (event != null) {
			PointF point = toContentPoint(event);
			highlightProcessor.startTouch(point.x, point.y);
		}
	}

	/**
	 * Scrolls to the glyph at (line, offset): the page script reports its left edge, which
	 * becomes the spine percent to go to.
	 */
	public void scrollToPosition(int line, int offset) {
		runWhenReady(() -> UtilsJS.evaluateScript(epub3WebView, Scripts.window.domwalker.highlightStartRectScript(line, offset)));
	}

	/**
	 * Prepaginated pages get no domwalker call, matching doneDomwalker, which ignores replies on
	 * such pages; the point script is wrapped by Scripts.delayedScript with a value of 800.
	 */
	public void runDomwalkerAt(int x, int y) {
		if (!prepaginated) {
			if (epub3WebView != null) {
				UtilsJS.evaluateScript(epub3WebView, Scripts.delayedScript(Scripts.window.domwalker.pointScript(x, y), 800));
			}
		}
	}

	public void requestStoredHighlights() {
		Logs.highlightsLog.infoFormat("EpubPageView.requestStoredHighlights() [spine: %d]", spineIndex);
		EpubBroadcastSender.sendRequestStoredHighlights(getContext(), spineIndex);
	}

	public void clearOverlays() {
		if (epub3WebView != null) {
			epub3WebView.setOverlays(null, null);
			epub3WebView.invalidate();
		}
	}

	public void showRectOverlays(List<Rect> searchRects, List<Rect> currentSearchRects) {
		GenericEpub3WebView webView = epub3WebView;
		if (webView != null) {
			webView.setOverlays(new RectOverlay(searchRects, searchColor),
					new RectOverlay(currentSearchRects, currentSearchColor));

			invalidate();
		}
	}

	/**
	 * Replies for a spine other than the current one are dropped.
	 */
	public void setStoredHighlights(int spineIndex, List<Highlight> highlights) {
		Logs.highlightsLog.infoFormat("EpubPageView.setStoredHighlights() [spine: %d, currentSpine: %d, listSize: %d]", spineIndex, this.spineIndex, highlights.size());
		if (spineIndex == this.spineIndex) {
			highlightProcessor.setHighlights(highlights);
			sendHighlightsToWebView();
		}
	}

	/**
	 * Posted so the toast is shown from the handler's thread even when called from a JS interface
	 * callback.
	 */
	public void postToast(String message, int length) {
		handler.post(() -> showToast(message, length));
	}

	/**
	 * The editing position comes from spinePercent, which is -1 after clear.
	 */
	public void startHighlightMode() {
		highlightMode = true;
		highlightProcessor.setEditingPosition(spinePercent);

		Logs.highlightsLog.infoFormat("EpubPageView.startHighlightMode() [spine: %d]", spinePercent);
		EpubBroadcastSender.sendStartHighlightMode(getContext());
	}

	/**
	 * Before load the request is only remembered; after load one refresh is posted 500 ms later on
	 * the WebView, and later calls do nothing until finishWebViewRefresh or load clears
	 * scrollScheduled.
	 */
	public void scheduleWebViewRefresh() {
		if (!loaded) {
			pendingHighlightMode = true;
		} else if (!scrollScheduled) {
			if (epub3WebView != null) {
				epub3WebView.postDelayed(this::refreshWebView, 500);
			}
			scrollScheduled = true;
		}
	}

	/**
	 * Acts only when a refresh was scheduled after load, then shows a blank page and allows the
	 * next refresh.
	 */
	public void finishWebViewRefresh() {
		if (loaded && scrollScheduled) {
			if (epub3WebView != null) {
				epub3WebView.showBlankPage();
			}
			scrollScheduled = false;
		}
	}

	/**
	 * Anchor polling is stopped before the WebView is destroyed so the task never evaluates a
	 * script on it.
	 */
	public void destroyWebView() {
		Logs.viewLog.debug("EHPV.destroyWebView()");
		handler.removeCallbacks(anchorScrollTask);
		if (epub3WebView != null) {
			epub3WebView.destroy();
			epub3WebView = null;
		}
		super.onDetachedFromWindow();
	}

	private void refreshWebView() {
		if (epub3WebView != null) {
			epub3WebView.displayHtml();
		}
	}

	public boolean isCalculated() {
		return calculated;
	}

	public boolean isHighlightMode() {
		return highlightMode;
	}

	public boolean isReady() {
		return ready;
	}

	public void endHighlightMode() {
		this.highlightMode = false;
		EpubBroadcastSender.sendEndHighlightMode(getContext());
		highlightProcessor.reset();
		highlightProcessor.clearRemoved();
		if (epub3WebView != null) {
			epub3WebView.postInvalidate();
		}
		gestureEnabled = true;
	}

	/**
	 * Sends the same element position script that anchorScrollTask sends, with the given string as
	 * its argument.
	 */
	public void runCoreScript(String script) {
		if (epub3WebView != null) {
			UtilsJS.evaluateScript(epub3WebView, Scripts.window.core.elementPositionScript(script));
		}
	}

	@Override
	public void clear() {
		loaded = false;
		handler.removeCallbacks(anchorScrollTask);
		if (epub3WebView != null) {
			epub3WebView.loadUrl("about:blank");
			epub3WebView.setContentSize(0, 0);
		}
		this.calculated = false;
		highlightProcessor.clearHighlightOverlay();
		this.spinePercent = -1;
	}

	@Override
	public void scrollTo(int x, int y) {
	}

	@Override
	public void recalculateRects() {
		sendHighlightsToWebView();
	}

	void sendDomwalkerRange(int x1, int y1, int x2, int y2) {
		UtilsJS.evaluateScript(epub3WebView, Scripts.window.domwalker.invokeScript(x1, y1, x2, y2));
	}

	/**
	 * No null check here, unlike getContentWidth, which falls back to the display width when there
	 * is no WebView.
	 */
	public int getContentHeight() {
		return epub3WebView.getContentHeight();
	}

	public int getContentWidth() {
		if (epub3WebView == null) {
			return UtilsEpub.getDisplayWidth(getContext());
		} else {
			return epub3WebView.getContentWidth();
		}
	}

	public SpineEpub3WebView getEpub3WebView() {
		return epub3WebView;
	}

	public int getSpineIndex() {
		return spineIndex;
	}

	private static Point epubViewOffset(EpubView2 view) {
		return UtilsView.getViewLocation(view);
	}

	/**
	 * Methods called by the page script; WebView runs them on a background thread, so UI work is
	 * posted to the handler or to the view.
	 */
	private final class EpubPageViewJSInterface extends BaseJSInterface {
		private static final String RECT_SEPARATOR = "@";
		private static final String PARAM_SEPARATOR = ",";

		@JavascriptInterface
		public void message(String message) {
			Logs.jsLog.debugFormat("[vsbl] %s", message);
		}

		@JavascriptInterface
		public void gotoProgressInSpine(String progress, String anchor) {
			EpubPageView.this.handler.post(() -> {
				EpubPageView.this.getEpubView().ifPresent(view -> {
					view.goToPosition(EpubPositionTextCursor.fromProgress(spineIndex, Float.parseFloat(progress)), false);
				});

				EpubPageView.this.handler.removeCallbacks(EpubPageView.this.anchorScrollTask);
				EpubPageView.this.anchor = null;
			});
		}

		@JavascriptInterface
		public void doneHighlightRangeRect(String arg) {
			try {
				RefStreams.of(arg.split(RECT_SEPARATOR))
						.map((s) -> {
							return parseRectArray(s.split(PARAM_SEPARATOR), EpubPageView.this.epub3WebView);
						}).forEach((rect) -> {
					highlightProcessor.invalidateArea(rect);
				});
			} catch (Exception e) {
			}

			epub3WebView.postInvalidate();
		}

		@JavascriptInterface
		public void doneHighlightStartRect(String arg) {
			try {
				String[] params = arg.split(PARAM_SEPARATOR);
				final int left = (int) (Double.valueOf(params[0]) * zoomScale + epub3WebView.getScrollX()) * 10000 / Math.max(getWidth(), 1);

				getEpubView().ifPresent(view -> view.goToPosition(
						EpubPositionTextCursor.create(spineIndex, left),
						true));

			} catch (Exception e) {
			}
		}

		@JavascriptInterface
		public synchronized void doneSelectionRangeRect(String arg) {
			EpubPageView.this.endScrolling();
			try {
				RefStreams.of(arg.split(RECT_SEPARATOR))
						.map((s) -> {
							return parseRectArray(s.split(PARAM_SEPARATOR), EpubPageView.this.epub3WebView);
						}).forEach((rect) -> {
					selectionRects.add(rect);
				});
			} catch (Exception e) {
			}

			highlightProcessor.setRects(selectionRects);
			epub3WebView.postInvalidate();
			selectionRects.clear();
		}

		@JavascriptInterface
		public void videoPlay(String src, String currentTime) {
			EpubBroadcastSender.sendShowMediaPlayer(getContext(), src);
		}

		@JavascriptInterface
		public void moveTo(String x, String y) {
			Logs.jsLog.warnFormat("EpubPageViewJSInterface.moveTo() [pos: (%s, %s)]", x, y);
		}

		@JavascriptInterface
		public void getContentSize(String paddingPercent, String width, String height, String textZoom) {
			if (epub3WebView == null) {
				return;
			}

			// The static zoomScale changes here for every page view.
			zoomScale = Float.parseFloat(textZoom);
			highlightProcessor.setScale(zoomScale);

			int viewWidth = epub3WebView.getParentWidth();

			// Width is rounded to a whole number of parent widths. Example: zoom 1.2, width 2000
			// and viewWidth 1080 give round(2400 / 1080) = 2 pages, so w = 2160; height 1500 gives
			// h = round(1800) = 1800.
			int w = Math.round(zoomScale * Float.parseFloat(width) / viewWidth) * viewWidth;
			int h = Math.round(zoomScale * Float.parseFloat(height));

			epub3WebView.setContentSize(w, h);

			// Measuring, sending highlights and revealing the content are posted to this view's
			// thread, while the fields and parent calls below run directly in this callback.
			EpubPageView.this.post(() -> {
				EpubPageView.this.measure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				sendHighlightsToWebView();
				EpubPageView.this.showContent();
				EpubPageView.this.requestLayout();
			});

			// Set here so the next onLayout uses the calculated branch.
			EpubPageView.this.calculated = true;

			getEpubView().ifPresent(view -> {
				view.setCorrection(viewWidth, zoomScale);
				view.onSpineLoaded(spineIndex, EpubPageView.this);
			});
		}

		@JavascriptInterface
		public synchronized void clearCharRectList() {
			charRects.clear();
		}

		@JavascriptInterface
		public synchronized void clearSelectionRangeRectList() {
			selectionRects.clear();
		}

		@JavascriptInterface
		public void doneDomwalker(String arg) {
			if (prepaginated) {
				return;
			}

			try {
				RefStreams.of(arg.split(RECT_SEPARATOR))
						.map((s) -> {
							return parseCharRectArray(s.split(PARAM_SEPARATOR), EpubPageView.this.spineIndex);
						}).forEach((rect) -> {
					charRects.add(rect);
				});
			} catch (Exception e) {
				Logs.highlightsLog.error(e, "JSInterface.doneDomwalker()");
			}

			// A copy is taken so later changes to charRects cannot alter what the posted task
			// hands out.
			List<CharRect> rects = new ArrayList<>(charRects);
			handler.post(() -> {
				if (rects.isEmpty()) {
					clearContentConsumers();
				} else {
					// The consumers are copied and cleared before any runs, so a consumer added
					// during consume waits for the next batch.
					List<PageContentConsumer> consumers = new ArrayList<>(contentConsumers);
					clearContentConsumers();
					for (PageContentConsumer consumer : consumers) {
						consumer.consume(rects);
					}
				}
			});
		}

		@JavascriptInterface
		public void toast(String message) {
			postToast(message, Toast.LENGTH_LONG);
		}
	}

	private final class Epub3WebViewClient extends LocalImagesDecoderWebViewClient {
		private Epub3WebViewClient() {

		}

		private void openInternalLink(String url, EpubView2 readerView) {
			readerView.goToAnchor(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A URL containing the app's package name is treated as a link inside the book and
			// sent to the parent's goToAnchor; any other URL is broadcast to be opened outside.
			if (url.contains(getContext().getPackageName())) {
				EpubPageView.this.getEpubView().ifPresent((view1) -> {
					this.openInternalLink(url, view1);
				});
			} else {
				EpubBroadcastSender.sendOpenExternalUrl(getContext(), url);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (epub3WebView != null) {
				Logs.highlightsLog.infoFormat("Epub3WebViewClient.onPageFinished() [hash: %d, spine: %d, size: %s, measuredSize: %s]",
						this.hashCode(),
						spineIndex,
						SLogBase.describeSize(epub3WebView),
						SLogBase.describeMeasuredSize(epub3WebView));
				// Anchor polling starts 800 ms after the page finishes and repeats until
				// gotoProgressInSpine, clear or destroyWebView stops it.
				if (anchor != null) {
					handler.postDelayed(anchorScrollTask, 800);
				}
			}
			EpubPageView.this.requestLayout();
		}
	}

	/**
	 * Drives highlight selection: onDown picks or drops the selection, onScroll stretches it,
	 * onActionUp sends the final range.
	 */
	private final class HighlightOnGestureListener implements CustomGestureDetector.CustomGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			gestureEnabled = false;
			EpubBroadcastSender.sendHighlightStartMoving(getContext());

			PointF p = toContentPoint(e);
			// A true result resends the editing bounds and marks a reply as pending.
			if (highlightProcessor.updateSelection(p.x, p.y)) {
				UtilsJS.evaluateScript(epub3WebView, Scripts.window.domwalker.selectionRangesScript(highlightProcessor.getEditingBounds()));
				startScrolling();
			} else {
				endHighlightMode();
			}

			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (gestureEnabled
					|| e1 == null
					|| e2 == null) {
				return true;
			}

			PointF pStart = toContentPoint(e1);
			PointF pEnd = toContentPoint(e2);

			if (highlightProcessor.setSelectionRange(pStart.x, pStart.y, pEnd.x, pEnd.y)) {
				if (!isScrolling()) {
					UtilsJS.evaluateScript(epub3WebView, Scripts.window.domwalker.selectionRangesScript(highlightProcessor.getEditingBounds()));
				}
				startScrolling();
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onActionUp(MotionEvent e) {
			EpubBroadcastSender.sendHighlightEndMoving(getContext());
			UtilsJS.evaluateScript(epub3WebView, Scripts.window.domwalker.selectionRangesScript(highlightProcessor.getEditingBounds()));

			gestureEnabled = false;

			return true;
		}
	}
}
