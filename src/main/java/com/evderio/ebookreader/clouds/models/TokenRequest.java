/*
 * Builds the JSON body of a token request from a token and an action, sending the action's integer
 * code as a quoted string. Fixed Content-Type and api-version header pairs are kept alongside it.
 */
package com.evderio.ebookreader.clouds.models;

import com.evderio.ebookreader.utils.Pair;

public class TokenRequest {
    public static final Pair<String, String> CONTENT_TYPE_HEADER = Pair.create("Content-Type", "application/json");
    public static final Pair<String, String> API_VERSION_HEADER = Pair.create("api-version", "1.0");

    public enum Action {
        LOGIN(1),
        ENABLE_NOTIFICATIONS(2),
        DISABLE_NOTIFICATIONS(3),
        SYNC_BOOKSHELF(4),
        ON_START(5),
        ACCEPT_TOC_EULA(6),
        ;

        private int code;

        Action(int code) {
            this.code = code;
        }
    }

    private String token;
    private Action action;

    public TokenRequest(String token, Action action) {
        this.token = token;
        this.action = action;
    }

    private String quote(String text) {
        return '"' + text + '"';
    }

    /**
     * Built by string concatenation. For example, token abc with SYNC_BOOKSHELF gives
     * {"Token":"abc","ActionType":"4"}. A null token is written as the quoted text "null".
     */
    public String toJson() {
        return "{" +
                "\"Token\":" + quote(token) + "," +
                "\"ActionType\":" + quote(String.valueOf(action.code)) +
                "}";
    }
}
