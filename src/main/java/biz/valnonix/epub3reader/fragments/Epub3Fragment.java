/*
 * Hosts the EPUB reader view and loads a book into it in the background. onCreateView builds the
 * container, the EpubView2 and its adapter, and prepares the progress dialog; it must run before
 * setBookPath, which uses the view. setBookPath stores the file, cache directory, decrypter and
 * start position, then starts a loader that shows the dialog. When the result arrives, the dialog
 * is dismissed on the handler. A non-null book goes to the adapter with the stored spine and
 * percentage applied, while a null book reports an error to the listener.
 */
package biz.valnonix.epub3reader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.valnonix.epub3reader.R;
import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.adapters.EpubAdapter3;
import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.loaders.EpubBookLoader;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.NonFatalProblem;
import biz.valnonix.epub3reader.v2.views.EpubView2;
import biz.valnonix.epub3reader.v2.views.EpubViewContainer;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class Epub3Fragment extends Fragment implements LoaderManager.LoaderCallbacks<EpubBook> {

    /** id of the book loader */
    private int BOOK_LOADER_ID = 1024;
    /** main view */
    private EpubViewContainer mRootView;
    /** epub book custom view */
    private EpubView2 mEpubView;

    private EpubAdapter3 mAdapter;

    private Handler mHandler;
    /** epub book file */
    private File mEpubBookFile;
    /** cache directory for processing */
    private File mCacheDirectory;
    /** decrypter to open assets */
    private Decrypter mDecrypter;
    /** spine number to set after book finish loading */
    private int mSpineToSet;
    /** spine percentage to set after book finish loading */
    private int mSpinePercentToSet;

    private ProgressDialogFragment mProgressDialog;

    private OnBookLoadListener mOnBookLoadListener;

    public interface OnBookLoadListener {

        void onStart();

        void onFinish();

        void onError();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ELog.v(101, "Epub3Fragment.onCreateView -1");
        Context c = getActivity();

        // The adapter holds the loaded book, so getBook returns whatever it holds before a load
        // finishes.
        mAdapter = new EpubAdapter3(c);

        mRootView = new EpubViewContainer(c);
        mEpubView = new EpubView2(c);
        mEpubView.setAdapter(mAdapter);
        mRootView.setEpubView(mEpubView);

        mHandler = new Handler();

        // One dialog is built per view creation; onCreateLoader shows it and onLoadFinished
        // dismisses it.
        mProgressDialog = new ProgressDialogFragment.Builder()
                .setMessage(R.string.loading_book)
                .setTransparentBackground(true)
                .build();
        mProgressDialog.setRetainInstance(true);
        return mRootView;
    }

    /**
     * Sets path to start loading book
     * 
     * @param epubBookFile File book file
     * @param cacheDirectory File cache directory for processing
     * @param spine position
     * @param spinePercent inter spine position
     * @param decrypter decrypt helper
     */
    public void setBookPath(File epubBookFile, File cacheDirectory, int spine, int spinePercent, Decrypter decrypter) {
        mEpubBookFile = epubBookFile;
        mCacheDirectory = cacheDirectory;
        mDecrypter = decrypter;
        // The view gets the decrypter here, before loading, and the loader receives the same
        // instance in onCreateLoader.
        mEpubView.setDecrypter(decrypter);
        mSpineToSet = spine;
        mSpinePercentToSet = spinePercent;
        // The fields above must be set before initLoader, because it calls onCreateLoader, which
        // reads them to build the EpubBookLoader.
        fireBookLoadStart();
        getLoaderManager().initLoader(BOOK_LOADER_ID, null, this);
    }

    /**
     * Only stores the values; they take effect at the next onLoadFinished and do not move an
     * already loaded book.
     */
    public void setBookPosition(int spine, int spinePercent) {
        mSpineToSet = spine;
        mSpinePercentToSet = spinePercent;
    }

    public EpubBook getBook() {
        return mAdapter.getEpubBook();
    }

    public EpubView2 getEpubView() {
        return mEpubView;
    }

    public void paginationFinished() {
        // When the view reports the book invalid, a non-fatal report is logged and a broadcast
        // asks for the redownload dialog.
        if (!mEpubView.isBookValid()) {
            Crashlytics.logException(new NonFatalProblem("Got book with all spines empty"));
            EpubBroadcastSender.redownloadBookDialog(getActivity());
        }
    }

    private void fireBookLoadStart() {
        if (mOnBookLoadListener != null) {
            mOnBookLoadListener.onStart();
        }
    }

    private void fireBookLoadFinish() {
        if (mOnBookLoadListener != null) {
            mOnBookLoadListener.onFinish();
        }
    }

    private void fireBookLoadError() {
        if (mOnBookLoadListener != null) {
            mOnBookLoadListener.onError();
        }
    }

    public void setOnBookLoadListener(OnBookLoadListener onBookLoadListener) {
        mOnBookLoadListener = onBookLoadListener;
    }

    @Override
    public Loader<EpubBook> onCreateLoader(int id, Bundle args) {
        // ProgressDialogFragment.show adds nothing if a dialog with its tag is already present.
        mProgressDialog.show(getFragmentManager());
        EpubBookLoader loader = new EpubBookLoader(getActivity(), mEpubBookFile, mDecrypter, mCacheDirectory);

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<EpubBook> loader, EpubBook data) {
        // Dismissal runs later on the handler rather than inside the loader callback. Any
        // exception from dismiss is swallowed, so a failed dismissal cannot stop the book from
        // being delivered.
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    // errors while dismissing the dialog are ignored
                }
            }
        });
        if (data == null) {
            fireBookLoadError();
        } else {
            // Order matters: the adapter gets the book, behaviour is reset, and the stored
            // position is selected. Then the adapter is invalidated so the view rebinds, and only
            // after that are the view and the listener told loading is finished.
            mAdapter.setEpubBook(data);
            mEpubView.reSetupBookBehaivor(true);

            mEpubView.setSelection(mSpineToSet, mSpinePercentToSet);
            mAdapter.notifyDataSetInvalidated();
            mEpubView.onLoadFinished();
            fireBookLoadFinish();
        }
        // The loader is destroyed after every result, so a later setBookPath creates a fresh
        // loader instead of redelivering this book.
        getLoaderManager().destroyLoader(BOOK_LOADER_ID);
    }

    @Override
    public void onLoaderReset(Loader<EpubBook> loader) {

    }

    public void runScriptOnCurrentWebView(String script) {
        mEpubView.runScriptOnCurrentWebView(script);
    }
}
