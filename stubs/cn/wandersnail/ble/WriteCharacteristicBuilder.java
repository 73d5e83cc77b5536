// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Builds a characteristic write.
 */
public class WriteCharacteristicBuilder {
    private final UUID service;
    private final UUID characteristic;
    private final byte[] value;
    private String tag;
    private WriteOptions writeOptions;

    WriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        this.service = service;
        this.characteristic = characteristic;
        this.value = value == null ? new byte[0] : value.clone();
    }

    public WriteCharacteristicBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions writeOptions) {
        this.writeOptions = writeOptions;
        return this;
    }

    public Request build() {
        return new Request(Request.Type.WRITE_CHARACTERISTIC, service, characteristic, value, 0, false,
                tag, writeOptions, null);
    }
}
