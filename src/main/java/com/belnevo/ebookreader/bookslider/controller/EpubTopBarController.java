/*
 * Wraps an existing top-bar RelativeLayout and binds its note, bookmark and highlight buttons to
 * TopBarButtonContainer objects, each with an inactive and an active icon. Instances are made only
 * through createFromParentView. The buttons are wired before the listener is stored, and each
 * click handler checks the listener for null. update asks the Library for notes and bookmarks in
 * the current page's spine range and marks the matching buttons active.
 */
package com.belnevo.ebookreader.bookslider.controller;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import biz.valnonix.epub3reader.v2.views.EpubView2;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.widgets.topbar.TopBarButtonContainer;
import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;
import com.belnevo.ebookreader.bookslider.listener.EpubTopBarListener;

import java.util.List;

public class EpubTopBarController {
  /**
   * parentTopBar must be a RelativeLayout holding the three buttons, or the cast or the
   * findViewById results fail.
   */
  public static EpubTopBarController createFromParentView(View parentTopBar, EpubTopBarListener listener) {
    EpubTopBarController controller = new EpubTopBarController();
    controller.mTopBar = (RelativeLayout) parentTopBar;
    controller.initTopBarButtons(parentTopBar.getContext());
    controller.mTopBarListener = listener;

    return controller;
  }

  public static EpubTopBarController createFromParentView(View parentTopBar, EpubTopBarListener listener,
      boolean hasHighLight) {
    EpubTopBarController controller = EpubTopBarController.createFromParentView(parentTopBar, listener);
    // Runs after the base setup, so the highlight container exists when its visibility is set.
    controller.mHighlightButtonContainer.setVisible(hasHighLight);
    return controller;
  }

  private EpubTopBarController() {}

  private RelativeLayout mTopBar;

  private TopBarButtonContainer mNoteButtonContainer;
  private TopBarButtonContainer mBookmarkButtonContainer;
  private TopBarButtonContainer mHighlightButtonContainer;
  private ImageButton mHighlightButton;
  private EpubTopBarListener mTopBarListener;
  /**
   * Last value passed to setBookmark; a non-null value marks the bookmark button active.
   */
  private EpubAnnotation mBookmark;

  private void initTopBarButtons(Context context) {
    ImageButton noteButton = (ImageButton) mTopBar.findViewById(R.id.topbar_notes_imagebutton);
    ImageButton bookmarkButton = (ImageButton) mTopBar.findViewById(R.id.topbar_bookmark_imagebutton);
    mHighlightButton = (ImageButton) mTopBar.findViewById(R.id.topbar_hightlight_imagebutton);

    Resources resource = context.getResources();

    this.mNoteButtonContainer = TopBarButtonContainer.createTopBarButtonContainer(noteButton,
        resource.getDrawable(R.drawable.ic_header_note_not_active),
        resource.getDrawable(R.drawable.ic_header_note_active));

    this.mBookmarkButtonContainer = TopBarButtonContainer.createTopBarButtonContainer(bookmarkButton,
        resource.getDrawable(R.drawable.ic_header_bookmark_not_active),
        resource.getDrawable(R.drawable.ic_header_bookmark_active));

    this.mHighlightButtonContainer = TopBarButtonContainer.createTopBarButtonContainer(mHighlightButton,
        resource.getDrawable(R.drawable.ic_header_highlight_not_active),
        resource.getDrawable(R.drawable.ic_header_highlight_active));


    
    noteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mTopBarListener != null) {
          mTopBarListener.onClickNoteButton();
        }
      }
    });

    bookmarkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mTopBarListener != null) {
          // The bookmark button flips its own icon before notifying the listener, and only when a
          // listener is set.
          mBookmarkButtonContainer.setState(!mBookmarkButtonContainer.isState());
          mTopBarListener.onClickBookMarkButton();
        }
      }
    });
    
    mHighlightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mTopBarListener != null) {
          // The highlight icon state is whatever the listener returns, not a local toggle.
          mHighlightButtonContainer.setState(mTopBarListener.onClickHighlightButton());
        }
      }
    });
    

  }

  public void show() {
    mTopBar.setVisibility(View.VISIBLE);
  }

  public void hide() {
    mTopBar.setVisibility(View.GONE);
  }

  /**
   * True only for VISIBLE; both INVISIBLE and GONE give false.
   */
  public boolean isVisible() {
    boolean result = false;

    if (this.mTopBar.getVisibility() == View.VISIBLE) {
      result = true;
    }

    return result;
  }

  public void setPrepaginated(boolean isPrepaginated) {
    // Acts on the button view directly. INVISIBLE keeps its layout space, unlike GONE in hide.
    mHighlightButton.setVisibility(isPrepaginated? View.INVISIBLE : View.VISIBLE);
  }
  public void setEnabledNoteButtonState(boolean enabled) {
    this.mNoteButtonContainer.setEnabled(enabled);
  }

  public void setBookmarkButtonsVisibility(boolean visible) {
    this.mBookmarkButtonContainer.setVisible(visible);
  }

  public void setNoteButtonsVisibility(boolean visible) {
    this.mNoteButtonContainer.setVisible(visible);
  }

  public void setBookmarkButtonsState(boolean state) {
    this.mBookmarkButtonContainer.setState(state);
  }

  public void setNoteButtonsState(boolean state) {
    this.mNoteButtonContainer.setState(state);
  }

  public void setHighLightButtonState(boolean state) {
    this.mHighlightButtonContainer.setState(state);
  }

  /**
   * The current spine index plus the page's minimum and maximum spine percent define the range. A
   * button turns active when at least one note or bookmark of the current book falls in it.
   */
  public void update(Library library, EpubView2 epubView) {
    int spineIndex = epubView.getCurrentPageIndex();
    int percentStart = epubView.getMinSpinePercent();
    int percentFinish = epubView.getMaxSpinePercent();

    List<EpubAnnotation> notes = library.getEpub3Notes(library.getCurrentBookID(), spineIndex, percentStart,
        percentFinish);
    this.setNoteButtonsState(notes.size() > 0);

    List<EpubAnnotation> bookmarks = library.getEpub3Bookmarks(library.getCurrentBookID(), spineIndex, percentStart,
        percentFinish);
    this.setBookmarkButtonsState(bookmarks.size() > 0);
  }
  
  public EpubAnnotation getBookmark() {
    return mBookmark;
  }

  /**
   * Non-null marks the bookmark button active, and null marks it inactive.
   */
  public void setBookmark(EpubAnnotation bookmark) {
    this.mBookmark = bookmark;
 
    if(this.mBookmark != null){
      this.mBookmarkButtonContainer.setState(true);
    }else{
      this.mBookmarkButtonContainer.setState(false);
    }
  }

  /**
   * Make all buttons hidden or visible
   */
  public void setVisible(boolean visibility) {
    // Changes only the three button containers; the bar's own visibility is left to show and hide.
    this.mNoteButtonContainer.setVisible(visibility);
    this.mBookmarkButtonContainer.setVisible(visibility);
    this.mHighlightButtonContainer.setVisible(visibility);
  }
  
}
