// Stand-in for EasyBLE's commons library (cn.wandersnail.commons), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.commons.util;

/**
 * Byte logging helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /** Upper-case hex, bytes separated by a space. */
    public static String toHex(byte[] src) {
        return toHex(src, " ");
    }

    /** Upper-case hex, bytes separated by separator. A null array gives "". */
    public static String toHex(byte[] src, String separator) {
        if (src == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", src[i] & 0xff));
        }
        return sb.toString();
    }
}
