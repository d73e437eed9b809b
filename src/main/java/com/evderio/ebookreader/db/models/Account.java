package com.evderio.ebookreader.db.models;

/**
 * One row of Accounts: a user of a cloud (the device itself, or a book-store account). cloudId is
 * the Cloud ordinal. authorized is left out of the stored values while null.
 */
public class Account {
    public long id = -1L;
    public int cloudId;
    public String cloudUserId;
    public String cloudUserName;
    public Boolean authorized;

    public Account(Cloud cloud, String cloudUserId, String cloudUserName, boolean authorized) {
        this.cloudId = cloud.ordinal();
        this.cloudUserId = cloudUserId;
        this.cloudUserName = cloudUserName;
        this.authorized = authorized;
    }
}
