// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble.callback;

import androidx.annotation.NonNull;

import cn.wandersnail.ble.Device;

/**
 * Scan events, called on the main thread. Error codes: 0 location permission missing,
 * 3 BLUETOOTH_SCAN missing, 4 BLUETOOTH_CONNECT missing.
 */
public interface ScanListener {
    void onScanStart();

    void onScanResult(@NonNull Device device, boolean isConnectedBySys);

    void onScanStop();

    void onScanError(int errorCode, @NonNull String errorMsg);
}
