// Stand-in for the Espressif EspTouch library (com.espressif.iot.esptouch), written for this app.
// Holds only the members the app calls.
package com.espressif.iot.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Network helpers.
 */
public class TouchNetUtil {
    /** "aa:bb:cc:dd:ee:ff" to 6 bytes; null or a malformed text gives an empty array. */
    public static byte[] parseBssid2bytes(String bssid) {
        if (bssid == null) {
            return new byte[0];
        }
        String[] parts = bssid.split(":");
        if (parts.length != 6) {
            return new byte[0];
        }
        byte[] result = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                result[i] = (byte) Integer.parseInt(parts[i], 16);
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return result;
    }

    /** The phone's Wi-Fi IPv4 address, or 127.0.0.1 when there is none. */
    public static InetAddress getLocalInetAddress(Context context) {
        int ip = 0;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            ip = info == null ? 0 : info.getIpAddress();
        } catch (RuntimeException ignored) {
        }
        try {
            if (ip == 0) {
                return InetAddress.getByName("127.0.0.1");
            }
            return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
