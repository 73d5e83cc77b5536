// Stand-in for the Espressif EspTouch library (com.espressif.iot.esptouch), written for this app.
// Holds only the members the app calls.
package com.espressif.iot.esptouch.util;

import java.nio.charset.StandardCharsets;

/**
 * String to bytes.
 */
public class ByteUtil {
    /** The UTF-8 bytes of the string; null gives null. */
    public static byte[] getBytesByString(String string) {
        return string == null ? null : string.getBytes(StandardCharsets.UTF_8);
    }
}
