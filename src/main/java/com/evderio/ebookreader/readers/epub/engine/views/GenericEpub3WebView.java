/*
 * Loads one EPUB content document from a local file URL, passes its stream through a decrypter,
 * patches the markup and shows it in a WebView. loadPage stores the URL, which resets the recorded
 * content size to zero, then calls loadContent to read the file into html through processHtml.
 * displayHtml must follow to hand that string to the WebView, with the URL as base. Up to four
 * canvas overlays are painted over the web content. Touch handling swallows quick repeat
 * touch-downs and asks for the link under each finger lift.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.engine.overlay.CanvasOverlay;
import com.evderio.ebookreader.readers.epub.engine.utils.Scripts;
import com.evderio.ebookreader.utils.UtilsJS;
import com.evderio.ebookreader.utils.webview.WebViewCleanup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

@SuppressLint("SetJavaScriptEnabled")
public abstract class GenericEpub3WebView extends WebView {
	/**
	 * Matches a div tag ending in "/>", stopping at the first ">", so one self-closing div matches
	 * as one tag.
	 */
	private static final Pattern SELF_CLOSING_DIV = Pattern.compile("<div[^>]*?/>");
	private final WebViewCleanup cleanup;
	/**
	 * Set when loadContent starts; in this class it is cleared only when reading fails or
	 * processHtml rejects the content.
	 */
	private boolean loading;
	/**
	 * Set through setContentSize; the getContentWidth and getContentHeight overrides return these
	 * instead of the WebView's own measurement.
	 */
	private int contentWidth, contentHeight;
	private int parentWidth, parentHeight;
	private String url = null;
	/**
	 * Processed markup from the last loadContent, shown by displayHtml.
	 */
	private String html;
	private CanvasOverlay debugOverlay;
	private CanvasOverlay highlightOverlay;
	private CanvasOverlay secondOverlay;
	private CanvasOverlay firstOverlay;
	/**
	 * Time of the last touch-down that was not counted as a double tap.
	 */
	private long lastTouchTime;

	/**
	 * Needed before loadContent, which passes every file stream through it.
	 */
	private Decrypter decrypter;

	/**
	 * Each constructor creates the cleanup helper and applies the same settings.
	 */
	public GenericEpub3WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.cleanup = new WebViewCleanup();

		configureSettings();
	}

	public GenericEpub3WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.cleanup = new WebViewCleanup();

		configureSettings();
	}

	public GenericEpub3WebView(Context context) {
		super(context);
		this.cleanup = new WebViewCleanup();

		configureSettings();
	}

	// Turns the first self-closing <tag/> into <tag>content</tag>
	private static String expandSelfClosingTag(final String toExpand, final String tag, @Nullable final String content) {
		final String target = "<" + tag;
		final StringBuilder sb = new StringBuilder();
		// Searches a lowercased copy so tag case does not matter, while the output copies the
		// original text.
		final String lower = toExpand.toLowerCase(Locale.ENGLISH);
		final int pos = lower.indexOf(target);
		final int end1 = lower.indexOf(">", pos);
		final int end2 = lower.indexOf("/>", pos);

		// The tag is self-closing only when the first ">" after it belongs to "/>". Example: in
		// "<head><title/></head>", pos 6, end2 12 and end1 13 give
		// "<head><title>_</title></head>". Only the first occurrence of the tag is handled.
		if (end2 >= 0 && end2 < end1) {
			sb.append(toExpand.substring(0, end2)).append(">");

			if (content != null) {
				sb.append(content);
			}

			sb.append("</").append(tag).append(">").append(toExpand.substring(end2 + 2));

			return sb.toString();
		}

		return toExpand;
	}

	private void configureSettings() {
		final WebSettings settings = this.getSettings();
		// JavaScript and DOM storage serve the book's scripts, and file and content access let
		// local resources load.
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);
		settings.setBlockNetworkLoads(false);

		settings.setDomStorageEnabled(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);

		settings.setLoadWithOverviewMode(false);

		// Zoom and its controls are off, so the page keeps the scale the reader sets.
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setDisplayZoomControls(false);

		// Process-wide switch that makes drawing render the whole document, not only the visible
		// area.
		WebView.enableSlowWholeDocumentDraw();

		settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

		// Clears both the memory cache and the disk resource cache.
		this.clearCache(true);

		this.setHapticFeedbackEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
	}

	// A touch-down within 650 ms of the previous one is treated as a double tap
	private boolean isDoubleTap(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A hit returns true without updating lastTouchTime, so the window is measured from
			// the last non-double touch. Example: downs at 0, 400 and 900 ms give false, true,
			// then false, and 900 is recorded.
			if (System.currentTimeMillis() - this.lastTouchTime <= 650L) {
				return true;
			} else {
				this.lastTouchTime = System.currentTimeMillis();
			}
		}

		return false;
	}

	private boolean isValidContent(String html) {
		// Accepts any text of five or more characters. Shorter text passes only if it holds an
		// HTML or doctype marker.
		return !isEmptyContent(html) || isHtmlDocument(html);
	}

	private boolean isEmptyContent(String html) {
		return html == null || html.length() < 5;
	}

	private boolean isHtmlDocument(String html) {
		// Only the first 512 characters are checked. The text is not lowercased, so "<HTML" alone
		// does not match.
		final String lower = html.substring(0, Math.min(512, html.length()));

		return lower.contains("<html") || lower.contains("<!d") || lower.contains("<!D");
	}

	private String expandEmptyTag(final String toExpand, final String tag) {
		return expandSelfClosingTag(toExpand, tag, null);
	}

	public void disableLongClick() {
		this.setLongClickable(false);
		// The listener reports every long click as handled, so the WebView's own long-press
		// handling does not run.
		this.setOnLongClickListener(GenericEpub3WebView::consumeLongClick);
	}

	private static boolean consumeLongClick(final View view) {
		return true;
	}

	@Override
	public void destroy() {
		// Helper cleanup runs before the WebView itself is destroyed.
		cleanup.destroy(this);
		super.destroy();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected synchronized void dispatchDraw(@NonNull final Canvas canvas) {
			// Overlays paint after the web content in the order highlight, first, second, debug,
			// so later ones appear on top. Drawing and the overlay setters share the view's lock,
			// so an overlay cannot change mid-draw.
			super.dispatchDraw(canvas);

			if (this.highlightOverlay != null) {
				this.highlightOverlay.draw(canvas);
			}

			if (this.firstOverlay != null) {
				this.firstOverlay.draw(canvas);
			}

			if (this.secondOverlay != null) {
				this.secondOverlay.draw(canvas);
			}

			if (this.debugOverlay != null) {
				this.debugOverlay.draw(canvas);
			}
	}

	public boolean isLoading() {
		return this.loading;
	}

	@Override
	public int getContentHeight() {
		return this.contentHeight;
	}

	@Override
	public int getContentWidth() {
		return this.contentWidth;
	}

	public int getParentHeight() {
		return this.parentHeight;
	}

	public int getParentWidth() {
		return this.parentWidth;
	}

	public void loadContent() {
		// Without a URL nothing happens and loading keeps its value.
		if (this.url == null) return;

		this.loading = true;
		InputStream is = null;

		try {
			// The URL's path is opened as a local file.
			final File file = new File(Uri.parse(this.url).getPath());
			is = new FileInputStream(file);
			is = this.decrypter.decrypt(is);
			final long length = file.length();
			// The file length only sizes the writer's initial buffer, capped at Integer.MAX_VALUE.
			final StringWriter writer = new StringWriter(length < Integer.MAX_VALUE ? (int) length : Integer.MAX_VALUE);
			IOUtils.copy(is, writer);
			final String html = writer.toString();
			this.html = processHtml(html);
		} catch (final IOException e) {
			Logs.epubLog.error(e);
			this.loading = false;
			this.html = "<!DOCTYPE html><html><head><title></title></head><body></body></html>";
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {}
			}
		}

	}

	/**
	 * Only reads and processes the file; displayHtml must be called to show it.
	 */
	public void loadPage(final String url) {
		this.setUrl(url);
		this.loadContent();
	}

	@SuppressWarnings("WeakerAccess")
	protected String processHtml(String html) {
		if (!isValidContent(html)) {
			this.loading = false;
			return "<!DOCTYPE html><html><head><title></title></head><body></body></html>";
		}

		// The title gets "_" as text, while script and style stay empty; clear divs are rewritten
		// last.
		html = expandSelfClosingTag(html, "title", "_");
		html = expandEmptyTag(html, "script");
		html = expandEmptyTag(html, "style");
		html = replaceClearDivs(html);

		return html;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(final MotionEvent event) {
		// Calls onScrollChanged with unchanged positions on every touch event, so whatever reacts
		// to scroll changes runs on each touch.
		this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());

		if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
			// Finger lift or cancel asks the WebView for the link under the touch; AnchorHandler
			// receives the answer.
			this.requestFocusNodeLink();
		}

		// isDoubleTap always runs first and records the touch time; a double tap is reported as
		// handled and never reaches the WebView.
		return this.isDoubleTap(event) || super.onTouchEvent(event);
	}

	@SuppressWarnings("WeakerAccess")
	public void setContentSize(final int contentWidth, final int contentHeight) {
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
	}

	private void requestFocusNodeLink() {
		final Message msg = new Message();
		// A fresh handler per request, bound to the current URL so it can strip it from the
		// reported link.
		msg.setTarget(new AnchorHandler(this, this.url));
		this.requestFocusNodeHref(msg);
	}

	public synchronized void setOverlays(@Nullable final CanvasOverlay first, @Nullable final CanvasOverlay second) {
		this.firstOverlay = first;
		this.secondOverlay = second;
	}

	public void displayHtml() {
		if (this.html != null) {
			// The file URL is the base, so relative resources resolve next to the file; a null
			// MIME type makes the WebView use text/html.
			this.loadDataWithBaseURL(this.url, this.html, null, "UTF-8", null);
		}
	}

	public synchronized void setDebugOverlay(@Nullable final CanvasOverlay debug) {
			this.debugOverlay = debug;
	}

	public void setDecrypter(final Decrypter decrypter) {
		this.decrypter = decrypter;
	}

	public synchronized void setHighlightOverlay(@Nullable final CanvasOverlay highlight) {
			this.highlightOverlay = highlight;
	}

	public void setParentHeight(final int parentHeight) {
		this.parentHeight = parentHeight;
	}

	@SuppressWarnings("WeakerAccess")
	public void setParentWidth(final int parentWidth) {
		this.parentWidth = parentWidth;
	}

	protected void setUrl(final String url) {
		this.url = url;
		// A new URL invalidates the previous content size.
		this.setContentSize(0, 0);
	}

	public void showBlankPage() {
		this.loadUrl("about:blank");
	}

	private String replaceClearDivs(String html) {
		final Matcher matcher = SELF_CLOSING_DIV.matcher(html);
		// Fast path: with no self-closing div at all, the input is returned unchanged.
		if (!matcher.find())
			return html;

		final List<Range> ranges = new ArrayList<>();

		do {
			try {
				final String inner = matcher.group();

				// Spaces are removed and case is ignored, so <div class = "CLEAR" /> matches, but
				// a div with extra attributes does not.
				if (inner != null && inner.replace(" ", "").equalsIgnoreCase("<divclass=\"clear\"/>")) {
					final int start = matcher.start();
					final int end = matcher.end();
					ranges.add(new Range(start, end));
				}

			} catch (IllegalStateException ignore) {
			}
		} while (matcher.find());

		if (ranges.isEmpty())
			return html;

		// Matches arrive in increasing, non-overlapping order, so copying the gaps between them
		// rebuilds the text. Example: x<div class="clear"/>y becomes x<div class="clear"></div>y.
		int index = 0;
		final StringBuilder sb = new StringBuilder(html.length());

		for (Range range : ranges) {
			sb.append(html.substring(index, range.start));

			// The matched div is self-closing, so write it out with an explicit closing tag
			sb.append("<div class=\"clear\"></div>");

			index = range.end;
		}

		sb.append(html.substring(index));

		return sb.toString();
	}

	/**
	 * Receives the link found by requestFocusNodeHref under the "url" key of the message data.
	 */
	private static class AnchorHandler extends Handler {
        String baseUrl;

        WebView webView;

        public AnchorHandler(WebView webView, String baseUrl) {
            super();

            this.webView = webView;
            this.baseUrl = baseUrl;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            String url = message.getData().getString("url");

            // The link must be the page URL plus one separator and at least one more character.
            // Example: base "ch1.xhtml" and link "ch1.xhtml#note3" give the id "note3", whose
            // position script runs after 500 ms.
            if (url != null && url.startsWith(baseUrl) && url.length() > baseUrl.length() + 1) {
                String scrollToId = url.substring(baseUrl.length() + 1);

                UtilsJS.evaluateScript(webView, Scripts.delayedScript(Scripts.window.core.elementPositionScript(scrollToId), 500));
            }
        }
    }

    /**
     * Start and exclusive end offsets of one matched clear div.
     */
    private static class Range {
        int start;
        int end;

        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
