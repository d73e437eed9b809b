/*
 * Shares a book as plain text straight to the Google+ app. shareMessage first asks SharingUtils
 * whether that app is installed and enabled. If it is, a send intent bound to its package starts;
 * if not, an error dialog is shown by id.
 */
package com.evderio.ebookreader.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.ShareCompat;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;

public class GooglePlusProvider implements SocialProvider {

    private Activity mActivity;

    public GooglePlusProvider(Activity activity) {
    	mActivity = activity; 
	}

	@Override
	public boolean isFeaturedBySDK() {
		// Available from API level 8 (FROYO) up.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
			

    @Override
    public void shareMessage(final EBook eBook) {
    	if(SharingUtils.isGooglePlusAvailable(mActivity))
    		processSharing(getMessageComposition(eBook));
    	else {
    		processErrorDialog();
    	}
        
    }

    /**
     * Builds the same text as FacebookProvider: the quoted title, the store link unless the book
     * is imported, the author unless empty, then the app phrase, store phrase and store address.
     */
    private String getMessageComposition(final EBook eBook) {

		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(mActivity.getResources().getString(R.string.share_phrase_im_currently_reading)).append(" \"")
		 .append(eBook.getTitle())
		 .append("\"");
		if(!eBook.isImported())
		messageBuilder.append(" (http://shop.example/ebr/?b=").append(eBook.getID()).append(")");
		messageBuilder.append(" ");
		if(!"".equals(eBook.getAuthor())) 
		 messageBuilder.append(mActivity.getResources().getString(R.string.share_phrase_by))
		 	.append(" ").append(eBook.getAuthor()).append(" ");
		 	messageBuilder.append(mActivity.getResources().getString(R.string.share_phrase_ebookreader))
			.append("\n\n")
			.append(mActivity.getResources().getString(R.string.share_phrase_ebooksdotcom))
			.append("\n")
		 	.append("http://www.shop.example/");
		
		return messageBuilder.toString();
	}

    private void processSharing(final String message) {
        final Intent shareIntent = ShareCompat.IntentBuilder.from(mActivity)
                .setType("text/plain")
                .setText(message)
                .getIntent()
                .setPackage("com.google.android.apps.plus");

        mActivity.startActivity(shareIntent);
    }
    
    private void processErrorDialog() {
    	//display error dialog
		mActivity.showDialog(204);

    }


}
