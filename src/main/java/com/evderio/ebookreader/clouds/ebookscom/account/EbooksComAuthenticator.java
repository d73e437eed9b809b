/*
 * Lets the Android account framework work with the store account. Every credential request that
 * cannot be answered from stored preferences returns an intent for EbooksComAuthActivity, carrying
 * the framework's response so that the activity can deliver the result. getAuthToken answers at
 * once only for the stored account name when a stored authenticator exists. No features are
 * reported, and editing properties is not supported.
 */
package com.evderio.ebookreader.clouds.ebookscom.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.backend.EbooksComAuthActivity;

/**
 * Account authenticator of the store account. Adding an account, or asking for a token while
 * signed out, answers with the sign-in screen; while signed in the token is the stored session
 * authenticator of that login.
 */
public class EbooksComAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public EbooksComAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    private Bundle signInIntent(AccountAuthenticatorResponse response, String email) {
        Intent intent = new Intent(context, EbooksComAuthActivity.class);
        // addAccount passes no email, so the sign-in form opens empty; the other paths pass the
        // account name.
        if (email != null) {
            intent.putExtra("email", email);
        }
        // Carries the response callback so the sign-in activity can return the account result to
        // the framework.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signInIntent(response, null);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return signInIntent(response, account.name);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        String token = EbookReaderPrefs.Accounts.getAuthenticator();
        // Both conditions are needed: a different account name, or no stored authenticator, falls
        // through to sign-in.
        if (account.name.equals(EbookReaderPrefs.Accounts.getAccountName()) && token != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            return result;
        }
        // The sign-in form is pre-filled with the account's name.
        return signInIntent(response, account.name);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type is shown unchanged as its label.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return signInIntent(response, account.name);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Answers false for any set of features, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
