/*
 * Checks what BleControlUtil makes of two simulated BLE devices, both named "92", that differ only
 * in the last byte of the MAC. After a scan and a connect, each reply frame is read back from the
 * broadcasts Robolectric recorded, keyed by the MAC written with dashes. The Wi-Fi and owner
 * settings are read back from the devices themselves. Recorded broadcasts pile up over the whole
 * test, so frames(mac) returns every frame for that device in send order. The @After step needs
 * util to have been set by the test.
 */
package cn.com.telnetor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.activity.GlobalManager;
import cn.wandersnail.ble.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.BleDevice;

/** What BleControlUtil makes of a BLE device's replies: the broadcasts LinkByBleActivity and MainActivity read. */
public class BleControlUtilTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private BleControlUtil util;
    /**
     * Both devices are registered when the fields are set, so they are already on the air when the
     * scan starts.
     */
    private final BleDevice first = new BleDevice("92", "AA:BB:CC:DD:EE:52").register();
    private final BleDevice second = new BleDevice("92", "AA:BB:CC:DD:EE:53").register();

    @After
    public void leaveTheAir() {
        util.disConnDevice();
        first.unregister();
        second.unregister();
    }

    /** The frames notified by the device at mac (dashed), in order. */
    private List<byte[]> frames(String mac) {
        List<byte[]> l = new ArrayList<>();
        // Keeps only intents whose "mac" extra equals the dashed address and that carry a "bytes"
        // array.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (mac.equals(i.getStringExtra("mac")) && i.getByteArrayExtra("bytes") != null) {
                l.add(i.getByteArrayExtra("bytes"));
            }
        }
        return l;
    }

    private boolean got(String mac, char code) {
        for (byte[] f : frames(mac)) {
            // The first byte of a frame is its code, compared here against a char such as 'N'.
            if (f[0] == code) {
                return true;
            }
        }
        return false;
    }

    private Device scanned(String address) {
        // Looks through the scan results kept under "yg-smart5c"; it returns null when the address
        // was not found.
        for (Device d : util.scanDeviceMap.get("yg-smart5c")) {
            if (d.getAddress().equals(address)) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void connectingForwardsTheOwnerCheckAndTheDevicesState() {
        // Grants the location permission and the Android 12 scan and connect permissions, so the
        // EasyBLE scan's permission check lets the scan start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        util = BleControlUtil.getInstance();
        util.reScanDevice();
        // Scan results are posted to the main looper, and this short wait lets them arrive before
        // linkMap is read.
        host.waitSeconds(0.1);
        assertEquals(Integer.valueOf(1), GlobalManager.ma.linkMap.get("AA-BB-CC-DD-EE-52"));
        util.connDevice(scanned("AA:BB:CC:DD:EE:52"));
        // Waits up to 2 seconds for the first 'N' frame, which also means the frames read next
        // have been recorded.
        assertTrue(host.waitFor(2, () -> got("AA-BB-CC-DD-EE-52", 'N')));
        List<byte[]> f = frames("AA-BB-CC-DD-EE-52");
        assertArrayEquals(new byte[]{'N', 0}, f.get(0));           // answer to the time sync
        assertArrayEquals(new byte[]{3, 1, 0}, f.get(1));          // GetAll: output K1 off, then the settings
        assertEquals(4, f.get(2)[0]);

        GlobalManager.ma.wifiStr = "Home";
        GlobalManager.ma.wifiPwd = "secret";
        // Two requests go out back to back; both the 'A' and '@' replies must arrive, and the
        // device must end up with the SSID and password set just before.
        util.sendGetWifiMac();
        util.sendWifiConfig();
        assertTrue(host.waitFor(3, () -> got("AA-BB-CC-DD-EE-52", 'A')));
        assertTrue(got("AA-BB-CC-DD-EE-52", '@'));
        assertEquals("Home", first.ssid());
        assertEquals("secret", first.password());
        util.sendSetOwner();
        assertTrue(host.waitFor(1, first::owned));

        // another device: the first one's disconnect leaves the new connection alone
        util.connDevice(scanned("AA:BB:CC:DD:EE:53"));
        assertTrue(host.waitFor(2, () -> got("AA-BB-CC-DD-EE-53", 'N')));
        util.sendSetOwner();
        assertTrue(host.waitFor(1, second::owned));
        util.disConnDevice();
        // Each wait gives the disconnect, and then the write, time to run on the background
        // threads before ownership is checked.
        host.waitSeconds(0.3);
        util.writeCmd(new byte[]{0x4F, 0});
        host.waitSeconds(0.3);
        assertTrue(second.owned());                                // not connected: nothing is written
    }
}
