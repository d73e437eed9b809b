/*
 * Serializable notification descriptor that can only be built through two factories, one for
 * downloads and one for promotions, each pairing a fixed group with a matching channel. The
 * channel is null when UtilNotification.supportsChannels() reports false, so consumers must handle
 * a missing channel, while group is always set.
 */
package com.evderio.ebookreader.cloudmsg.models;

import com.evderio.ebookreader.cloudmsg.UtilNotification;

import java.io.Serializable;
import java.util.Locale;

public class NotificationBaseData implements Serializable {
    public final int notificationId;
    public final String title;
    public final String description;
    /**
     * Null where channels are not supported; see the factories.
     */
    public final UtilNotification.Channel channel;
    public final UtilNotification.Group group;

    private NotificationBaseData(int notificationId,
                                 String title,
                                 String description,
                                 UtilNotification.Group group,
                                 UtilNotification.Channel channel) {
        this.notificationId = notificationId;
        this.title = title;
        this.description = description;
        this.group = group;
        this.channel = channel;
    }

    /**
     * Title and description pass through unchanged; only the group and channel are chosen here,
     * both DOWNLOADS, with the channel null without channel support.
     */
    public static NotificationBaseData createDownloadData(int notificationId,
                                                          String title,
                                                          String description) {
        UtilNotification.Channel channel = UtilNotification.supportsChannels() ? UtilNotification.Channel.DOWNLOADS : null;
        UtilNotification.Group group = UtilNotification.Group.DOWNLOADS;
        return new NotificationBaseData(notificationId, title, description, group, channel);
    }

    /**
     * Promotion counterpart: group PROMOTION with channel PROMOTIONS, or a null channel when
     * channels are not supported.
     */
    public static NotificationBaseData createPromotionData(int notificationId,
                                                           String title,
                                                           String description) {
        UtilNotification.Channel channel = UtilNotification.supportsChannels() ? UtilNotification.Channel.PROMOTIONS : null;
        UtilNotification.Group group = UtilNotification.Group.PROMOTION;
        return new NotificationBaseData(notificationId, title, description, group, channel);
    }

    /**
     * The channel is left out of the string form.
     */
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[ id: %d; group: %s; title: %s; description: %s ]",
                notificationId, group, title, description);
    }
}
