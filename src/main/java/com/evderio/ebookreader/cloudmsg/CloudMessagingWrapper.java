/*
 * Abstract base type with no members; FCMWrapper extends it.
 */
package com.evderio.ebookreader.cloudmsg;

public abstract class CloudMessagingWrapper
{
}
