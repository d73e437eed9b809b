/*
 * Shows a fixed-layout page whose content size comes from the width and height in the page's
 * viewport meta tag, not from the rendered layout. setUrl clears two flags and queues a parse of
 * the page file on a single background thread. The parse stores the size, marks it as known and,
 * if a load was asked for in the meantime, posts a load message to the handler. load only reaches
 * the superclass once the size is known, and otherwise records the request so the parse can replay
 * it. A JavaScript callback also sends load through the same handler, and the page source gets tag
 * fixes and an injected style script before display.
 */
package biz.valnonix.epub3reader.v2.views;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import biz.valnonix.epub3reader.epub.StubDecrypter;
import biz.valnonix.epub3reader.epub.dom.BaseXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.CommandElement;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.epub3reader.utils.WeakReferenceIn;
import biz.valnonix.epub3reader.utils.XmlUtils;
import biz.valnonix.epubview.utils.DisplayUtils;
import biz.valnonix.epubview.utils.ScriptGenerator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrepaginatedEpub3WebView extends AbstractEpub3WebView {
	/**
	 * Written on the parse thread and read through getContentWidth and getContentHeight, hence
	 * atomic. setUrl does not reset them, so the previous page's values remain until the new parse
	 * finishes.
	 */
	private final AtomicInteger mFixedWidth = new AtomicInteger();
	private final AtomicInteger mFixedHeight = new AtomicInteger();

	/**
	 * Set when load is called before the size is known. The parse task checks it afterwards to
	 * post the deferred load.
	 */
	private final AtomicBoolean mRequestToLoadUrl = new AtomicBoolean();
	/**
	 * Becomes true only after a parse that throws no XmlPullParserException; until then load only
	 * records the request.
	 */
	private final AtomicBoolean mPageSizeCalculated = new AtomicBoolean();
	/**
	 * A single thread, so parses run one at a time in the order of the setUrl calls.
	 */
	private final ExecutorService mExecutor;
	private final Handler mHandler;
	private static final int MESSAGE_WHAT_LOAD = 1;

	public PrepaginatedEpub3WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setLayoutParams(new EpubViewLayoutParams(true));
		mExecutor = Executors.newSingleThreadExecutor();
		final WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		addJavascriptInterface(new JavaInterface(), "JSInterface");
		// The no-argument Handler constructor binds to the looper of the constructing thread, so
		// deferred loads run on that thread.
		mHandler = new InnerHandler(this);
	}

	public PrepaginatedEpub3WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setLayoutParams(new EpubViewLayoutParams(true));
		mExecutor = Executors.newSingleThreadExecutor();
		final WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		addJavascriptInterface(new JavaInterface(), "JSInterface");
		mHandler = new InnerHandler(this);
	}

	public PrepaginatedEpub3WebView(Context context) {
		super(context);
		super.setLayoutParams(new EpubViewLayoutParams(true));
		mExecutor = Executors.newSingleThreadExecutor();
		final WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		addJavascriptInterface(new JavaInterface(), "JSInterface");
		mHandler = new InnerHandler(this);
	}

	@Override
	public void setUrl(String url) {
		// Both flags are cleared before the parse is queued, so a load for the new page waits for
		// the new size.
		mRequestToLoadUrl.set(false);
		mPageSizeCalculated.set(false);
		mExecutor.execute(new GetHtmlPageSize(this, url));
		super.setUrl(url);
	}

	@Override
	public void destroy() {
		// The page-size thread ends once its queued parses are done.
		mExecutor.shutdown();
		super.destroy();
	}

	@Override
	public void load() {
		if (mPageSizeCalculated.get()) {
			mRequestToLoadUrl.set(false);
			super.load();
		} else {
			mRequestToLoadUrl.set(true);
		}
	}

	@Override
	public int getContentWidth() {
		return mFixedWidth.get();
	}

	@Override
	public int getContentHeight() {
		return mFixedHeight.get();
	}

	@Override
	public String getDebugTag() {
		return "vsbl";
	}

	/**
	 * Self-closing script tags become open and close pairs, and an empty title gets the text "_".
	 * For example, <script src="a.js"/> becomes <script src="a.js"></script>. Because .* is greedy
	 * and does not cross line breaks, the match runs to the last "/>" on the same line.
	 */
	public static String fixTags(String sHTML) {
		return sHTML.replaceAll("<script(.*)/>", "<script$1></script>").replaceAll("<title/>", "<title>_</title>");
	}

	@Override
	protected String onPageSourceLoaded(String source) {
		// The superclass step runs first, then the tag fixes, then the style injection with the
		// parent size and the "prepaginated" type.
		source = super.onPageSourceLoaded(source);
		source = fixTags(source);

		source = Scripts.generateStyleInjector().generate(new ScriptGenerator.ScriptBundleBuilder()
				.putHtmlSource(source)
				.putParentWidth(getParentWidth())
				.putParentHeight(getParentHeight())
				.putWebviewType("prepaginated")
				.build());
		return source;
	}

	@Override
	public boolean isPrepaginated() {
		return true;
	}

	@Override
	public void setUpMeasuredSize(int availableWidth, int availableHeight) {
		// The available size is ignored; the view always takes the full display size.
		final Point point = DisplayUtils.getDisplaySize(getContext());
		// Both dimensions are EXACTLY the display size, whatever the parent offers.
		measure(MeasureSpec.makeMeasureSpec(point.x, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(point.y, MeasureSpec.EXACTLY));
	}

	@Override
	public String getScripts() {
		ELog.v(5800, "#HorizontalPrepaginationEpubBehavior.getScripts ");
		return Scripts.wrapInTryCatch(Scripts.before);
	}

	private class JavaInterface {
		@JavascriptInterface
		public void getContentSize(String width, String height, String devicePixelRatioString) {
			mHandler.sendEmptyMessage(MESSAGE_WHAT_LOAD);
		}
	}

	/**
	 * Static, and holding the view only weakly, so a queued message does not keep the view alive.
	 * If the view has been collected, the message is dropped.
	 */
	private static final class InnerHandler extends Handler {
		private final WeakReference<PrepaginatedEpub3WebView> mReference;

		public InnerHandler(PrepaginatedEpub3WebView reference) {
			mReference = new WeakReference<>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			final PrepaginatedEpub3WebView epub3WebView = mReference.get();
			if (epub3WebView != null) {
				switch (msg.what) {
					case MESSAGE_WHAT_LOAD:
						epub3WebView.load();
						break;
				}
			}
		}
	}

	/**
	 * An inner class, so the parse can write the outer view's size fields. It acts only on meta
	 * elements whose name attribute is "viewport" and that have a content attribute.
	 */
	private final class CommandStartElementImplementation implements CommandElement {
		@Override
		public void run(XmlPullParser xmlPullParser) throws SAXException {
			final String name = xmlPullParser.getAttributeValue(null, "name");
			if ("viewport".equals(name)) {
				final String content = xmlPullParser.getAttributeValue(null, "content");
				if (content != null) {
					final Map<String, Integer> pairs = new HashMap<>();
					// Content "width=600, height=800" gives width 600 and height 800. A pair
					// without '=' throws. A value that is no whole number, such as device-width or
					// an initial-scale of 1.0, is skipped, and a size not given is 0.
					final String[] valuePairs = content.split(",");
					for (String valuePair : valuePairs) {
						final String[] nameAndValue = valuePair.trim().split("=");
						final String paramName = nameAndValue[0].toLowerCase(Locale.getDefault());
						final int paramValue;
						try {
							paramValue = Integer.parseInt(nameAndValue[1]);
						} catch (NumberFormatException e) {
							continue;
						}
						pairs.put(paramName, paramValue);
					}
					mFixedWidth.set(pairs.containsKey("width") ? pairs.get("width") : 0);
					mFixedHeight.set(pairs.containsKey("height") ? pairs.get("height") : 0);
				}
			}
		}
	}

	/**
	 * Maps "meta" start elements to the viewport command, so the parse looks at no other element.
	 */
	private static final class BaseXmlPullParserEventListenerExtension extends BaseXmlPullParserEventListener {
		public BaseXmlPullParserEventListenerExtension(CommandStartElementImplementation command) {
			startElementCommand.put("meta", command);
		}
	}

	/**
	 * mUrl must be an absolute file URI, because URI.create and new File(URI) throw
	 * IllegalArgumentException otherwise, and only XmlPullParserException is caught here.
	 */
	private static final class GetHtmlPageSize extends WeakReferenceIn<PrepaginatedEpub3WebView> implements Runnable {
		private final String mUrl;

		public GetHtmlPageSize(PrepaginatedEpub3WebView reference, String url) {
			super(reference);
			mUrl = url;
		}

		@Override
		public void run() {
			try {
				final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				final XmlPullParser xmlPullParser = factory.newPullParser();
				final File file = new File(URI.create(mUrl));
				XmlUtils.parseXmlFile(xmlPullParser, file, new StubDecrypter(), new BaseXmlPullParserEventListenerExtension(mReference.get().new CommandStartElementImplementation()));
				// The flag is set before the request is read. A load arriving between the two
				// steps sees the flag and loads directly, and one arriving earlier is caught by
				// the check below.
				mReference.get().mPageSizeCalculated.set(true);
				if (mReference.get().mRequestToLoadUrl.get()) {
					mReference.get().mHandler.sendEmptyMessage(MESSAGE_WHAT_LOAD);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		}
	}
}
