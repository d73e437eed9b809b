package com.evderio.ebookreader.crypto;

import androidx.annotation.NonNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class XORModifiedInputStream extends FilterInputStream {
    private byte key;
    private int bytesProcessed = 0;

    XORModifiedInputStream(InputStream in, byte key) {
        super(in);
        this.key = key;
    }

    protected boolean hasKey() {
        return key != (byte) -1;
    }

    // Only the first 100 bytes passing through the stream are XOR-ed.
    protected byte[] xorBytes(byte... bytes) {
        if (bytesProcessed != 100 && hasKey()) {
            for (int i = 0; i < bytes.length; i++) {
                if (bytesProcessed >= 100) {
                    return bytes;
                }
                bytesProcessed++;
                bytes[i] = (byte) (bytes[i] ^ key);
            }
        }
        return bytes;
    }

    private void xorRange(byte[] b, int offset, int count) {
        if (count > 0) {
            byte[] part = Arrays.copyOfRange(b, offset, offset + count);
            System.arraycopy(xorBytes(part), 0, b, offset, count);
        }
    }

    /**
     * Reads the next byte of data from the input stream.
     *
     * @return the next unsigned byte of data, or {@code -1} if the end of the
     * stream has been reached.
     * @throws IOException if an I/O error occurs
     */
    @Override
    public int read() throws IOException {
        int unsignedByte = super.read();
        if (unsignedByte != -1) {
            return xorBytes((byte) unsignedByte)[0] & 0xFF;
        } else {
            return unsignedByte;
        }
    }

    /**
     * Reads {@code b.length} bytes from the input stream into the specified
     * byte array. Possibly not all bytes will be read. Check return value.
     *
     * @param b Buffer where read bytes should be put to
     * @return Number of read bytes, or {@code -1} if the end of the
     * stream has been reached.
     * @throws IOException in case of an I/O error.
     */
    @Override
    public int read(@NonNull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads {@code length} bytes from the input stream to
     * {@code buffer} at {@code offset}. Not all bytes may be read,
     * check the return value.
     *
     * @param b      buffer where read bytes should be put to
     * @param offset offset in {@code buffer} to copy bytes
     * @param length max number of bytes to be read
     * @return Number of actually read bytes.
     * @throws IOException in case of an I/O error.
     */
    @Override
    public int read(@NonNull byte[] b, int offset, int length) throws IOException {
        int n = super.read(b, offset, length);
        xorRange(b, offset, n);
        return n;
    }
}
