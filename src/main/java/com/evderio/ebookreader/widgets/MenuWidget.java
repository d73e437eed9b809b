/*
 * Drives the library's overflow menu. Each option view in menu_overflow_layout is bound to this
 * object, and onClick maps the clicked view id to a MenuClickListener call before closing the
 * menu. Visibility is toggled by switchMenu, saved by onSaveInstanceState and restored in the
 * constructor from the MENU_STATE key. setLoggedFunctionsVisibility shows or removes the options
 * that need a signed-in user. When animation is enabled, each show or hide also plays a vertical
 * slide.
 */
package com.evderio.ebookreader.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import biz.valnonix.epub3reader.utils.CheckDevice;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.SortByInterface;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.contentprovider.UsersContract;

public class MenuWidget implements View.OnClickListener {
	private MenuClickListener mMenuClickListener;
	private Activity mActivity;
	
	private View mMenuLayout;
	private View mSortAuthor;
	private View mSortRecently;
	private View mSortMost;
	private View mSortTitle;
	private View mSortPurchase;
	
	private View mSync;
	private View mImport;
	private View mSettings;
	private View mChangelog;
	private TextView mLogout;
	
	/**
	 * Views shown only for a signed-in user; setLoggedFunctionsVisibility walks this array, so
	 * adding an entry here ties another option to login state.
	 */
	private View[] mOptionsForLoggedInUser;

	/**
	 * Fixed at construction; the three-argument constructor passes false, so menus built that way
	 * change visibility with no slide.
	 */
	private boolean mUseAnimation;
	/**
	 * Duration in milliseconds of the slide played by showMenu and hideMenu.
	 */
	private static final int ANIMATION_LENGTH = 800;
	
	public MenuWidget(Activity activity, MenuClickListener menuClickListener, Bundle savedInstanceState) {
		this(activity, menuClickListener, savedInstanceState, false);
	}
	
	public MenuWidget(Activity activity, MenuClickListener menuClickListener, Bundle savedInstanceState,
	                  boolean useAnimation) {
		mUseAnimation = useAnimation;
		mActivity = activity;
		mMenuClickListener = menuClickListener;
		
		// Every lookup below searches inside this layout, so the activity's content must already
		// contain menu_overflow_layout and all ten option ids before this constructor runs.
		mMenuLayout = mActivity.findViewById(R.id.menu_overflow_layout);
		
		mSortAuthor = mMenuLayout.findViewById(R.id.option_by_author);
		mSortRecently = mMenuLayout.findViewById(R.id.option_by_recently_read);
		mSortMost = mMenuLayout.findViewById(R.id.option_by_popularity);
		mSortTitle = mMenuLayout.findViewById(R.id.option_by_title);
		mSortPurchase = mMenuLayout.findViewById(R.id.option_by_purchase);
		
		mSync = mMenuLayout.findViewById(R.id.option_sync_menu);
		mImport = mMenuLayout.findViewById(R.id.option_import);
		mSettings = mMenuLayout.findViewById(R.id.option_settings_menu);
		mChangelog = mMenuLayout.findViewById(R.id.option_changelog_menu);
		mLogout = mMenuLayout.findViewById(R.id.option_logout_menu);

		mOptionsForLoggedInUser = new View[] {mSortPurchase, mSync, mSettings, mLogout};
		
		mSortAuthor.setOnClickListener(this);
		mSortRecently.setOnClickListener(this);
		mSortMost.setOnClickListener(this);
		mSortTitle.setOnClickListener(this);
		mSortPurchase.setOnClickListener(this);
		
		mSync.setOnClickListener(this);
		mImport.setOnClickListener(this);
		mSettings.setOnClickListener(this);
		mChangelog.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		
		if (savedInstanceState != null && savedInstanceState.containsKey(BundleKeys.MENU_STATE.name())) {
			mMenuLayout.setVisibility(savedInstanceState.getInt(BundleKeys.MENU_STATE.name()));
		}
	}

