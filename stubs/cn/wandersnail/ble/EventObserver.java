// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Connection, notification and write events. Each method is called on the thread its @RunOn
 * annotation names, else on the builder's default thread mode.
 */
public interface EventObserver {
    default void onConnectionStateChanged(@NonNull Device device) {
    }

    default void onNotificationChanged(@NonNull Request request, boolean isEnabled) {
    }

    default void onCharacteristicWrite(@NonNull Request request, byte[] value) {
    }

    default void onCharacteristicChanged(@NonNull Device device, @NonNull UUID service,
                                         @NonNull UUID characteristic, byte[] value) {
    }
}
