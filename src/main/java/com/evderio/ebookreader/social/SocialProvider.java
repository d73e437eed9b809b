/*
 * Contract for share targets: an SDK-level availability check and book sharing.
 */
package com.evderio.ebookreader.social;

import com.evderio.ebookreader.library.EBook;

public interface SocialProvider {
    
    public boolean isFeaturedBySDK();
    
    public void shareMessage(final EBook eBook);

}
