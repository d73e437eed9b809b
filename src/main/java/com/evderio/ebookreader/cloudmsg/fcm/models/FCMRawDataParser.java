package com.evderio.ebookreader.cloudmsg.fcm.models;

import java.util.Map;

public class FCMRawDataParser extends RawDataParser<FCMRemoteMessage> {
    private PromotionMessage parsePromotion(Map<String, String> data) {
        return new PromotionMessageParser().parseMessage(data);
    }

    /**
     * Data without a "type" key, or whose type is "promotion" in any case, becomes a
     * PromotionMessage, and type "purchase" a PurchaseMessage. Any other type reaches the base
     * parse, which always throws.
     */
    @Override
    public FCMRemoteMessage parse(Map<String, String> data) {
        if (data.containsKey("type")) {
            String type = data.get("type");
            if (FCMRemoteMessage.Type.PROMOTION.matches(type)) {
                return parsePromotion(data);
            } else if (FCMRemoteMessage.Type.PURCHASE.matches(type)) {
                return new PurchaseMessage();
            } else {
                return super.parse(data);
            }
        } else {
            return parsePromotion(data);
        }

    }
}
