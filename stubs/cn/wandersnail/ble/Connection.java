// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A link to one peripheral in {@link StandInAir}. It goes CONNECTING, CONNECTED,
 * SERVICE_DISCOVERED (or DISCONNECTED after the connect timeout when no peripheral has that
 * address). Requests run in order on the radio thread: an MTU request answers success with the
 * requested MTU (23..517); a write is cut into packages handed to the peripheral one by one; the
 * peripheral's replies arrive as onCharacteristicChanged on every characteristic whose
 * notifications are on.
 */
public class Connection {
    private final EasyBLE ble;
    private final Device device;
    private final ConnectionConfiguration config;
    private final Set<String> notifying = ConcurrentHashMap.newKeySet();
    private volatile int mtu = 23;
    private volatile boolean released;
    private volatile BluetoothGattCallback gattCallback;

    Connection(EasyBLE ble, Device device, ConnectionConfiguration config) {
        this.ble = ble;
        this.device = device;
        this.config = config;
    }

    public Device getDevice() {
        return device;
    }

    public int getMtu() {
        return mtu;
    }

    public void setBluetoothGattCallback(BluetoothGattCallback callback) {
        this.gattCallback = callback;
    }

    public void execute(final Request request) {
        if (request != null) {
            ble.onRadio(() -> run(request));
        }
    }

    public void disconnect() {
        close();
    }

    boolean isReleased() {
        return released;
    }

    void start() {
        setState(ConnectionState.CONNECTING);
        ble.schedule(this::open, 100);
    }

    private void open() {
        if (released) {
            return;
        }
        if (StandInAir.find(device.getAddress()) == null) {
            ble.log("no peripheral at " + device.getAddress() + ", waiting for the connect timeout");
            ble.schedule(() -> {
                if (device.connectionState != ConnectionState.SERVICE_DISCOVERED) {
                    close();
                }
            }, Math.max(0, config.connectTimeoutMillis - 100));
            return;
        }
        setState(ConnectionState.CONNECTED);
        ble.schedule(() -> setState(ConnectionState.SERVICE_DISCOVERED), 100);
    }

    private void setState(ConnectionState state) {
        synchronized (this) {
            if (released) {
                return;
            }
            device.connectionState = state;
        }
        ble.log(device.getAddress() + " " + state);
        final Device snapshot = device.snapshot(state);
        ble.notifyObservers("onConnectionStateChanged", new Class<?>[]{Device.class},
                o -> o.onConnectionStateChanged(snapshot));
    }

    /** Ends the link once and reports DISCONNECTED. */
    void close() {
        synchronized (this) {
            if (released) {
                return;
            }
            // The autoReconnect setting is never read, so a closed connection stays closed, unlike
            // EasyBLE, which reconnects on its own when auto-reconnect is set.
            released = true;
            device.connectionState = ConnectionState.DISCONNECTED;
        }
        ble.removeConnection(this);
        ble.log(device.getAddress() + " DISCONNECTED");
        final Device snapshot = device.snapshot(ConnectionState.DISCONNECTED);
        ble.notifyObservers("onConnectionStateChanged", new Class<?>[]{Device.class},
                o -> o.onConnectionStateChanged(snapshot));
    }

    private boolean ready() {
        return !released && device.connectionState == ConnectionState.SERVICE_DISCOVERED;
    }

    private void run(final Request r) {
        if (!ready()) {
            ble.log("request dropped, not connected: " + r.type);
            if (r.type == Request.Type.CHANGE_MTU && r.mtuCallback != null) {
                r.mtuCallback.onRequestFailed(r, 0, 0, null);
            }
            return;
        }
        switch (r.type) {
            case CHANGE_MTU:
                // This stub grants the clamped requested MTU without asking the peripheral, unlike
                // a real GATT link, where the MTU agreed with the peripheral can be smaller.
                mtu = Math.max(23, Math.min(517, r.mtu));
                if (r.mtuCallback != null) {
                    r.mtuCallback.onMtuChanged(r, mtu);
                }
                break;
            case SET_NOTIFICATION:
                if (r.enable) {
                    notifying.add(r.service + "|" + r.characteristic);
                } else {
                    notifying.remove(r.service + "|" + r.characteristic);
                }
                ble.notifyObservers("onNotificationChanged", new Class<?>[]{Request.class, boolean.class},
                        o -> o.onNotificationChanged(r, r.enable));
                break;
            case WRITE_CHARACTERISTIC:
                write(r);
                break;
        }
    }

    private void write(final Request r) {
        StandInAir.Peripheral peripheral = StandInAir.find(device.getAddress());
        if (peripheral == null) {
            close();
            return;
        }
        WriteOptions opts = r.writeOptions;
        int size = opts != null && opts.packageSize > 0 ? opts.packageSize : mtu - 3;
        int off = 0;
        do {
            byte[] pkg = Arrays.copyOfRange(r.value, off, Math.min(r.value.length, off + size));
            off += size;
            try {
                peripheral.onWrite(device.getAddress(), r.service, r.characteristic, pkg);
            } catch (Throwable t) {
                ble.log("peripheral failed on write: " + t);
            }
            BluetoothGattCallback cb = gattCallback;
            if (cb != null) {
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(r.characteristic,
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
                ch.setValue(pkg);
                // The gatt argument is null in this stub, whereas Android passes the BluetoothGatt
                // of the link.
                cb.onCharacteristicWrite(null, ch, BluetoothGatt.GATT_SUCCESS);
            }
            if (off < r.value.length) {
                pause(opts == null ? 0 : opts.packageWriteDelayMillis);
            }
        } while (off < r.value.length);
        ble.notifyObservers("onCharacteristicWrite", new Class<?>[]{Request.class, byte[].class},
                o -> o.onCharacteristicWrite(r, r.value.clone()));
        pause(opts == null ? 0 : opts.requestWriteDelayMillis);
    }

    /** Queues a notification from the peripheral; false if none can be delivered now. */
    boolean notifyFromPeripheral(final byte[] value) {
        if (!ready() || notifying.isEmpty()) {
            return false;
        }
        ble.onRadio(() -> {
            if (!ready()) {
                return;
            }
            // The value is reported on every characteristic with notifications on, unlike a real
            // GATT link, where a notification arrives only for the characteristic that sent it.
            for (String key : notifying) {
                String[] parts = key.split("\\|");
                final UUID service = UUID.fromString(parts[0]);
                final UUID characteristic = UUID.fromString(parts[1]);
                ble.notifyObservers("onCharacteristicChanged",
                        new Class<?>[]{Device.class, UUID.class, UUID.class, byte[].class},
                        o -> o.onCharacteristicChanged(device, service, characteristic, value.clone()));
            }
        });
        return true;
    }

    private static void pause(int millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
