// Stand-in for the Bluetooth devices (types 91, 92, 123, 124, 139, 140), written for running and testing the app on this machine.
package standin.device;

import cn.wandersnail.ble.StandInAir;
import standin.cloud.CloudStore;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One BLE device in the EasyBLE stand-in's air (cn.wandersnail.ble.StandInAir), in the app's own
 * process. It advertises as "yg-smart5b" (91), "yg-smart5c" (92), "yg-smart7b" (123), "yg-smart7c"
 * (124), "yg-smart8b" (139) or "yg-smart8c" (140) and answers
 * as follows:
 * - the time sync (FD ...) that the app writes after connecting is answered with the owner check
 *   'N' 00 (no owner) or 'N' 01;
 * - 0x40 with '@' and its Wi-Fi MAC as text "AA-BB-CC-DD-EE-FF";
 * - 0x41 SSID[32] PASSWORD[64]: it joins that Wi-Fi and answers 'A' a second later (unless it
 *   cannot join, see joinsWifi);
 * - 0x4F 01 makes the app its owner;
 * - every other frame goes to StandInDevice.handle(), whose state frames come back as notifications.
 */
public class BleDevice implements StandInAir.Peripheral {

    static final Map<String, String> NAMES = Map.of("91", "yg-smart5b", "92", "yg-smart5c", "123", "yg-smart7b",
            "124", "yg-smart7c", "139", "yg-smart8b", "140", "yg-smart8c");

    public final String type, address, name, wifiMac;
    private final StandInDevice device;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-ble");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean owned, joinsWifi = true;
    private volatile String ssid, password;                  // last 0x41, or null
    private byte[] partial;                                  // a 0x41 frame that came in several packages

    /** A device of the type at the address "AA:BB:CC:DD:EE:FF"; its Wi-Fi MAC is the address minus 2. Records go to store. */
    public BleDevice(String type, String address, CloudStore store) {
        if (!NAMES.containsKey(type)) throw new IllegalArgumentException("not a BLE type: " + type);
        this.type = type;
        this.address = address.toUpperCase(Locale.ROOT);
        this.name = NAMES.get(type);
        byte[] mac = ProvisionListener.parseMac(address);
        mac[5] -= 2;
        wifiMac = ProvisionListener.macText(mac);
        device = new StandInDevice(this.address.replace(':', '-'), type, store, timer);
    }

    public BleDevice(String type, String address) { this(type, address, new CloudStore()); }

    /** Comes into the air (a running scan sees it at once). */
    public BleDevice register() {
        device.setSink(f -> StandInAir.notify(address, f));
        StandInAir.register(name, address, this);
        return this;
    }

    /** Leaves the air; an open connection ends. */
    public void unregister() {
        StandInAir.unregister(address);
        device.close();
        timer.shutdownNow();
    }

    /** Whether it already has an owner ('N' 01), as after 0x4F 01. */
    public BleDevice owned(boolean owned) { this.owned = owned; return this; }

    public boolean owned() { return owned; }

    /** false: a device that cannot join the Wi-Fi it is given never answers 'A'. */
    public BleDevice joinsWifi(boolean joins) { joinsWifi = joins; return this; }

    /** The SSID and password of the last 0x41, or null. */
    public String ssid() { return ssid; }

    public String password() { return password; }

    /** Its state and byte protocol. */
    public StandInDevice device() { return device; }

    @Override
    public void onWrite(String address, UUID service, UUID characteristic, byte[] value) {
        if (value.length == 0) return;
        if (partial != null) {
            byte[] b = Arrays.copyOf(partial, partial.length + value.length);
            System.arraycopy(value, 0, b, partial.length, value.length);
            partial = null;
            value = b;
        }
        switch (value[0] & 0xff) {
            case 0xFD: reply('N', new byte[]{(byte) (owned ? 1 : 0)}); break;
            case 0x40: reply('@', wifiMac.getBytes(StandardCharsets.US_ASCII)); break;
            case 0x41:
                if (value.length < 97) { partial = value; break; }
                ssid = text(value, 1, 32);
                password = text(value, 33, 64);
                System.out.println("ble " + this.address + ": joins Wi-Fi \"" + ssid + "\"" + (joinsWifi ? "" : " (fails)"));
                if (joinsWifi) timer.schedule(() -> reply('A', new byte[0]), 1, TimeUnit.SECONDS);
                break;
            case 0x4F: owned = value.length > 1 && value[1] != 0; break;
            default:
                for (byte[] f : device.handle(value)) StandInAir.notify(this.address, f);
        }
    }

    private void reply(char code, byte[] body) {
        byte[] f = new byte[body.length + 1];
        f[0] = (byte) code;
        System.arraycopy(body, 0, f, 1, body.length);
        StandInAir.notify(address, f);
    }

    private static String text(byte[] b, int from, int len) {
        int end = from;
        while (end < from + len && b[end] != 0) end++;
        return new String(b, from, end - from, StandardCharsets.UTF_8);
    }

    /**
     * Registers the devices that the system property standin.ble names: a comma-separated list of
     * TYPE or TYPE@AA:BB:CC:DD:EE:FF (default one of each type; type T's address is AA:BB:CC:DD:00:T in hex).
     */
    public static List<BleDevice> registerFromProperty() {
        List<BleDevice> list = new ArrayList<>();
        for (String spec : System.getProperty("standin.ble", "91,92,123,124,139,140").split(",")) {
            if (spec.isBlank()) continue;
            String[] p = spec.trim().split("@", 2);
            String addr = p.length > 1 ? p[1] : String.format("AA:BB:CC:DD:00:%02X", Integer.parseInt(p[0]));
            BleDevice d = new BleDevice(p[0], addr).register();
            System.out.println("ble: " + d.name + " at " + d.address + " (Wi-Fi MAC " + d.wifiMac + ")");
            list.add(d);
        }
        return list;
    }
}
