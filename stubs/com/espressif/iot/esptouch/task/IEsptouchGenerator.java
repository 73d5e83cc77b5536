// Stand-in for the Espressif EspTouch library (com.espressif.iot.esptouch), written for this app.
// Holds only the members the app calls.
package com.espressif.iot.esptouch.task;

/**
 * The packets to send: guide codes and data codes, one datagram payload each.
 */
public interface IEsptouchGenerator {
    byte[][] getGCBytes2();

    byte[][] getDCBytes2();
}
