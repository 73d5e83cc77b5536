// Stand-in for the Espressif EspTouch library (com.espressif.iot.esptouch), written for this app.
// Holds only the members the app calls.
package com.espressif.iot.esptouch.udp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends datagrams, blocking for the interval after each one. After interrupt() nothing more is
 * sent and the socket is closed.
 */
public class UDPSocketClient {
    private static final String TAG = "UDPSocketClient";
    private DatagramSocket socket;
    private volatile boolean stopped = false;

    public UDPSocketClient() {
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            Log.w(TAG, "no socket: " + e);
        }
    }

    public void interrupt() {
        stopped = true;
        if (socket != null) {
            socket.close();
        }
    }

    /** Sends every payload of data to host:port, pausing interval ms after each. */
    public void sendData(byte[][] data, String targetHostName, int targetPort, long interval) {
        sendData(data, 0, data.length, targetHostName, targetPort, interval);
    }

    /** Sends data[offset] .. data[offset+count-1] (stopping at the array end), pausing after each. */
    public void sendData(byte[][] data, int offset, int count, String targetHostName, int targetPort, long interval) {
        for (int i = offset; i < data.length && i < offset + count && !stopped; i++) {
            try {
                socket.send(new DatagramPacket(data[i], data[i].length, InetAddress.getByName(targetHostName), targetPort));
            } catch (IOException | RuntimeException e) {
                if (!stopped) {
                    Log.w(TAG, "send failed: " + e);
                }
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
