/*
 * Lists why a download can fail, each reason carrying the integer code stored in the downloads
 * error column.
 */
package com.evderio.ebookreader.db.contracts;

public enum ErrorReason {
    UNKNOWN(0),
    BOOK_CORRUPTED(1),
    BOOK_CORRUPTED_STORE(2),
    NOT_ENOUGH_SPACE(3),
    ACCOUNT_MISMATCH(4),
    CANNOT_CREATE_DIRECTORY(5),
    NO_METADATA(6),
    NO_INTERNET_CONNECTION(7),
    NOT_ALLOWED_3G(8),
    CANCELED(9),
    ALREADY_PRESENT(10),
    MAX_DEVICES_REACHED(11),
    HANDLED(12);

    /**
     * Cached once, since values() returns a new array on every call.
     */
    private final static ErrorReason[] VALUES = ErrorReason.values();

    private int code;

    ErrorReason(int code) {
        this.code = code;
    }

    /**
     * Linear scan that returns null for a code no reason has.
     */
    public static ErrorReason fromCode(long code) {
        for (ErrorReason reason : VALUES)
            if (reason.getCode() == code)
                return reason;
        return null;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for any value outside 0 to 12.
     */
    public static ErrorReason fromOrdinal(int ordinal) {
        return VALUES[ordinal];
    }

    public int getCode() {
        return code;
    }
}
