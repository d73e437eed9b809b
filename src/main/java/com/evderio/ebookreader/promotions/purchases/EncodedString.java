package com.evderio.ebookreader.promotions.purchases;

/**
 * A constant kept in encoded form. The key to decode it is not part of the code, so decode()
 * hands the encoded text over as it is.
 */
public class EncodedString {

    private final String encoded;

    public EncodedString(String encoded) {
        this.encoded = encoded;
    }

    public String decode() {
        return encoded;
    }
}
