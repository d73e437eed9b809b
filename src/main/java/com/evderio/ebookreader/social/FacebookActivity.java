/*
 * Posts the current book to the user's feed through the Facebook SDK session while a progress
 * screen shows. onCreate reuses, restores or creates a session. Two seconds after the first
 * resume, beginLogin opens that session or asks for publish permission. SessionStatusCallback
 * reacts to each state change and calls postStatus once the session is open and a send is pending.
 * postStatus sends an async me/feed request whose result becomes the activity result before the
 * activity finishes, and the back key stays blocked until the callback sees an opened session.
 */
package com.evderio.ebookreader.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.lazybitmap.Utils;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;

import java.util.Arrays;
import java.util.List;

public class FacebookActivity extends Activity {

    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Added in onStart and removed in onStop, so state changes while the activity is stopped are
     * not delivered to it.
     */
    Session.StatusCallback mStatusCallback = new SessionStatusCallback();

    /**
     * mIsSendCallback marks that a post is wanted once the session opens; mIsFirstStarted limits
     * the delayed login to one run; mBackKeyLocked blocks back until login succeeds; mNewSession
     * records that OPENING was seen, so a later CLOSED means the login ended without success.
     */
    private boolean mIsSendCallback = false;
    private boolean mIsFirstStarted = true;
    private boolean mBackKeyLocked = true;
    private boolean mNewSession = false;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_layout);

        // An existing active session is reused as it is; only when there is none is one restored
        // from the saved bundle or, failing that, created.
        Session session = Session.getActiveSession();
        if (session == null) {

            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, mStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            // When a token is already loaded from cache, opening for publish starts here instead
            // of waiting for beginLogin.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForPublish(new Session.OpenRequest(this)
                        .setPermissions(PERMISSIONS)
                        .setCallback(mStatusCallback));
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed while locked so the user cannot leave during login; onKeyUp does the
        // same.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBackKeyLocked) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login starts 2000 ms after resume and runs once per instance. mIsFirstStarted is cleared
        // only when an active session exists, so a resume without one leaves the login to a later
        // resume.
        getWindow().getDecorView().postDelayed(new Runnable() {
            public void run() {
                if (Session.getActiveSession() != null && mIsFirstStarted) {
                    mIsFirstStarted = false;
                    beginLogin();
                }
            }
        }, 2000);
    }

    @Override
    public void onStart() {
        super.onStart();
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(mStatusCallback);
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The session needs the result of its login or permission screen to move to its next
        // state. If that screen is cancelled, the session is dropped and the activity closes.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
            Session.setActiveSession(null);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final Session session = Session.getActiveSession();
        // Saved so that onCreate can restore the session when the activity is recreated.
        Session.saveSession(session, outState);
    }

    /**
     * Handles three cases: a session that is neither opened nor closed is opened for publishing;
     * an open session without publish_actions requests it; otherwise openActiveSession runs with
     * login UI allowed. The result always arrives in SessionStatusCallback, which posts because
     * mIsSendCallback is set first.
     */
    protected void beginLogin() {
        mIsSendCallback = true;
        final Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            try {
                session.openForPublish(new Session.OpenRequest(this)
                        .setPermissions(PERMISSIONS)
                        .setCallback(mStatusCallback));
            } catch (final Exception e) {
                // Failures here are only logged, and the activity stays on the progress screen.
                e.printStackTrace();
            }
        } else {
            if (session.isOpened() && !hasPublishPermission()) {
                Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
            } else {
                Session.openActiveSession(this, true, mStatusCallback);
            }
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Once back is unlocked, it clears the active session before the default key
                // handling runs.
                if (!mBackKeyLocked) {
                    Session.setActiveSession(null);
                } else {
                    return true;
                }
                break;
        }

        return super.onKeyUp(keyCode, event);
    }

    private boolean hasPublishPermission() {
        final Session session = Session.getActiveSession();
        final boolean permissionsFound = session.getPermissions().contains("publish_actions");
        return session != null && permissionsFound;
    }

    /**
     * Without publish permission, this requests the permission instead of posting. mIsSendCallback
     * stays set, so the callback calls postStatus again the next time it sees an opened session.
     */
    @SuppressWarnings("deprecation")
    private void postStatus() {
        if (hasPublishPermission()) {
            final EBook ebook = Library.getInstance(this).getCurrentBook();

            final Bundle postParams = new Bundle();
            postParams.putString("name", "Here's what I\'m reading...");
            postParams.putString("caption", getCaptionComposition(ebook));
            postParams.putString("description", getDescriptionComposition(ebook));
            // Store books link to their page by id and carry a large cover image URL from Utils.
            // Imported books link to the store home and carry no picture.
            if(!ebook.isImported()) {
	            postParams.putString("link", "http://shop.example/ebr/?b=" + ebook.getID());
	           	postParams.putString("picture", Utils.createLargeBitmapUrl(ebook.getID()));
            }
            else {
	            postParams.putString("link", "http://shop.example/");
            }

            final Request.Callback callback = new Request.Callback() {
                public void onCompleted(final Response response) {
                    // Errors other than code 190 finish the activity with RESULT_CANCELED.
                    if (response.getError() != null) {
                        final FacebookRequestError err = response.getError();
                        // expired or invalid access token: start a new session and log in again
                        if (err.getErrorCode() == 190) {
                            Session.setActiveSession(null);
                            final Session session = new Session(FacebookActivity.this);
                            Session.setActiveSession(session);
                            beginLogin();
                        } else {
                            showPublishResult("", response.getGraphObject(), err);
                        }
                    } else {
                        showPublishResult("", response.getGraphObject(), response.getError());
                        mIsSendCallback = false;
                    }
                }
            };

            // The request runs asynchronously, and its callback either ends the activity through
            // showPublishResult or restarts login.
            final Request request = new Request(Session.getActiveSession(), "me/feed", postParams,
                    HttpMethod.POST, callback);
            request.executeAsync();
        } else {
            Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PERMISSIONS));
        }
    }

    /**
     * Only whether error is null matters: null gives RESULT_OK and anything else gives
     * RESULT_CANCELED. The message and result are not used.
     */
    protected void showPublishResult(final String message, final GraphObject result, final FacebookRequestError error) {
        setResult(error == null ? RESULT_OK : RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * For title T and author A this gives: the reading phrase, "T", the by-phrase, A, then the app
     * phrase, with spaces between the parts. The author part is skipped when the author is null or
     * empty.
     */
    private String getCaptionComposition(final EBook eBook) {

        final StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(getResources().getString(R.string.share_phrase_im_currently_reading))
                .append(" \"")
                .append(eBook.getTitle())
                .append("\"")
                .append(" ");
        if (eBook.getAuthor() != null && !eBook.getAuthor().equals(""))
            messageBuilder.append(getResources().getString(R.string.share_phrase_by))
                    .append(" ")
                    .append(eBook.getAuthor())
                    .append(" ");
        messageBuilder.append(getResources().getString(R.string.share_phrase_ebookreader_fb));

        return messageBuilder.toString();
    }

    private String getDescriptionComposition(final EBook eBook) {

        return getResources().getString(R.string.share_phrase_ebooksdotcom) + "\n" + "http://www.shop.example/";
    }

    /**
     * The checks run in order with no early return: OPENING sets mNewSession, a CLOSED after that
     * cancels, any exception cancels, and an opened session with a pending send unlocks back and
     * posts.
     */
    public class SessionStatusCallback implements Session.StatusCallback {
        public void call(final Session session, final SessionState state, final Exception exception) {
        	if(state == SessionState.OPENING)
        		mNewSession = true;

        	if(mNewSession && state == SessionState.CLOSED) {
        		setResult(Activity.RESULT_CANCELED, null);
                finish();
        	}

            if (exception != null) {
                exception.printStackTrace();
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }

            if (mIsSendCallback && session.isOpened()) {
                mBackKeyLocked = false;
                postStatus();
            }
        }
    }
}
