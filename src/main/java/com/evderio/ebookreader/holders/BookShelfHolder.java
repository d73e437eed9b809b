/*
 * Binds one BookShelfObject, a row of books, to a shelf row whose first child holds one slot view
 * per book. createHolder builds a BookShelfViewHolder for every slot and wires its clicks. Each
 * listener finds its book through the integer tag holding the slot index, looked up in the shelf
 * bound last by setData. setData fills the slots that have a book and makes the rest invisible;
 * edit mode from preSetData picks the buttons shown and what a tap does. getInflateView,
 * createHolder and setImageLoader must have run before setData.
 */
package com.evderio.ebookreader.holders;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import biz.valnonix.framework.adapters.holderadapter.IHolder;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.dialogfragments.BookOperationListener;
import com.evderio.ebookreader.lazybitmap.ImageLoader;
import com.evderio.ebookreader.library.EBook;

import java.util.ArrayList;
import java.util.List;

public class BookShelfHolder implements IHolder {
    /**
     * Static, so one loader serves every shelf row.
     */
    private static ImageLoader sImageLoader;
    
    //Whether the shelf is shown in edit mode.
    private boolean isEditable = false;
    
    /**
     * Set in setData. Listeners read it at click time, so a slot index resolves against the shelf
     * bound most recently.
     */
    BookShelfObject mBookShelfObject;
    List<BookShelfViewHolder> mBookViewHolders;
    BookOperationListener mItemClickListener;
    Context mContext;

    @Override
    public IHolder createHolder(View item) {
        mBookViewHolders = new ArrayList<BookShelfViewHolder>();
        // The row's first child must be a ViewGroup whose children are the book slots; the slot
        // count comes from the layout, not from the data.
        ViewGroup parent = (ViewGroup) ((ViewGroup) item).getChildAt(0);
        for (int i = 0; i != parent.getChildCount(); i++) {
            BookShelfViewHolder holder = new BookShelfViewHolder();
            
            ViewGroup viewGroup = ((ViewGroup) parent.getChildAt(i));
            // The slot index stored as a tag lets every listener map slot i to
            // getBookList().get(i).
            viewGroup.setTag(i);
            viewGroup.setClickable(true);
            
            viewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same rule as a list row: edit mode marks the book, otherwise a downloaded
                    // book opens and any other shows the context menu.
                    EBook ebook = mBookShelfObject.getBookList().get((Integer)v.getTag());
                    if(isEditable){
                        mItemClickListener.onMarkBookClick(ebook);
                    } else {
                        if(ebook.isDownloaded()){
                            mItemClickListener.onOpenBookClick(ebook);   
                        } else {
                            mItemClickListener.onShowContextMenuDialogClick(ebook);
                        }
                    }
                }
            });
            
            viewGroup.setLongClickable(true);
            // Returning true consumes the long press so the click listener does not also fire.
            viewGroup.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    EBook ebook = mBookShelfObject.getBookList().get((Integer)v.getTag());
                    mItemClickListener.onShowContextMenuDialogClick(ebook);
                    return true;
                }
            });
                        
            // initBookView must run before the buttons below are touched, because it looks them up
            // inside this slot.
            holder.initBookView(viewGroup);
            // The buttons carry the same index tag as their slot so their listeners resolve the
            // same book.
            holder.mDeleteImageButton.setTag(i);
            holder.mDeleteImageButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    EBook ebook = mBookShelfObject.getBookList().get((Integer)v.getTag());
                    mItemClickListener.onDeleteBookClick(ebook);
                }
            });
            holder.mHideImageButton.setTag(i);
            holder.mHideImageButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    EBook ebook = mBookShelfObject.getBookList().get((Integer)v.getTag());
                    mItemClickListener.onChangeVisibleStateClick(ebook);
                }
            });
            
            mBookViewHolders.add(holder);
        }

        return this;
    }

    @Override
    public ViewGroup getInflateView(Context context) {
        mContext = context;
        return new LinearLayout(context);
    }

    @Override
    public int getLayoutResourceID() {
        return R.layout.item_bookshelf;
    }

    @Override
    public void setData(Object o) {
        mBookShelfObject = (BookShelfObject) o;
        List<EBook> books = mBookShelfObject.getBookList();
        // Walks every slot, not every book. With three slots and two books, slots 0 and 1 are
        // filled and slot 2 is set invisible; books beyond the slot count are not shown.
        for (int i = 0; i != mBookViewHolders.size(); i++) {
            BookShelfViewHolder holder = mBookViewHolders.get(i);
            if (books.size() > i) {
                EBook ebook = books.get(i);
                // BookViewHolder.setData also sets the slot back to VISIBLE, undoing an earlier
                // INVISIBLE when this row is reused for a fuller shelf.
                holder.setData(mBookShelfObject.getBookList().get(i), mContext, sImageLoader);
                // Edit mode shows delete for downloaded books, hide for the others, and mark for
                // all; outside edit mode none show.
                if(isEditable){
                    if(books.get(i).isDownloaded()){
                        holder.mDeleteImageButton.setVisibility(View.VISIBLE);
                        holder.mHideImageButton.setVisibility(View.GONE);
                    } else {
                        holder.mDeleteImageButton.setVisibility(View.GONE);
                        holder.mHideImageButton.setVisibility(View.VISIBLE);
                        // Selected means the book is hidden, so isVisible() true gives unselected.
                        holder.mHideImageButton.setSelected(ebook.isVisible() ? false : true);
                    }
                    
                    holder.mMarkImageButton.setVisibility(View.VISIBLE);
                    holder.mMarkImageButton.setSelected(ebook.isMarked());
                } else {
                    holder.mDeleteImageButton.setVisibility(View.GONE);
                    holder.mHideImageButton.setVisibility(View.GONE);
                    holder.mMarkImageButton.setVisibility(View.GONE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space in the row, and an
                // invisible slot receives no taps.
                holder.mParent.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    public void setListeners(Object... param) {
        mItemClickListener = (BookOperationListener) param[0];
    }

    @Override
    public void preSetData(Bundle bundle) {
        // A missing bundle or key resets to normal mode, so earlier edit state does not carry
        // over.
        if (bundle != null && bundle.containsKey(BundleKeys.IS_EDITABLE.name())) {
            isEditable = bundle.getBoolean(BundleKeys.IS_EDITABLE.name());
        } else {
            isEditable = false;
        }
    }
    
    public static void setImageLoader(ImageLoader imageLoader){
    	sImageLoader = imageLoader;
    }
}
