/*
 * Two notification states, each carrying an integer code: 1 for enabled and 0 for disabled.
 */
package com.evderio.ebookreader.clouds.models;

public enum NotificationsState {
    ENABLED(1),
    DISABLED(0);

    private int value;

    NotificationsState(int value) {
        this.value = value;
    }
}
