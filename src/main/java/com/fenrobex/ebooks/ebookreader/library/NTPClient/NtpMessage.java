package com.fenrobex.ebooks.ebookreader.library.NTPClient;

/**
 * One NTP packet (RFC 2030, 48 bytes). The timestamps are seconds since 1 January 1900, with the
 * fraction of a second after the point.
 */
public class NtpMessage {

    private static final int SIZE = 48;
    /** Leap indicator 0, version 3, mode 3 (client). */
    private static final byte CLIENT_HEADER = 0x1B;
    private static final double SECONDS_1900_TO_1970 = 2208988800.0;

    public double originateTimestamp = 0;
    public double receiveTimestamp = 0;
    public double transmitTimestamp = 0;

    /**
     * A client request sent now.
     */
    public NtpMessage() {
        transmitTimestamp = System.currentTimeMillis() / 1000.0 + SECONDS_1900_TO_1970;
    }

    /**
     * A packet as received.
     */
    public NtpMessage(byte[] data) {
        originateTimestamp = decodeTimestamp(data, 24);
        receiveTimestamp = decodeTimestamp(data, 32);
        transmitTimestamp = decodeTimestamp(data, 40);
    }

    public byte[] toByteArray() {
        byte[] data = new byte[SIZE];
        data[0] = CLIENT_HEADER;
        encodeTimestamp(data, 24, originateTimestamp);
        encodeTimestamp(data, 32, receiveTimestamp);
        encodeTimestamp(data, 40, transmitTimestamp);
        return data;
    }

    /**
     * Writes the timestamp as 32 bits of seconds and 32 bits of fraction, big-endian.
     */
    public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
        long seconds = (long) timestamp;
        long fraction = (long) ((timestamp - seconds) * 4294967296.0);
        for (int i = 0; i < 4; i++) {
            array[pointer + i] = (byte) (seconds >>> (24 - 8 * i));
            array[pointer + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }

    private static double decodeTimestamp(byte[] array, int pointer) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (array[pointer + i] & 0xFF);
            fraction = (fraction << 8) | (array[pointer + 4 + i] & 0xFF);
        }
        return seconds + fraction / 4294967296.0;
    }
}
