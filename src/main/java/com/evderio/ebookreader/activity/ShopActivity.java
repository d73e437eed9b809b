package com.evderio.ebookreader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.network.BroadcastManager;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.belnevo.ebookreader.utils.ScreenOrientation;

import java.io.UnsupportedEncodingException;

public class ShopActivity extends BaseActivity
{
    /**
     * Bundle key that gotoBack sets to true to mark the result as carrying saved WebView state.
     */
    public static final String WEB_CACHE = "cash.web";
    /**
     * JavaScript run after each page finishes: if the element with id storehome holds more than
     * one header element, the first one is removed, so one header is left.
     */
    private static final String SCRIPT_NO_FIRST_HEADER = "javascript:(function(){" + "var headers=document.getElementById('storehome').getElementsByTagName('header');" + "if(headers.length>1){" + "document.getElementById('storehome').removeChild(headers[0]);" + "};" + "})()";

    private WebView mWebView;
    private TextView mTitle;
    private LinearLayout mLayoutWebNotAvail;
    private ShopWebViewClient mWebviewClient;
    private ProgressBar mProgressBar;
    private ImageButton mReload;
    private TextView mReloadText;
    private ImageButton mReturnButton;
    /**
     * URL of the last page that finished with an error; the reload button loads it again when the
     * WebView is showing a data: page.
     */
    private String mCurrentURL = "";

    /**
     * True from onPageStarted until onPageFinished; onReloadPageClicked ignores clicks while it is
     * set.
     */
    private boolean mPageIsLoading;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        // Cookie syncing starts here and again in onResume, and stops in onPause.
        CookieSyncManager cookieManager = CookieSyncManager.getInstance();

        cookieManager.startSync();

        mWebviewClient = new ShopWebViewClient();
        mWebView = findViewById(R.id.network_shop);
        mWebView.setWebViewClient(mWebviewClient);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Fully transparent background, so whatever is behind the WebView shows through.
        mWebView.setBackgroundColor(Color.parseColor("#00000000"));
        mWebView.getSettings().setUserAgentString(getUserAgentString());

        mLayoutWebNotAvail = findViewById(R.id.network_shop_not_avail);
        mLayoutWebNotAvail.setVisibility(View.INVISIBLE);

