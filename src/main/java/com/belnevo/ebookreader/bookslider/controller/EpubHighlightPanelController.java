/*
 * Wires the bottom highlight panel of the reading screen. On construction it looks up the panel
 * and its confirm and cancel buttons in the activity layout, and it forwards taps on those buttons
 * to the listener's saveHighlight and cancelHighlight. It also keeps a highlight-mode flag, which
 * the panel show and hide methods neither read nor change.
 */
package com.belnevo.ebookreader.bookslider.controller;

import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evderio.ebookreader.R;
import com.belnevo.ebookreader.bookslider.listener.EpubHighlightsButtonsListener;

public class EpubHighlightPanelController {
	private FragmentActivity mActivity;
	private EpubHighlightsButtonsListener mListener;
	private boolean mHighlightMode;
	private LinearLayout mHighLightPanel;

	/**
	 * The activity must already have the layout with these views set. Otherwise findViewById
	 * returns null and the setOnClickListener calls fail.
	 */
	public EpubHighlightPanelController(FragmentActivity activity,
			EpubHighlightsButtonsListener hlListener) {
		mActivity = activity;
		mHighLightPanel = (LinearLayout)mActivity.findViewById(R.id.highlight_bottom_panel);
		mListener = hlListener;
		
		final ImageButton btnConfirm = (ImageButton)activity.findViewById(R.id.include_highlight_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener is checked on each tap, so a null listener makes the buttons do
				// nothing instead of crashing.
				if(mListener != null) {
					mListener.saveHighlight();
				}
			}
		});
		
		final ImageButton btnCancel = (ImageButton)activity.findViewById(R.id.include_highlight_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mListener != null){
					mListener.cancelHighlight();
				}
			}
		});
	}
	
	public boolean isHighlightMode() {
		return mHighlightMode;
	}

	public void setHighlightMode(boolean hlMode) {
		mHighlightMode = hlMode;
	}
	
	public void switchHighlightMode(){
		setHighlightMode(!isHighlightMode());
	}
	
	public void showBottomBar() {
		mHighLightPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses GONE rather than INVISIBLE so the hidden panel also gives up its layout space.
	 */
	public void hideBottomBar() {
		mHighLightPanel.setVisibility(View.GONE);
	}
}
