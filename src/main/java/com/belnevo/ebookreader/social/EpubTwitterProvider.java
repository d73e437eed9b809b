/*
 * Shares a book as a tweet through a SocialAuthAdapter, fitting the text into 140 characters by
 * trying shorter wordings in turn. shareMessage stores the chosen text and starts authorization.
 * On completion ResponseListener posts the status and, 2000 ms later, reports success to the
 * EpubSocialSharingListener. Cancel, back and errors are reported to the same listener, each with
 * request code 301 and a DialogFragmentTag, always on the UI thread. The listener is told that
 * sharing has started as soon as the provider is built.
 */
package com.belnevo.ebookreader.social;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;
import com.belnevo.ebookreader.dialog.DialogFragmentTag;

import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class EpubTwitterProvider implements EpubSocialProvider {

    /**
     * Every composition except the last, title-cutting one is checked against this length.
     */
    private static final int TWEET_MAX_LENGTH = 140;
    private SocialAuthAdapter mAdapter;
    private SocialAuthAdapter.Provider mProvider = SocialAuthAdapter.Provider.TWITTER;
    private Activity mActivity = null;
    private String mMessage = "";
    /**
     * Gets every start and result call; it must not be null, since the constructor calls it at
     * once.
     */
    private EpubSocialSharingListener mListener;
    private SocialAuthListener<Integer> mAuthListener;

    public EpubTwitterProvider(Activity activity) {
        // The activity must implement EpubSocialSharingListener, or this cast throws
        // ClassCastException.
        this(activity, (EpubSocialSharingListener) activity);
    }

    public EpubTwitterProvider(Activity activity, EpubSocialSharingListener listener) {
        mActivity = activity;

        final ResponseListener responseListener = new ResponseListener();
        mAdapter = new SocialAuthAdapter(responseListener);
        mAdapter.addProvider(mProvider, R.drawable.twitter);
        mListener = listener;
        // Signals the start at construction time, before shareMessage or authorization runs.
        mListener.onSharingStarted();

        mAuthListener = new SocialAuthListener<Integer>() {
            @Override
            public void onExecute(String provider, Integer t) {
                ELog.v(5001, "onExecute vvp");
            }

            @Override
            public void onError(SocialAuthError e) {
                ELog.v(5001, "onError vvp");
                responseListener.onError(e);
            }
        };
    }

    @Override
    public void shareMessage(EBook book) {
        mMessage = getMessageComposition(book);
        mAdapter.authorize(mActivity,
                mProvider);
    }

    /**
     * Tries the wordings from longest to shortest and keeps the first one of 140 characters or
     * fewer: full text with author, then without the author, then without "currently". The
     * do/while(false) acts as a block that break can leave; the cut-title result is used without a
     * length check.
     */
    private String getMessageComposition(EBook book) {
        String msg;
        do {
            msg = getFullComposition(book);
            if (msg.length() <= TWEET_MAX_LENGTH) break;
            msg = getNoAuthorComposition(book);
            if (msg.length() <= TWEET_MAX_LENGTH) break;
            msg = getNoCurrentlyComposition(book);
            if (msg.length() <= TWEET_MAX_LENGTH) break;
            msg = getCuttedTitleComposition(book);

        } while (false);

        return msg;
    }

    /**
     * Shortens only the title, counting from the no-"currently" wording. For example, a
     * 160-character text with a 50-character title gives diff2cut 20 and titleLastSymbol 27; 27
     * characters plus "..." replace the 50, giving 140 in all. If the title has fewer than
     * diff2cut + 3 characters, substring throws StringIndexOutOfBoundsException.
     */
    private String getCuttedTitleComposition(EBook book) {
        int diff2cut = getNoCurrentlyComposition(book).length() - TWEET_MAX_LENGTH;
        final int titleLastSymbol = book.getTitle().length() - diff2cut - 3;//3 = '...'.length()
        String cuttedTitle = book.getTitle().substring(0, titleLastSymbol);

        StringBuilder builder = new StringBuilder();
        builder.append(mActivity.getResources().getString(R.string.share_phrase_im));
        builder.append(" ");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_reading));
        builder.append(" ");
        builder.append("\"").append(cuttedTitle).append("...").append("\"");
        if (!book.isImported()) {
            builder.append(" (").append("http://bookshop.example/ebr/?b=").append(book.getID()).append(")");
        }
        builder.append(".");

        return builder.toString();
    }

    /**
     * Drops both "currently" and the author clause; the shop link is still added for books that
     * were not imported.
     */
    private String getNoCurrentlyComposition(EBook book) {
        StringBuilder builder = new StringBuilder();
        builder.append(mActivity.getResources().getString(R.string.share_phrase_im));
        builder.append(" ");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_reading));
        builder.append(" ");
        builder.append("\"").append(book.getTitle()).append("\"");
        if (!book.isImported()) {
            builder.append(" (").append("http://bookshop.example/ebr/?b=").append(book.getID()).append(")");
        }
        builder.append(".");

        return builder.toString();
    }

    /**
     * Keeps "currently" but drops the by-author clause.
     */
    private String getNoAuthorComposition(EBook book) {
        StringBuilder builder = new StringBuilder();
        builder.append(mActivity.getResources().getString(R.string.share_phrase_im));
        builder.append(" ");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_currently));
        builder.append(" ");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_reading));
        builder.append(" ");
        builder.append("\"").append(book.getTitle()).append("\"");
        if (!book.isImported()) {
            builder.append(" (").append("http://bookshop.example/ebr/?b=").append(book.getID()).append(")");
        }
        builder.append(".");

        return builder.toString();
    }

    /**
     * Appends the by-author clause without checking whether the author is empty.
     */
    private String getFullComposition(EBook book) {
        StringBuilder builder = new StringBuilder();
        builder.append(mActivity.getResources().getString(R.string.share_phrase_im));
        builder.append(" ");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_currently));
        builder.append(" ");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_reading));
        builder.append(" ");
        builder.append("\"").append(book.getTitle()).append("\"");
        if (!book.isImported()) {
            builder.append(" (").append("http://bookshop.example/ebr/?b=").append(book.getID()).append(")");
        }
        builder.append(" ");
        builder.append(mActivity.getResources().getString(R.string.share_phrase_by));
        builder.append(" ");
        builder.append(book.getAuthor());
        builder.append(".");

        return builder.toString();
    }

    @Override
    public boolean isFeaturedBySDK() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Turns each SocialAuth outcome into a listener call with request code 301 and a tag for the
     * dialog to show.
     */
    private final class ResponseListener implements DialogListener {

        private Runnable mSuccessDialogAction = new Runnable() {
            @Override
            public void run() {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onSharingResult(301, DialogFragmentTag.SHARE_SUCCESS_TWEET, null);
                    }
                });
            }
        };

        @Override
        public void onBack() {
            // Back is treated the same as cancel.
            onCancel();
        }

        @Override
        public void onCancel() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onSharingResult(301, DialogFragmentTag.SHARE_CANCEL, null);
                }
            });
        }

        @Override
        public void onComplete(Bundle values) {
            ELog.v(5001, "onComplete vvp");
            mAdapter.updateStatus(mMessage, mAuthListener, false);
            // Success is reported after a fixed 2000 ms unless an error removes the pending action
            // first.
            mActivity.getWindow().getDecorView().postDelayed(mSuccessDialogAction, 2000);
        }

        @Override
        public void onError(SocialAuthError err) {
            ELog.v(5001, "onError vvp");
            // Logs the inner exception, if there is one, and then the outer error before reporting
            // the result.
            final Exception exceptionInner = err.getInnerException();
            if (exceptionInner != null) {
                ELog.v(5001, "Exception inner:");
                exceptionInner.printStackTrace();
            }
            ELog.v(5001, "Exception outer:");
            err.printStackTrace();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancels any pending success report so that the listener gets only the error
                    // result.
                    mActivity.getWindow().getDecorView().removeCallbacks(mSuccessDialogAction);
                    mListener.onSharingResult(301, DialogFragmentTag.SHARE_ERROR, null);
                }
            });
        }

    }
}
