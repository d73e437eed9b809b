/*
 * Drives a collections menu that lives in the activity's layout: it shows and hides the menu,
 * optionally with a slide-and-fade animation, keeps its visibility across saved instance state,
 * and turns taps into calls on a CollectionsMenuClickListener. Four fixed entries map to an edit
 * action or to negative collection ids, while setCollections fills a container with one text item
 * per user collection whose id travels in the view tag. The widget is the click listener for all
 * of these, and every tap ends by hiding the menu.
 */
package com.evderio.ebookreader.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.contentprovider.CollectionsContract;

import java.util.List;

public class CollectionsMenuWidget implements View.OnClickListener {

	Activity 	mActivity;
	ViewGroup 	mMenuLayout;
	CollectionsMenuClickListener mMenuClickListener;
	
	ViewGroup mUserCollections;
	
	/**
	 * Implemented by the owner; selectClick receives a user collection id from a tag, or a
	 * negative value for a built-in entry.
	 */
	public interface CollectionsMenuClickListener {
		public void selectClick(long index);
		public void editClick();
	}
	
	List<View> mCollectionViews;
	
	private boolean mUseAnimation;
	
	/**
	 * Same as the full constructor with animation off.
	 */
	public CollectionsMenuWidget(Activity activity, CollectionsMenuClickListener menuClickListener, Bundle state) {
		this(activity, menuClickListener, state, false);
	}
	
	/**
	 * state must be non-null; if it holds a saved visibility the menu starts in that state,
	 * otherwise it keeps the layout's own visibility.
	 */
	public CollectionsMenuWidget(Activity activity, CollectionsMenuClickListener menuClickListener, Bundle state, boolean useAnimation) {
		mUseAnimation = useAnimation;
		mActivity = activity;
		mMenuClickListener = menuClickListener;
		mMenuLayout = mActivity.findViewById(R.id.menu_collections_layout);
		
		mMenuLayout.findViewById(R.id.collections_edit).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.collections_all).setOnClickListener(this);
		mMenuLayout.findViewById(R.id.collections_purchased).setOnClickListener(this);		
		mMenuLayout.findViewById(R.id.collections_imported).setOnClickListener(this);
		
		mUserCollections = mMenuLayout.findViewById(R.id.collections_user);
	   
		if (state.containsKey(BundleKeys.MENU_STATE.name())) {
			mMenuLayout.setVisibility(state.getInt(BundleKeys.MENU_STATE.name()));
		}
	}
	
	/**
	 * A menu that is INVISIBLE or GONE is shown; only a VISIBLE one is hidden.
	 */
	public void switchMenu() {
		if (mMenuLayout.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(BundleKeys.MENU_STATE.name(), mMenuLayout.getVisibility());
	}

	public boolean isMenuShown () {
		return mMenuLayout.getVisibility() == View.VISIBLE ? true : false;
	}
	
	public void hideMenu() {
		// INVISIBLE keeps the menu's space in the layout, and the animation below still draws the
		// view while it runs.
		mMenuLayout.setVisibility(View.INVISIBLE);
		if (mUseAnimation) {
			AnimationSet animationSet = new AnimationSet(true);
			int animationDuration = 2000;
			// Slides down by the menu's top offset in pixels while fading out, both over 2000 ms;
			// showMenu plays the reverse movement and fade.
			TranslateAnimation moveAnimation = new TranslateAnimation(
					0,
					0,
					0,
					mMenuLayout.getTop());
			moveAnimation.setDuration(animationDuration);
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(animationDuration);
			animationSet.addAnimation(alphaAnimation);
			animationSet.addAnimation(moveAnimation);
			mMenuLayout.startAnimation(animationSet);
		}
	}
	
	private void showMenu() {
		mMenuLayout.setVisibility(View.VISIBLE);
		if (mUseAnimation) {
			AnimationSet animationSet = new AnimationSet(true);
			int animationDuration = 2000;
			TranslateAnimation moveAnimation = new TranslateAnimation(
					0,
					0,
					mMenuLayout.getTop(),
					0);	
			moveAnimation.setDuration(animationDuration);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(animationDuration);
			animationSet.addAnimation(alphaAnimation);
			animationSet.addAnimation(moveAnimation);
			mMenuLayout.startAnimation(animationSet);
		}
	}

	@Override
	public void onClick(View v) {
		// Stays true for every view except the edit entry.
		boolean selectClick = true;
		long collectionId = 0;
		switch (v.getId()) {
			case R.id.collections_edit:
				mMenuClickListener.editClick();
				selectClick = false;
				break;
			case R.id.collections_all:
				// Negative ids mark the built-in entries: all -1, purchased -2, imported -3.
				collectionId = -1;
				break;
			case R.id.collections_purchased:
				collectionId = -2;
				break;
			case R.id.collections_imported:
				collectionId = -3;
				break;
		}

		// user collection items carry their id as tag
		Object idObj;
		// A Long tag overrides whatever the switch set, and a view with neither a known id nor
		// such a tag selects id 0.
		if ((idObj = v.getTag()) != null && (idObj instanceof Long)) {
			collectionId = (Long) idObj;
		}

		if (selectClick) {
			mMenuClickListener.selectClick(collectionId);
		}

		// Runs after every tap, including edit.
		hideMenu();
	}
	
	public void setCollections(List<CollectionsContract.Collection> collections) {
		// Rebuilds from scratch, so an empty list leaves no user entries.
		mUserCollections.removeAllViews();
		
		for (CollectionsContract.Collection c : collections) {
			TextView child = new TextView(mActivity, null, R.attr.style_bookshelfmenu_item);
			// The boxed Long is what onClick looks for in the tag.
			child.setTag(Long.valueOf(c.id));
			child.setText(c.title);
			child.setOnClickListener(this);
			mUserCollections.addView(child);
		}
	}

}
