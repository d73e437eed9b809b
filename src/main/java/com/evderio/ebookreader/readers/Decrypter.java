package com.evderio.ebookreader.readers;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Extends Serializable, so implementations and every field they hold must be serializable too.
 */
public interface Decrypter extends Serializable {
    /**
     * Creates an {@link InputStream} where the decrypted data can be read.
     *
     * @return {@link InputStream} where the decrypted data can be read
     */
    InputStream decrypt(InputStream is);
}
