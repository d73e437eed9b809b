/*
 * Promotion payload tagged Type.PROMOTION, holding title, body and url, each null when absent from
 * the raw data.
 */
package com.evderio.ebookreader.cloudmsg.fcm.models;

public class PromotionMessage extends FCMRemoteMessage {
    public final String title;
    public final String body;
    public final String url;

    public PromotionMessage(String title, String body, String url) {
        super(Type.PROMOTION);
        this.title = title;
        this.body = body;
        this.url = url;
    }

}
