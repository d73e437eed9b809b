/*
 * Shares a book as a Facebook status through a SocialAuthAdapter. shareMessage builds a plain-text
 * message, URL-encodes it, stores it and starts authorization. When authorization completes,
 * ResponseListener posts the stored message and schedules the success dialog 2000 ms later. Errors
 * from authorization or from the status update cancel that pending dialog and show the error
 * dialog instead, and a cancel shows the cancel dialog; all dialogs are shown on the UI thread.
 */
package com.belnevo.ebookreader.social;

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

public class EpubFacebookProvider implements EpubSocialProvider {

    private SocialAuthAdapter mAdapter;
    private SocialAuthAdapter.Provider mProvider = SocialAuthAdapter.Provider.FACEBOOK;
    private Activity mActivity = null;
    /**
     * Written by shareMessage and read by onComplete, so it links the two steps; a second share
     * before completion replaces the first message.
     */
    private String mMessage = "";
    /**
     * Successful results of the status update are ignored, and errors are passed to
     * ResponseListener. The dialogs shown come from ResponseListener.
     */
    private SocialAuthListener<Integer> mAuthListener;

    public EpubFacebookProvider(Activity activity) {
        mActivity = activity;

        final ResponseListener responseListener = new ResponseListener();
        mAdapter = new SocialAuthAdapter(responseListener);
        mAdapter.addProvider(mProvider, R.drawable.facebook);

        // Routes status-update errors to the same ResponseListener, so update failures and
        // authorization failures produce the same error dialog.
        mAuthListener = new SocialAuthListener<Integer>() {
            @Override
            public void onExecute(String provider, Integer t) {
            }

            @Override
            public void onError(SocialAuthError e) {
                responseListener.onError(e);
            }
        };
    }

    @Override
    public void shareMessage(EBook book) {
        // The message must be stored before authorize is called, because the completion callback
        // reads mMessage.
        mMessage = UtilsString.urlEncode(getMessageComposition(book));
        mAdapter.authorize(mActivity,
                mProvider);
    }

    /**
     * Puts the shop link in parentheses only for books that were not imported, and adds the
     * by-author phrase only when the author is not the empty string.
     */
    private String getMessageComposition(EBook book) {
        StringBuilder builder = new StringBuilder();
        builder.append(mActivity.getResources().getString(R.string.share_phrase_im_currently_reading));
        builder.append(" \"").append(book.getTitle()).append("\"");
        if (!book.isImported()) {
            builder.append(" (").append("http://bookshop.example/ebr/?b=").append(book.getID()).append(")");
        }
        builder.append(" ");
        if (!"".equals(book.getAuthor())) {
            builder.append(mActivity.getResources().getString(R.string.share_phrase_by)).append(" ").append(book.getAuthor()).append(" ");
        }
        builder.append(mActivity.getResources().getString(R.string.share_phrase_ebookreader));
        builder.append("\n\n");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_ebooksdotcom));
        builder.append("\n");
        builder.append("http://www.bookshop.example/");

        return builder.toString();
    }

    @Override
    public boolean isFeaturedBySDK() {
        // Offered only on Gingerbread or later.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    private final class ResponseListener implements DialogListener {

        /**
         * Posted with a delay by onComplete and removed by onError; it hops to the UI thread
         * before showing the dialog.
         */
        private Runnable mSuccessDialogAction = new Runnable() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // share success dialog
                        mActivity.showDialog(206);
                    }
                });
            }
        };

        /**
         * Back is ignored here, so no dialog is shown.
         */
        @Override
        public void onBack() {
        }

        @Override
        public void onCancel() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // share canceled dialog
                    mActivity.showDialog(208);
                }
            });
        }

        @Override
        public void onComplete(Bundle values) {
            mAdapter.updateStatus(mMessage, mAuthListener, false);
            // The success dialog fires after a fixed 2000 ms whether or not the update callback
            // has returned; an error reported inside that window removes it.
            mActivity.getWindow().getDecorView().postDelayed(mSuccessDialogAction, 2000);
        }

        @Override
        public void onError(SocialAuthError err) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing the pending success action first keeps the success dialog from
                    // following the error dialog.
                    mActivity.getWindow().getDecorView().removeCallbacks(mSuccessDialogAction);
                    // share error dialog
                    mActivity.showDialog(207);
                }
            });
        }

    }
}
