/*
 * Holds the cover-area views of one book slot and sets them from an EBook: new-book marker,
 * download indicator, PDF marker, bookmark marker and cover image. initBookView must run first,
 * since setData uses the views it stores. Both list rows and shelf slots use it, and the cover
 * image is loaded through the ImageLoader passed in.
 */
package com.evderio.ebookreader.holders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.lazybitmap.ImageLoader;
import com.evderio.ebookreader.lazybitmap.Utils;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;

public class BookViewHolder {

    public ViewGroup mParent;
    public ImageView mNewMarkerImageView;
    public ImageView mPdfMarkerImageView;
    public ImageView mBookMarkImageView;
    public ImageView mBookImageView;
    public View mDownloadView;

    public void initBookView(View item) {
        // The slot view is cast to ViewGroup, so it must be one.
        mParent = (ViewGroup) item;
        mNewMarkerImageView = item.findViewById(R.id.book_new_mark_imageView);
        mPdfMarkerImageView = item.findViewById(R.id.book_pdf_type_imageView);
        mBookMarkImageView = item.findViewById(R.id.book_bookmark_imageView);
        mBookImageView = item.findViewById(R.id.book_cover_imageView);
        mDownloadView = item.findViewById(R.id.book_download_view);
    }

    public void setData(EBook book, Context context, ImageLoader imageLoader) {

        // Re-shows the slot, which BookShelfHolder may have made invisible on an earlier bind.
        mParent.setVisibility(View.VISIBLE);
        if (book.isNewBook()) {
            mNewMarkerImageView.setVisibility(View.VISIBLE);
        } else {
            // The markers use INVISIBLE rather than GONE, so hiding one does not shift the rest of
            // the slot.
            mNewMarkerImageView.setVisibility(View.INVISIBLE);
        }

        if (!book.isDownloaded()) {
            mDownloadView.setVisibility(View.VISIBLE);
        } else {
            mDownloadView.setVisibility(View.INVISIBLE);
        }

        if (book.getBookType() == BookType.pdf) {
            mPdfMarkerImageView.setVisibility(View.VISIBLE);
        } else {
            mPdfMarkerImageView.setVisibility(View.INVISIBLE);
        }

        // The bookmark marker shows only for a book that is both downloaded and bookmarked.
        if (book.isExistBookmark() && book.isDownloaded()) {
            mBookMarkImageView.setVisibility(View.VISIBLE);
        } else {
            mBookMarkImageView.setVisibility(View.INVISIBLE);
        }

        displayCover(book, mBookImageView, imageLoader);
    }

    public void displayCover(EBook book, ImageView view, ImageLoader imageLoader) {
        String url;

        boolean isExternalBook = Library.isBookExternal(book);

        // A book that is not external gets a cover URL built from its ID, while an external book
        // uses its own cover value.
        if (!isExternalBook) {
            url = Utils.createBitmapUrl(book.getID());
        } else {
            url = book.getCover();
        }

        // Loading is handed to the image loader together with its target view, so imageLoader must
        // be set by this point.
        imageLoader.displayImage(url, view);
    }
}
