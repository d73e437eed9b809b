/*
 * Non-instantiable class with no members; the private constructor prevents creating instances.
 */
package com.evderio.ebookreader.clouds.ebookscom.account;

public final class EbooksComAccountsHelper {
    private EbooksComAccountsHelper() {
    }
}
