// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import android.bluetooth.le.ScanSettings;

/**
 * Scan settings. Only the scan period changes what the stand-in does.
 */
public class ScanConfiguration {
    ScanSettings scanSettings;
    int scanPeriodMillis = 10000;
    boolean acceptSysConnectedDevice;
    ScannerType scannerType = ScannerType.LE;
    boolean onlyAcceptBleDevice;

    public ScanConfiguration setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
        return this;
    }

    public ScanConfiguration setScanPeriodMillis(int scanPeriodMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        return this;
    }

    public ScanConfiguration setAcceptSysConnectedDevice(boolean acceptSysConnectedDevice) {
        this.acceptSysConnectedDevice = acceptSysConnectedDevice;
        return this;
    }

    public ScanConfiguration setScannerType(ScannerType scannerType) {
        this.scannerType = scannerType;
        return this;
    }

    public ScanConfiguration setOnlyAcceptBleDevice(boolean onlyAcceptBleDevice) {
        this.onlyAcceptBleDevice = onlyAcceptBleDevice;
        return this;
    }
}
