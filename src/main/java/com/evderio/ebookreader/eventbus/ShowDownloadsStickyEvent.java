/*
 * An empty event type with no fields, so only its class carries meaning to subscribers.
 */
package com.evderio.ebookreader.eventbus;

public class ShowDownloadsStickyEvent {
	public ShowDownloadsStickyEvent() {
		
	}
}
