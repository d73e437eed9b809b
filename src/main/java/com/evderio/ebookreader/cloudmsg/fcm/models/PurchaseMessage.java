/*
 * Purchase notice with no payload beyond its Type.PURCHASE tag.
 */
package com.evderio.ebookreader.cloudmsg.fcm.models;

public class PurchaseMessage extends FCMRemoteMessage {
    public PurchaseMessage() {
        super(Type.PURCHASE);
    }
}
