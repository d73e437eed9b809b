/*
 * Messaging topic names, where getLowercaseName gives NEWS as "news" and DEV_NEWS as "dev_news".
 */
package com.evderio.ebookreader.cloudmsg.models;

import java.util.Locale;

public enum Topic {
    NEWS, UNAUTHORIZED, DEV_NEWS, DEV_UNAUTHORIZED;
    public String getLowercaseName() {
        return name().toLowerCase(Locale.ENGLISH);
    }
}
