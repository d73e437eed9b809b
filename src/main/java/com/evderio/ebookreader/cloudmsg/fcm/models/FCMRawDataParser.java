package com.evderio.ebookreader.cloudmsg.fcm.models;

import java.util.Map;

public class FCMRawDataParser extends RawDataParser<FCMRemoteMessage> {
    private PromotionMessage parsePromotion(Map<String, String> data) {
        return new PromotionMessageParser().parseMessage(data);
    }

    /**
     * Data without a "type" key, or whose type is "purchase" in any case, becomes a
     * PromotionMessage. Any other type reaches the base parse, which always throws.
     */
    @Override
    public FCMRemoteMessage parse(Map<String, String> data) {
        if (data.containsKey("type")) {
            String type = data.get("type");
            if (FCMRemoteMessage.Type.PURCHASE.matches(type)) {
                return parsePromotion(data);
            } else {
                return super.parse(data);
            }
        } else {
            return parsePromotion(data);
        }

    }
}
