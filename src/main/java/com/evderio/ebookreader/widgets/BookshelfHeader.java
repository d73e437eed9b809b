/*
 * A header view holder that shows the book given to setData, with its title, author and current
 * page, and reports taps on the header to a BookOperationListener. setData animates the header in
 * when a book arrives and out when null replaces a shown book, tracking the shown book in
 * mCurrentBook, which the click handler passes on.
 */
package com.evderio.ebookreader.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.dialogfragments.BookOperationListener;
import com.evderio.ebookreader.holders.BookViewHolder;
import com.evderio.ebookreader.lazybitmap.ImageLoader;
import com.evderio.ebookreader.library.EBook;

public class BookshelfHeader extends BookViewHolder implements View.OnClickListener {
    private BookOperationListener mHeaderClickListener;
    private Typeface mFont;
    
	private TextView mTitleTextView;
	private TextView mAuthorTextView;
	private TextView mPagesTextView;
    
	private EBook mCurrentBook;
	
	/**
	 * initBookView runs before the listener and font are stored, so the font is applied only by
	 * later setData calls.
	 */
	public BookshelfHeader(View view, BookOperationListener headerClickListener, Typeface font) {
        initBookView(view);
        mHeaderClickListener = headerClickListener;
        mFont = font;
    }
    
    @Override
    public void initBookView(View parentView) {
    	// Runs first because the lookups below go through mParent.
    	super.initBookView(parentView);
    	mTitleTextView = mParent.findViewById(R.id.bookcase_current_book_title);
    	mAuthorTextView = mParent.findViewById(R.id.bookcase_current_book_author);
    	mPagesTextView = mParent.findViewById(R.id.bookcase_current_book_pages);
        mParent.setOnClickListener(this);
    }
    
    @Override
    public void setData(EBook eBook, Context context, ImageLoader imageLoader) {
        // Null with nothing shown hides the header at once; null while a book is shown plays the
        // removal animation first.
        if (eBook == null) {
            if (mCurrentBook == null) {
                mParent.setVisibility(View.GONE);
            } else {
                // Cleared before the animation starts, so a tap during it passes null to the
                // listener.
                mCurrentBook = null;
                Animation animation = AnimationUtils.loadAnimation(context,
                        R.anim.remove_animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mParent.setVisibility(View.GONE);
                    }
                });
                // INVISIBLE keeps the header's space while the animation runs; the listener
                // switches it to GONE when the animation ends.
                mParent.setVisibility(View.INVISIBLE);
                mParent.startAnimation(animation);
            }
        } else {
        	mCurrentBook = eBook;
            if (mCurrentBook != null) {
                mTitleTextView.setText(mCurrentBook.getTitle());
                mTitleTextView.setTypeface(mFont);
                mAuthorTextView.setText(mCurrentBook.getAuthor());
					String currentPage = mCurrentBook.getCurrentPage();
					// Page strings under three characters are blanked: "12" shows nothing, "123"
					// is shown as is.
					if (currentPage.length() < 3) {
						currentPage = "";
					}
				mPagesTextView.setText(currentPage);
            }
            // Animates in only from a hidden state, so replacing one book with another updates the
            // texts without replaying the animation.
            if (mParent.getVisibility() != View.VISIBLE) {
                Animation animation = AnimationUtils.loadAnimation(context,
                        R.anim.show_header_animation);
                mParent.setVisibility(View.VISIBLE);
                mParent.startAnimation(animation);
            }
            super.setData(mCurrentBook, context, imageLoader);
        }
    }

    /**
     * Passes null when no book is shown or a removal is in progress.
     */
    @Override
    public void onClick(View v) {
        mHeaderClickListener.onOpenBookClick(mCurrentBook);
    }
}
