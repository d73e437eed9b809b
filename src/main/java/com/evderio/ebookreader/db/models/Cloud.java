/*
 * Lists where books can be kept, each with the label shown for it and whether using it needs an
 * account; only eBooksCom needs one.
 */
package com.evderio.ebookreader.db.models;

public enum Cloud {
    device("device", false),
    eBooksCom("eBooks.com", true);

    private static Cloud[] allValues = values();
    public String displayName;
    public boolean requiresAccount;

    Cloud(String displayName, boolean requiresAccount) {
        this.displayName = displayName;
        this.requiresAccount = requiresAccount;
    }
}
