/*
 * A WebView base class that shows one decrypted book page from a local file. Call setUrl and
 * setDecrypter before load, because load passes the file through mDecrypter. load reads the whole
 * file, validates and patches it in onPageSourceLoaded, and stores the result in mPageSource.
 * startPage then renders it with mUrl as its base. dispatchDraw paints the highlight and search
 * overlays over the page. When a touch ends, processAnchorTouch asks the WebView for the tapped
 * link, and AnchorHandler scrolls to a fragment inside the same page.
 */
package biz.valnonix.epub3reader.v2.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import biz.valnonix.epub3reader.Constants;
import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.highlights.drawer.CanvasDrawer;
import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.utils.WebDebugger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class AbstractEpub3WebView extends WebView {
    private static final String ERROR_TITLE = "This content is unavailable";
    private static final String ERROR_MESSAGE = "<p>The page cannot be displayed, because it contains a reference to content, which was not properly packaged with the book.</p>";


    /**
     * Set true at the start of each load. It turns false for a missing file, a read error, or
     * source that onPageSourceLoaded rejects.
     */
    private boolean mContentValid;

    /**
     * The page's file URI. It serves as the file path to read, as the base URL for rendering, and
     * as the prefix that marks in-page links.
     */
    private String mUrl = null;
    /**
     * Content size is kept here and returned by the overridden getters instead of WebView's own
     * measurement. setUrl resets both values to 0.
     */
    private int mContentWidth;
    private int mContentHeight;
    private int mParentWidth;
    private int mParentHeight;

    private Decrypter mDecrypter;
    private CanvasDrawer mDrawer;
    private CanvasDrawer mSearchDrawer;
    /**
     * Stays null until load has run, and startPage does nothing while it is null.
     */
    private String mPageSource;
    private String mScripts;

    public AbstractEpub3WebView(Context context) {
        super(context);

        init();
    }

    public AbstractEpub3WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public AbstractEpub3WebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }


    @SuppressLint("SetJavaScriptEnabled")
    public void init() { //called automatically, probably not needed to call from outside
        // JavaScript is required because Scripts.run injects scripts into the page. Wide viewport
        // with overview mode makes the page fit the view width at first.
        WebSettings webSettings = this.getSettings();

        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);

        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);


        webSettings.setBlockNetworkLoads(false);
        // Local file and content access stay on, but on Jelly Bean and later, scripts in file URLs
        // cannot reach other files or origins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        // The true argument also clears the disk cache, not only memory.
        clearCache(true);

        this.setHapticFeedbackEnabled(false);
    }

    // when you want to destroy the webview
    @Override
    public void destroy() {
        try {
            stopLoading();
            loadUrl("about:blank");
            removeAllViews();

            // onPause is called through reflection, and any reflection failure is swallowed so
            // that super.destroy still runs.
            Method method = Class.forName("android.webkit.WebView").getMethod("onPause");
            method.invoke(this);
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (NoSuchMethodException e) {
        } catch (ClassNotFoundException e) {
        }

        super.destroy();
    }

    public void disableLongPress() {
        this.setLongClickable(false);
        // Returning true consumes the long press, so the WebView's own long-press handling never
        // starts.
        this.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
    }

    /**
     * Triggers onScrollChanged on every touch and handles anchor taps
     * when the touch is released or cancelled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The current scroll is passed as both the new and the old position, so listeners are
        // notified with a zero delta on every touch event.
        onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                processAnchorTouch();
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Receives the href that requestFocusNodeHref found under the last tap, under the data key
     * "url".
     */
    private static class AnchorHandler extends Handler {
        WebView mWebView = null;
        String mUrl = null;

        public AnchorHandler(WebView webview, String url) {
            mWebView = webview;
            mUrl = url;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            String loadUrl = msg.getData().getString("url");

            if (loadUrl != null && loadUrl.startsWith(mUrl) && loadUrl.length() > (mUrl.length() + 1)) {
                String partUrl = loadUrl.substring(mUrl.length() + 1);

                Scripts.run(mWebView, Scripts.wrapInTimeDelay(Scripts.window.core.elementPosition(partUrl), 500));
            }
        }
    }

    public String getDebugTag() {
        return "ebsr";
    }

    /**
     * Content size is reset so that measurements from the previous page are not reused.
     */
    public void setUrl(String url) {
        mUrl = url;

        mContentHeight = 0;
        mContentWidth = 0;

    }


    /**
     * Does nothing until setUrl has been called. Reads the whole decrypted file into memory. A
     * missing file marks the content invalid and uses the blank error page. Other IO errors do the
     * same.
     */
    public void load() {
        if (mUrl == null) {
            return;
        }

        mContentValid = true;
        InputStream is = null;

        try {

            is = mDecrypter.decrypt(new FileInputStream(Uri.parse(mUrl).getPath()));
            byte[] buffer = new byte[Constants.BUFFER_SIZE];

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }

            // Decoded with the platform default charset. onPageSourceLoaded can still mark the
            // content invalid and replace it with the error page.
            mPageSource = onPageSourceLoaded(new String(baos.toByteArray()));

        } catch (FileNotFoundException e) {
            mContentValid = false;
            mPageSource = errorPage();
        } catch (IOException e) {
            e.printStackTrace();
            mContentValid = false;
            mPageSource = errorPage();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public abstract boolean isPrepaginated();

    public abstract void setUpMeasuredSize(int availableWidth, int availableHeight);

    public void startPage() {
        if (mPageSource != null) {
            // mUrl as the base URL lets relative links, images and styles resolve against the
            // page's own folder. A null MIME type means text/html.
            this.loadDataWithBaseURL(mUrl, mPageSource, null, "UTF-8", null);
        }
    }

    public void stopPage() {
        loadUrl("about:blank");
    }


    @Override
    public int getContentWidth() {
        return mContentWidth;
    }

    public void setContentWidth(int contentWidth) {
        mContentWidth = contentWidth;
    }

    @Override
    public int getContentHeight() {
        return mContentHeight;
    }

    public void setContentHeight(int contentHeight) {
        mContentHeight = contentHeight;
    }

    /**
     * Overlays are drawn after the WebView's children, so they appear on top. The search drawer
     * draws last, over the highlights.
     */
    @Override
    protected synchronized void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mDrawer != null) {
            mDrawer.draw(canvas);
        }

        if (mSearchDrawer != null) {
            mSearchDrawer.draw(canvas);
        }
    }

    public void setDrawer(CanvasDrawer drawer) {
        mDrawer = drawer;
    }

    public void setSearchDrawer(CanvasDrawer searchDrawer) {
        mSearchDrawer = searchDrawer;
    }

    public boolean isContentValid() {
        return mContentValid;
    }

    public Decrypter getDecrypter() {
        return mDecrypter;
    }

    public void setDecrypter(Decrypter decrypter) {
        mDecrypter = decrypter;
    }

    public String getScripts() {
        return mScripts;
    }

    public void setScripts(String scripts) {
        mScripts = scripts;
    }


    /**
     * Only the first "<title" is examined, found case-insensitively through the lowercased copy.
     * If its first ">" belongs to "/>", the whole tag is replaced: "<title/>" becomes
     * "<title>_</title>".
     */
    protected static String fixSelfClosingTitle(String html) {
        StringBuilder sb = new StringBuilder();
        String cLower = html.toLowerCase(Locale.ENGLISH);

        int tTagStart = cLower.indexOf("<title");
        int notCloseSelf = cLower.indexOf(">", tTagStart);
        int closeSelf = cLower.indexOf("/>", tTagStart);

        if (closeSelf >= 0 && closeSelf < notCloseSelf) {
            sb.append(html.substring(0, tTagStart));
            sb.append("<title>_</title>");
            sb.append(html.substring(closeSelf + 2));
            html = sb.toString();
        }
        return html;
    }

    /**
     * Rewrites only the first "<script" tag when it is self-closing, and keeps its attributes. For
     * example, "<script src='a.js'/>" becomes "<script src='a.js'></script>".
     */
    protected static String fixSelfClosingScript(String html) {
        StringBuilder sb = new StringBuilder();
        String cLower = html.toLowerCase(Locale.ENGLISH);

        int tTagStart = cLower.indexOf("<script");
        int notCloseSelf = cLower.indexOf(">", tTagStart);
        int closeSelf = cLower.indexOf("/>", tTagStart);


        if (closeSelf >= 0 && closeSelf < notCloseSelf) {
            sb.append(html.substring(0, closeSelf));
            sb.append("></script>");
            sb.append(html.substring(closeSelf + 2));
            html = sb.toString();
        }
        return html;
    }

    protected static String errorPage() {
        return "<!DOCTYPE html><html><head><title></title></head><body></body></html>";
    }

    /**
     * title and message are inserted without escaping, so they may carry markup.
     */
    protected static String errorPage(String title, String message) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>Information</title></head><body><center><h1>" + title + "</h1>" +
                "<h3>" + message + "</h3></center></body></html>";
    }


    /**
     * The fixes apply only when the text has exactly one "</head>" and something follows it. split
     * drops trailing empty strings, so "…</head>" at the very end gives length 1 and is returned
     * unchanged. Only the head part is patched, and then the parts are joined again.
     */
    protected static String HTMLHeadFixer(String content) {
        String split[] = content.split("</head>");
        if (split.length == 2) {
            content = fixSelfClosingScript(split[0]);
            content = fixSelfClosingTitle(content);
            split[0] = content + "</head>";

            StringBuilder sb = new StringBuilder();

            for (String s : split) {
                sb.append(s);
            }
            content = sb.toString();
        }

        return content;
    }

    /**
     * Text under five characters is rejected. Otherwise the first 512 characters must contain
     * "<html", "<!d" or "<!D", so an uppercase "<HTML>" page without a doctype gets the error
     * page. Accepted pages have their script and title tags patched and the debug script injected
     * under getDebugTag.
     */
    protected String onPageSourceLoaded(String content) {
        if (content == null || content.length() < 5) {
            mContentValid = false;
            content = errorPage();
        } else {
            String contentStart = content.substring(0, Math.min(512, content.length()));
            if (contentStart.contains("<html") || contentStart.contains("<!d") || contentStart.contains("<!D")) {
                content = fixSelfClosingScript(content);
                content = fixSelfClosingTitle(content);
                content = WebDebugger.injectScript(getContext(), content, getDebugTag());
            } else {
                mContentValid = false;
                content = errorPage();
            }
        }
        return content;
    }

    public int getParentWidth() {
        return mParentWidth;
    }

    public void setParentWidth(int parentWidth) {
        mParentWidth = parentWidth;
    }

    public int getParentHeight() {
        return mParentHeight;
    }

    public void setParentHeight(int parentHeight) {
        mParentHeight = parentHeight;
    }


    /**
     * A new handler is made for each touch and captures mUrl at that moment. requestFocusNodeHref
     * fills the message data with the tapped link and sends it to that handler.
     */
    private void processAnchorTouch() {
        Message msg = new Message();
        msg.setTarget(new AnchorHandler(this, mUrl));
        this.requestFocusNodeHref(msg);
    }

}
