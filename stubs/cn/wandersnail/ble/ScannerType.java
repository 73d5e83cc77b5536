// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

/**
 * Scanner kinds. The stand-in scans its in-process air the same way for each.
 */
public enum ScannerType {
    LEGACY, LE, CLASSIC
}
