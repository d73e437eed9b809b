/*
 * Asks an NTP server for the time in one UDP exchange and keeps the answer as two values: the
 * estimated true time in Java milliseconds and the elapsedRealtime reading taken when the answer
 * arrived. Adding the time elapsed since that reading gives the current time later without asking
 * again. Both values change only when requestTime succeeds; a failed request leaves them as they
 * were, so they mean something only after requestTime has returned true.
 */
package com.evderio.ebookreader.utils.time;

import android.os.SystemClock;

import com.evderio.ebookreader.utils.SLogBase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Simple NTP client (SNTP, RFC 4330) over UDP. After a successful requestTime, getNtpTime is the
 * server's time at the moment given by getNtpTimeReference, an elapsedRealtime reading.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_MODE_SERVER = 4;
    private static final int NTP_VERSION = 3;

    /**
     * Byte offsets of the 8-byte originate, receive and transmit timestamps in the 48-byte packet.
     */
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;

    /**
     * Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    /**
     * Both are written together at the end of a successful requestTime and are 0 before that.
     */
    private long ntpTime;
    private long ntpTimeReference;

    /**
     * Queries the server and returns true when it answered with a usable time.
     *
     * @param host    host name or address, optionally followed by ":port" (default port 123)
     * @param timeout receive timeout in milliseconds
     */
    public boolean requestTime(String host, int timeout) {
        String address = host;
        int port = NTP_PORT;
        int colon = host.lastIndexOf(':');
        // A port is split off only when the text has exactly one colon, not at its start; e.g.
        // "host:1234" gives port 1234, while an IPv6 literal, which has several colons, is used
        // whole with port 123.
        if (colon > 0 && host.indexOf(':') == colon) {
            address = host.substring(0, colon);
            // This parse runs before the try, so a non-numeric port throws NumberFormatException
            // to the caller instead of giving false.
            port = Integer.parseInt(host.substring(colon + 1));
        }

        // try-with-resources closes the socket on every path; with the timeout set, a late answer
        // makes receive throw, and the catch turns that into false.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeout);
            InetAddress serverAddress = InetAddress.getByName(address);
            // One buffer holds both the request and the answer; receive overwrites it, so the mode
            // and timestamps below are read from the answer.
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, serverAddress, port);

            // LI 0, VN 3, Mode 3 (client).
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            long requestTime = System.currentTimeMillis();
            // The round trip is timed on elapsedRealtime, which does not jump when the wall clock
            // is set, so responseTime is the request's wall time plus the measured delay.
            long requestTicks = SystemClock.elapsedRealtime();
            // The server copies this transmit timestamp back as its originate timestamp, which
            // becomes T1 below.
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);

            // The low three bits of the first byte hold the mode, and a server answers with 4;
            // stratum 0 (kiss-o'-death) and 16 or above are rejected, as is a packet shorter than
            // 48 bytes.
            int mode = buffer[0] & 0x7;
            int stratum = buffer[1] & 0xff;
            if (response.getLength() < NTP_PACKET_SIZE || mode != NTP_MODE_SERVER
                    || stratum < 1 || stratum > 15) {
                SLogBase.rootLog.warn("Unusable SNTP answer from " + host);
                return false;
            }

            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);

            // RFC 4330: offset t = ((T2 - T1) + (T3 - T4)) / 2.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;

            // Example: T1 1000, T2 1150, T3 1160, T4 1020 gives an offset of (150 + 140) / 2 =
            // 145, so ntpTime is 1165, the server's send time plus half the 10 ms network delay.
            ntpTime = responseTime + clockOffset;
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            // Name lookup failures, send and receive errors and timeouts all end here as false.
            SLogBase.rootLog.warnThrowableMessage(e, "SNTP request to " + host + " failed");
            return false;
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private static long read32(byte[] buffer, int offset) {
        // Each byte is masked with 0xff before shifting so its sign bit does not spread; the
        // result is the unsigned 32-bit value held in a long.
        return ((long) (buffer[offset] & 0xff) << 24)
                | ((long) (buffer[offset + 1] & 0xff) << 16)
                | ((long) (buffer[offset + 2] & 0xff) << 8)
                | (long) (buffer[offset + 3] & 0xff);
    }

    /**
     * Reads an NTP timestamp (seconds since 1900 and a 32-bit fraction) as Java milliseconds.
     */
    private static long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 2^-32 s; multiplying by 1000 and shifting right by 32 gives
        // whole milliseconds, e.g. 0x80000000 gives 500.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) >>> 32);
    }

    private static void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);
        // Turns 0..999 ms into a 32-bit fraction, e.g. 500 gives 0x80000000; the byte casts keep
        // the low byte of each shift, so both fields are written big-endian.
        long fraction = (milliseconds << 32) / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) (fraction);
    }
}
