/*
 * Loads cover bitmaps for views in the background and caches them at three levels: files on disk,
 * full bitmaps in memory, and small thumbnails. displayImage records in LinkController which url
 * each view wants. It then shows a cached bitmap or thumbnail at once, or pushes a request onto
 * PhotosQueue, which one PhotosLoader thread pops newest-first. The worker gets the bitmap from
 * the file cache, a download or a cover built from a local book file, decodes it downsampled,
 * caches it, and posts it to the UI thread only if the view still wants that url. mSemaphore
 * orders requests against destroy, which stops the worker before releasing everything.
 */
package com.evderio.ebookreader.lazybitmap;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.cyneren.ebooks.ebookreader.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.io.IOUtils;

public class ImageLoader {
    private static final String INET_PROTOCOL = "http";
    /**
     * Equal to SIZE_MODE_DISABLE, so the default mode decodes at full size until setImageSizeMode
     * or setMaxImageSize changes it.
     */
    @Deprecated
    public static final int MODE_REAL_SIZE = -1;
    private static final int SIZE_MODE_DISABLE = -1;
    public static final int MODE_SIZE_BY_VIEW = 1;
    /**
     * Milliseconds the idle worker waits before checking its running flag again, so a stop is
     * noticed within this time even when no request arrives.
     */
    private static final int IMAGE_LOADER_WAIT_TIMEOUT = 30000;
    private FileCache mFileCache;
    private int mImageSizeMode = MODE_REAL_SIZE;
    /**
     * A positive value is a fixed longest side for decoding that overrides the size mode; -1 means
     * no fixed size.
     */
    private int mImageSize = -1;
    private boolean mIsThumbsEnabled = true;
    private ViewObserver mViewObserver;
    private static Typeface TYPEFACE = Typeface.create(Typeface.SERIF, Typeface.ITALIC);

    /**
     * shouldRecycle compares bitmaps by reference against these stored ones, so caches never
     * recycle them; brokenLink may be null, leaving failed loads with no image.
     */
    public void setStubImages(Bitmap bitmapStub, Bitmap brokenLink) {
        mStubBitmap = Bitmap.createBitmap(bitmapStub);
        mBrokenLinkBitmap = (brokenLink != null) ? Bitmap.createBitmap(brokenLink) : null;
    }

    public void setImageSizeMode(int imageSizeMode) {
        // Any value other than SIZE_MODE_DISABLE selects view-based sizing; either way a fixed
        // size from setMaxImageSize is dropped.
        switch (imageSizeMode) {
        case SIZE_MODE_DISABLE:
            mImageSizeMode = imageSizeMode;
            break;

        case MODE_SIZE_BY_VIEW:
        default:
            mImageSizeMode = MODE_SIZE_BY_VIEW;
            break;
        }
        mImageSize = -1;
    }

    public void setMaxImageSize(int maxSize) {
        Log.i(maxSize);

        // A non-positive size falls back to sizing by the view instead of keeping the current
        // mode.
        if (maxSize > 0) {
            mImageSize = maxSize;
        } else {
            mImageSizeMode = MODE_SIZE_BY_VIEW;
            mImageSize = -1;
        }
    }

    public void enableThumbs(boolean enable) {
        mIsThumbsEnabled = enable;
    }

    private final LinkController mLinkController;
    private final ThumbsController mThumbsController;
    private final MemoryCache mMemoryCache;
    private final PhotosQueue mPhotosQueue;
    private final PhotosLoader mPhotoLoaderThread;
    private final static int THUMB_SIZE = 70;

    public ImageLoader(String cachePath) {
        mFileCache = new FileCache(cachePath);
        mViewObserver = new ViewObserver(this);
        mLinkController = new LinkController();
        mThumbsController = new ThumbsController();
        mMemoryCache = new MemoryCache();
        mPhotosQueue = new PhotosQueue();
        // The worker is created here but started only by the first queuePhoto call; as a daemon it
        // does not keep the process alive.
        mPhotoLoaderThread = new PhotosLoader();
        mPhotoLoaderThread.setDaemon(true);
        mPhotoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
    }

