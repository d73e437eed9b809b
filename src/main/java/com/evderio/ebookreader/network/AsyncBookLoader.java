/*
 * Downloads a library book over HTTP in a background task, copies it into a per-attempt ".part"
 * file in the storage directory, renames it to the book's extension, checks EPUB archives and then
 * registers the book and launches a sync. onPreExecute shows the progress dialog, doInBackground
 * opens the connection through getStreamFromURL, may wait for a size confirmation, copies bytes
 * while publishing totals that onProgressUpdate forwards to the dialog, and onPostExecute
 * dismisses the dialog and hands the resulting Code to the listener. Cancellation comes either
 * from the dialog's negative button via mCancel or from AsyncTask cancel(true) through cancel or
 * shutDown, and onCancelled then deletes the partial file.
 */
package com.evderio.ebookreader.network;

import android.os.AsyncTask;
import androidx.fragment.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.BundleStream;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.dialogfragments.ConfirmDialogFragment;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.network.onlinesync.OnlineSync;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.widgets.DownloadProgress;
import com.cyneren.ebooks.ebookreader.library.EBookReaderSQLiteBooksDatabase;
import com.cyneren.ebooks.ebookreader.utils.EBookParser;
import com.cyneren.ebooks.ebookreader.utils.ParserDefault;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.ClientProtocolException;
import org.geometerplus.fbreader.library.BooksDatabase;

public class AsyncBookLoader extends AsyncTask<Void, Long, NetworkAction.Code> implements NetworkAction {

	/**
	 * Reported lengths at or above this many bytes need user confirmation before copying; 52428800
	 * is 50 * 1024 * 1024.
	 */
	private static final long			DIALOG_FILESIZE_LIMIT	= 52428800;					// 50MiB

    /**
     * Used as the connect timeout in getStreamFromURL; expiry surfaces as SocketTimeoutException,
     * which doInBackground maps to Code.TIMEOUT.
     */
    private static final int			TIMEOUT_CONNECTION		= 3000;						// ms
    private static final int            TIMEOUT_SOCKET			= 5000;						// ms

	private final EBook					mBook;
    private final Library				mLibrary;
    private final String				mBookURL;
    /**
     * mPartFile is the file being written and is removed by removePartFile on failure or cancel;
     * mEb20File is only set after the whole body has been copied.
     */
    private File						mPartFile, mEb20File;
    /**
     * Set to null once dismissed in onPostExecute, shutDown and cancel, so every use checks for
     * null first.
     */
    private DownloadProgress			mProgressDialog;

	private EndNetworkActionListener	mListener;

	private BundleStream				mBundle;

    /**
     * Volatile because the confirmation dialog's callbacks set these on the UI thread while
     * doInBackground polls them on the worker thread; mRunDownload releases the wait loop and
     * mCancel ends it as a cancellation.
     */
    private volatile boolean mRunDownload = false;
    private volatile boolean mCancel = false;
    private FragmentActivity mActivity;

	public final static String			PART_EXTENSION			= ".part";
	public static final String			OPERATION_HEADER		= "ebook:";

    /**
     * Imported books are rejected at once; the download URL is computed once by the parser, and
     * the dialog receives this task so it can act on it.
     */
    public AsyncBookLoader(EBook book, FragmentActivity activity, EBookParser parser){
		if (book.isImported()) {
			throw new IllegalStateException("Cannot download imported book");
		}
        String bookTitle = (book!=null ? book.getTitle() : "");

		mActivity = activity;

		mBook = book;
        mLibrary = Library.getInstance(activity);

		mBookURL = parser.prepareURL(book, activity);

		mProgressDialog = new DownloadProgress(activity, this, bookTitle);
    }

