/*
 * Maps the title, body and url keys into a PromotionMessage through parseMessage; the inherited
 * parse still throws.
 */
package com.evderio.ebookreader.cloudmsg.fcm.models;

import java.util.Map;

public class PromotionMessageParser extends RawDataParser<PromotionMessage> {
    public PromotionMessage parseMessage(Map<String, String> data) {
        return new PromotionMessage(data.get("title"), data.get("body"), data.get("url"));
    }
}
