// Stand-in for a Wi-Fi device in pairing mode (OneShot / EspTouch), written for running and testing the app on this machine.
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * A device waiting to be put on a Wi-Fi network. The OneShot and EspTouch stand-ins send the
 * credentials as UDP datagrams "ssid\npassword\nbssid" (UTF-8) to 127.0.0.1 on the port of the
 * system property standin.provision.port (default 18266). Once it has heard them, the device
 * "joins" and announces itself to the phone, 127.0.0.1:65534, in the frame the app's
 * UDPReceiveSocketService parses, at most once a second while
 * the phone keeps sending. The app then calls deviceadd; the DeviceHub brings the added device
 * onto the broker.
 * Which device it is (type and MAC) is set by device(); by default type 86, MAC A0-76-4E-00-00-01.
 */
public class ProvisionListener {

    public static final String PORT_PROPERTY = "standin.provision.port";
    public static final int PHONE_PORT = 65534;

    private final DatagramSocket socket;
    private volatile String type = "86";
    private volatile byte[] mac = parseMac("A0-76-4E-00-00-01");
    private volatile String lastCredentials;   // "ssid\npassword\nbssid" last heard, or null
    private long lastAnnounce;

    /** Listens on 127.0.0.1 at the port of standin.provision.port (default 18266). */
    public ProvisionListener() throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger(PORT_PROPERTY, 18266)));
        Thread t = new Thread(this::listen, "standin-provision");
        t.setDaemon(true);
        t.start();
    }

    /** The device that is in pairing mode from now on: its type code and MAC "AA-BB-CC-DD-EE-FF" (or with ':'). */
    public ProvisionListener device(String type, String mac) {
        int t = Integer.parseInt(type);   // one byte in the frame; the Wi-Fi types are 1..127
        if (t < 1 || t > 255) throw new IllegalArgumentException("type out of range: " + type);
        this.mac = parseMac(mac);
        this.type = type;
        return this;
    }

    /** The type code announced. */
    public String type() { return type; }

    /** The MAC announced, as the app writes it (upper case, '-'). */
    public String mac() { return macText(mac); }

    /** The credentials last heard ("ssid\npassword\nbssid"), or null. */
    public String lastCredentials() { return lastCredentials; }

    public void stop() { socket.close(); }

    private void listen() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("provision: receive failed: " + e);
                continue;
            }
            String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
            if (text.split("\n", -1).length != 3) continue;   // not credentials
            if (!text.equals(lastCredentials)) {
                String[] c = text.split("\n", -1);
                System.out.println("provision: device " + mac() + " (type " + type + ") got SSID \"" + c[0] + "\", BSSID " + c[2]);
            }
            lastCredentials = text;
            long now = System.currentTimeMillis();
            if (now - lastAnnounce < 1000) continue;
            lastAnnounce = now;
            announce();
        }
    }

    /** Sends the announce frame to the phone once. */
    public void announce() {
        byte[] frame = frame(mac, new byte[]{127, 0, 0, 1}, Integer.parseInt(type), name());
        try {
            socket.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), PHONE_PORT));
        } catch (IOException e) {
            System.out.println("provision: announce failed: " + e);
        }
    }

    /** The name the device announces, e.g. "yg86-0001". */
    String name() { return String.format(Locale.ROOT, "yg%s-%02X%02X", type, mac[4], mac[5]); }

    /** 0x0B, Count (14 + name length), MAC, 0x81, IPv4, type, name, 0x00 0x00 0x0E. */
    static byte[] frame(byte[] mac, byte[] ip, int type, String name) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        int count = 14 + n.length;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x0B);
        b.write(count >> 8);
        b.write(count);
        b.writeBytes(mac);
        b.write(0x81);
        b.writeBytes(ip);
        b.write(type);
        b.writeBytes(n);
        b.writeBytes(new byte[]{0, 0, 0x0E});
        return b.toByteArray();
    }

    static byte[] parseMac(String mac) {
        String[] p = mac.split("[-:]");
        if (p.length != 6) throw new IllegalArgumentException("MAC AA-BB-CC-DD-EE-FF expected: " + mac);
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(p[i], 16);
        return b;
    }

    static String macText(byte[] mac) {
        StringBuilder s = new StringBuilder();
        for (byte x : mac) s.append(s.length() == 0 ? "" : "-").append(String.format("%02X", x & 0xff));
        return s.toString();
    }
}
