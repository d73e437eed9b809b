/*
 * Adds nothing to RawDataParser, so parse throws for any input.
 */
package com.evderio.ebookreader.cloudmsg.fcm.models;

public class PurchaseMessageParser extends RawDataParser<PurchaseMessage> {
}
