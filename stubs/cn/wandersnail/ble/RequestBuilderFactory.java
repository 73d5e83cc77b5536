// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Makes the request builders.
 */
public class RequestBuilderFactory {
    public ChangeMtuBuilder getChangeMtuBuilder(int mtu) {
        return new ChangeMtuBuilder(mtu);
    }

    public SetNotificationBuilder getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        return new SetNotificationBuilder(service, characteristic, enable);
    }

    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        return new WriteCharacteristicBuilder(service, characteristic, value);
    }
}