        mReloadText = findViewById(R.id.reload_page_link);
        mReloadText.setMovementMethod(LinkMovementMethod.getInstance());

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        });

        mReturnButton = findViewById(R.id.button1);
        mReturnButton.setEnabled(true);
        mReturnButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button disables itself on the first tap, so a second tap cannot run gotoBack
                // again while the activity finishes.
                mReturnButton.setEnabled(false);
                gotoBack();
            }
        });

        Drawable back = getResources().getDrawable(R.drawable.selector_tab_bookshelf_icon);
        mReturnButton.setImageDrawable(back);

        mTitle = findViewById(R.id.textViewCaption);
        mTitle.setText("Shop");

        mReload = findViewById(R.id.button2);
        mReload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mWebView != null && mWebView.getUrl() != null)
                {
                    // On a data: page the stored failing URL is loaded rather than reloading the
                    // data page. Both branches clear errorCode first; otherwise the next
                    // onPageFinished would still see the old code and show the error layout again.
                    if(mWebView.getUrl().startsWith("data:"))
                    {
                        // Loading URL that provoked error
                        mWebviewClient.errorCode = 0;
                        mWebView.loadUrl(mCurrentURL);
                    }
                    else
                    {
                        mWebviewClient.errorCode = 0;
                        mWebView.reload();
                    }
                }
            }
        });

        mProgressBar = findViewById(R.id.actionProgressBar);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBar.setBackgroundResource(0);
    }

    /**
     * Builds the user agent as "Ebook Reader <versionName>, <device model>, Android SDK <API
     * level>".
     */
    private String getUserAgentString()
    {
        PackageInfo pInfo = null;
        try
        {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        String APPVER = "Ebook Reader " + pInfo.versionName;
        String DEVICE = Build.MODEL;
        String OS = "Android SDK " + Build.VERSION.SDK_INT;
        String result = APPVER + ", " + DEVICE + ", " + OS;
        return result;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Calls ScreenOrientation.lock with mode 0 each time the activity becomes visible.
        ScreenOrientation.lock(this, 0);
    }

    @Override
    protected void onPause()
    {
        // Any page load in progress is stopped and cookie syncing is paused while the activity is
        // not in the foreground.
        mWebView.stopLoading();
        CookieSyncManager cookieManager = CookieSyncManager.getInstance();
        cookieManager.stopSync();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        Bundle bundle = getIntent().getExtras();

        // Saved state from the intent extras is restored only while the WebView has no page; with
        // no extras the start page is loaded. If a page is already present, nothing is reloaded
        // when the activity resumes.
        if(bundle != null && mWebView.getUrl() == null)
        {
            mWebView.restoreState(bundle);
        }
        else if(mWebView.getUrl() == null)
        {
            String url = "http://www.evderio.com/iphone/";
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Loading is stopped before destroy; after destroy the WebView must not be used again.
        mWebView.stopLoading();
        mWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back moves through the WebView's history unless the last load reported an error; then,
        // or when there is no history, it leaves the shop. The key is always consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            if(mWebView.canGoBack() && !mWebviewClient.isError)
            {
                mWebView.goBack();
            }
            else
            {
                gotoBack();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void gotoBack()
    {
        // The saved WebView state plus the WEB_CACHE flag become the result passed to
        // BookShelfLauncher.setResult before the activity finishes.
        Bundle bundle = new Bundle();
        mWebView.saveState(bundle);
        bundle.putBoolean(WEB_CACHE, true);
        BookShelfLauncher.setResult(this, RESULT_OK, bundle);
        finish();
    }

    /**
     * Ignored while a page is loading. Otherwise errorCode is cleared so the next onPageFinished
     * judges the reloaded page afresh.
     */
    public void onReloadPageClicked(View view)
    {
        if(!mPageIsLoading)
        {
            mWebviewClient.errorCode = 0;
            mWebView.reload();
        }
    }

    private class ShopWebViewClient extends WebViewClient
    {
        /**
         * Set by onReceivedError and cleared in onPageStarted; the back key only moves through
         * history while this is false.
         */
        private boolean isError = false;
        /**
         * Last error code from onReceivedError. While it is non-zero, onPageFinished shows the
         * error layout. onPageStarted does not clear it; only the reload paths reset it to 0.
         */
        private int errorCode = 0;
        private static final String IID = "IID";
        /**
         * Stops the reader from being launched a second time for the same read link; reset when
         * shouldOverrideUrlLoading lets a new URL through.
         */
        private boolean alreadyStartIntercept = false;
        /**
         * Makes sure a page whose URL contains "CIID" is reloaded only once after a cookie sync,
         * because the reload finishes with the same URL and calls interceptReadBook again.
         */
        private boolean cookieReloaded = false;

        private static final String START_READ = "/load_reader.asp?IID=";

        private static final String FULL_SITE_URL = "http://www.evderio.com/index.asp?s=c";

        // Refuse to load pages with certificate errors.
        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Log.i("onReceivedError", String.valueOf(errorCode));

            // Any non-zero code sets isError, and a code of 0 clears it.
            this.errorCode = errorCode;
            // Set error flag if needed.
            if(this.errorCode != 0)
            {
                isError = true;
            }
            else
            {
                isError = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // When this exact account page finishes, the shop URL from R.string.url_shop is loaded
            // instead, and the progress bar, error layout and title are not updated for that page.
            if("https://sec.evderio.com/account/account-iphone-new.asp?hdr=".equals(url))
            {
                mWebView.loadUrl(getResources().getString(R.string.url_shop));
            }
            else
            {
                mProgressBar.setVisibility(View.INVISIBLE);
                mReload.setVisibility(View.VISIBLE);
                mPageIsLoading = false;
        
                // Hide double header on shop page
                view.loadUrl(SCRIPT_NO_FIRST_HEADER);
        
                // interceptReadBook returns true only when it has launched the reader. In that
                // case the error layout and title are left untouched.
                if(!interceptReadBook(url))
                {
        
                    Log.i("onPageFinished", String.valueOf(errorCode));
        
                    // If there was an error, do appropriate actions.
                    if(errorCode != 0)
                    {
                        // The failing URL is kept so the reload button can load it again.
                        mCurrentURL = url;
                        mWebView.setVisibility(View.INVISIBLE);
                        mLayoutWebNotAvail.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // In case of no error, hide error layout if it is shown
                        if(mLayoutWebNotAvail.isShown())
                        {
                            mLayoutWebNotAvail.setVisibility(View.INVISIBLE);
                            mWebView.setVisibility(View.VISIBLE);
                        }
                    }
        
                    String title = view.getTitle();
                    // Check that webpage title is not null to avoid title reset
                    if(title != null)
                    {
                        mTitle.setText(title);
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning true stops the WebView from loading the URL. The full-site URL is opened
            // by an external ACTION_VIEW, and any URL without "iphone" is dropped without notice.
            if(url.equals(FULL_SITE_URL))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else if(!url.contains("iphone"))
            {
                return true;
            }
            else
            {
                if(interceptReadBook(url))
                {
                    return true;
                }
                // Allowed URLs are loaded here, the progress bar replaces the reload button, and
                // both intercept flags are reset so a later read link or CIID page is handled
                // again.
                view.loadUrl(url);

                mProgressBar.setVisibility(View.VISIBLE);
                mReload.setVisibility(View.INVISIBLE);
                mReload.clearAnimation();

                alreadyStartIntercept = false;
                cookieReloaded = false;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Only isError is cleared here; errorCode stays until a reload path resets it.
            mPageIsLoading = true;
            isError = false;
            mProgressBar.setVisibility(View.VISIBLE);
            mReload.setVisibility(View.INVISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @SuppressLint("NewApi")
        private boolean interceptReadBook(String url)
        {
            // For a URL containing "CIID", the first visit syncs cookies and reloads the page.
            // cookieReloaded blocks further reloads, and any other URL clears it again. This
            // branch always returns false.
            if(url.contains("CIID"))
            {
                if(!cookieReloaded)
                {
                    CookieSyncManager cookieManager = CookieSyncManager.getInstance();
                    cookieManager.sync();
                    cookieReloaded = true;
                    mWebView.reload();
                }
            }
            else
            {
                cookieReloaded = false;

                if(url.contains(START_READ) && !alreadyStartIntercept)
                {
                    String bookID;
                    try
                    {
                        bookID = UtilsNetwork.getUrlParameter(url, IID);
                    }
                    catch(UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        // If the parameter cannot be decoded, false is returned and the page is
                        // handled as an ordinary one.
                        return false;
                    }
                    // Expired cookies are removed and cookies are synced to storage before the
                    // handoff, so what is stored is up to date when BroadcastManager starts.
                    CookieManager cManager = CookieManager.getInstance();
                    cManager.removeExpiredCookie();
                    CookieSyncManager cookieManager = CookieSyncManager.getInstance();
                    cookieManager.sync();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ebooks://" + bookID), ShopActivity.this, BroadcastManager.class);
                    startActivity(intent);
                    alreadyStartIntercept = true;
                    return true;
                }
            }
            return false;
        }
    };

}
