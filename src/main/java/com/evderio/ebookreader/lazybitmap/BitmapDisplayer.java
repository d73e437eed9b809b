/*
 * Holds a bitmap and a target view so the hand-off can run later as a Runnable; run() passes both
 * to insertBitmap, which picks how to show the bitmap from the view's type.
 */
package com.evderio.ebookreader.lazybitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Puts a bitmap into a view when run.
 */
class BitmapDisplayer implements Runnable{
	private Bitmap 	mBitmap;

    private View mImageView;

	BitmapDisplayer(Bitmap bitmap, View imageView) {
		mBitmap = bitmap;
		mImageView = imageView;
	} 

	public void run() {
        insertBitmap(mImageView, mBitmap);
	}

    /**
     * A null view is skipped; an ImageView takes the bitmap directly, a CoverView takes it through
     * setCover, and any other view gets it wrapped as its background drawable.
     */
    static void insertBitmap(View view, Bitmap bitmap) {
        if (view != null){
            if(view instanceof ImageView){
                ((ImageView)view).setImageBitmap(bitmap);
            } else if (view instanceof CoverView) {
                ((CoverView)view).setCover(bitmap);
            } else {
                com.evderio.ebookreader.utils.Utils.setViewBackgroundDrawable(view, new BitmapDrawable(bitmap));
            }
        }
    }

}
