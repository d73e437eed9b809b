/*
 * Promotion notification model keeping title, body and url beside base data from the promotion
 * factory, which uses the body as its description.
 */
package com.evderio.ebookreader.cloudmsg.models;

public class Message extends NotificationInfo {
    private final String title;
    private final String body;
    private final String url;
    private final String icon;

    /**
     * Public construction always leaves icon null; only the private constructor accepts one.
     */
    public Message(int notificationID, String title, String body, String url) {
        this(notificationID, title, body, url, null);
    }

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The url is left out of this string.
     */
    @Override
    public String toString() {
        return "NotificationId: " + baseData.notificationId +
                "; Title: " + title +
                "; Body: " + body +
                "; Icon: " + icon;
    }

    /**
     * Title and body are stored both here and in baseData.
     */
    private Message(int notificationID, String title, String body, String url,
                    String icon) {
        super(NotificationBaseData.createPromotionData(notificationID, title, body));
        this.title = title;
        this.body = body;
        this.url = url;
        this.icon = icon;
    }
}
