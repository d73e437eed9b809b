/*
 * Contract for one sharing channel: share a book, and report whether the running SDK supports the
 * channel.
 */
package com.belnevo.ebookreader.social;

import com.evderio.ebookreader.library.EBook;

public interface EpubSocialProvider {

    void shareMessage(EBook book);

    boolean isFeaturedBySDK();
}
