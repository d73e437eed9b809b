/*
 * Shares a "currently reading" status about a book to Twitter through the SocialAuth adapter.
 * shareMessage builds a status of at most 140 characters where it can, keeps it in mMessage, and
 * starts authorization. When authorization completes, ResponseListener posts that status and
 * schedules a success report two seconds later on the activity's window. An error from
 * authorization or from the post cancels that pending report and sends a failure result to the
 * sharing listener instead. The listener is told sharing started as soon as the provider is
 * constructed.
 */
package com.evderio.ebookreader.social;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;
import com.cyneren.ebooks.ebookreader.library.dialogs.SocialSharingDialog;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class TwitterProvider implements SocialProvider {

    /**
     * Limit checked by getMessageComposition; each longer composition is replaced by a shorter
     * form in turn.
     */
    private static final int TWEET_MAX_LENGTH = 140;
    
	private Activity mActivity = null;
	private SocialAuthAdapter mAdapter;
	private SocialAuthAdapter.Provider mProvider = SocialAuthAdapter.Provider.TWITTER;
	private SocialSharingDialog.SocialSharingListener mListener;
	private SocialAuthListener<Integer> mAuthListener;
	private String mMessage = "";
	
	/**
	 * The activity must itself implement SocialSharingListener, or the cast throws
	 * ClassCastException.
	 */
	public TwitterProvider(Activity activity) {
		this(activity,(SocialSharingDialog.SocialSharingListener) activity);
	}
	
	public TwitterProvider(Activity activity, SocialSharingDialog.SocialSharingListener listener){
		mActivity = activity;
		// The same ResponseListener instance is handed to the adapter and reused by
		// mAuthListener's onError, so authorization errors and post errors take one path.
		final ResponseListener responseListener = new ResponseListener();
		mAdapter = new SocialAuthAdapter(responseListener);
		mAdapter.addProvider(mProvider, R.drawable.twitter);
		mListener = listener;
		mListener.onSharingStarted();
		// Receives the outcome of the status post. Success is only logged here, because success is
		// reported by the delayed action that ResponseListener schedules.
		mAuthListener = new SocialAuthListener<Integer>() {
			@Override
			public void onExecute(String provider, Integer result) {
				ELog.v(5001,"onExecute standart");
			}
			@Override
			public void onError(SocialAuthError error) {
				ELog.v(5001, "onError standart");
				responseListener.onError(error);
			}
		};
	}

	
	@Override
	public void shareMessage(EBook book){
		// Stored before authorizing because the text is read later, in
		// ResponseListener.onComplete.
		mMessage = getMessageComposition(book);
		mAdapter.authorize(mActivity, mProvider);
	}

	/**
	 * Tries four forms from longest to shortest: the full form with author, then without the
	 * author, then without the "currently" phrase, then with a shortened title. For example, if
	 * the full form is 150 characters and the form without the author is 132, the second is
	 * returned. The last form is returned without a further length check.
	 */
	private String getMessageComposition(EBook book) {
		String msg = getFullComposition(book);
		if (msg.length() > TWEET_MAX_LENGTH) {
			msg = getNoAuthorComposition(book);
		}
		if (msg.length() > TWEET_MAX_LENGTH) {
			msg = getNoCurrentlyComposition(book);
		}
		if (msg.length() > TWEET_MAX_LENGTH) {
			msg = getCuttedTitleComposition(book);
		}
		return msg;
	}
	
	private String getCuttedTitleComposition(EBook book) {
		// The overflow of the no-"currently" form. For example, a 152-character message with a
		// 40-character title gives 12, so the title is cut to 40 - 12 - 3 = 25 characters. Adding
		// "..." brings it back to 28 characters, and the message ends at exactly 140.
		int defection = getNoCurrentlyComposition(book).length() - TWEET_MAX_LENGTH;
		// leave room for the "..." appended after the shortened title
		String cuttedTitle = book.getTitle().substring(0, book.getTitle().length() - defection - 3);
		StringBuilder message = new StringBuilder();
		message.append(mActivity.getResources().getString(R.string.share_phrase_im));
		message.append(" ");
		message.append(mActivity.getResources().getString(R.string.share_phrase_reading));
		message.append(" ");
		message.append("\"");
		message.append(cuttedTitle);
		message.append("...");
		message.append("\"");
		// The link with the book ID is added only for books that were not imported.
		if (!book.isImported()) {
			message.append(" (http://reader.example/ebr/?b=");
			message.append(book.getID());
			message.append(")");
		}
		message.append(".");
		return message.toString();		
	}
	
	/**
	 * Same as the full form, but without the "currently" phrase and without the author clause.
	 */
	private String getNoCurrentlyComposition(EBook book) {
		StringBuilder message = new StringBuilder();
		message.append(mActivity.getResources().getString(R.string.share_phrase_im));
		message.append(" ");
		message.append(mActivity.getResources().getString(R.string.share_phrase_reading));
		message.append(" ");
		message.append("\"");
		message.append(book.getTitle());
		message.append("\"");
		if (!book.isImported()) {
			message.append(" (http://reader.example/ebr/?b=");
			message.append(book.getID());
			message.append(")");
		}
		message.append(".");
		return message.toString();
	}

	/**
	 * The full form without the trailing "by" and author clause.
	 */
	private String getNoAuthorComposition(EBook book) {
		StringBuilder message = new StringBuilder();
		message.append(mActivity.getResources().getString(R.string.share_phrase_im));
		message.append(" ");
		message.append(mActivity.getResources().getString(R.string.share_phrase_currently));
		message.append(" ");
		message.append(mActivity.getResources().getString(R.string.share_phrase_reading));
		message.append(" ");
		message.append("\"");
		message.append(book.getTitle());
		message.append("\"");
		if (!book.isImported()) {
			message.append(" (http://reader.example/ebr/?b=");
			message.append(book.getID());
			message.append(")");
		}
		message.append(".");
		return message.toString();
	}

	/**
	 * Longest form: the phrases, the quoted title, the optional link, then the "by" phrase and the
	 * author.
	 */
	private String getFullComposition(EBook book) {
		StringBuilder message = new StringBuilder();
		message.append(mActivity.getResources().getString(R.string.share_phrase_im));
		message.append(" ");
		message.append(mActivity.getResources().getString(R.string.share_phrase_currently));
		message.append(" ");
		message.append(mActivity.getResources().getString(R.string.share_phrase_reading));
		message.append(" ");
		message.append("\"");
		message.append(book.getTitle());
		message.append("\"");
		if (!book.isImported()) {
			message.append(" (http://reader.example/ebr/?b=");
			message.append(book.getID());
			message.append(")");
		}
		message.append(" ");
		message.append(mActivity.getResources().getString(R.string.share_phrase_by));
		message.append(" ");
		message.append(book.getAuthor());
		message.append(".");
		return message.toString();
	}
	
	@Override
	public boolean isFeaturedBySDK() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD; // allow Twitter only on Android 2.3 and higher
	}
	
	/**
	 * Class for handle authorization response
	 * 
	 */
	private final class ResponseListener implements DialogListener {

		/**
		 * Called once authorization succeeds. It posts the message saved by shareMessage, and
		 * mAuthListener handles the result of the post.
		 */
		@Override
		public void onComplete(Bundle values) {
			// mAuthListener passes an error of the post itself on to onError.
			mAdapter.updateStatus(mMessage, mAuthListener,false);

			// Success is reported only after 2000 ms, and onError removes this same callback, so
			// an error arriving within that delay replaces the success report.
			mActivity.getWindow().getDecorView().postDelayed(mSuccessDialogAction, 2000);
			ELog.v(5001, "onComplete standart");
		}

		/**
		 * Kept as a field so that onError can remove exactly the instance that was posted.
		 * runOnUiThread makes sure the listener is called on the UI thread.
		 */
		private Runnable mSuccessDialogAction = new Runnable(){ @Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() { @Override
					public void run() {
						mListener.onSharingResult(301, 209, null);
					}
				});
			}
		};
		
		@Override
		public void onBack() {
		}

		/**
		 * Posts an empty task; the sharing listener is not notified on cancel.
		 */
		@Override
		public void onCancel() {
			mActivity.runOnUiThread(new Runnable() { @Override
				public void run() {
				}
			});
		}

		/**
		 * Runs on the UI thread. It first removes the pending success action, then reports the
		 * failure result.
		 */
		@Override
		public void onError(SocialAuthError error) {
			mActivity.runOnUiThread(new Runnable() { @Override
				public void run() {
					mActivity.getWindow().getDecorView().removeCallbacks(mSuccessDialogAction);
					mListener.onSharingResult(301, 207, null);
				}
			});
		}
	}
}
