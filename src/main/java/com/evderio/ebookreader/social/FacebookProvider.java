/*
 * Shares a book on Facebook through the SocialAuth adapter rather than an SDK session.
 * shareMessage stores the URL-encoded text in mMessage and starts authorization.
 * ResponseListener.onComplete then posts mMessage as a status and schedules a success dialog two
 * seconds later. Errors cancel that pending dialog and show an error dialog, and a cancel shows
 * its own dialog; all dialogs are shown by id through the activity.
 */
package com.evderio.ebookreader.social;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.utils.UtilsString;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class FacebookProvider implements SocialProvider {

	private Activity mActivity = null;
	private SocialAuthAdapter mAdapter;
	private SocialAuthAdapter.Provider mProvider = SocialAuthAdapter.Provider.FACEBOOK;	
	/**
	 * Set by shareMessage and read by onComplete, so it must be filled before authorization
	 * completes; a second share before then replaces it.
	 */
	private String mMessage = "";

	/**
	 * A successful status update is not used, and an error is passed to ResponseListener, so
	 * success and error dialogs come only from the auth dialog callbacks.
	 */
	private SocialAuthListener<Integer> mAuthListener;

    public FacebookProvider(Activity activity) {
    	mActivity = activity; 
    	
		final ResponseListener responseListener = new ResponseListener();
		mAdapter = new SocialAuthAdapter(responseListener);
		mAdapter.addProvider(mProvider, R.drawable.facebook);
		mAuthListener = new SocialAuthListener<Integer>() {

			@Override
			public void onExecute(String provider, Integer t) {
			}

			@Override
			public void onError(SocialAuthError socialAuthError) {
				responseListener.onError(socialAuthError);
			}
		};
	}
	

	@Override
	public boolean isFeaturedBySDK() {
		// Available only from API level 9 (GINGERBREAD) up.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	@Override
	public void shareMessage(EBook eBook) {

    	// Encoded before the adapter receives it; the raw text comes from getMessageComposition.
    	mMessage = UtilsString.urlEncode(getMessageComposition(eBook));
		mAdapter.authorize(mActivity, mProvider);
	}

	/**
	 * Builds plain text: the reading phrase with the quoted title, the store link in parentheses
	 * unless the book is imported, and the author clause unless the author is empty. Then come the
	 * app phrase, a blank line, the store phrase, and the store address on its own line.
	 */
	private String getMessageComposition(EBook eBook) {

		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(mActivity.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_im_currently_reading)).append(" \"")
		 .append(eBook.getTitle())
		 .append("\"");
		if(!eBook.isImported())
		messageBuilder.append(" (http://shop.example/ebr/?b=").append(eBook.getID()).append(")");
		messageBuilder.append(" ");
		if(!"".equals(eBook.getAuthor())) 
		 messageBuilder.append(mActivity.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_by))
		 	.append(" ").append(eBook.getAuthor()).append(" ");
		messageBuilder.append(mActivity.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_ebookreader))
			.append("\n\n")
			.append(mActivity.getResources().getString(com.evderio.ebookreader.R.string.share_phrase_ebooksdotcom))
			.append("\n")
		 	.append("http://www.shop.example/");
		
		return messageBuilder.toString();
	}
	
    /**
	 * Listens for response from the auth dialog.
	 * 
	 */
	private final class ResponseListener implements DialogListener {

		/** The runnable to call in case of a successful dialog. */
		private Runnable mSuccessDialogAction = new Runnable() {
			@Override
			public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mActivity.showDialog(206);
					}
				});}
		};
		
		/**
		 * The method is called when dialog is completed successfully.
		 */
		@Override
		public void onComplete(Bundle values) {

			// Posts the text captured in shareMessage. The success dialog is scheduled without
			// waiting for the post to finish.
			mAdapter.updateStatus(mMessage, mAuthListener, false);
			
			// executing the success dialog action
			mActivity.getWindow().getDecorView()
					.postDelayed(mSuccessDialogAction, 2000);
		}

		@Override
		public void onError(SocialAuthError socialAuthError) {

			// Removing mSuccessDialogAction keeps an update error from also showing the success
			// dialog, as long as the error arrives within the 2000 ms delay.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// removing delayed success dialog action
					mActivity.getWindow().getDecorView().removeCallbacks(mSuccessDialogAction);
					// displaying error dialog
					mActivity.showDialog(207);
				}
			});
		}

		@Override
		public void onCancel() {

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// displaying cancel dialog
					mActivity.showDialog(208);
				}
			});
		}

		@Override
		public void onBack() {
			// nothing to implement
		}
	}



}
