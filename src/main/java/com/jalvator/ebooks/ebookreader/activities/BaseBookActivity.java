/*
 * Base for book-reading screens: onCreate sets up a title-less, screen-on window from the
 * subclass's layout and reads a one-shot first-run flag from the "Already Run" preferences, then
 * clears that flag on disk. onResume applies the stored brightness and, if the flag was set, shows
 * the guide view once. Subclasses must register the guide view with setGuideViewId before the
 * first onResume, and enableGuide re-arms the flag for the next onCreate.
 */
package com.jalvator.ebooks.ebookreader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.BaseActivity;
import com.evderio.ebookreader.activity.MemoryLeakController;
import com.evderio.ebookreader.preferences.ReaderPreferences;
import com.evderio.ebookreader.utils.UtilsSettings;

public abstract class BaseBookActivity extends BaseActivity{
	
	/**
	 * Copy of the stored flag; onResume clears it, so the guide appears at most once per activity
	 * instance.
	 */
	boolean mShouldShowGuide;
	private int mGuideViewId = 0;

	protected abstract int getLayoutId();

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReaderPreferences.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutId());

		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		setupImmersive();
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		 //Show the guide after install
		 SharedPreferences settings =  getSharedPreferences("Already Run", 0);
		 // A missing key defaults to true, so a fresh install shows the guide; the value is then
		 // written false at once, so only the first onCreate after install or after enableGuide
		 // sees true.
		 mShouldShowGuide = settings.getBoolean("need_show", true);
		 SharedPreferences.Editor editor = settings.edit();
		 editor.putBoolean("need_show", false);
		 editor.commit();
	}
	
	@Override
	protected void onDestroy() {
		MemoryLeakController.unbindReferences(this, getLayoutId());
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateScreenBrightness();
		
		//Show the guide after install
		 if (mShouldShowGuide) {
			 mShouldShowGuide = false;
			 showGuide();
		 }
	}

    public void updateScreenBrightness() {
        updateScreenBrightness(ReaderPreferences.getBrightnessAuto(), ReaderPreferences.getBrightness());
    }

    public void updateScreenBrightness(boolean brightnessAuto, float brightnessValue) {
        float brightness;
        if (brightnessAuto) {
            brightness = UtilsSettings.getScreenBrightness(this);
        } else {
            brightness = brightnessValue;
        }
        // Floors the value at 0.01 so the window always gets a visible brightness override; a
        // stored 0 or a negative system reading becomes 0.01.
        brightness = Math.max(brightness, 0.01f);
        final WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

	protected void setGuideViewId(int id) {
		mGuideViewId = id;
	}
	
	protected void showGuide() {
		final View guideView = (View) findViewById(mGuideViewId);
		guideView.setVisibility(View.VISIBLE);
		
		// add some animation when hiding the guide
		guideView.post(new Runnable() {
			 @Override
			 public void run() {
				 Animation animFadeIn = AnimationUtils.loadAnimation(BaseBookActivity.this, R.anim.fade_in_animation);
				 guideView.startAnimation(animFadeIn);
				 guideView.setVisibility(View.GONE);
			 }
		});	
	}
	
	public static void enableGuide(Context context) {
		// Writes the same key that onCreate reads, so the guide shows on the next creation of a
		// subclass activity; commit writes synchronously.
		context.getSharedPreferences("Already Run", 0).edit().putBoolean("need_show", true).commit();
	}
	
}
