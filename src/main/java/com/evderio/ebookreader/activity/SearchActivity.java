/*
 * Hosts SearchFragment to search an EPUB book. startForResult packs the pattern, the serialized
 * EpubBook and the current position into the intent. onCreate hands the book and pattern to the
 * fragment and gives it a decrypter that passes each stream through EB20Decipher. Each resume
 * schedules the search SEARCH_DELAY later on the main thread, and pause cancels it.
 */
package com.evderio.ebookreader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.fragments.SearchFragment;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.crypto.EB20Decipher;

import java.io.InputStream;

public class SearchActivity extends BaseActivity {
    private SearchFragment mFragment;
    private Handler mHandler;
    /**
     * Milliseconds between onResume and the start of the search.
     */
    private static final int SEARCH_DELAY = 1000;

    public static void startForResult(Activity parentActivity, int requestCode,
            String toFind, int currentPosition, EpubBook parser) {

        Intent intent = new Intent(parentActivity, SearchActivity.class);
        intent.putExtra(BundleKeys.SEARCH_PATTERN.name(), toFind);
        // The book travels as a Serializable extra, and onCreate reads it back with
        // getSerializableExtra.
        intent.putExtra(BundleKeys.SEARCH_HTML_PAGES.name(), parser);
        intent.putExtra(BundleKeys.SEARCH_SPIN.name(), currentPosition);
        parentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setupImmersive();

		mHandler = new Handler(Looper.getMainLooper());
		mFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.activity_search_fragment);
		mFragment.setDecrypter(new Decrypter() {
			@Override
			public InputStream decrypt(InputStream is) {
				return EB20Decipher.getInstance().decipherStream(is);
			}
		});
		mFragment.setEpubModel((EpubBook) getIntent().getSerializableExtra(
				BundleKeys.SEARCH_HTML_PAGES.name()));
		mFragment.setSearchPattern(getIntent().getStringExtra(
				BundleKeys.SEARCH_PATTERN.name()));
		// Keeps the fragment instance across activity recreation.
		mFragment.setRetainInstance(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Drops any search still pending, so at most one is scheduled.
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mFragment.startSearch();
			}
		}, SEARCH_DELAY);
	}

	@Override
	protected void onPause() {
		// Cancels the pending start if the activity pauses within the delay.
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// On a handled configuration change the pattern is restored and the search restarted
		// before the default handling runs.
		mFragment.restoreSearchPattern();
		mFragment.restartSearch();
		super.onConfigurationChanged(newConfig);
	}
}
