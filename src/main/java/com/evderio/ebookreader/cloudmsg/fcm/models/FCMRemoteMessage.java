package com.evderio.ebookreader.cloudmsg.fcm.models;

/**
 * FCM remote message: model that can be built from parsed raw data.
 */
public class FCMRemoteMessage {
    public final Type type;

    public FCMRemoteMessage(Type type) {
        this.type = type;
    }

    public enum Type {
        PROMOTION("promotion"),
        PURCHASE("purchase");

        private String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * Case-insensitive. A null type becomes "null" through String.valueOf, so it matches
         * neither key.
         */
        public boolean matches(String type) {
            return key.equalsIgnoreCase(String.valueOf(type));
        }

    }
}