	public void switchMenu() {
		if (mMenuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}
	
	// set functionality visible for login user
	public void setLoggedFunctionsVisibility(boolean isUserLogged) {
		// The logged-out branch uses GONE rather than INVISIBLE so the options take no space. The
		// logout label is rebuilt on each logged-in call, as the logout string followed by the
		// current login in parentheses.
		if (isUserLogged) {
			for (View view :mOptionsForLoggedInUser) {
				view.setVisibility(View.VISIBLE);
			}
			
			mLogout.setText(mActivity.getString(R.string.logout) + " (" +
			                         UsersContract.getCurrentUserLogin() + ")");
		} else {
			for (View view :mOptionsForLoggedInUser) {
				view.setVisibility(View.GONE);
			}
		}
		// Runs whatever the login state, so on that device type the changelog option stays hidden;
		// nothing in this class makes it visible again.
		if (CheckDevice.isBlackberryDevice()) {
			mChangelog.setVisibility(View.GONE);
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

		if (mUseAnimation) {
			AnimationSet animationSet = new AnimationSet(true);
			int animationDuration = ANIMATION_LENGTH; // Move animation duration in milliseconds
			// The start offset is the layout's top edge within its parent, read at call time; with
			// getTop() of 120 the move runs from 120 px lower back to its place over
			// ANIMATION_LENGTH ms.
			int menuBarHeight = mMenuLayout.getTop();
			Animation moveAnimation = new TranslateAnimation(0, 0, menuBarHeight, 0);
			moveAnimation.setDuration(animationDuration);
			Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
			alphaAnimation.setDuration(animationDuration);
			animationSet.addAnimation(moveAnimation);
			mMenuLayout.startAnimation(animationSet);
		}
	}

	private void showMenu() {
		mMenuLayout.setVisibility(View.VISIBLE);
		
		if (mUseAnimation) {
			AnimationSet animationSet = new AnimationSet(true);
			int animationDuration = ANIMATION_LENGTH; // Move animation duration in milliseconds
			// Same offset as in hideMenu but negated, so with getTop() of 120 the layout slides
			// down from 120 px above its place.
			int menuBarHeight = mMenuLayout.getTop();
			Animation moveAnimation = new TranslateAnimation(0, 0, -menuBarHeight, 0);
			moveAnimation.setDuration(animationDuration);
			Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setDuration(animationDuration);
			animationSet.addAnimation(moveAnimation);

			mMenuLayout.startAnimation(animationSet);

		}
	}

	@Override
	public void onClick(View view) {
		// Matching is by resource id, so an unlisted view makes no listener call but still reaches
		// hideMenu; the settings option maps to onlineSyncClick.
		switch (view.getId()) {
		case R.id.option_by_author:
			mMenuClickListener.sortClick(SortByInterface.SortByType.BY_AUTHOR);
			break;
		case R.id.option_by_title:
			mMenuClickListener.sortClick(SortByInterface.SortByType.BY_TITLE);
			break;
		case R.id.option_by_popularity:
			mMenuClickListener.sortClick(SortByInterface.SortByType.MOST_POPULAR);
			break;
		case R.id.option_by_recently_read:
			mMenuClickListener.sortClick(SortByInterface.SortByType.RECENTLY_READ);
			break;
		case R.id.option_by_purchase:
			mMenuClickListener.sortClick(SortByInterface.SortByType.BY_PURCHASE);
			break;
		case R.id.option_sync_menu:
			mMenuClickListener.syncClick();
			break;
		case R.id.option_import:
			mMenuClickListener.importClick();
			break;
		case R.id.option_settings_menu:
			mMenuClickListener.onlineSyncClick();
			break;
		case R.id.option_changelog_menu:
			mMenuClickListener.changelogClick();
			break;
		case R.id.option_logout_menu:
			mMenuClickListener.logoutClick();
			break;
		}

		// Every click, handled or not, closes the menu, so listeners need not hide it themselves.
		hideMenu();
	}

	public interface MenuClickListener {
		public void sortClick(SortByInterface.SortByType sortType);

		public void syncClick();

		public void importClick();

		public void onlineSyncClick();

		public void changelogClick();

		public void logoutClick();
	}
}
