package com.evderio.ebookreader;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;

/**
 * Test helper: an NTP server on a free UDP port, named by ebookreader.ntp, whose clock is the
 * device's moved by offsetMillis. close() stops it and clears the setting.
 */
public final class NtpStandIn implements AutoCloseable {
    private final DatagramSocket ntp;

    private NtpStandIn(long offsetMillis) throws IOException {
        ntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            byte[] b = new byte[48];
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(b, b.length);
                    ntp.receive(request);
                    long now = Calendar.getInstance().getTimeInMillis() + offsetMillis;
                    System.arraycopy(b, 40, b, 24, 8); // originate = the client's transmit time
                    b[0] = 0x1c; // version 3, server mode
                    b[1] = 1; // stratum
                    putTime(b, 32, now);
                    putTime(b, 40, now);
                    ntp.send(new DatagramPacket(b, b.length, request.getSocketAddress()));
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        server.setDaemon(true);
        server.start();
        System.setProperty("ebookreader.ntp", "127.0.0.1:" + ntp.getLocalPort());
    }

    public static NtpStandIn start(long offsetMillis) throws IOException {
        return new NtpStandIn(offsetMillis);
    }

    private static void putTime(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + 2208988800L, fraction = (millis % 1000 << 32) / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Override
    public void close() {
        System.clearProperty("ebookreader.ntp");
        ntp.close();
    }
}
