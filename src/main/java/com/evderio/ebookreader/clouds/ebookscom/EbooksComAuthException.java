package com.evderio.ebookreader.clouds.ebookscom;

import com.evderio.ebookreader.clouds.AuthException;

/**
 * The store answered with its login page: the stored session of this login is no longer accepted.
 * The reason is the login, which the relogin action fills in.
 */
public class EbooksComAuthException extends AuthException {

    private final String login;

    public EbooksComAuthException(String login) {
        this.login = login;
    }

    public String getReason() {
        return login;
    }
}