    private Bitmap mStubBitmap;
    private Bitmap mBrokenLinkBitmap;

    private Object mSemaphore = new Object();

    public void displayImage(String url, View imageView) {
        if (url == null)
            return;

        // The stub goes in first so a reused view never keeps showing its previous cover while the
        // new one loads.
        BitmapDisplayer.insertBitmap(imageView, mStubBitmap);

        synchronized (mSemaphore) {

            // The url is registered before the lookup so the worker can later check whether this
            // view still wants the result.
            mLinkController.add(imageView, url);
            Bitmap bitmap = mMemoryCache.get(url);

            // A recycled bitmap counts as a miss and is loaded again.
            if (bitmap != null && !bitmap.isRecycled()) {
                BitmapDisplayer.insertBitmap(imageView, bitmap);
            } else {
                Bitmap thumb = mThumbsController.get(url);
                queuePhoto(url, imageView);

                if (thumb != null) {
                    BitmapDisplayer.insertBitmap(imageView, thumb);
                }
            }
        }
    }

    public void prepareImage(String url) {
        if (url == null)
            return;
        synchronized (mSemaphore) {
            Bitmap bitmap = mMemoryCache.get(url);
            Bitmap thumb = mThumbsController.get(url);

            // Prefetch happens only when neither the full bitmap nor a thumbnail is cached; with a
            // null view the worker caches the result but displays nothing.
            if (bitmap == null && thumb == null) {
                queuePhoto(url, null);
            }
        }
    }

    public void pause() {
        mViewObserver.clear();
        // Drops memory-cached bitmaps whose url no view is linked to, keeping those still on
        // screen.
        mMemoryCache.clearUnused(mLinkController);
    }

