/*
 * Shows four sharing buttons for the library's current book and routes each tap either to a
 * sharing provider or, for one button, to the owner activity. Every tap first makes all four
 * buttons unclickable so a second tap cannot start another share, and show makes them clickable
 * again. Network checks and the error dialog go through the owner activity, so one must be set
 * before any button is tapped.
 */
package com.cyneren.ebooks.ebookreader.library.dialogs;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.social.EmailProvider;
import com.evderio.ebookreader.social.GooglePlusProvider;
import com.evderio.ebookreader.social.SharingUtils;
import com.evderio.ebookreader.social.SocialProvider;
import com.evderio.ebookreader.social.TwitterProvider;
import com.evderio.ebookreader.utils.UtilsNetwork;

public class SocialSharingDialog extends SimpleEBookReaderDialog {

	private ImageView mTwitterButton;
	private ImageView mFacebookButton;
	private ImageView mGPlusButton;
	private ImageView mMailButton;
	private FacebookListener mActualFBListener;

	public SocialSharingDialog(Context context) {
		super(context);
		// The body layout comes from SharingUtils, so every button id looked up in initDialog must
		// exist in whichever layout it returns.
		int desireLayout = SharingUtils.getSharingDialogLayout();
		setContent(desireLayout);
		initDialog(context);
	}


	private void enableButtons(){
		mTwitterButton.setClickable(true);
		mFacebookButton.setClickable(true);
		mGPlusButton.setClickable(true);
		mMailButton.setClickable(true);
	}

	private void disableButtons(){
		mTwitterButton.setClickable(false);
		mFacebookButton.setClickable(false);
		mGPlusButton.setClickable(false);
		mMailButton.setClickable(false);
		
	}

	private void initDialog(Context context) {
		setTitleEBookReaderTitle(context.getString(R.string.dialog_social_sharing_title));
		mTwitterButton = (ImageView) findViewById(R.id.dialog_btn_twitter);
		mTwitterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				disableButtons();
				proceedSharing(new TwitterProvider(getOwnerActivity()));
				hide();
			}
		});
		mFacebookButton = (ImageView) findViewById(R.id.dialog_btn_facebook);
		mFacebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				disableButtons();
				hide();
				if(isNetworkAvailable()){
					// The owner activity is cast to FacebookListener, so it must implement that
					// interface, or the cast throws ClassCastException.
					mActualFBListener = (FacebookListener) getOwnerActivity();
					mActualFBListener.onFacebookRequested();
				}else{
					showErrorDialog();
				}
			}
		});
		
		mGPlusButton = (ImageView) findViewById(R.id.dialog_btn_gplus);
		mGPlusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				disableButtons();
				proceedSharing(new GooglePlusProvider(getOwnerActivity()));
				hide();
			}
		});
		
		mMailButton = (ImageView) findViewById(R.id.dialog_btn_mail);
		mMailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				disableButtons();
				proceedSharing(new EmailProvider(getContext()));
				hide();
			}
		});
		
	}
	
	private void proceedSharing(SocialProvider socialProvider) {
		// A provider whose isFeaturedBySDK returns false is skipped with no message. Otherwise the
		// book is shared only when a connection is available, and the error dialog is shown when
		// it is not.
		if(socialProvider.isFeaturedBySDK()){
			EBook book =  Library.getInstance(getContext()).getCurrentBook();
			if(isNetworkAvailable()){
				socialProvider.shareMessage(book);
			}else{
				showErrorDialog();
			}
		}
	}

    private void showErrorDialog() {
        // Delegates to the owner activity's managed-dialog mechanism with id 205, so that activity
        // decides what is displayed.
        getOwnerActivity().showDialog(205);
    }

	private boolean isNetworkAvailable(){
		return UtilsNetwork.isInternetConnection(getOwnerActivity());
	}

	@Override
	public void show() {
		enableButtons();
		super.show();
	}

	@Override
	public void hide() {
		super.hide();
	}


	public interface SocialSharingListener {

		public void onSharingResult(int requestCode, int dialogId, final Intent data);

		public void onSharingStarted();
	}
	
	public interface FacebookListener {
		public void onFacebookRequested();
	}

}
