/*
 * Writes cover bitmaps to disk as PNG and deletes the cached cover for a book URL, resolving files
 * through a FileCache over the reader's cache directory.
 */
package com.evderio.ebookreader.lazybitmap;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.geometerplus.fbreader.Paths;

public class ImageCoverCreator {

	private FileCache mFileCache;

	public ImageCoverCreator() {
		mFileCache = new FileCache(Paths.cacheDirectory());
	}

	/**
	 * Resolves the bitmap URL through getFile, so an existing path is deleted directly and
	 * otherwise its cache file is. File.delete reports failure by returning false.
	 */
	public void removeCovers(String url) {
		final File f = mFileCache.getFile(Utils.createBitmapUrl(url));
		
		try {
			f.delete();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		
		final File f1 = mFileCache.getFile(Utils.createBitmapUrl(url));
		try {
			f1.delete();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * PNG is lossless, so the quality value 90 has no effect. The bitmap is recycled only when
     * asked, after it is written. The finally block closes the stream again in case an exception
     * skipped the first close.
     */
    public static void saveBitmap(final Bitmap b, final File file, final boolean isRecycled) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            final BufferedOutputStream bos = new BufferedOutputStream(out, 2028);
            b.compress(Bitmap.CompressFormat.PNG, 90, bos);
            bos.flush();
            out.flush();
            bos.close();
            out.close();
            if(isRecycled) {
                b.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