    /**
     * Uses ParserDefault to build the download URL.
     */
    public AsyncBookLoader(EBook book, FragmentActivity activity){
        this(book, activity, new ParserDefault());
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        // If the dialog cannot be shown the task is cancelled, so doInBackground's cancelled
        // checks return early.
        super.onPreExecute();
        try {
            if (!cancelled() && mProgressDialog != null) {
                mProgressDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.cancel(true);
        }
    }

	@Override
	public String getOperationID() {
		// For a book with ID 42 this gives "ebook:42".
		return OPERATION_HEADER + mBook.getID();
	}

	@Override
	@Deprecated
	public void execute(String URL) {
		// This task is started through AsyncTask's own execute with no parameters instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEndNetworkOperationListener(EndNetworkActionListener listener) {
		this.mListener = listener;
	}

    @Override
    protected Code doInBackground(Void... params) {
        // Checked before any file or connection is opened, so nothing needs cleaning up on this
        // path.
        if (!UtilsNetwork.isInternetConnection(mActivity)){
            return Code.NO_INTERNET_ESTABLISHED;
        }

        int         count;
        final File  sd_ebook_directory  = Library.getStoragePath(mActivity);
        
        FileOutputStream    out         = null;
        InputStream input = null;
        
        try {
        	
            if (cancelled()){
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                return Code.CANCELED_BY_USER;
            }
            
            // Opens the connection and reads headers; an unknown length comes back as -1, which is
            // below the limit and so downloads without asking.
            mBundle = getStreamFromURL(mBookURL);
        	final long	book_size		= mBundle.getLength();
        	
            // A 10 MiB book starts immediately, while a 60 MiB one shows a warning with its
            // formatted size and waits for the buttons.
            if (book_size < DIALOG_FILESIZE_LIMIT) {
                mRunDownload = true;
            } else {
            	
            	String 	alert_text 	= mActivity.getResources().getString(R.string.message_book_download_sizelimit);
            			alert_text	= String.format(alert_text, UtilsString.formatFileSize(book_size));

            	ConfirmDialogFragment.show(mActivity, 
                        mActivity.getSupportFragmentManager(), 
                        R.string.title_warning, 
                        alert_text, 
                        new ConfirmDialogFragment.ConfirmDialogListener() {

                    @Override
                    public void onPositiveButtonClick() {
                        mRunDownload = true;
                    }

					@Override
					public void onNegativeButtonClick() {
						mCancel	= true;
					}
                });            	
            }
            
            // Wait for the user's decision on large downloads
            while (!mRunDownload && !cancelled()) {
                // Polls every 100 ms; if cancel(true) interrupts the sleep, the
                // InterruptedException reaches the generic catch, which removes the part file.
                Thread.sleep(100);
            }
         
            if (isCanceled()) {
                if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                    mProgressDialog.dismiss();
                }
                return Code.CANCELED_BY_USER;
            }
            
            if (mProgressDialog != null){
            	// Gives the dialog the total against which published byte counts are shown.
            	mProgressDialog.setBookSize(book_size);
            }

            input = mBundle.getStream();

            if (cancelled()) {
                if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                    mProgressDialog.dismiss();
                }
                return Code.CANCELED_BY_USER;
            }

            // A per-attempt file name such as "42_1000.part" (book ID, then current milliseconds) keeps
            // retries from overwriting each other.
            String filenameWithTime = mBook.getID() + "_" + System.currentTimeMillis();
            // Stored in the library storage directory, so the rename below stays in the same
            // directory.
            mPartFile   = new File(sd_ebook_directory, filenameWithTime + PART_EXTENSION);
            out         = new FileOutputStream(mPartFile);
            // Each 1 KiB read is written, flushed and published as the cumulative byte total.
            byte[] data = new byte[1024];
            
            long total = 0;
            
            while ((count = input.read(data)) != -1) {
                
                if (cancelled()){
                    if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                        mProgressDialog.dismiss();
                    }
                    out.close();
                    input.close();
                    return Code.CANCELED_BY_USER;
                }

                // Only the first chunk is inspected: lacking a "%PDF" prefix fails a book typed as
                // pdf with Code.ERROR, while having it retypes the book as pdf.
                if(total == 0){
                	if(!new String(data).toString().startsWith("%PDF")){
                		if(mBook.getBookType() == BookType.pdf ){
                    		out.close();
                			input.close();
                    		return Code.ERROR;
                		} 
                	}else{
                		if(mBook.getBookType() != BookType.pdf){
                			mBook.setBookType(BookType.pdf);
                		}
                	}
                }
                
                total += count;
                out.write(data, 0, count);
                out.flush();
                publishProgress(total);
            }
            // This is the total number of bytes written.
            publishProgress(total);

