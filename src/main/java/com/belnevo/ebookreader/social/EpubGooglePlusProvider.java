/*
 * Shares a book through the Google+ app: if SharingUtils reports the app available, the composed
 * plain-text message goes to it in a share intent; otherwise control passes to
 * EpubBroadcastSender.getGooglePlus.
 */
package com.belnevo.ebookreader.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.ShareCompat;

import biz.valnonix.epub3reader.action.EpubBroadcastSender;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.social.SharingUtils;

public class EpubGooglePlusProvider implements EpubSocialProvider {

    private Activity mActivity;

    public EpubGooglePlusProvider(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void shareMessage(EBook book) {
        if (SharingUtils.isGooglePlusAvailable(mActivity)) {
            // The message is sent as plain text without the URL-encoding used for Facebook.
            processSharing(getMessageComposition(book));
        } else {
            processErrorDialog();
        }
    }

    /**
     * Same text as the Facebook composition: the shop link is added only for books that were not
     * imported, and the by-author phrase only when the author is not the empty string.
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

    /**
     * setPackage limits the intent to the Google+ app, so no chooser appears and no other app can
     * receive it.
     */
    private void processSharing(String textMsg) {
        Intent shareIntent = ShareCompat.IntentBuilder.from(mActivity)
                .setType("text/plain")
                .setText(textMsg)
                .getIntent()
                .setPackage("com.google.android.apps.plus");
        mActivity.startActivity(shareIntent);
    }

    private void processErrorDialog() {
        EpubBroadcastSender.getGooglePlus(mActivity);
    }

    @Override
    public boolean isFeaturedBySDK() {
        // Offered only on Froyo or later.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
    }
}
