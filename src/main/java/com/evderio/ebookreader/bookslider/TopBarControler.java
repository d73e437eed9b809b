/*
 * Drives the reader's top bar, which has note, bookmark and highlight buttons, each wrapped in a
 * TopBarButtonContainer that switches between an active and an inactive drawable. Instances come
 * only from the static factories. The factories bind the bar view, wire the click handlers and
 * store the listener. Note and bookmark clicks flip their own state before notifying the listener.
 * A highlight click takes its new state from the listener's return value. The setters let the
 * caller sync button states with the current bookmark, notes and highlight mode.
 */
package com.evderio.ebookreader.bookslider;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.widgets.topbar.TopBarButtonContainer;
import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.jalvator.ebooks.ebookreader.model.PdfNote;

import java.util.List;

public class TopBarControler {

	private RelativeLayout            mTopBar; 
	private TopBarButtonContainer     mBookmarkButtonContainer;
	private IAnnotation 			  mBookmark;
	private List<PdfNote>			  mNotes;
	private TopBarButtonContainer 	  mNoteButtonContainer;
	private TopBarButtonContainer 	  mHighlightButtonContainer;	
	private ITopBarListener			  mOnTopBarListener;
	/**
	 * mTopBar must be set before initTopBarButtons, which looks up the buttons inside it. The
	 * listener can be stored afterwards because the click handlers read it only when a click
	 * happens.
	 */
	public static TopBarControler createFromParentView(View topBarView, ITopBarListener onTopBarListener){
		TopBarControler topBarControler = new TopBarControler();
		topBarControler.mTopBar = (RelativeLayout)topBarView;
		topBarControler.initTopBarButtons(topBarView.getContext());
		topBarControler.mOnTopBarListener = onTopBarListener;
		return topBarControler;
	}
	
	/**
	 * Same as the two-argument factory, but also shows or hides the highlight button.
	 */
	public static TopBarControler createFromParentView(View topBarView, ITopBarListener onTopBarListener, boolean showHighlight){
		TopBarControler topBarControler = createFromParentView(topBarView, onTopBarListener);
		topBarControler.mHighlightButtonContainer.setVisible(showHighlight);
		return topBarControler;
	}
	
	
	private TopBarControler(){
		
	}
	
	
	private void initTopBarButtons(Context context) {
		ImageButton noteButton = mTopBar.findViewById(R.id.topbar_notes_imagebutton);
		ImageButton bookmarkButton = mTopBar.findViewById(R.id.topbar_bookmark_imagebutton);
		ImageButton highlightButton = mTopBar.findViewById(R.id.topbar_hightlight_imagebutton);
		
		Resources res = context.getResources();
		mNoteButtonContainer = TopBarButtonContainer.createTopBarButtonContainer(noteButton, 
				res.getDrawable(R.drawable.ic_header_note_not_active),
				res.getDrawable(R.drawable.ic_header_note_active));
		
		mBookmarkButtonContainer = TopBarButtonContainer.createTopBarButtonContainer(bookmarkButton, 
				res.getDrawable(R.drawable.ic_header_bookmark_not_active),
				res.getDrawable(R.drawable.ic_header_bookmark_active));
		
		mHighlightButtonContainer = TopBarButtonContainer.createTopBarButtonContainer(highlightButton, 
				res.getDrawable(R.drawable.ic_header_highlight_not_active),
				res.getDrawable(R.drawable.ic_header_highlight_active));
		
		
		noteButton.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mOnTopBarListener != null){
							mNoteButtonContainer.setState(!mNoteButtonContainer.isState());
							mOnTopBarListener.onClickNoteButton();
						}
					}
				});
		
		bookmarkButton.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mOnTopBarListener != null){
							mBookmarkButtonContainer.setState(!mBookmarkButtonContainer.isState());
							mOnTopBarListener.onClickBookMarkButton();
						}
					}
				});
		
		highlightButton.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mOnTopBarListener != null){
							// Unlike notes and bookmarks, the highlight state is not toggled here;
							// the listener decides it and returns it.
							boolean state = mOnTopBarListener.onClickHighlightButton();
							mHighlightButtonContainer.setState(state);
						}
					}
				});
	}

	public void show(){
		mTopBar.setVisibility(View.VISIBLE);
	}

	public void hide(){
		// GONE also removes the bar from layout, and isVisible then reports false.
		mTopBar.setVisibility(View.GONE);
	}

	/**
	 * Only VISIBLE counts; both INVISIBLE and GONE give false.
	 */
	public boolean isVisible(){
		boolean result = false;
		if(mTopBar.getVisibility() == View.VISIBLE)
			result = true;
		
		return result;
	}
	
	/**
	 * Enables or disables the note button, which is separate from its active or inactive state.
	 */
	public void setEnabledNoteButtonState(boolean state){
		mNoteButtonContainer.setEnabled(state);
	}

	public void setTopbarButtonsState(boolean isBookmarkSelected, boolean isNoteSelected){
		mBookmarkButtonContainer.setState(isBookmarkSelected);
		mNoteButtonContainer.setState(isNoteSelected);
	}

	public void setHighLightButtonState(boolean state){
		mHighlightButtonContainer.setState(state);		
	}
	
	/**
	 * Sets the same highlight container as setHighLightButtonState.
	 */
	public void setTopBarHighlightButtonState(boolean state){
		mHighlightButtonContainer.setState(state);
	}
	
	public IAnnotation getBookmark() {
		return mBookmark;
	}
	
	/**
	 * A non-null bookmark marks the bookmark button active and null marks it inactive, so the icon
	 * tracks whether the current page is bookmarked.
	 */
	public void setBookmark(IAnnotation bookmark) {
		mBookmark = bookmark;
		if(mBookmark != null)
			mBookmarkButtonContainer.setState(true);
		else
		mBookmarkButtonContainer.setState(false);
	}

	public List<PdfNote> getNotes() {
		return mNotes;
	}
	
	/**
	 * The note button turns active when the list has at least one note. The list must not be null,
	 * since isEmpty is called on it.
	 */
	public void setNotes(List<PdfNote> notes) {
		this.mNotes = notes;
		mNoteButtonContainer.setState(notes.isEmpty() == false);
	}
	
}
