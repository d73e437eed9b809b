/*
 * Loads an EpubBook off the calling thread and hands it back through the androidx Loader
 * callbacks. onStartLoading submits a BookLoaderTask to a single-thread executor. The task unpacks
 * the book file into the cache directory with the decrypter, stores the result or null in mData,
 * and posts a message that InnerHandler turns into deliverResult. Task and handler hold the loader
 * only weakly, so queued work does not keep it alive. onReset shuts the executor down, and the
 * next start creates a new one.
 */
package biz.valnonix.epub3reader.loaders;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.loader.content.Loader;

import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.epub.EpubBookUnpacker;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.utils.WeakReferenceIn;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EpubBookLoader extends Loader<EpubBook> {

    public static int LOADER_ID = 427164195;
    public static final String BOOK_PATH = "book path";
    private static final int MESSAGE_WHAT_TASK_COMPLETED = 0;

    private File mEpubBookFile;
    private ExecutorService mExecutor;
    private EpubBook mData;
    private Decrypter mDecrypter;
    private File mCacheDirectory;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the loader, so
     * deliverResult runs on that thread.
     */
    private Handler mHandler = new InnerHandler(this);

    public EpubBookLoader(Context context, File epubBookFile, Decrypter decrypter, File cacheDirectory) {
        super(context);

        mExecutor = Executors.newSingleThreadExecutor();
        mEpubBookFile = epubBookFile;
        mCacheDirectory = cacheDirectory;
        mDecrypter = decrypter;
    }

    /**
     * Wraps filepath in Bundle object
     *
     * @param epubFile path of the book
     * @return bundle holding the path under {@link #BOOK_PATH}
     */
    public static Bundle prepareBundle(String epubFile) {
        Bundle bundle = new Bundle();
        bundle.putString(BOOK_PATH, epubFile);
        return bundle;
    }

    public File getEpubBookFile() {
        return mEpubBookFile;
    }

    public void setEpubBookFile(File file) {
        mEpubBookFile = file;
    }

    @Override
    protected void onStartLoading() {

        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }
        // Each start submits a fresh unpack, even when mData already holds a book.
        mExecutor.execute(new BookLoaderTask(this));

    }

    @Override
    protected void onStopLoading() {
    }

    @Override
    protected void onReset() {
        // After a reset, a later start passes a null file to the unpacker unless setEpubBookFile
        // is called first.
        mEpubBookFile = null;
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    @Override
    protected void onAbandon() {

    }

    /**
     * This is left empty, so forceLoad starts no work, and loading happens only through
     * onStartLoading.
     */
    @Override
    protected void onForceLoad() {
    }

    private static final class BookLoaderTask extends WeakReferenceIn<EpubBookLoader> implements Runnable {

        public BookLoaderTask(EpubBookLoader reference) {
            super(reference);
        }

        @Override
        public void run() {
            EpubBookLoader loader = mReference.get();

            if (loader != null) {
                try {
                    loader.mData = EpubBookUnpacker.unpackInCache(loader.getContext(), loader.mEpubBookFile, loader.mDecrypter, loader.mCacheDirectory);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure reaches the loader's client as a null result.
                    loader.mData = null;
                }

                // The message carries no payload, so the handler reads mData from the loader
                // itself.
                loader.mHandler.sendEmptyMessage(MESSAGE_WHAT_TASK_COMPLETED);
            }
        }
    }

    private static final class InnerHandler extends Handler {

        private WeakReference<EpubBookLoader> mReference;

        public InnerHandler(EpubBookLoader loader) {
            mReference = new WeakReference<EpubBookLoader>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            EpubBookLoader loader = mReference.get();

            if (loader != null) {
                switch (msg.what) {
                    case MESSAGE_WHAT_TASK_COMPLETED:
                        loader.deliverResult(loader.mData);
                        break;
                }
            }
        }
    }
}
