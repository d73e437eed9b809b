/*
 * Binds the four file-picker entries inside the activity's menu_filepicker_layout to a
 * FilepickerMenuClickListener and toggles that layout's visibility. The visibility int is written
 * to the Bundle by onSaveInstanceState and read back in the constructor under the same MENU_STATE
 * key. That way the menu reopens in the same state after the activity is recreated.
 */
package com.evderio.ebookreader.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BundleKeys;

import java.util.List;

public class FilepickerMenuWidget implements View.OnClickListener {
	Activity mActivity;
	FilepickerMenuClickListener mMenuClickListener;
	List<View> mCollectionViews;

	ViewGroup mMenuLayout;

	public FilepickerMenuWidget(Activity activity, FilepickerMenuClickListener menuClickListener, Bundle savedInstanceState) {
		mActivity = activity;
		mMenuClickListener = menuClickListener;


		mMenuLayout = mActivity.findViewById(R.id.menu_filepicker_layout);
		mMenuLayout.findViewById(R.id.filepicker_browser).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.filepicker_all).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.filepicker_pdf).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.filepicker_epub).setOnClickListener(this);
		
		// Only a bundle holding MENU_STATE restores the state; otherwise the layout keeps the
		// visibility set in its XML.
		if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.MENU_STATE
				.name())) {
			mMenuLayout.setVisibility(savedInstanceState.getInt(BundleKeys.MENU_STATE.name()));
		}
	}
	public void switchMenu() {
		// Both INVISIBLE and GONE count as closed, so either state opens the menu.
		if(mMenuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(BundleKeys.MENU_STATE.name(), mMenuLayout.getVisibility());
	}
	
	public boolean isMenuShown() {
		return mMenuLayout.getVisibility() == View.VISIBLE;
	}
	
	public void hideMenu() {
		mMenuLayout.setVisibility(View.INVISIBLE);
	}
	
	private void showMenu() {
		mMenuLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view) {
		// With no listener set, a click only closes the menu; an id outside the four cases also
		// falls through to hideMenu.
		if (mMenuClickListener != null) {
			switch (view.getId()) {
				case R.id.filepicker_browser:
					mMenuClickListener.modeBrowser();
					break;
				case R.id.filepicker_all:
					mMenuClickListener.modeAll();
					break;
				case R.id.filepicker_pdf:
					mMenuClickListener.modePdf();
					break;
				case R.id.filepicker_epub:
					mMenuClickListener.modeEpub();
					break;
			}
		}
		hideMenu();
	}
	public interface FilepickerMenuClickListener {
		public void modeBrowser();
		public void modeAll();
		public void modePdf();
		public void modeEpub();
	}
}
