/*
 * Declares an application-level alias for the BLE library's event observer interface.
 */
package cn.com.telnetor.observice;

import cn.wandersnail.ble.EventObserver;

public interface MyObserver extends EventObserver {
}
