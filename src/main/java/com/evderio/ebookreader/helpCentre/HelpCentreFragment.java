/*
 * Shows help pages in a WebView inside a fragment with a pull-to-refresh spinner and a toolbar
 * menu. The start URL is taken first from saved state, then from the arguments, then from a
 * default help section. HelpWebViewClient reports page starts and finishes, external links and
 * logout links to helpListener. The listener drives the spinner and menu, hands links to an
 * outside browser, and signs out on an IO thread before showing the bookshelf. Back navigation
 * goes through isCustomNavigationEnabled and steps over a login page in history.
 */
package com.evderio.ebookreader.helpCentre;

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

public class HelpCentreFragment extends BaseFragment {
	private WebView webView;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Loaded after a successful sign-in in onActivityResult and cleared there. When empty, the
	 * store home page is used instead.
	 */
	private Optional<String> pendingUrl = Optional.empty();

	private HelpWebViewClient.HelpListener helpListener = new HelpWebViewClient.HelpListener() {
		/// HelpWebViewClient
		@Override
		public void onSignOut() {
			// Session.signOut runs on the IO scheduler and its Boolean is discarded. RxJava calls
			// either onError or onCompleted, so the bookshelf is shown only when sign-out
			// succeeds, and errors are just logged.
			Observable.fromCallable(this::signOut)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(result -> ignoreResult(result), Logs.log::errorThrowable, this::returnToBookshelf);
		}

		@Override
		public void loadExternal(String url) {
			// When a browser accepts the URL, onLoadExternal is posted to stop the WebView's own
			// load. Otherwise a toast is shown on the UI thread.
			if (ActivityUtils.openUri(webView.getContext(), Uri.parse(url))) {
				SLogBase.storeLog.debug("SWVC.processExternalBrowserUrl() url: " + url + " Open in browser");
				webView.post(this::onLoadExternal);
				return;
			}
			requireActivity().runOnUiThread(this::showBrowserNotFound);
		}

		@Override
		public void onLoadExternal() {
			webView.stopLoading();
			// Loads the store home page when the history lookup is empty, so the view is not left
			// blank.
			if (!getCurrentHistoryUrl().isPresent()) {
				webView.loadUrl(EbooksComUrls.resolve("https://www.bookshop.example"));
			}
		}

		@Override
		public void onLoadStarted() {
			// Invalidating the menu makes onPrepareOptionsMenu hide the refresh action while a
			// page loads and show it again when loading finishes.
			swipeRefresh.setRefreshing(true);
			getBaseActivityOptional().ifPresent(AppCompatActivity::invalidateOptionsMenu);
		}

		@Override
		public void onLoadFinished() {
			swipeRefresh.setRefreshing(false);
			getBaseActivityOptional().ifPresent(AppCompatActivity::invalidateOptionsMenu);
		}

		private void returnToBookshelf() {
			// getActivity is null once the fragment is detached. The cast assumes the host is
			// MainActivity.
			FragmentActivity activity = getActivity();
			if (activity != null) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.showFragment(BookshelfFragment.class, null, false);
			}
		}

		private Boolean signOut() throws Exception {
			Session.signOut(HelpCentreFragment.this.requireContext());
			return Boolean.TRUE;
		}

		private void showBrowserNotFound() {
			Toast.makeText(getContext(), R.string.msg_browser_not_found, Toast.LENGTH_SHORT).show();
		}

