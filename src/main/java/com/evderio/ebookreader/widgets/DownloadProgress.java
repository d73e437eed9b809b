/*
 * A non-cancellable dialog that shows a book download's progress and lets the user stop it. The
 * loader side calls sendSetProgress, which throttles updates and posts them as messages to a
 * handler bound to the thread that built the dialog; the handler rebuilds the value and calls
 * setProgress to update the bar and text. setBookSize sets the total that setProgress divides by:
 * a non-negative size switches from the indeterminate view to a bar with percentages, while a
 * negative size keeps the indeterminate text.
 */
package com.evderio.ebookreader.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.network.AsyncBookLoader;
import com.evderio.ebookreader.utils.UtilsString;

import java.lang.ref.WeakReference;
import java.util.Date;

public class DownloadProgress extends Dialog {
	private static final String BOOK_LOAD_PROGRESS_MESSAGE_START = "Downloading \"";
	private static final String BOOK_LOAD_PROGRESS_MESSAGE_END = "\": please wait...";
	/**
	 * Equals 2^31, so a non-negative long splits into a remainder that fits in an int plus a
	 * quotient; 3,000,000,000 gives arg1 852,516,352 and arg2 1, and 1 * 2,147,483,648 +
	 * 852,516,352 restores it.
	 */
	private static final long DIVIDER = (long) Integer.MAX_VALUE + 1;
	/**
	 * Minimum gap in milliseconds between posted progress messages.
	 */
	private static final int UI_UPDATE_INTERVAL = 200;

	private final View mProgressLayoutIndeterminate; 
	private final TextView mProgressTextIndeterminate;
	private final View mProgressLayout; 
	private final TextView mProgressText;
	private final ProgressBar mProgressBar;
	
	/**
	 * Built during construction with the no-argument Handler constructor, so it runs on the
	 * constructing thread's Looper.
	 */
	private final ProgressHandler mHandler = new ProgressHandler(this);
	private String mSizeStr;
	private long mSize;

	private long mLastMessageTime = 0;
	
	private static class ProgressHandler extends Handler {
		/**
		 * Weak so pending messages do not keep a discarded dialog alive; messages arriving after
		 * it is collected are dropped.
		 */
		private final WeakReference<DownloadProgress> mDialog;
		
		public ProgressHandler(DownloadProgress dialog) {
			this.mDialog = new WeakReference<DownloadProgress>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DownloadProgress dialog = this.mDialog.get();
			if (dialog != null) {
				dialog.setProgress(msg.arg2 * DIVIDER + msg.arg1);
			}
		}
	}

	public DownloadProgress(Context context , final AsyncBookLoader parent, String bookTitle) {
		super(context, R.style.ThemeMyDialog_Translucent);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_progress);
		setCancelable(false);
		TextView textView = findViewById(R.id.messageText);
		textView.setText(BOOK_LOAD_PROGRESS_MESSAGE_START + bookTitle + BOOK_LOAD_PROGRESS_MESSAGE_END);
		
		mProgressLayoutIndeterminate = findViewById(R.id.progressLayoutIndeterminate);
		mProgressTextIndeterminate = findViewById(R.id.progressTextIndeterminate);
		mProgressLayout = findViewById(R.id.progressLayout);
		mProgressText = findViewById(R.id.progressText);
		mProgressBar = findViewById(R.id.downloadProgress);

// Don't show progress layout by default, as sometimes there's no progress to be shown. Shown only if mSize >= 0	
		mProgressLayout.setVisibility(View.GONE);
		
		Button cancel = findViewById(R.id.buttonCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stops the loader before hiding the dialog.
				parent.shutDown();
				hide();
			}
		});
        
	}

	public void setBookSize(final long size) {
		mSize = size;
		if (size >= 0) {
			// Posted to the view's queue so the visibility change runs on the UI thread even when
			// called from the loader.
			mProgressLayout.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressLayoutIndeterminate.setVisibility(View.GONE);
					mProgressLayout.setVisibility(View.VISIBLE);
				}
			});
		}
		
		mSizeStr = UtilsString.formatFileSize(size);
	}

	public void setProgress(long progress) {
		// Percentage of mSize; 50 of 200 bytes gives 25.0, so the bar gets 25 and the text ends in
		// (25.0%).
		float fprogress = ((float) progress / (float) mSize) * 100;
		String progressString = UtilsString.formatFileSize(progress);

		mProgressBar.setProgress((int) fprogress);
		
		// With an unknown size only the byte count is shown, in the indeterminate layout.
		if (mSize < 0) {
			mProgressTextIndeterminate.setText(progressString);
		} else {
			mProgressText.setText(String.format("%s of %s (%.1f%%)",
					progressString,
					mSizeStr,
					fprogress));
		}
	}

	public void sendSetProgress(long progress) {
		long currentTime = new Date().getTime();
		// A call within 200 ms of the last sent message is dropped, not deferred; mLastMessageTime
		// starting at 0 lets the first call through.
		if (currentTime - mLastMessageTime > UI_UPDATE_INTERVAL) {
			// split the long progress into two ints for the message
			Message message = new Message();
			message.arg1 = (int) (progress % DIVIDER);
			message.arg2 = (int) (progress / DIVIDER);
			mHandler.sendMessage(message);
			mLastMessageTime  = currentTime;
		}
	}
	
}
