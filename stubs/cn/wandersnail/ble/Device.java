// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import androidx.annotation.NonNull;

/**
 * A scanned peripheral: its name, address (AA:BB:CC:DD:EE:FF) and connection state.
 */
public class Device {
    private final String name;
    private final String address;
    volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    Device(String name, String address) {
        this.name = name == null ? "" : name;
        this.address = address;
    }

    /** A copy frozen at the given state, handed to observers with each state event. */
    Device snapshot(ConnectionState state) {
        Device d = new Device(name, address);
        d.connectionState = state;
        return d;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getAddress() {
        return address;
    }

    @NonNull
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public String toString() {
        return name + " " + address;
    }
}
