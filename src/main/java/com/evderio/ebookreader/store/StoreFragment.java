/*
 * Hosts the web store in a WebView fragment and ties its navigation to the app's login session.
 * The start page comes from saved state, then the arguments, then the store home. A
 * StoreWebViewClient reports page loads, login requests, logouts and external links through
 * listener callbacks, which drive the refresh spinner, the options menu, the sign-in activity and
 * the bookshelf. Each resume re-verifies the stored account off the main thread, and if no one is
 * logged in afterwards, a checkout or cart page is replaced by the home page. setupWebView must
 * run before setupSwipeRefresh, whose refresh listener reloads the webView field.
 */
package com.evderio.ebookreader.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.clouds.ebookscom.Logs;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.ActivityUtils;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsTint;

import java8.util.Optional;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class StoreFragment extends BaseFragment {

    /**
     * URL the store asked for when it required a login; onActivityResult loads it after a
     * successful sign-in and then empties it, so it is used at most once.
     */
    private Optional<String> pendingUrl = Optional.empty();
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;


    /**
     * Compares only the path of the current page with the checkout and cart paths, ignoring case,
     * so a different host or query string still matches; on a match the home page is loaded.
     * Before the WebView has a URL nothing happens.
     */
    private void redirectFromCheckout() {
        if (webView.getUrl() == null) return;

        Uri uri = Uri.parse(webView.getUrl());

        Uri docheckout = Uri.parse(EbooksComUrls.resolve("https://secure.shop.example/purchase/details.asp"));
        Uri cart = Uri.parse(EbooksComUrls.resolve("https://secure.shop.example/cart/cart.asp"));

        if (docheckout.getPath().equalsIgnoreCase(uri.getPath()) || cart.getPath().equalsIgnoreCase(uri.getPath()))
            webView.loadUrl(EbooksComUrls.resolve("https://www.shop.example"));
    }

    /**
     * Used after a failed or cancelled sign-in: the page before the current one, or the store home
     * when history yields no earlier URL.
     */
    private String getFallbackUrl() {
        return getPreviousUrl().orElse(EbooksComUrls.resolve("https://www.shop.example"));
    }

    /**
     * Steps to go back, skipping a preceding login page; 0 when there is nothing to go back to.
     */
    private int getBackSteps() {
        int direction = -1;
        int additionalSteps = 0;

        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        int currentIndex = webBackForwardList.getCurrentIndex();

        // Example: history is home, login, book with current index 2; the previous URL is the
        // login page, so steps becomes 2 and the result is -2, landing on home. At index 0 there
        // is no earlier page and 0 is returned.
        if (webBackForwardList.getSize() != 0 && currentIndex > 0) {
            WebHistoryItem previousItem = webBackForwardList.getItemAtIndex(currentIndex + direction);
            String previousUrl = previousItem.getUrl();

            if (previousUrl != null && previousUrl.startsWith(EbooksComUrls.resolve("https://secure.shop.example/account/login.asp")))
                additionalSteps += 1;

            int steps = additionalSteps + 1;

            return direction * steps;
        }

        return 0;
    }

    private Optional<String> getPreviousUrl() {
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        final int direction = -1;

        // Reads the entry just before the current index from a snapshot of the history, and only
        // when the snapshot holds at least one entry.
        if (webBackForwardList != null && webBackForwardList.getSize() >= 1) {
            int currentIndex = webBackForwardList.getCurrentIndex();
            return Optional.ofNullable(webBackForwardList.getItemAtIndex(currentIndex + direction))
                    .map(WebHistoryItem::getUrl);
        }

        return Optional.empty();
    }

    private String getStartUrl(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so a recreated fragment reopens the page it was
        // showing rather than its first page; a missing or null "uri" argument falls back to the
        // store home.
        if (savedInstanceState != null && savedInstanceState.containsKey("uri")) {
            return savedInstanceState.getString("uri");
        }

        Bundle args = getArguments();

        if (args != null) {
            String uri = args.getString("uri");
            if (uri != null) return uri;
        }

        return EbooksComUrls.resolve("https://www.shop.example");
    }

    private void setupSwipeRefresh(View rootView) {
        swipeRefresh = rootView.findViewById(R.id.swipe_container);

        // Refers to the WebView that setupWebView stored, so this must run after it.
        swipeRefresh.setOnRefreshListener(webView::reload);
        // The spinner starts on because setupWebView has already begun loading the first page;
        // onLoadFinished turns it off.
        swipeRefresh.setRefreshing(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(View rootView, String uri) {
        webView = rootView.findViewById(R.id.store_webview);

        StoreWebViewClient storeWebViewClient = new StoreWebViewClient(new StoreWebViewClient.StoreListener() {

            @Override
            public void onLogout() {

                // Session.logout runs on an IO thread and the bookshelf opens on the main thread
                // once it completes; an error is only logged, and the bookshelf is then not
                // opened.
                Observable.fromCallable(StoreFragment.this::logout)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(

                                StoreFragment::onLogoutDone,
                                Logs.general::errorThrowable,

                                StoreFragment.this::openBookshelf

                        );

            }

            @Override
            public void onLoginRequired(String url) {
                // Stored before the context check, so the URL is kept even when the sign-in
                // activity cannot be started.
                pendingUrl = Optional.ofNullable(url);

                if (getContext() == null) return;

                // The request code goes through toUnsignedShort, the same derivation
                // onActivityResult uses when it compares codes.
                EbooksComAuthActivity.startFromFragment(StoreFragment.this, BaseActivity.toUnsignedShort(R.id.request_code_auth_store), null);
            }

            @Override
            public void loadExternal(String url) {

                // When no app can open the URL, a toast is shown on the UI thread; otherwise the
                // WebView abandons the URL.
                if (!ActivityUtils.openUri(webView.getContext(), Uri.parse(url))) {

                    getActivity().runOnUiThread(StoreFragment.this::showBrowserNotFound);

                } else {
                    SLogBase.storeLog.info("SWVC.processExternalBrowserUrl() url: " + url + " Open in browser");

                    // Posted so the stop runs on the WebView's thread after this callback returns.
                    webView.post(this::onLoadExternal);
                }
            }

            @Override
            public void onLoadExternal() {
                // Stops the external URL from loading here; when nothing precedes it in history,
                // the home page is loaded so the view is not left blank.
                webView.stopLoading();
                if (!getPreviousUrl().isPresent())
                    webView.loadUrl(EbooksComUrls.resolve("https://www.shop.example"));
            }

            @Override
            public void onLoadFinished() {
                // The spinner state decides the refresh item's visibility in onPrepareOptionsMenu,
                // hence the menu is invalidated after each change.
                swipeRefresh.setRefreshing(false);

                getBaseActivityOptional().ifPresent(AppCompatActivity::invalidateOptionsMenu);
            }

            @Override
            public void onLoadStarted() {
                swipeRefresh.setRefreshing(true);

                getBaseActivityOptional().ifPresent(AppCompatActivity::invalidateOptionsMenu);
            }
        });

        webView.setWebViewClient(storeWebViewClient);

        // The WebView stores no form data or passwords, and pages that declare no charset are
        // decoded as WINDOWS-1252.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setUserAgentString(EbooksComCommands.getUserAgent());
        webView.getSettings().setDefaultTextEncodingName("WINDOWS-1252");
        webView.loadUrl(uri);
    }

    private static void onLogoutDone(Boolean i) {

    }

    /**
     * Returns a value only so the call can be wrapped by Observable.fromCallable.
     */
    private Boolean logout() throws Exception {
        Session.logout(requireContext());
        return Boolean.TRUE;
    }

    private void openBookshelf() {
        FragmentActivity activity = getActivity();
        // Assumes the host activity is a MainActivity; the store is replaced by the bookshelf.
        if (activity != null) {
            ((MainActivity) activity).showFragment(BookshelfFragment.class, null, false);
        }
    }

    private void showBrowserNotFound() {
        Toast.makeText(getContext(), R.string.msg_browser_not_found, Toast.LENGTH_SHORT).show();
    }

    private void search(String query) {
        String url = EbooksComUrls.searchUrl(query);
        webView.loadUrl(url);
    }

    private static EbooksComCommands.AccountInfo toAccountInfo(Session.SessionInfo sessionInfo) {
        return new EbooksComCommands.AccountInfo(
                sessionInfo.email, sessionInfo.userId, sessionInfo.token
        );
    }

    private static void onAccountSynced(EbooksComCommands.AccountInfo accountInfo) {
    }

    private void onSyncError(Throwable error) {
        // After a failed verification, a user who is no longer logged in is moved off checkout or
        // cart pages.
        Logs.general.errorThrowable(error);

        if (!Session.isLoggedIn()) {

            redirectFromCheckout();

        }
    }

    private void onSyncComplete() {

        // Also reached when the filters let nothing through, for example when no session is
        // stored.
        if (!Session.isLoggedIn()) {

            redirectFromCheckout();

        }
    }

    /**
     * Returns false when there is no earlier page or the WebView cannot move that far, leaving the
     * back press to the host.
     */
    private boolean goBack() {
        int backSteps = getBackSteps();
        if (backSteps == 0) return false;
        if (webView.canGoBackOrForward(backSteps)) {
            webView.goBackOrForward(backSteps);
            return true;
        } else {
            return false;
        }
    }

    private void syncAccount() {

        // Reads the stored session on an IO thread; an empty session or one without an email emits
        // nothing and goes straight to onSyncComplete. Otherwise the account is checked through
        // EbooksComCommands.verifyAccount, and results arrive on the main thread.
        Observable.fromCallable(Session::getSessionInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(Session.SessionInfo::hasEmail)
                .map(StoreFragment::toAccountInfo)
                .concatMap(EbooksComCommands::verifyAccount)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        StoreFragment::onAccountSynced,
                        this::onSyncError,
                        this::onSyncComplete
                );

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Derived the same way as when the sign-in activity is started, so the codes match.
        final int storeAuthCode = BaseActivity.toUnsignedShort(R.id.request_code_auth_store);

        if (requestCode == storeAuthCode) {
            // Both an OK result and a stored login are required; the pending URL, or home, is then
            // loaded. Any other outcome shows the previous page or home.
            if (resultCode == Activity.RESULT_OK && Session.isLoggedIn()) {
                webView.loadUrl(pendingUrl.orElse(EbooksComUrls.resolve("https://www.shop.example")));
                pendingUrl = Optional.empty();

            } else {
                webView.loadUrl(getFallbackUrl());
            }

            pendingUrl = Optional.empty();

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (goBack()) return true;
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateTintedMenu(menu, inflater, R.menu.actions_store);

        setupSearchViewWithSubmit(menu, R.id.action_search, null, this::search).setSubmitButtonEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_jumpto: {
                webView.loadUrl(EbooksComUrls.resolve("https://www.shop.example"));
                return true;
            }

            case R.id.action_refresh: {
                webView.reload();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The refresh action is hidden while the spinner shows, since a load is already running.
        menu.findItem(R.id.action_refresh).setVisible(!swipeRefresh.isRefreshing());
    }

    @Override
    public void onResume() {
        super.onResume();

        syncAccount();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // getStartUrl reads this key back when the fragment is recreated.
        if (webView != null && webView.getUrl() != null)
            outState.putString("uri", webView.getUrl());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        view.setId(R.id.root_container);

        UtilsTint.tintToolbarOverflow(setupToolbar(view, R.id.toolbar, R.string.title_section_store),
                R.drawable.ic_more_vert_black_24dp);

        // The WebView is set up first because setupSwipeRefresh needs it.
        setupWebView(view, getStartUrl(savedInstanceState));

        setupSwipeRefresh(view);
    }

    /**
     * Builds the arguments getStartUrl reads; the given URI passes through EbooksComUrls.resolve
     * before it is stored.
     */
    public static Bundle createArgs(String startUri) {
        Bundle args = new Bundle();
        args.putString("uri", EbooksComUrls.resolve(startUri));
        return args;
    }
}
