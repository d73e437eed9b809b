/*
 * Handles an incoming book link, using the host part of the link's URI as the book ID. Links
 * containing "/ebs/" go straight to a metadata request; other links first refresh cookies, then
 * look the book up in the library. Network results arrive in onEndNetworkOperation on a worker
 * thread. A bookshelf or metadata result is parsed on the UI thread and the matching book goes to
 * an AsyncBookLoader; a finished "ebook:" operation opens the bookshelf with that book requested.
 * Failures show an error dialog, and dismissing it either finishes the activity or opens the
 * bookshelf.
 */
package com.evderio.ebookreader.network;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.BaseActivity;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.lazybitmap.CoverView;
import com.evderio.ebookreader.lazybitmap.ImageLoader;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.utils.UtilsLogin;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.evderio.ebookreader.utils.UtilsTime;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;
import com.cyneren.ebooks.ebookreader.utils.ParserEBS;

import java.util.List;

import org.geometerplus.fbreader.Paths;

/**
 * Class which shows loading progress, when a book link is opened
 * 
 */
public class BroadcastManager extends BaseActivity implements EndNetworkActionListener,
        DialogInterface.OnDismissListener {
    /**
     * Operation IDs that onEndNetworkOperation compares against to tell a bookshelf or metadata
     * result from a book download.
     */
    private static final String GET_BOOKSHELF_ID = "GET_BOOKSHELF_ID";
    private static final String GET_BOOK_INFO = "GET_BOOK_INFO";

    private Intent mIntent;
    private ProgressDialog mProgressDialog;
    private Library mLibrary;
    private TextView mTitle;
    private TextView mAuthor;
    private CoverView mCover;
    private ImageLoader mImageLoader;

    /**
     * mHost serves as the book ID throughout; both fields are replaced on each new intent.
     */
    private String mLink;
    private String mHost;

    /**
     * Set when the requested book is missing from the fetched list, so that dismissing the error
     * dialog finishes the activity instead of opening the bookshelf.
     */
    private boolean mNeedFinish = false;


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        mProgressDialog.dismiss();
        super.onPause();
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        mProgressDialog = new ProgressDialog(this, R.style.ThemeDialogAccountStyle);
        // The dialog cannot be canceled: it stays until a result dismisses it or the activity
        // pauses.
        mProgressDialog.setCancelable(false);
        mCover = findViewById(R.id.downloadImage);

        mTitle = findViewById(R.id.downloadTitle);
        mAuthor = findViewById(R.id.downloadAuthor);
        mLibrary = Library.getInstance(this);

        final Bitmap stub = ((BitmapDrawable) getResources().getDrawable(R.drawable.stub_bitmap)).getBitmap();
        mImageLoader = new ImageLoader(Paths.cacheDirectory());
        mImageLoader.setStubImages(stub, Bitmap.createBitmap(stub));
        mIntent = getIntent();

        processDownload(mIntent);

    }


    @Override
    protected void onNewIntent(final Intent aIntent) {
        super.onNewIntent(aIntent);
        processDownload(aIntent);
    }


    /**
     * Links with "/ebs/" skip the progress dialog and the cookie refresh. All other links show the
     * dialog and start UpdateCookiesAndDownload.
     */
    private void processDownload(Intent aIntent) {
        mLink = aIntent.getDataString();
        mHost = aIntent.getData().getHost();
        if (mLink.contains("/ebs/")) {
            processEbsDownload(mLink);
        } else {
            mProgressDialog.setMessage(getString(R.string.broadcast_manager_resolve_user_info_progress_text));
            mProgressDialog.show();
            new UpdateCookiesAndDownload().execute();
        }
    }


    private void processEbsDownload(String aData) {
        UtilsTime.requestTime(this);
        // The host is sent as the iid parameter, so a link whose host is 42 requests the metadata
        // URL followed by "?iid=42".
        final String url = getResources().getString(R.string.url_ebooksGetMeta) + "?iid="
                + mHost;
        SingleGetRequest loadBookInfo = new SingleGetRequest(GET_BOOK_INFO);
        loadBookInfo.setEndNetworkOperationListener(this);
        loadBookInfo.execute(url);

    }


    private void processCover(EBook aEbook) {
        mCover.setVisibility(View.VISIBLE);
        // Overwrites the book's ID with the link host before the loader fetches its cover.
        aEbook.setID(mHost);
        mImageLoader.displayCover(aEbook, mCover);
    }


    @Override
    public void onEndNetworkOperation(final NetworkAction action,
            final NetworkAction.Code aCode) {
        // Runs on the request's worker thread, so every UI change below goes through runOnUiThread
        // or showErrorMsg.
        switch (aCode) {
            case CANCELED_BY_USER:{
                // Only a canceled book download closes the activity; a canceled bookshelf or
                // metadata request leaves it open.
                if (action.getOperationID().contains("ebook:")) {
                    // download of the book was canceled
                    finish();
                }
                break;
            }
            case ERROR:
                showErrorMsg(ErrorMsgManager.ErrorType.ACCOUNT_LOCKED);
                break;
            case CERTIFICATE:
                showErrorMsg(ErrorMsgManager.ErrorType.CANT_TRUST_CERTEFICATE);
                break;
            case NO_SPACE_ON_DEVICE:
                showErrorMsg(ErrorMsgManager.ErrorType.NO_SPACE_ON_DEVICE);
                break;
            case TIMEOUT:
                showErrorMsg(ErrorMsgManager.ErrorType.SERVER_ERROR);
                break;
            case NO_INTERNET_ESTABLISHED:
                showErrorMsg(ErrorMsgManager.ErrorType.INTERNET_CONNECTION);
                break;
            case OK:
                if (action.getOperationID().equals(GET_BOOKSHELF_ID) || action.getOperationID().equals(GET_BOOK_INFO)) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            endBookshelfLoad(action);
                        }
                    });

                } else if (action.getOperationID().contains("ebook:")) {
                    startMainActivity(mHost);
                    finish();
                }
                break;
        }
    }


    /**
     * Parses the response as a book list and picks the entry whose ID equals the link host; a null
     * response does nothing further. For "/ebs/" links, the expiry date parsed from the link is
     * stored on the book and a ParserEBS built from the link goes to the loader. Other links show
     * the cover and use the plain loader.
     */
    private void endBookshelfLoad(final NetworkAction action) {
        final String bookshelf = action.getContentAsString();

        if (bookshelf != null) {
            final List<EBook> bookShelf = UtilsNetwork.parseBookShelf(bookshelf);
            final EBook book =  getBook(mHost,bookShelf) ;
            if (book == null) {
                showErrorMsg( ErrorMsgManager.ErrorType.REQUESTED_BOOK_IS_NOT_AVAILABLE);
                mNeedFinish = true;
            } else {
                mTitle.setText(book.getTitle());
                mAuthor.setText(book.getAuthor());
                AsyncBookLoader bookLoader;
                
                if (mLink.contains("/ebs/")) {
                    String date = ParserEBS.getExpiryDate(mLink);
                    book.setExpiryDate(date);
                    ParserEBS parser = new ParserEBS(mLink);
                    bookLoader = new AsyncBookLoader(book, this, parser);
                 } else {
                     processCover(book);
                     bookLoader = new AsyncBookLoader(book, this);
                }
                bookLoader.setEndNetworkOperationListener(this);
                bookLoader.execute();
            }
        }
    }


    /**
     * Linear search by ID: when IDs repeat, the last match wins, and no match returns null.
     */
    private EBook getBook(String aID, List<EBook> aBookShelf) {
        EBook result = null; 
        for(EBook eBook: aBookShelf){
            if(aID.equals(eBook.getID())){
                result = eBook;
            }
        }
        return result;
    }


    /**
     * A non-null ID is passed to the bookshelf as REQUEST_BOOK_ID; null starts it with no bundle.
     */
    private void startMainActivity(String aID) {
        Bundle bundle = null;
        if(aID != null){
            bundle = new Bundle();
            bundle.putString("REQUEST_BOOK_ID", aID);
        }
        BookShelfLauncher.start(this, bundle);
        finish();
    }


    @Override
    protected void onDestroy() {
        mImageLoader.destroy(false, true);
        super.onDestroy();
    }


    /**
     * The error type's ordinal doubles as the dialog ID, which onCreateDialog hands back to
     * ErrorMsgManager.
     */
    private void showErrorMsg(final ErrorMsgManager.ErrorType aError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(aError.ordinal());
            }
        });
    }


    @Override
    protected Dialog onCreateDialog(final int aType) {
        final Dialog md = ErrorMsgManager.createErrorDialog(this, aType);
        md.setOnDismissListener(this);
        return md;
    }


    /**
     * Runs a bookshelf request synchronously only for its side effect: with cookies enabled,
     * doExecute writes the response cookies into the device store, and its result is discarded.
     * onPostExecute then runs on the UI thread with refreshed cookies.
     */
    private class UpdateCookiesAndDownload extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SingleGetRequest loadBookshelf = new SingleGetRequest(GET_BOOKSHELF_ID);
            loadBookshelf.doExecute(UtilsLogin.getLoadBookshelfURL(getApplicationContext()));
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // A known book that is already downloaded opens the bookshelf directly. A known book
            // that is not downloaded is loaded with its cover shown. An unknown ID starts an
            // asynchronous bookshelf fetch, whose result onEndNetworkOperation handles.
            if (mLibrary.isExist(mHost)) {
                final EBook requestedBook = mLibrary.getBookByID(mHost);
                if (requestedBook.isDownloaded()) {
                    startMainActivity(mHost);
                } else {
                    final AsyncBookLoader bookLoader = new AsyncBookLoader(requestedBook, BroadcastManager.this);
                    processCover(requestedBook);
                    bookLoader.setEndNetworkOperationListener(BroadcastManager.this);
                    bookLoader.execute();
                }
            } else {
                SingleGetRequest loadBookshelf = new SingleGetRequest(GET_BOOKSHELF_ID);
                loadBookshelf.setEndNetworkOperationListener(BroadcastManager.this);
                final String userSpecificURL = UtilsLogin.getLoadBookshelfURL(getApplicationContext());
                loadBookshelf.execute(userSpecificURL);
            }
        }
    }


    @Override
    public void onDismiss(final DialogInterface dialog) {
        // After a missing-book error the activity just closes; after any other error the bookshelf
        // opens with no book requested.
        if (mNeedFinish) {
            finish();
        } else {
            startMainActivity(null);
        }
    }

}
