package com.evderio.ebookreader.cloudmsg.models;

import java.io.Serializable;

/**
 * Base class for notification messages.
 *
 * Holds the common notification data, such as
 * channel, group, title and description.
 */
public class NotificationInfo implements Serializable {
    public final NotificationBaseData baseData;

    /**
     * baseData is stored as given and never changed; subclasses pass one built by a
     * NotificationBaseData factory.
     */
    public NotificationInfo(NotificationBaseData baseData) {
        this.baseData = baseData;
    }
}
