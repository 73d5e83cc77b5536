// Stand-in for EasyBLE (cn.wandersnail.ble), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.ble;

import cn.wandersnail.ble.callback.MtuChangeCallback;

/**
 * Builds an MTU request.
 */
public class ChangeMtuBuilder {
    private final int mtu;
    private MtuChangeCallback callback;

    ChangeMtuBuilder(int mtu) {
        this.mtu = mtu;
    }

    public ChangeMtuBuilder setCallback(MtuChangeCallback callback) {
        this.callback = callback;
        return this;
    }

    public Request build() {
        return new Request(Request.Type.CHANGE_MTU, null, null, null, mtu, false, null, null, callback);
    }
}
