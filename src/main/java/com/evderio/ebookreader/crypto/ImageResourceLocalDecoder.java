/*
 * Reverses the local image encoding by XOR-ing the first 100 bytes with the request id's first
 * byte.
 */
package com.evderio.ebookreader.crypto;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class ImageResourceLocalDecoder {
    public InputStream decodeStream(InputStream stream) {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new XORModifiedInputStream(stream, EB20Decipher.fetchRequestId().getBytes()[0]));
        return bufferedInputStream;
    }
}