            // The ".part" suffix is replaced by the book's extension, and the file is renamed to
            // that name.
            mEb20File = new File(mPartFile.getPath().replace(PART_EXTENSION, mBook.getExtension()));
            mPartFile.renameTo(mEb20File);

            // A value of -1 means no reader-database record exists; otherwise that record is
            // pointed at the new file name, and a non-numeric ID throws into the generic catch.
            long bookId = Long.parseLong(mBook.getInternalFBReaderBookID());
            if (bookId != -1){
                EBookReaderSQLiteBooksDatabase mDb = (EBookReaderSQLiteBooksDatabase) BooksDatabase.getInstance();
                mDb.reloadBook(bookId, mEb20File.getName());
            }
            // Flags the book so the later sync treats it as changed by this download.
            mBook.setNotSyncedAfterDownload(true);
        } catch (SocketTimeoutException se) {
            this.removePartFile();
            return Code.TIMEOUT; 
        } catch (SocketException se) {
        	this.removePartFile();
        	return Code.TIMEOUT;
        } catch (UnknownHostException he) {
        	return Code.TIMEOUT;
        } catch (IOException e) {
            e.printStackTrace();
            this.removePartFile();

            // Only an exception message containing "No space left on device" maps to
            // NO_SPACE_ON_DEVICE; any other I/O failure gives ERROR.
            String error_msg    = e.getMessage();
            
            if(error_msg != null){
                if(error_msg.contains("No space left on device"))
                    return Code.NO_SPACE_ON_DEVICE;
            }
            
            return Code.ERROR;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            this.removePartFile();
            return Code.NO_INTERNET_ESTABLISHED;
        } finally {
            // Runs on every exit, including the early returns, so both streams are closed even
            // when an inner path already closed them.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Code code = Code.OK;
        // Only epub and epub3 books are opened as ZIP archives; other types are accepted as
        // written.
        if (mBook.getBookType() == BookType.epub || mBook.getBookType() == BookType.epub3) {
            code = verifyBook();
        }
        if (code == Code.OK) {
            // Deletes the previously stored file before the path is switched to the new download,
            // then the book is added to the library and synced.
            removeOldBook(mBook);
            mBook.setPath( mEb20File.getAbsolutePath() );

            addBookToLibrary(true);
            OnlineSync.launchSyncOne(mActivity, Long.valueOf(mBook.getID()), 4);
        }
        return code;
	}

    /**
     * Does nothing when no path is stored or the file is already gone.
     */
    private void removeOldBook(EBook old_book) {
        if (old_book.getPath() != null){
            File bookFile = new File(old_book.getPath());
            if (bookFile.exists()){
                bookFile.delete();
            }
        }
    }
    
    @Override
    protected void onPostExecute(Code result) {
    	
    	// Dismissal errors are only logged, so the listener below is still notified.
    	try{
    		if (mProgressDialog != null && mProgressDialog.isShowing()) {
    			mProgressDialog.dismiss();
    			mProgressDialog	= null;
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}

        if (mListener != null) {
            mListener.onEndNetworkOperation(this, result);
        }
    }
    
    /**
     * Notifies the listener with CANCELED_BY_USER right away and then clears it; after
     * cancel(true) AsyncTask calls onCancelled instead of onPostExecute.
     */
    public void shutDown() {
    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog	= null;
		}
    	
    	if (mListener != null) {
            mListener.onEndNetworkOperation(this, Code.CANCELED_BY_USER);
            mListener	= null;
        }
        
        this.cancel(true);
    }
    
    @Override
    protected void onCancelled() {
    	// Deletes whatever partial file this attempt created.
    	this.removePartFile();
    	super.onCancelled();
    };

	public void cancel() {
		// Unlike shutDown this leaves the listener untouched and only dismisses the dialog and
		// cancels the task.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		this.cancel(true);
	}

    private boolean cancelled(){
    	// Combines the dialog's negative-button flag with AsyncTask's own cancellation state.
    	return (this.mCancel == true) || this.isCancelled();
    }
    
    private void removePartFile(){
    	if(mPartFile != null && mPartFile.exists()){
    		mPartFile.delete();
    	}
    }

    /**
     * Sends the stored cookies for the URL and the app's user agent, connects, and returns the
     * response body with its length.
     */
    private BundleStream getStreamFromURL(String URL) throws ClientProtocolException, IOException, URISyntaxException, ConnectException {
 
        URL url = new URL(URL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        connection.setConnectTimeout(TIMEOUT_CONNECTION);
        connection.setReadTimeout(TIMEOUT_SOCKET);
        connection.setChunkedStreamingMode(1024);
        
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(URL));
        connection.setRequestProperty("User-Agent", UserAgent.get());
        
        connection.connect();
        
        String filesize = connection.getHeaderField("Content-Size");
        
        long lengthOfFile = -1;
        
        try{

        	// A missing or non-numeric "Content-Size" header makes parseLong throw, so the length
        	// stays -1.
        	lengthOfFile = Long.parseLong(filesize);
        } catch(NumberFormatException ex){
        	// unknown size stays -1
        }
 
        // Header keys are read by index starting at 1 until the first null key; each Set-Cookie
        // value is stored back into the CookieManager for this URL.
        for (int i = 1; ; i++) {
            String header_name = connection.getHeaderFieldKey(i);
            if (header_name == null)
                break;

            if (header_name.equals("Set-Cookie")) {
                String cookie = connection.getHeaderField(i);
                if (cookie != null) {
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setCookie(URL, cookie);
                }
            }
        }

        // Pushes the cookies just set to persistent storage.
        CookieSyncManager.getInstance().sync();
        
        // The body is read from the connection above, so no second request is made.
        return new BundleStream(connection.getInputStream(), lengthOfFile);
    }

	@Override
	public boolean isCanceled() {
		return false;
	}

	@Override
	@Deprecated
	public InputStream getContentAsStream() {
		throw new UnsupportedOperationException();
	}

	@Override
	@Deprecated
	public String getContentAsString() {
		throw new UnsupportedOperationException();
	}

    private void addBookToLibrary(boolean allowed) {
        // Here it is only called with true, which marks the book downloaded and visible and adds
        // it to the library; false deletes its imported record instead.
        if (allowed) {
            mBook.setDownloaded(true);
            mBook.setVisibility(true);
            mLibrary.addBook(mBook);
        } else {
            BooksContract.deleteBook(mActivity, mBook.getId(), BooksContract.BookSourceType.IMPORTED);
        }
    }

    private Code verifyBook() {
        // A file that opens as a ZIP archive counts as valid.
        Code code = Code.OK;
        ZipFile mZipFile = null;
        try {
            mZipFile = new ZipFile(mEb20File);
        } catch (ZipException ze) {
            ze.printStackTrace();
            String message = ze.getMessage();
            // These two ZIP messages still count as a usable book.
            if (message.contains("Duplicate entry name:") || message.contains("Central Directory Entry signature not found")) {
                code = Code.OK;
            } else {
                try {
            	    // Otherwise the file is read as text: "This order has already been fulfilled"
            	    // gives ERROR, other content is logged and gives NO_INTERNET_ESTABLISHED.
            	    String response = FileUtils.readFileToString(mEb20File);
            	    if (response.contains("This order has already been fulfilled")){
                        code = Code.ERROR;
                    } else {
                        ELog.m(1, "ZipException. File: %s", response);
                        code = Code.NO_INTERNET_ESTABLISHED;
                    }
                } catch (OutOfMemoryError err) {
                    // A file too large to read as text is accepted as OK.
                    code = Code.OK;
                } catch (IOException e){
                    ze.printStackTrace();
                    code = Code.NO_INTERNET_ESTABLISHED;
                }
            }
        } catch (IOException ioe){
            ioe.printStackTrace();
            code = Code.NO_INTERNET_ESTABLISHED;
        } finally {
            if (mZipFile != null)
                try { mZipFile.close(); } catch (IOException ioe) { /* ignore */ }
        }
        return code;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (mProgressDialog != null){
            // Only the first value is used, the latest cumulative byte count.
            mProgressDialog.sendSetProgress(values[0]);
        }
    }

    public EBook getBook() {
        return mBook;
    }
}