		private static void ignoreResult(Boolean result) {
		}
	};

	/**
	 * Stores the resolved URL under the same "uri" key that getStartUrl reads.
	 */
	public static Bundle createArgs(String startUri) {
		Bundle args = new Bundle();
		args.putString("uri", EbooksComUrls.resolve(startUri));
		return args;
	}

	private String getStoreUrl() {
		return getCurrentHistoryUrl().orElse(EbooksComUrls.resolve("https://www.bookshop.example"));
	}

	/**
	 * Returns a negative offset for goBackOrForward, or 0 when there is nothing behind the current
	 * page. For history [home, login, page] with the current index at 2, item 1 is a login page,
	 * so the result is -2 and back lands on home. Without a login page the result is -1.
	 */
	private int getBackSteps() {
		WebBackForwardList forwardList = webView.copyBackForwardList();
		final int currentIndex = forwardList.getCurrentIndex();
		final int size = forwardList.getSize();
		if (size == 0 || currentIndex <= 0) {
			return 0;
		}

		final WebHistoryItem previousItem = forwardList.getItemAtIndex(currentIndex - 1);
		final String previousUrl = previousItem.getUrl();
		final boolean isLoginPage = previousUrl != null && previousUrl.startsWith(EbooksComUrls.resolve("https://sec.bookshop.example/account/login.asp"));
		final int previous = isLoginPage ? 2 : 1;
		return -previous;
	}

	/**
	 * Reads the item one before the current index; for size 3 and current index 2 that is item 1.
	 * ofNullable turns a null item into an empty result.
	 */
	private Optional<String> getCurrentHistoryUrl() {
		WebBackForwardList history = webView.copyBackForwardList();
		if (history == null || history.getSize() < 1) {
			return Optional.empty();
		}
		int currentIndex = history.getCurrentIndex() - 1;
		Optional<String> historyUrl = Optional.ofNullable(history.getItemAtIndex(currentIndex))
				.map(WebHistoryItem::getUrl);
		return historyUrl;
	}

	private String getStartUrl(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey("uri")) {
			return savedInstanceState.getString("uri");
		}

		Bundle args = getArguments();
		if (args != null) {
			String uri = args.getString("uri");
			if (uri != null) {
				return uri;
			}
		}

		return EbooksComUrls.resolve("https://support.bookshop.example/hc/en-gb/sections/reader-app");
	}

	/**
	 * Must run after setupWebView, because webView::reload binds its receiver now and would throw
	 * on a null webView. The spinner starts on because the first page is already loading.
	 */
	private void setupSwipeRefresh(View view) {
		swipeRefresh =  view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(webView::reload);
		swipeRefresh.setRefreshing(true);
	}

	/**
	 * JavaScript is on, and form data and passwords are not stored. Pages that declare no charset
	 * are decoded as Windows-1252.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView(View view, String startUrl) {
		webView = view.findViewById(R.id.store_webview);
		HelpWebViewClient webViewClient = new HelpWebViewClient(helpListener);
		webView.setWebViewClient(webViewClient);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);

		webView.getSettings().setUserAgentString(EbooksComCommands.getUserAgent());
		webView.getSettings().setDefaultTextEncodingName("WINDOWS-1252");

		webView.loadUrl(startUrl);
	}

	/**
	 * Returns false when there is nothing to step back to or the WebView cannot move by that
	 * offset, so the caller can handle back itself.
	 */
	private boolean goBack() {
		int steps = getBackSteps();
		if (steps == 0) {
			return false;
		}
		if (webView.canGoBackOrForward(steps)) {
			webView.goBackOrForward(steps);
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A signed-in OK result loads the pending URL or the store home page. Any other result
		// reloads the current history page through getStoreUrl.
		if (requestCode == BaseActivity.toUnsignedShort(R.id.request_code_auth_store)) {
			if (resultCode == Activity.RESULT_OK && Session.isSignedIn()) {
				final String splashUrl = pendingUrl.orElse(EbooksComUrls.resolve("https://www.bookshop.example"));
				webView.loadUrl(splashUrl);
				pendingUrl = Optional.empty();
			} else {
				final String storeUrl = getStoreUrl();
				webView.loadUrl(storeUrl);
			}
			pendingUrl = Optional.empty();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * True means this fragment consumed the back press, and the call itself performs the
	 * navigation.
	 */
	@Override
	public boolean isCustomNavigationEnabled() {
		return goBack();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflateTintedMenu(menu, inflater, R.menu.actions_help);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_help_centre, container, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh: {
				webView.reload();
				return true;
			}

			case R.id.action_jumpto: {
				String startUrl = EbooksComUrls.resolve("https://support.bookshop.example/hc/en-gb/sections/reader-app");
				webView.loadUrl(startUrl);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The spinner state set by the listener decides whether refresh is offered.
		menu.findItem(R.id.action_refresh).setVisible(!swipeRefresh.isRefreshing());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null && webView.getUrl() != null) {
			// Uses the key that getStartUrl checks first, so a recreated view reopens the current
			// page rather than the argument URL.
			outState.putString("uri", webView.getUrl());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActionBarOptional().ifPresent(bar -> bar.setDisplayHomeAsUpEnabled(true));
		view.setId(R.id.root_container);
		UtilsTint.tintToolbarOverflow(setupToolbar(view, R.id.toolbar, R.string.navdrawer_help_title),
				R.drawable.ic_more_vert_black_24dp);
		// setupWebView must come before setupSwipeRefresh, which needs webView to be set.
		final String startUrl = getStartUrl(savedInstanceState);

		setupWebView(view, startUrl);
		setupSwipeRefresh(view);
	}
}
