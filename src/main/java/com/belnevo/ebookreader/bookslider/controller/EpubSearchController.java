/*
 * Controls two bars: the search bar, which holds the text field and the search button, and the
 * navigation bar used to step through results. The constructor finds the views. It then turns the
 * keyboard search action and every button tap into calls on the EpubSearchListener, which does the
 * actual searching. The controller itself only shows and hides the bars and reads or sets the
 * query text.
 */
package com.belnevo.ebookreader.bookslider.controller;

import android.content.Context;
import androidx.fragment.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.valnonix.epub3reader.utils.CheckDevice;

import com.evderio.ebookreader.R;
import com.belnevo.ebookreader.bookslider.listener.EpubSearchListener;

public class EpubSearchController {
	private FragmentActivity mActivity;
	private RelativeLayout mSearchBar;
	private RelativeLayout mNavigationSearchBar;
	private EditText mSearchEditText;
	private EpubSearchListener mSearchListener;

	public EpubSearchController(FragmentActivity activity, EpubSearchListener onSearchListener) {
		mActivity = activity;
		mSearchBar = (RelativeLayout) activity.findViewById(R.id.searchbar);
		mNavigationSearchBar = (RelativeLayout) activity.findViewById(R.id.text_search_navigation_bar);
		mSearchListener = onSearchListener;
		
		ImageButton bntPrevious, bntReturn, bntNext, bntClose, bntSearch;
		
		// The four navigation buttons are looked up inside the navigation bar, and the search
		// button and text field inside the search bar. Each id must therefore belong to that bar's
		// subtree.
		bntPrevious = (ImageButton) mNavigationSearchBar
				.findViewById(R.id.dialog_text_search_navigation_previous_button);
		bntReturn = (ImageButton) mNavigationSearchBar
				.findViewById(R.id.dialog_text_search_navigation_return_button);
		bntNext = (ImageButton) mNavigationSearchBar
				.findViewById(R.id.dialog_text_search_navigation_next_button);
		bntClose = (ImageButton) mNavigationSearchBar
				.findViewById(R.id.dialog_text_search_navigation_close_button);
		bntSearch = (ImageButton) mSearchBar.findViewById(R.id.search_button);
		mSearchEditText = (EditText) mSearchBar.findViewById(R.id.search_edit_text);

		mSearchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Starts the search on the keyboard's search action. On BlackBerry devices
						// it also starts on IME_NULL, which Android reports for an Enter key
						// press. Returning true consumes the event; any other action returns false
						// and is left to the default handling.
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH
								|| (actionId == EditorInfo.IME_NULL && CheckDevice
										.isBlackberryDevice())) {
							mSearchListener.onSearchStart();
							handled = true;
						}
						return handled;
					}

				});

		// A single listener serves all five buttons and picks the callback by the clicked view's
		// id. For example, a tap on the next button calls onSearchNext. Ids not listed do nothing.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.dialog_text_search_navigation_previous_button:
					mSearchListener.onSearchPrevious();
					break;
				case R.id.dialog_text_search_navigation_return_button:
					mSearchListener.onSearchReturn();
					break;
				case R.id.dialog_text_search_navigation_next_button:
					mSearchListener.onSearchNext();
					break;
				case R.id.dialog_text_search_navigation_close_button:
					mSearchListener.onSearchClose();
					break;
				case R.id.search_button:
					mSearchListener.onSearchStart();
					break;
				}
			}
		};
		bntPrevious.setOnClickListener(listener);
		bntReturn.setOnClickListener(listener);
		bntNext.setOnClickListener(listener);
		bntClose.setOnClickListener(listener);
		bntSearch.setOnClickListener(listener);
	}

	public void showSearchBar() {
		mSearchBar.setVisibility(View.VISIBLE);
	}

	public void hideSearchBar() {
		// Hides the soft keyboard first, using the search bar's window token, so the keyboard does
		// not stay open over the page after the field disappears.
		hideKeyboard();
		mSearchBar.setVisibility(View.GONE);
	}
	
	public void showNavigationBar() {
		mNavigationSearchBar.setVisibility(View.VISIBLE);
	}

	public void hideNavigationBar() {
		mNavigationSearchBar.setVisibility(View.GONE);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
	}

	/**
	 * Returns the field text exactly as typed, with no trimming. It is an empty string when
	 * nothing was entered.
	 */
	public String getSearchPattern() {
		return mSearchEditText.getText().toString();
	}
	
	public void setSearchPattern(String pattern) {
		mSearchEditText.setText(pattern);
	}
}
