// Stand-in for the WinnerMicro OneShot library (com.winnermicro.smartconfig), written for this app.
// Holds only the members the app calls.
package com.winnermicro.smartconfig;

/**
 * Provisioning transports. The stand-in has the UDP one.
 */
public enum ConfigType {
    UDP
}
