// Stand-in helper for the EasyBLE stand-in, written for this app. NOT part of the EasyBLE
// library: it is the in-process "air" where a stand-in BLE device registers itself.
package cn.wandersnail.ble;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The air between the app and stand-in BLE devices.
 * <ul>
 * <li>{@link #register(String, String, Peripheral)}: a device appears with a name (the app wants
 * "yg-smart...") and an address "AA:BB:CC:DD:EE:FF". A running scan reports it at once, and
 * every later scan too.</li>
 * <li>Each package the app writes reaches {@link Peripheral#onWrite} on the EasyBLE radio thread.
 * </li>
 * <li>{@link #notify(String, byte[])} sends bytes back: the app gets them as
 * onCharacteristicChanged on each characteristic whose notifications it turned on (ffe4 here).
 * It may be called from onWrite or from any thread; delivery is queued after the current
 * write.</li>
 * <li>{@link #unregister(String)}: the device leaves; an open connection to it ends with
 * DISCONNECTED.</li>
 * </ul>
 */
public final class StandInAir {

    public interface Peripheral {
        /** One written package (at most MTU-3 bytes) on the given service and characteristic. */
        void onWrite(String address, UUID service, UUID characteristic, byte[] value);
    }

    static final class Entry {
        final String name;
        final String address;
        final Peripheral peripheral;

        Entry(String name, String address, Peripheral peripheral) {
            this.name = name;
            this.address = address;
            this.peripheral = peripheral;
        }
    }

    private static final Map<String, Entry> AIR = new LinkedHashMap<>();

    private StandInAir() {
    }

    public static void register(String name, String address, Peripheral peripheral) {
        synchronized (AIR) {
            AIR.put(key(address), new Entry(name, address, peripheral));
        }
        EasyBLE ble = EasyBLE.current();
        if (ble != null) {
            ble.advertise(name, address);
        }
    }

    public static void unregister(String address) {
        synchronized (AIR) {
            AIR.remove(key(address));
        }
        EasyBLE ble = EasyBLE.current();
        Connection c = ble == null ? null : ble.connectionTo(address);
        if (c != null) {
            c.close();
        }
    }

    /** Sends a notification to the app; false when the app is not connected with notifications on. */
    public static boolean notify(String address, byte[] value) {
        EasyBLE ble = EasyBLE.current();
        Connection c = ble == null ? null : ble.connectionTo(address);
        return c != null && value != null && c.notifyFromPeripheral(value.clone());
    }

    /** True while the app holds a connection to this address. */
    public static boolean isConnected(String address) {
        EasyBLE ble = EasyBLE.current();
        Connection c = ble == null ? null : ble.connectionTo(address);
        return c != null && !c.isReleased();
    }

    static Peripheral find(String address) {
        synchronized (AIR) {
            Entry e = AIR.get(key(address));
            return e == null ? null : e.peripheral;
        }
    }

    static List<Entry> peripherals() {
        synchronized (AIR) {
            return new ArrayList<>(AIR.values());
        }
    }

    private static String key(String address) {
        return address == null ? "" : address.toUpperCase(Locale.ROOT);
    }
}
