// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble.callback;

import androidx.annotation.NonNull;

import cn.wandersnail.ble.Request;

/**
 * Answer to an MTU request, called on the stand-in radio thread.
 */
public interface MtuChangeCallback {
    void onMtuChanged(@NonNull Request request, int mtu);

    void onRequestFailed(@NonNull Request request, int failType, int gattStatus, Object value);
}
