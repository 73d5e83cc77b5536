// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;

/**
 * One GATT operation, built by RequestBuilderFactory's builders and run in order on a
 * connection.
 */
public class Request {
    enum Type { CHANGE_MTU, SET_NOTIFICATION, WRITE_CHARACTERISTIC }

    final Type type;
    final UUID service;
    final UUID characteristic;
    final byte[] value;
    final int mtu;
    final boolean enable;
    final String tag;
    final WriteOptions writeOptions;
    final MtuChangeCallback mtuCallback;

    Request(Type type, UUID service, UUID characteristic, byte[] value, int mtu, boolean enable,
            String tag, WriteOptions writeOptions, MtuChangeCallback mtuCallback) {
        this.type = type;
        this.service = service;
        this.characteristic = characteristic;
        this.value = value;
        this.mtu = mtu;
        this.enable = enable;
        this.tag = tag;
        this.writeOptions = writeOptions;
        this.mtuCallback = mtuCallback;
    }

    public void execute(Connection connection) {
        if (connection != null) {
            connection.execute(this);
        }
    }
}
