/*
 * Adds the three per-slot action buttons (delete, hide, mark) to the base cover holder, for use by
 * shelf slots.
 */
package com.evderio.ebookreader.holders;

import android.view.View;
import android.widget.ImageButton;

import com.evderio.ebookreader.R;

public class BookShelfViewHolder extends BookViewHolder {
    
    public ImageButton mDeleteImageButton;
    public ImageButton mHideImageButton;
    public ImageButton mMarkImageButton;

    @Override
    public void initBookView(View item) {
        mDeleteImageButton = item.findViewById(R.id.book_delete_imageButton);
        mHideImageButton = item.findViewById(R.id.book_hide_imageButton);
        mMarkImageButton = item.findViewById(R.id.book_mark_imageButton);

        // The buttons are found in the same slot view before the base class stores that view as
        // mParent and finds the cover views.
        super.initBookView(item);
    }
    
}
