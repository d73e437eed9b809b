/*
 * Marker interface with no methods, implemented by sharing providers.
 */
package com.evderio.ebookreader.readers.social;

public interface SocialSharingProvider {
}
