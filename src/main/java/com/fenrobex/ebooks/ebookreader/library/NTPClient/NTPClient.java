/*
 * Reads the current date from an NTP server and serves it as a NetworkAction. execute starts a
 * worker thread that sends one request to UDP port 123 of the given host and waits up to ten
 * seconds for the reply. From the four timestamps it computes the clock offset and stores the
 * adjusted time as a "dd/MMM/yyyy" string. The listener, if set, gets OK or ERROR on that worker
 * thread.
 */
package com.fenrobex.ebooks.ebookreader.library.NTPClient;

import com.evderio.ebookreader.network.EndNetworkActionListener;
import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.utils.UtilsString;
import com.cyneren.ebooks.ebookreader.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.TimeZone;

public class NTPClient implements NetworkAction {


    private static final int TIMEOUT = 10000;
    private EndNetworkActionListener mListener;
    private String mID;

    /**
     * Written by the worker thread and returned by getContentAsString. It stays empty until a run
     * succeeds.
     */
    private String mServerDataTime = "";

    public NTPClient(String ID){
        mID = ID;
    }

    public NTPClient(String ID, EndNetworkActionListener listener){
        mID = ID;
        mListener = listener;
    }


    @Override
    public void execute(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception becomes ERROR, and the listener is then called from the worker
                // thread, not the UI thread.
                Code result;
                try{
                    doExecute(url);
                    result = Code.OK;
                } catch ( IOException e) {
                    Log.CRASH();
                    result = Code.ERROR;
                } catch (Exception e) {
                    Log.CRASH();
                    result = Code.ERROR;
                }
                if (mListener != null){
                    mListener.onEndNetworkOperation(NTPClient.this, result);
                }
            }
        }).start();
    }

    private void doExecute(final String url) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        DatagramPacket packet;
        try {
            socket.setSoTimeout(TIMEOUT);

            // The argument is used as a host name to resolve, not parsed as a URL.
            InetAddress address = InetAddress.getByName(url);

            byte[] buf = new NtpMessage().toByteArray();
            packet =
                    new DatagramPacket(buf, buf.length, address, 123);
            // Writes the send time into the transmit timestamp field at byte 40. 2208988800 is the
            // number of seconds between the NTP epoch of 1900 and the Unix epoch of 1970.
            NtpMessage.encodeTimestamp(packet.getData(), 40,
                    (System.currentTimeMillis()/1000.0) + 2208988800.0);
            socket.send(packet);
            // The reply is read into the same buffer and overwrites the request.
            packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
        } finally {
            socket.close();
        }
        // Taken right after the reply arrives and counted as the arrival time.
        double destinationTimestamp = (System.currentTimeMillis()/1000.0) + 2208988800.0;

        NtpMessage msg = new NtpMessage(packet.getData());

        // Standard NTP offset. For example, if the request was sent at 100 s, received at 105,
        // answered at 105 and the reply arrived at 102, the offset is (5 + 3) / 2 = 4 s.
        double localClockOffset =
                ((msg.receiveTimestamp - msg.originateTimestamp) +
                        (msg.transmitTimestamp - destinationTimestamp))/2;
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        long localNTPTime = System.currentTimeMillis() - timeZone.getRawOffset();
        // The offset in seconds is turned into rounded milliseconds, so 1.2346 s adds 1235 ms.
        long serverTime = localNTPTime + Math.round(localClockOffset*1000);
        mServerDataTime = UtilsString.convertDateToString(serverTime, "dd/MMM/yyyy");
    }

    @Override
    public String getOperationID() {
        return mID;
    }

    @Override
    public void setEndNetworkOperationListener(EndNetworkActionListener listener) {
        mListener = listener;
    }

    @Override
    public String getContentAsString() {
        return mServerDataTime;
    }

    @Override
    public InputStream getContentAsStream() {
        // This action gives no stream.
        return null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }


}
