/*
 * Feeds hand-built receive buffers to the service's SendBroadcast runnable and checks the one
 * broadcast it sends. That broadcast's "json" extra carries the type, the dashed MAC, the dotted
 * IP, the device type and the name. frame() builds a valid announce; the other tests change a
 * single byte or field to check that a frame which does not fit sends nothing. The last test
 * overwrites the buffer after SendBroadcast is built but before it runs, and still expects the
 * first frame's name.
 */
package cn.com.telnetor.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's announce after provisioning, as the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class UDPReceiveSocketServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UDPReceiveSocketService service = new UDPReceiveSocketService(app);

    /** 0x0B, Count, MAC, 0x81, IP, type, name, 0 0 0x0E, in a 1024-byte receive buffer. */
    private static byte[] frame(int marker, int type, String name, int end) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[1024];
        // The count covers 14 bytes plus the name; for "yg86" it is 18, stored big-endian as 0x00
        // 0x12.
        int count = 14 + n.length;
        byte[] head = {0x0B, (byte) (count >> 8), (byte) count, (byte) 0xA0, 0x76, 0x4E, 0x00, 0x0A, (byte) 0xFF,
                (byte) marker, (byte) 192, (byte) 168, 1, 50, (byte) type};
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(n, 0, b, 15, n.length);
        // For "yg86" the name fills bytes 15 to 18, bytes 19 and 20 stay 0, and the end byte lands
        // at 18 + 3 = 21.
        b[count + 3] = (byte) end;
        return b;
    }

    private List<Intent> announced(byte[] frame) {
        // The runnable runs on the test thread, so its broadcast is recorded before this returns.
        service.new SendBroadcast(frame).run();
        // Returns every intent recorded so far, not just this one; that is why the second announce
        // below is read at index 1.
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void announceBecomesTheJsonTheLinkScreenReads() throws Exception {
        List<Intent> sent = announced(frame(0x81, 86, "yg86 花园", 0x0E));
        assertEquals(1, sent.size());
        assertEquals("cn.com.telnetor.android.UDPreceive", sent.get(0).getAction());
        JSONObject j = new JSONObject(sent.get(0).getStringExtra("json"));
        assertEquals("oneshot", j.getString("type"));
        assertEquals("A0-76-4E-00-0A-FF", j.getString("mac"));
        assertEquals("192.168.1.50", j.getString("ip"));
        assertEquals("86", j.getString("devtype"));
        assertEquals("yg86 花园", j.getString("name"));

        // a type above 127 is read as a signed byte
        assertEquals("-116", new JSONObject(announced(frame(0x81, 140, "x", 0x0E)).get(1).getStringExtra("json")).getString("devtype"));
    }

    @Test
    public void framesThatDoNotFitAreDropped() {
        announced(frame(0x80, 86, "yg86", 0x0E));   // not 0x81
        announced(frame(0x81, 86, "yg86", 0x0F));   // wrong end
        announced(frame(0x81, 86, "", 0x0E));       // no name
        byte[] other = frame(0x81, 86, "yg86", 0x0E);
        other[0] = 0x0C;                            // not an announce
        announced(other);
        byte[] big = frame(0x81, 86, "yg86", 0x0E);
        // With byte 2 still 18, the count becomes 0x1012 = 4114. The size check counts every
        // broadcast recorded in this test, so 0 proves that none of the five frames was sent.
        big[1] = 0x10;                              // a length past the 1024-byte buffer
        assertEquals(0, announced(big).size());
    }

    @Test
    public void theNextPacketDoesNotChangeAnAnnounceBeingRead() throws Exception {
        byte[] buf = frame(0x81, 86, "yg86", 0x0E);
        UDPReceiveSocketService.SendBroadcast reading = service.new SendBroadcast(buf);
        // The copy lands after SendBroadcast was built but before it runs, as when the next packet
        // arrives in the shared buffer.
        System.arraycopy(frame(0x81, 1, "yg1", 0x0E), 0, buf, 0, buf.length);   // received into the same buffer
        reading.run();
        assertEquals("yg86", new JSONObject(shadowOf(app).getBroadcastIntents().get(0).getStringExtra("json")).getString("name"));
    }
}
