/*
 * Identifiers for the app's dialogs; DialogFragmentFactory maps fifteen of them to fragment
 * classes and returns null for the others.
 */
package com.belnevo.ebookreader.dialog;

public enum DialogFragmentTag {
    LOGOUT,
    CHECK_UPDATE,
    DOWNLOAD_PROGRESS,
    CAN_UPDATE,
    NEED_RELOAD_BOOKS,
    ACCOUNT_IS_EMPTY,
    BRIGHTNESS,
    PREFERENCES,
    BACKGROUND_COLOR,
    TEXT_COLOR,
    FONT_FAMILY,
    NOTE,
    NOTE_COMMON,
    TEXT_SEARCH_NAVIGATION,
    SOCIAL_SHARING,
    GET_GPLUS,
    NO_NETWORK_CONNECTION,
    SHARE_SUCCESS,
    SHARE_ERROR,
    SHARE_CANCEL,
    SHARE_SUCCESS_TWEET,
    BOOK_ERROR;
}
