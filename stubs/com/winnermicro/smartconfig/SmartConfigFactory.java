// Stand-in for the WinnerMicro OneShot library (com.winnermicro.smartconfig), written for this app.
// Holds only the members the app calls.
package com.winnermicro.smartconfig;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Makes the session. Stand-in behaviour of startConfig(password): reads the SSID (quotes
 * stripped; "<unknown ssid>" becomes empty) and BSSID of the phone's current Wi-Fi, sends ONE
 * UDP datagram to 127.0.0.1 on the port in the system property "standin.provision.port"
 * (default 18266), UTF-8 text of three lines with no final newline:
 * <pre>ssid\npassword\nbssid</pre>
 * (a null password or BSSID is empty), then waits 1 s or until stopConfig(). A Wi-Fi on 5 GHz
 * throws OneShotException 103 (not supported), as the devices are 2.4 GHz only.
 */
public class SmartConfigFactory {
    public static final String PORT_PROPERTY = "standin.provision.port";
    public static final int DEFAULT_PORT = 18266;
    private static final long ROUND_MILLIS = 1000;

    public ISmartConfig createSmartConfig(ConfigType type, Context context) {
        return new UdpSmartConfig(context.getApplicationContext());
    }

    private static final class UdpSmartConfig implements ISmartConfig {
        private final Context context;
        private final Object lock = new Object();
        private boolean stopRequested = false;

        UdpSmartConfig(Context context) {
            this.context = context;
        }

        @Override
        public boolean startConfig(String password) throws OneShotException {
            synchronized (lock) {
                stopRequested = false;
            }
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            String ssid = info == null || info.getSSID() == null ? "" : info.getSSID();
            if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            } else if ("<unknown ssid>".equals(ssid)) {
                ssid = "";
            }
            String bssid = info == null || info.getBSSID() == null ? "" : info.getBSSID();
            if (info != null && info.getFrequency() > 4900) {
                throw new OneShotException(103, "5 GHz network not supported");
            }
            byte[] payload = (ssid + "\n" + (password == null ? "" : password) + "\n" + bssid)
                    .getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(payload, payload.length, InetAddress.getByName("127.0.0.1"),
                        Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT)));
            } catch (IOException e) {
                throw new OneShotException(102, "send failed: " + e.getMessage());
            }
            synchronized (lock) {
                long end = System.currentTimeMillis() + ROUND_MILLIS;
                long left;
                while (!stopRequested && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        lock.wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return !stopRequested;
            }
        }

        @Override
        public void stopConfig() {
            synchronized (lock) {
                stopRequested = true;
                lock.notifyAll();
            }
        }
    }
}
