package com.evderio.ebookreader.cloudmsg.fcm.models;

import java.util.Map;

/**
 * Base class for parsers of models, represented as map of key-values pairs.
 */
public abstract class RawDataParser<T extends FCMRemoteMessage> {

    /**
     * Default for subclasses without their own parse; it always throws. A null map throws
     * NullPointerException instead.
     */
    public T parse(Map<String, String> data) {
        throw new RuntimeException("Cannot parse data. data: " + data.toString());
    }
}
