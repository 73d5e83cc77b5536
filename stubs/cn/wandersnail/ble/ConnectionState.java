// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

/**
 * States a connection goes through: CONNECTING, CONNECTED, SERVICE_DISCOVERED, and DISCONNECTED
 * on disconnect, timeout or when the peripheral leaves the air.
 */
public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, SERVICE_DISCOVERED
}
