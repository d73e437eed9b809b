/*
 * Makes cover bitmaps for e-book files and writes them as PNG into the reader's cache directory,
 * naming each file by the path's hash. createCoverFromFile asks the library for the book's
 * embedded cover. When there is none, or it cannot be converted, createStubCover draws the title
 * onto a template image instead. generateBookID derives a numeric id from the file name. Every
 * public and helper method is static synchronized, so one cover is produced at a time.
 */
package com.evderio.ebookreader.lazybitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.contentprovider.BooksContract;

import java.io.File;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.core.image.ZLImageManager;
import org.geometerplus.zlibrary.core.image.ZLLoadableImage;
import org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageData;

public class EBookCoverCreator {

    private static final Typeface TYPEFACE = Typeface.create(Typeface.SERIF, Typeface.ITALIC);

	/**
	 * "/books/12345_abc.epub" gives "12345"; with no '_', "/books/777.fb2" gives "777". A null
	 * URL, bad indices or a non-number go to the catch, which takes a fresh imported id from the
	 * provider.
	 */
	public static synchronized String generateBookID(final String url){
		String bookId;
		
		try{
			final int formIndex = url.lastIndexOf('/')+1;
			int toIndex = url.lastIndexOf('_');
			
			if(toIndex == -1){
				toIndex = url.lastIndexOf('.');
			}
			final String id = url.substring(formIndex, toIndex);
			// Parsing and reprinting normalises the id, so "0042" becomes "42".
			bookId = String.valueOf(Long.valueOf(id));
		} catch (final Exception e){
			bookId = String.valueOf(BooksContract.getNewImportedId(EBookReaderApplication.getAppContext()));
		}
		
		return bookId;
	}

    public static synchronized Bitmap createCoverFromFile(String url){

        Bitmap b = null;
        try {
            FileCache fileCache = new FileCache(Paths.cacheDirectory());

            File f = fileCache.getCacheFile(url);
            // When the cache file already exists nothing is read, and the method returns null.
            if (!f.exists()){

                final ZLImage myImage =  Library.getCover(ZLFile.createFileByPath(url));
                if (myImage != null){
                    b = convertImage(myImage);
                    if (b!=null){
                        // Passing false keeps the bitmap unrecycled so it can be returned.
                        ImageCoverCreator.saveBitmap(b, f, false);
                    } else {
                        b = createStubCover(url, f);
                    }

                } else {
                    b = createStubCover(url, f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Returns null when the file has no book or the book has no title. The template is copied as
     * mutable ARGB_8888 because a Canvas needs a mutable bitmap.
     */
    public static synchronized Bitmap createStubCover(String url, File f){
        Bitmap b = null;
        Book book = Book.getByFile(ZLFile.createFileByPath(url));
        if (book != null){
            String title = book.getTitle();
            if (title != null){
                Drawable d = EBookReaderApplication.getAppContext().getResources().getDrawable(R.drawable.cover_template);
                b = ((BitmapDrawable)d).getBitmap().copy(Bitmap.Config.ARGB_8888, true);

                int bmpWidth = b.getWidth();
                int bmpHeight = b.getHeight();

                Canvas c = new Canvas(b);
                Paint p = new Paint();
                p.setTypeface(TYPEFACE);
                p.setColor(Color.rgb(196, 174, 141));
                // refitText overwrites this size whenever width − 20 is positive.
                p.setTextSize(bmpHeight/5f * 0.75f); // 0.75 because points to pixel
                p.setAntiAlias(true);
                p.setTextAlign(Paint.Align.CENTER);
                p.setSubpixelText(true);

                printTitle(title, c, p, bmpWidth, bmpHeight);
                ImageCoverCreator.saveBitmap(b, f, false);
            }
        }

        return b;
    }

    /**
     * Draws at most three words, one per line. Baselines start at 3/10 of the height and step down
     * by a fifth, so height 500 gives 150, 250 and 350.
     */
    private static synchronized void printTitle(String title, Canvas c, Paint p, int width, int height){
        String[] titles = title.split(" ");
        int titleLen = titles.length;
        if (titles.length > 3) {
            titleLen = 3;
            titles[2] += "...";
        }

        for (int i = 0; i < titleLen; ++i) {
            // The centred text gets 10 pixels of margin on each side.
            refitText(titles[i], width - 20,  p);
            c.drawText(titles[i], width / 2f, (height/10f * 3f) + i * (height / 5f), p);
        }
    }

    private static synchronized void refitText(final String text, final int width, final Paint paint) {

        if (width > 0) {

            // Starts from a fixed size of 40 rather than from the size the caller set.
            float trySize = 40;
            float minTextSize = 2;

            paint.setTextSize(trySize);
            while ((trySize > minTextSize) && (paint.measureText(text) > width)) {
                trySize -= 1;
                if (trySize <= minTextSize) {
                    trySize = minTextSize;
                    break;
                }
                paint.setTextSize(trySize);
            }
            paint.setTextSize(trySize);
        }
    }

    /**
     * Loadable images are synchronised first so their data exists before conversion; the method
     * returns null when the manager has no data.
     */
    private static Bitmap convertImage(final ZLImage image) {
        if (image instanceof ZLLoadableImage) {
            final ZLLoadableImage loadable = (ZLLoadableImage)image;
            if (!loadable.isSynchronized()) {
                loadable.synchronize();
            }
        }
        final ZLAndroidImageData data = ZLImageManager.getInstance().getImageData(image);
        return data == null ? null : data.getBitmap(0, 0, true);
    }

}
