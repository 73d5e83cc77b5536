// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Builds a request that turns notifications of one characteristic on or off.
 */
public class SetNotificationBuilder {
    private final UUID service;
    private final UUID characteristic;
    private final boolean enable;

    SetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        this.service = service;
        this.characteristic = characteristic;
        this.enable = enable;
    }

    public Request build() {
        return new Request(Request.Type.SET_NOTIFICATION, service, characteristic, null, 0, enable, null, null, null);
    }
}