    public void destroy(final boolean eraseCache, final boolean recycleStub) {
        cleanBudget();
        mFileCache.clear(eraseCache);

        // The worker is stopped and joined on a new thread so the caller does not block; the
        // worker may sleep up to the wait timeout before it sees the cleared flag, and
        // displayImage and prepareImage block on mSemaphore until then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mSemaphore) {
                    mPhotoLoaderThread.isRunning = false;
                    boolean retry = true;
                    // An interrupted join is retried until the worker has ended, so the releases
                    // below do not overlap its work.
                    while (retry) {
                        try {
                            mPhotoLoaderThread.join();
                            retry = false;
                        } catch (InterruptedException e) {
                        }
                    }
                }
                mLinkController.destroy();
                mPhotosQueue.clear();
                mViewObserver.clear();
                if (recycleStub) {
                    if (mStubBitmap != null) {
                        mStubBitmap.recycle();
                    }
                    if (mBrokenLinkBitmap != null) {
                        mBrokenLinkBitmap.recycle();
                    }
                }
                mViewObserver.destroy();
                mThumbsController.destroy();
                mFileCache = null;
                mStubBitmap = null;
                mBrokenLinkBitmap = null;
                mViewObserver = null;
            }
        }).start();
    }

    public void displayCover(EBook book, CoverView imageView) {
        String newUrl;
        boolean bookExternal = Library.isBookExternal(book);
        if (!bookExternal) {
            // Internal books map their ID to a remote cover url; external books use their file
            // path, which getBitmap treats as local because it lacks the protocol string.
            newUrl = Utils.createBitmapUrl(book.getID());
        } else {
            newUrl = book.getPath();
        }

        displayImage(newUrl, imageView);
    }

    public void cleanBudget() {
        // Empties links, thumbnails and the memory cache, recycling only bitmaps flagged as
        // recyclable; disk files are kept.
        mLinkController.clear();
        mThumbsController.clear();
        mMemoryCache.clear();
    }

    public void invalidateCacheImage(String imageUri) {
        // An empty wrapper makes the next displayImage miss and load again; the old bitmap is not
        // recycled by this call.
        mMemoryCache.put(imageUri, null, false);
    }

    private Bitmap createImportedBookCoverImage(String url, File imagePath, View imageView) {
        Bitmap bitmap;
        try {
            bitmap = EBookCoverCreator.createCoverFromFile(url);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On out-of-memory, bitmaps not linked to any view are freed and creation is retried
            // once; a second failure propagates to the worker.
            mMemoryCache.clearUnused(mLinkController);
            bitmap = EBookCoverCreator.createCoverFromFile(url);
        }
        return bitmap;
    }

    private Bitmap createInternalBookCoverImage(String url, File imagePath, View imageView) {
        Bitmap bitmap = getFromWeb(url, imagePath, imageView);
        return bitmap;
    }

    private Bitmap getFromWeb(String url, File imagePath, View imageView) {
        Bitmap bitmap;
        try {
            // Downloads into the file-cache file, then decodes it; any exception yields null,
            // which getBitmap replaces with the broken-link image.
            StreamUtils.getFromUrl(url, imagePath);
            bitmap = decodeFile(imagePath, imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    private void queuePhoto(String url, View imageView) {
        // Earlier pending requests for the same view are dropped, so a reused view loads only its
        // latest url; for a null view this drops every earlier prefetch.
        mPhotosQueue.clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        synchronized (mPhotosQueue.imToLoadPhotosQueue) {
            // The queue is a stack, so the newest request is served first; notifyAll wakes a
            // worker waiting on the empty queue.
            mPhotosQueue.imToLoadPhotosQueue.push(p);
            mPhotosQueue.imToLoadPhotosQueue.notifyAll();
        }

        if (mPhotoLoaderThread.getState() == Thread.State.NEW)
            mPhotoLoaderThread.start();

    }

    private Bitmap getBitmap(String url, View imageView) {
        // Non-web urls are local paths of imported books
        boolean isExternal = !url.contains(INET_PROTOCOL);
        File f = mFileCache.getFile(url);
        Bitmap result;

        // A successful decode of an already cached file returns early, so thumbnails are built
        // only after a fresh fetch or a failed decode.
        if (f.exists()) {
            result = decodeFile(f, imageView);
            if (result != null) {
                return result;
            }
        } else {
            if (isExternal) {
                result = createImportedBookCoverImage(url, f, imageView);
            } else {
                result = createInternalBookCoverImage(url, f, imageView);
            }
        }

        // The thumbnail is decoded from the same file, so it can exist even when the full decode
        // returned null.
        createThumb(imageView, f, url);

        if (result == null) {
            result = mBrokenLinkBitmap;
        }

        return result;
    }

    private Bitmap decodeFile(File f, View imageView) {
        Bitmap bitmap;

        int neededSize = 0;
        // The needed size is the view's longer side; it stays 0 for a null view or one not yet
        // laid out.
        if (imageView != null) {
            if (imageView.getHeight() > imageView.getWidth()) {
                neededSize = imageView.getHeight();
            } else {
                neededSize = imageView.getWidth();
            }
        }

        // In view mode an unmeasured view is handed to ViewObserver with its current url and null
        // is returned; otherwise any earlier observation of that view is dropped.
        if (neededSize == 0 && mImageSizeMode == MODE_SIZE_BY_VIEW) {
            mViewObserver.add(imageView, mLinkController.getUrl(imageView));
            return null;
        } else {
            mViewObserver.remove(imageView);
        }

        BitmapFactory.Options options;
        // A fixed size wins over the mode; without one, disabled mode decodes at full size and
        // view mode downsamples toward the view's longer side.
        if (mImageSize == -1) { // if image sizes mode
            switch (mImageSizeMode) {
            case SIZE_MODE_DISABLE:
                options = new BitmapFactory.Options();
                break;

            case MODE_SIZE_BY_VIEW:
            default:
                options = createBitmapOption(f, neededSize);
                break;
            }
        } else {
            options = createBitmapOption(f, mImageSize);
        }

        bitmap = protectDecodeStream(f, options);
        return bitmap;
    }

    private void createThumb(View imageView, File f, String url) {

        if (mIsThumbsEnabled && (url != null)) {
            if (mThumbsController.get(url) != null) {
                return;
            }
            // Thumbnails are sampled toward a 70-pixel longest side; if decoding fails the shared
            // stub is stored and flagged not to recycle.
            Bitmap bmp = protectDecodeStream(f, createBitmapOption(f, THUMB_SIZE));
            bmp = (bmp == null) ? mStubBitmap : bmp;
            mThumbsController.add(url, bmp, shouldRecycle(bmp));
        }
    }

    private BitmapFactory.Options createBitmapOption(File f, int neededSize) {
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // A bounds-only decode reads the image dimensions without allocating pixels.
        o2.inJustDecodeBounds = true;
        int scale = 1;
        try {
            decodeAndClose(f, o2);
            int width_tmp = o2.outWidth, height_tmp = o2.outHeight;
            if (height_tmp > neededSize || width_tmp > neededSize) {
                // The scale is 2 raised to the rounded log2 of longest side over needed size; a
                // 1000x1500 image for a 400 view gives log2(3.75)=1.91, rounded to 2, scale 4,
                // decoding about 250x375. Images no larger than needed keep scale 1.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(neededSize / (double) Math.max(height_tmp, width_tmp)) / Math.log(0.5)));
            }
            options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        return options;
    }

    private Bitmap protectDecodeStream(File f, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        try {
            // Out-of-memory recovery escalates: first views with no parent and unlinked
            // memory-cache bitmaps are released, then all thumbnails; a third failure propagates.
            try {
                bitmap = decodeAndClose(f, options);
            } catch (OutOfMemoryError e) {
                mLinkController.clearUnused(mPhotosQueue);
                mMemoryCache.clearUnused(mLinkController);
                try {
                    bitmap = decodeAndClose(f, options);
                } catch (OutOfMemoryError e1) {
                    mThumbsController.clear();
                    bitmap = decodeAndClose(f, options);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap decodeAndClose(File f, BitmapFactory.Options options) throws FileNotFoundException {
        FileInputStream in = new FileInputStream(f);
        // The stream is closed even when decoding throws; with inJustDecodeBounds the call returns
        // null but fills outWidth and outHeight.
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Draws the book title onto a copy of the cover template and saves it to the path url; a null
     * book does nothing and a null title draws an empty line.
     */
    public static void createStubCover(Context context, EBook book, String url) {
        if (book == null) {
            return;
        }
        String title = book.getTitle();
        title = title == null ? "" : title;
        Resources res = context.getResources();
        Bitmap stub = ((BitmapDrawable) res.getDrawable(R.drawable.cover_template)).getBitmap();
        // A mutable copy is needed because Canvas draws into it, and the resource bitmap must stay
        // unchanged.
        Bitmap bitmap = stub.copy(stub.getConfig(), true);

        final int bmpWidth = bitmap.getWidth();
        final int bmpHeight = bitmap.getHeight();

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTypeface(TYPEFACE);
        paint.setColor(Color.rgb(0xc4, 0xae, 0x8d));
        // This size is replaced for each word by refitText before drawing.
        paint.setTextSize(bmpHeight / 5.f * 0.75f);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setSubpixelText(true);

        printTitle(title, canvas, paint, bmpWidth, bmpHeight);

        ImageCoverCreator.saveBitmap(bitmap, new File(url), true);
    }

    private static void printTitle(String title, Canvas canvas, Paint paint, int bmpWidth, int bmpHeight) {
        // Splits on single spaces and prints one word per line; with more than three words only
        // the first three are kept, the third ending in an ellipsis.
        String[] strings = title.split(" ");
        int count = strings.length;
        if (strings.length > 3) {
            count = 3;
            strings[2] += "...";
        }

        for (int i = 0; i < count; i++) {
            refitText(strings[i], bmpWidth - 20, paint);
            // Words are centred and fitted to the width less 20 pixels; baselines start at 3/10 of
            // the height, each a fifth lower, so a 500-pixel cover gets 150, 250 and 350.
            canvas.drawText(strings[i], bmpWidth / 2.f, bmpHeight / 10.f * 3.f + i * bmpHeight / 5.f, paint);
        }
    }

    private static void refitText(String text, int textWidth, Paint paint) {
        if (textWidth <= 0)
            return;
        // Starts at 40 and steps down by 1 until the word fits, never below 2; a non-positive
        // width leaves the paint unchanged.
        float textSize = 40.f;
        final float minTextSize = 2.f;
        paint.setTextSize(textSize);
        while (textSize > minTextSize && paint.measureText(text) > textWidth) {
            --textSize;
            if (textSize <= minTextSize) {
                textSize = minTextSize;
                break;
            }
            paint.setTextSize(textSize);
        }
        paint.setTextSize(textSize);
    }

    /**
     * Decodes synchronously on the calling thread and only from the file cache, doing nothing when
     * the url has no cached file; the view's context must be an Activity for the UI-thread post.
     */
    void displayFullImage(View view, String url) {
        if (view == null || url == null) {
            return;
        }
        File f = mFileCache.getFile(url);
        if (f.exists()) {
            Bitmap bitmap = decodeFile(f, view);
            mMemoryCache.put(url, bitmap, shouldRecycle(bitmap));
            BitmapDisplayer bd = new BitmapDisplayer(bitmap, view);
            Activity a = (Activity) view.getContext();
            a.runOnUiThread(bd);
        }
    }

    private boolean shouldRecycle(Bitmap bitmap) {
        // Stub and broken-link bitmaps are shared by many views, so caches must not recycle them.
        return bitmap != mStubBitmap && bitmap != mBrokenLinkBitmap;
    }

    private class PhotosLoader extends Thread {
        volatile boolean isRunning = true;

        @Override
        public void run() {
            try {
                while (isRunning) {

                    // The size check outside the lock is only a hint; wait ends on a new request
                    // or after the timeout, so isRunning is checked again.
                    if (mPhotosQueue.imToLoadPhotosQueue.size() == 0) {
                        synchronized (mPhotosQueue.imToLoadPhotosQueue) {
                            mPhotosQueue.imToLoadPhotosQueue.wait(IMAGE_LOADER_WAIT_TIMEOUT);

                        }
                    }
                    if (mPhotosQueue.imToLoadPhotosQueue.size() != 0) {
                        PhotoToLoad photoToLoad;
                        synchronized (mPhotosQueue.imToLoadPhotosQueue) {
                            try {
                                // pop can fail if the queue was emptied after the size check; the
                                // loop then starts over.
                                photoToLoad = mPhotosQueue.imToLoadPhotosQueue.pop();
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                        // Fetching and decoding run outside the queue lock so new requests can be
                        // pushed meanwhile.
                        Bitmap bmp = getBitmap(photoToLoad.url, photoToLoad.imageView);

                        if (bmp != null) {
                            mMemoryCache.put(photoToLoad.url, bmp, shouldRecycle(bmp));
                        }
                        String tag = mLinkController.getUrl(photoToLoad.imageView);
                        // The result is cached either way but shown only if the view still links
                        // to this url, ignoring case, so a reused view does not show a stale
                        // cover.
                        if ((photoToLoad.imageView != null) && (tag != null) && tag.equalsIgnoreCase(photoToLoad.url)) {
                            BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.imageView);
                            Activity a = (Activity) photoToLoad.imageView.getContext();
                            a.runOnUiThread(bd);
                        }
                    }

                    // An interrupt ends the loop; one arriving during wait ends the thread through
                    // the catch below.
                    if (Thread.interrupted()) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
