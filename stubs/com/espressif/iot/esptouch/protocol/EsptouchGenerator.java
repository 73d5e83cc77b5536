// Stand-in for the Espressif EspTouch library (com.espressif.iot.esptouch), written for this app.
// Holds only the members the app calls.
package com.espressif.iot.esptouch.protocol;

import com.espressif.iot.esptouch.task.IEsptouchGenerator;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

/**
 * Stand-in encoding: no guide/data bit patterns. Every guide code and data code is the same
 * single datagram, UTF-8 text of three lines with no final newline:
 * <pre>ssid\npassword\nbssid</pre>
 * The SSID and password are the bytes given (UTF-8); a null password is empty; the BSSID is
 * written lower-case "aa:bb:cc:dd:ee:ff", or empty unless 6 bytes were given. The phone address
 * and the encryptor are not used.
 */
public class EsptouchGenerator implements IEsptouchGenerator {
    private final byte[][] packets;

    public EsptouchGenerator(byte[] apSsid, byte[] apBssid, byte[] apPassword, InetAddress ipAddress, Object encryptor) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (apSsid != null) {
            out.write(apSsid, 0, apSsid.length);
        }
        out.write('\n');
        if (apPassword != null) {
            out.write(apPassword, 0, apPassword.length);
        }
        out.write('\n');
        if (apBssid != null && apBssid.length == 6) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(i == 0 ? "" : ":").append(String.format("%02x", apBssid[i] & 0xff));
            }
            byte[] b = sb.toString().getBytes();
            out.write(b, 0, b.length);
        }
        packets = new byte[][]{out.toByteArray()};
    }

    @Override
    public byte[][] getGCBytes2() {
        return packets;
    }

    @Override
    public byte[][] getDCBytes2() {
        return packets;
    }
}
