// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

/**
 * Connection settings. The connect timeout ends a connection to an address nobody answers.
 */
public class ConnectionConfiguration {
    int connectTimeoutMillis = 10000;
    int requestTimeoutMillis = 3000;
    boolean autoReconnect = true;

    public ConnectionConfiguration setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
        return this;
    }

    public ConnectionConfiguration setRequestTimeoutMillis(int requestTimeoutMillis) {
        this.requestTimeoutMillis = requestTimeoutMillis;
        return this;
    }

    public ConnectionConfiguration setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        return this;
    }
}
