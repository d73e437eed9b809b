/*
 * Binds one EBook to a single list row and turns taps on the row and its action buttons into
 * BookOperationListener calls. setData needs getInflateView (which stores the context),
 * createHolder (which finds views and attaches listeners) and setImageLoader to have run first,
 * and setListeners must have supplied a listener before any click. Edit mode, read from a bundle
 * in preSetData, decides which action buttons show and what a plain tap does. The cover area
 * itself is delegated to a BookViewHolder.
 */
package com.evderio.ebookreader.holders;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.valnonix.framework.adapters.holderadapter.IHolder;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.dialogfragments.BookOperationListener;
import com.evderio.ebookreader.lazybitmap.ImageLoader;
import com.evderio.ebookreader.library.EBook;

public class BookListHolder implements IHolder {
	
	/**
	 * Shared by every row; setImageLoader must set it before any row's setData.
	 */
	private static ImageLoader sImageLoader;
	
    /**
     * The listeners are created once in createHolder but read this field at click time, so they
     * always act on the book bound last.
     */
    private EBook mEbook;
    //Whether the list is shown in edit mode.
    private boolean isEditable = false;
    
    private TextView mTitleTextView;
    private TextView mAuthorTextView;
    private TextView mPagesTextView;
    private ImageButton mDeleteImageButton;
    private ImageButton mHideImageButton;
    private ImageButton mMarkedImageButton;
    private BookOperationListener mItemClickListener;
    private BookViewHolder mBookViewHolder;
    private Context mContext;
    

    @Override
    public IHolder createHolder(View item) {
    	
        mBookViewHolder = new BookViewHolder();
        // The cover, its markers and the download indicator are handled by the nested
        // BookViewHolder.
        mBookViewHolder.initBookView(item.findViewById(R.id.book1));
        mTitleTextView = item.findViewById(R.id.book_title);
        mAuthorTextView = item.findViewById(R.id.book_author);
        mPagesTextView = item.findViewById(R.id.book_pages);
        mDeleteImageButton = item.findViewById(R.id.delete_button);
        mHideImageButton = item.findViewById(R.id.hide_button);
        mMarkedImageButton = item.findViewById(R.id.checkmark_button);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap marks the book. Otherwise a downloaded book opens and a book
                // not yet downloaded gets the context menu instead.
                if (isEditable) {
                    mItemClickListener.onMarkBookClick(mEbook);
                } else {
                    if(mEbook.isDownloaded()){
                        mItemClickListener.onOpenBookClick(mEbook);    
                    } else {
                        mItemClickListener.onShowContextMenuDialogClick(mEbook);
                    }
                }
            }
        });

        // Returning true consumes the long press, so no ordinary click follows it.
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mItemClickListener.onShowContextMenuDialogClick(mEbook);
                return true;
            }
        });

        mDeleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemClickListener.onDeleteBookClick(mEbook);
            }
        });

        mHideImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mItemClickListener.onChangeVisibleStateClick(mEbook);
            }
        });

        return this;
    }

    @Override
    public ViewGroup getInflateView(Context context) {
    	// Only the context is kept, for setData to pass on; the returned container is a plain
    	// LinearLayout.
    	mContext = context;
        return new LinearLayout(context);
    }

    @Override
    public int getLayoutResourceID() {
        return R.layout.item_book;
    }

    @Override
    public void setData(Object o) {
        // The cast throws if the bound item is not an EBook.
        mEbook = (EBook) o;
        
        mBookViewHolder.setData(mEbook, mContext, sImageLoader);
        setEditButtons();
        setBookData();
    };

    @Override
    public void setListeners(Object... param) {
        // Only the first parameter is read, and it must be a BookOperationListener.
        mItemClickListener = (BookOperationListener) param[0];
    }

    @Override
    public void preSetData(Bundle bundle) {
        // A missing bundle or key resets to normal mode, so edit state from an earlier bind never
        // carries over.
        if (bundle != null && bundle.containsKey(BundleKeys.IS_EDITABLE.name())) {
            isEditable = bundle.getBoolean(BundleKeys.IS_EDITABLE.name());
        } else {
            isEditable = false;
        }
    }
    
    public static void setImageLoader(ImageLoader imageLoader){
    	sImageLoader = imageLoader;
    }
    
    /**
     * In edit mode a downloaded book gets delete, a book not downloaded gets hide, and both get
     * the mark button. Outside edit mode all three are gone.
     */
    private void setEditButtons() {
        if (isEditable) {
            if(mEbook.isDownloaded()){
                mDeleteImageButton.setVisibility(View.VISIBLE);
                mHideImageButton.setVisibility(View.GONE);
            } else {
                mDeleteImageButton.setVisibility(View.GONE);
                mHideImageButton.setVisibility(View.VISIBLE);
                // The selected state means the book is hidden: isVisible() true gives unselected.
                mHideImageButton.setSelected(mEbook.isVisible() ? false : true);
            }
            
            mMarkedImageButton.setVisibility(View.VISIBLE);
            mMarkedImageButton.setSelected(mEbook.isMarked());
        } else {
            mDeleteImageButton.setVisibility(View.GONE);
            mHideImageButton.setVisibility(View.GONE);
            mMarkedImageButton.setVisibility(View.GONE);
        }       
    };
    
    private void setBookData(){
    	if(mEbook != null){
            mTitleTextView.setText(mEbook.getTitle());
            mAuthorTextView.setText(mEbook.getAuthor());
            if(mEbook.isDownloaded()){
            	String currentPageStr = mEbook.getCurrentPage();
            	// Page strings shorter than four characters are shown blank. For example, "123"
            	// shows nothing, while "1234" is shown as it is.
            	if(currentPageStr.length() < 4){
            		currentPageStr = "";
            	}            	
                mPagesTextView.setText(currentPageStr);
            } else {
                // Books that are not downloaded never show page text.
                mPagesTextView.setText("");
            }
    	}  
    }
}
