/*
 * One-constant enum whose name can serve as a broadcast action string.
 */
package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- IntentFilterBroadcast
//---------------------------------------------------------
/** All broadcast_intent_filter name */
public enum IntentFilterBroadcast
{
	UpdateLoadProgress
}
