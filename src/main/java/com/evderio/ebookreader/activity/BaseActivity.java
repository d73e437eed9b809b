/*
 * Gives subclasses an optional immersive full-screen mode, and brackets every start and stop with
 * a FlurryAgent analytics session. After setupImmersive runs, the flags are applied again whenever
 * system UI visibility changes and whenever the window regains focus. Before KitKat, or when
 * CheckDevice.isKindleDevice() returns true, the flags applied are 0.
 */
package com.evderio.ebookreader.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.View;

import biz.valnonix.epub3reader.utils.CheckDevice;

import com.flurry.android.FlurryAgent;

public class BaseActivity extends FragmentActivity {

	protected View mDecorView;

	private boolean mImmersive = false;

	protected void setupImmersive() {
		mImmersive = true;
		mDecorView = getWindow().getDecorView();
		
		// Applies the flags again each time the system shows the bars, so the bars hide again.
		mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				updateSystemUiVisibility();
			}
		});
		updateSystemUiVisibility();
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Instance state is intentionally not saved.
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (mImmersive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
			updateSystemUiVisibility();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void updateSystemUiVisibility() {
		mDecorView = getWindow().getDecorView();
		if (mImmersive) {
			// Starting from 0 means excluded devices get every bar flag cleared rather than left
			// as it was.
			int systemUiVisibility = 0;
			if (!CheckDevice.isKindleDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// IMMERSIVE_STICKY lets a swipe show the bars briefly, and the LAYOUT flags keep
				// content sized as if the bars were hidden.
				systemUiVisibility |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
			mDecorView.setSystemUiVisibility(systemUiVisibility);
		}

	}
}
