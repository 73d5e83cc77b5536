/*
 * Checks the device settings screen: which option rows each device type shows, and that each
 * option tapped reaches the simulated device as its settings array. Each test logs in, opens
 * settings and keeps a handle to the device, so `expect` can poll its configs while the screen
 * label is read as well. Two tests check that the option rows are hidden for an offline device and
 * for a device shared by another user. The shared-device setup goes through the local `send`
 * helper, which posts as another phone would.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.util.DbManager;

import java.util.Arrays;

import org.junit.Test;

import standin.device.StandInDevice;

public class DeviceSettingTest extends AppTestBase {
    /**
     * Set by openSettings and read by expect; tests that do not call openSettings leave it unused.
     */
    private StandInDevice device;

    /**
     * Keeps the device handle that matches the logged-in device's id, then opens its details and
     * the settings screen.
     */
    private void openSettings(String mobile, String type) {
        device = devices().device(loginWithDevice(mobile, type));
        host.item("lv_devices", 0, false);
        host.tap("ll_menu6");
        assertTrue(on(DeviceSettingActivity.class));
    }


    /**
     * isShown is true only when the view and all its ancestors are visible, so a row inside a
     * hidden group counts as not shown.
     */
    private boolean shown(String id) {
        return host.view(id).isShown();
    }

    /** Waits until the device holds these settings (frame 36) and the screen shows the label its frame 4 gave back. */
    private void expect(int[] configs, String labelId, String label) {
        // Polls for up to 5 s. A null labelId skips the label check, and the failure message is
        // the device's current array.
        assertTrue(Arrays.toString(device.configs()), host.waitFor(5, () -> Arrays.equals(configs, device.configs())
                && (labelId == null || label.equals(text(labelId)))));
    }

    @Test
    public void optionsOfAPlantSensorAreSentAndReadBack() {
        openSettings("13800000201", "1");
        assertFalse(shown("rl_tasktype"));
        assertFalse(shown("rl_mdk1"));
        host.tap("rl_autolight");
        // Every expected array is complete, so each check also proves that the earlier changes
        // were kept. Here the autolight tap changes only position 4.
        expect(new int[] {1, 1, 0, 0, 1, 4, 10, 0, 100, 100, 100, 100}, null, null);
        host.tap("iv_wateralarm_state");
        expect(new int[] {1, 1, 0, 0, 0, 4, 10, 0, 100, 100, 100, 100}, null, null);
        host.tap("rl_autowatering");
        expect(new int[] {1, 1, 0, 1, 0, 4, 10, 0, 100, 100, 100, 100}, null, null);
        host.tap("rl_soilmoisture");
        expect(new int[] {1, 0, 0, 1, 0, 4, 10, 0, 100, 100, 100, 100}, null, null);

        host.seek("sb_volume", 100);
        // Seeking to 100 gives 15 at position 6, up from 10, and the volume label reads "15".
        expect(new int[] {1, 0, 0, 1, 0, 4, 15, 0, 100, 100, 100, 100}, "tv_volume", "15");

        host.tap("rl_waterloving");
        assertTrue(on(DialogWaterLoving.class));
        host.tap("ll_four");
        // Picking the fourth row sets position 2 to 3 and shows "High".
        expect(new int[] {1, 0, 3, 1, 0, 4, 15, 0, 100, 100, 100, 100}, "tv_waterloving", "High");

        host.tap("rl_fatiguewarning");
        assertTrue(on(DialogFatigueWarning.class));
        host.tap("ll_two");
        expect(new int[] {1, 0, 3, 1, 0, 1, 15, 0, 100, 100, 100, 100}, "tv_fatiguewarning", "Level 2");
        // Besides the device, the app's own device vector records autolight as "1".
        assertEquals("1", GlobalManager.ma.mDeviceVector.get(0).mParams[DbManager.Device.mDeviceAutoLight]);
    }

    @Test
    public void taskModeAndPumpPowerOfAFourChannelPump() {
        openSettings("13800000202", "139");
        // Type "139" has no volume or autolight rows, but does have a fourth pump row.
        assertFalse(shown("rl_volume"));
        assertFalse(shown("rl_autolight"));
        assertTrue(shown("rl_mdk4"));
        host.tap("rl_tasktype");
        assertTrue(on(DialogTaskType.class));
        host.tap("ll_two");
        // The second task-type row sets position 7 to 1, labelled "Interval mode".
        expect(new int[] {0, 1, 0, 0, 1, 4, 10, 1, 100, 100, 100, 100}, "tv_tasktype", "Interval mode");
        host.tap("rl_mdk1");
        assertEquals("Pump 1 power", text("title"));
        host.tap("ll_three");
        // Pump 1 maps to position 8 and pump 4 to position 11. The third row gives 60 here, the
        // fifth gives 20 below, and in the single-pump test the second row gives 80.
        expect(new int[] {0, 1, 0, 0, 1, 4, 10, 1, 60, 100, 100, 100}, "tv_mdk1", "60%");
        host.tap("rl_mdk4");
        host.tap("ll_five");
        expect(new int[] {0, 1, 0, 0, 1, 4, 10, 1, 60, 100, 100, 20}, "tv_mdk4", "20%");
    }

    @Test
    public void theSinglePumpIsCalledWaterPump() {
        // With type "90" there is only one pump, named "Water pump power" both on its row and in
        // its dialog.
        openSettings("13800000203", "90");
        assertEquals("Water pump power", text("tv_mdk1_title"));
        assertFalse(shown("rl_mdk2"));
        host.tap("rl_mdk1");
        assertEquals("Water pump power", text("title"));
        host.tap("ll_two");
        expect(new int[] {0, 1, 0, 0, 1, 4, 10, 0, 80, 100, 100, 100}, "tv_mdk1", "80%");
    }

    @Test
    public void optionsAreHiddenWhenTheDeviceIsOffline() {
        String id = loginWithDevice("13800000204", "1");
        host.item("lv_devices", 0, false);
        // The device goes offline after the details screen is open, and the status text has up to
        // 8 s to switch to "Offline".
        devices().setOnline(id, false);
        assertTrue(host.waitFor(8, () -> "Offline".equals(text("tvRight"))));
        host.tap("ll_menu6");
        // Every option row is hidden, but device info and delete stay reachable.
        for (String row : new String[] {"rl_autolight", "rl_wateralarm", "rl_autowatering", "rl_soilmoisture",
                "rl_volume", "rl_waterloving", "rl_fatiguewarning"}) {
            assertFalse(row, shown(row));
        }
        assertTrue(shown("rl_device"));
        assertTrue(shown("rl_del"));
    }

    @Test
    public void optionsAreHiddenOnADeviceSharedWithMe() {
        // Builds the sharing through cloud requests: each user asks the other to be friends, then
        // the owner shares the device and the other user accepts it.
        String owner = cloud.addUser("13800000205", "pw", "Ann");
        String me = cloud.addUser("13800000206", "pw", "Tom");
        String id = cloud.addDevice(owner, "AA-BB-CC-00-00-02", "139", "wifi");
        send("imfriendadd", "userid=" + owner + "&password=pw&targetid=" + me);
        send("imfriendadd", "userid=" + me + "&password=pw&targetid=" + owner);
        send("deviceshare", "userid=" + owner + "&password=pw&targetid=" + me + "&deviceid=" + id);
        send("deviceacceptshare", "userid=" + me + "&password=pw&deviceid=" + id + "&accept=1");
        devices().device(id);
        startAndLogIn("13800000206", "pw");
        // Waits up to 15 s until linkMap holds 1 for the shared device and exactly one device is
        // listed.
        assertTrue(host.waitFor(15, () -> Integer.valueOf(1).equals(GlobalManager.ma.linkMap.get(id))
                && GlobalManager.ma.mDeviceVector.size() == 1));
        host.item("lv_devices", 0, false);
        assertEquals("Online", text("tvRight"));
        assertFalse(shown("iv_bgimage_right"));   // the picture is the owner's
        host.tap("ll_menu6");
        assertFalse(shown("rl_tasktype"));
        assertFalse(shown("rl_mdk1"));
        assertTrue(shown("rl_device"));
    }

    /** A request to the cloud as another phone would make it. */
    private void send(String endpoint, String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/" + endpoint).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
            String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
            assertFalse(reply, reply.contains("error_response"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
