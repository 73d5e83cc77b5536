/*
 * Checks the device screens end to end: renaming a device, naming its channels, changing its
 * picture, deleting it, editing its time zone and updating its firmware. Each test logs in with
 * one device through the shared base class, opens it from the device list, drives the dialogs
 * through `host` and then compares both the screen and the cloud's stored record. Some tests
 * change the cloud behind the app's back, either with `post` from the base class or with the local
 * `send` helper. The failure tests then expect an error toast and no change of screen.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudStore;

public class DeviceManageTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the cloud's record of the first stored device, which is what the tests compare the
     * screen against after each change.
     */
    private CloudStore.Device stored() {
        return cloud.store().devices().get(0);
    }



    /**
     * Logs in with a device of the given type, taps row 0 of the device list and requires the
     * details screen to open.
     */
    private void openDevice(String mobile, String type) {
        loginWithDevice(mobile, type);
        host.item("lv_devices", 0, false);
        assertTrue(on(DeviceDetailsActivity.class));
    }

    @Test
    public void renameDevice() throws Exception {
        openDevice("13800000101", "1");
        host.tap("ll_menu1");
        assertTrue(on(DialogUpdateDeviceNick.class));
        // A nick of blanks only is refused with the no_devicename toast, and the same dialog is
        // reused for the valid name below.
        host.type("et_fhead", "  ");
        host.tap("sure");
        assertEquals(app.getString(R.string.no_devicename), host.toast());
        host.type("et_fhead", "Garden pump");
        host.tap("sure");
        assertTrue(toasted(R.string.update_success));
        assertTrue(on(DeviceDetailsActivity.class));
        assertEquals("Garden pump", text("tvTitle"));
        assertEquals("Garden pump", stored().nick);

        // renaming a device the cloud no longer holds fails
        post("devicedelete", "userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=pw&deviceid=AA-BB-CC-00-00-01");
        // Reopening the dialog and confirming now ends in update_failed, and the dialog stays up
        // instead of returning to the details screen.
        host.tap("ll_menu1");
        host.tap("sure");
        assertTrue(toasted(R.string.update_failed));
        assertTrue(on(DialogUpdateDeviceNick.class));
    }

    @Test
    public void nameChannels() {
        openDevice("13800000102", "7");
        host.tap("ll_menu2");
        assertTrue(on(DialogUpdateK.class));
        // With type "7" only two channel-name fields are shown, so only k1 and k2 are filled.
        assertFalse(host.view("et_k3").isShown());
        host.type("et_k1", "Rose bed");
        host.type("et_k2", "Herbs");
        host.tap("sure");
        assertTrue(toasted(R.string.update_success));
        assertTrue(on(DeviceDetailsActivity.class));
        assertEquals("Rose bed", text("tv_k1"));
        assertEquals("Herbs", text("tv_k2"));
        assertEquals("Rose bed", stored().k1);
        assertEquals("Herbs", stored().k2);
    }

    @Test
    public void changePicture() throws Exception {
        openDevice("13800000103", "1");
        host.tap("iv_bgimage_right");
        assertTrue(on(DialogImageType.class));
        assertEquals(app.getString(R.string.device_image_title), text("title"));
        host.tap("ll_one");
        // The picked picture is a small temp file whose first bytes are a PNG header; it is handed
        // back as the picker result, and the crop step is then answered with a 720 by 350 result.
        File picked = File.createTempFile("garden", ".png");
        Files.write(picked.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        host.result(true, picked);
        host.resultCropped(720, 350);
        assertTrue(toasted(R.string.update_success));
        // The stored image turning into a URL on the local cloud server shows the picture was
        // uploaded; the message argument prints the actual value on failure.
        assertTrue(stored().image, stored().image.startsWith("http://127.0.0.1:8765/"));
    }

    @Test
    public void deleteDevice() {
        openDevice("13800000104", "1");
        host.tap("ll_menu4");
        assertTrue(on(DialogExitApp.class));
        assertEquals(app.getString(R.string.devicedetele_title), text("title"));
        host.tap("sure");
        assertTrue(toasted(R.string.frienddetails_deletesuccess));
        assertTrue(on(MainActivity.class));
        assertTrue(cloud.store().devices().isEmpty());
        // After the delete, the main screen may need up to 12 s before its no-device placeholder
        // appears.
        assertTrue(host.waitFor(12, () -> host.view("rl_nodevice").isShown()));
    }

    @Test
    public void deleteFromSettingsAndItsFailure() {
        openDevice("13800000105", "1");
        host.tap("ll_menu6");
        host.tap("rl_del");
        assertTrue(on(DialogExitApp.class));
        // the device is gone from the cloud meanwhile (deleted on another phone)
        send("devicedelete", "userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=pw&deviceid=AA-BB-CC-00-00-01");
        host.tap("sure");
        assertTrue(toasted(R.string.del_failed));
        // The failed delete keeps the user on the settings screen.
        assertTrue(on(DeviceSettingActivity.class));
    }

    @Test
    public void deviceInfoAndTimeZone() {
        openDevice("13800000106", "1");
        host.tap("ll_menu6");
        host.tap("rl_device");
        assertTrue(on(DeviceInfoActivity.class));
        assertEquals("AA-BB-CC-00-00-01", text("tv_name"));
        assertEquals("YG-01", text("tv_type"));
        assertEquals("AA-BB-CC-00-00-01", text("tv_serial"));
        assertEquals("1.1", text("tv_version"));
        assertEquals(stored().timezone, text("tv_timezone"));
        host.tap("rl_timezone");
        assertTrue(on(DialogTimeZone.class));
        // The row index comes from the app's own timeZoneList, so the list view is expected to
        // keep that list's order.
        int tokyo = GlobalManager.ma.timeZoneList.indexOf("Tokyo");
        host.item("lv_timezone", tokyo, false);
        assertTrue(toasted(R.string.update_success));
        assertEquals("Tokyo", text("tv_timezone"));
        assertEquals("Tokyo", stored().timezone);
    }

    @Test
    public void firmwareCheckAndUpdate() {
        // The newest firmware is set before login, so opening the type "90" device raises the
        // update prompt within 5 s.
        cloud.store().setNewestFirmware("1.2");
        loginWithDevice("13800000107", "90");
        host.item("lv_devices", 0, false);
        assertTrue(host.waitFor(5, () -> on(DialogExitApp.class)));
        assertEquals(app.getString(R.string.version_update_device_title), text("title"));
        host.tap("sure");
        assertTrue(host.waitFor(15, () -> host.dialog() != null && host.dialog().findViewById(R.id.title) != null));
        TextView countdown = host.dialog().findViewById(R.id.title);
        // The countdown starts at 60s and reads 58s after two seconds, so it drops one per second.
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("60s"));
        host.waitSeconds(2);
        assertTrue(countdown.getText().toString(), countdown.getText().toString().startsWith("58s"));
        assertTrue(host.waitFor(25, () -> on(DialogExitApp.class)));
        assertEquals(app.getString(R.string.version_success), text("title"));
        // The success dialog hides its cancel button, leaving sure as the only way out.
        assertEquals(View.GONE, host.view("cancel").getVisibility());
        host.tap("sure");

        // the manual check on the info screen now finds nothing newer
        host.tap("ll_menu6");
        host.tap("rl_device");
        // The info screen first has to show the new version 1.2; only then does the manual check
        // report version_islast.
        assertTrue(host.waitFor(5, () -> "1.2".equals(text("tv_version"))));
        host.tap("ll_version");
        assertTrue(toasted(R.string.version_islast));
    }

    @Test
    public void firmwareUpdateThatNeverTakes() {
        updateThatFails("13800000108", () -> cloud.store().setNewestFirmware("1.3"));   // the device still lags behind at every check
    }

    @Test
    public void firmwareUpdateWhoseChecksFail() {
        // deleted on another phone, the device's every check is an error
        updateThatFails("13800000109", () -> send("devicedelete", "userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=pw&deviceid=AA-BB-CC-00-00-01"));
    }

    @Test
    public void firmwareUpdateWhoseChecksCannotReachTheCloud() {
        updateThatFails("13800000110", () -> cloud.stop());
    }

    /**
     * Declines the prompt shown on opening, then starts the update from the prompt the info screen
     * raises. `meanwhile` runs once the countdown dialog is up, and time is then pushed forward
     * until the accept-failed toast shows, ending back on the info screen.
     */
    private void updateThatFails(String mobile, Runnable meanwhile) {
        cloud.store().setNewestFirmware("1.2");
        loginWithDevice(mobile, "90");
        host.item("lv_devices", 0, false);
        assertTrue(host.waitFor(5, () -> on(DialogExitApp.class)));
        host.tap("cancel");
        host.tap("ll_menu6");
        host.tap("rl_device");
        assertTrue(host.waitFor(5, () -> on(DialogExitApp.class)));
        host.tap("sure");
        assertTrue(host.waitFor(5, () -> host.dialog() != null && host.dialog().findViewById(R.id.title) != null));
        meanwhile.run();
        // Stops at the first iteration that finds the toast. Otherwise it runs at most 9 times and
        // idles the main looper 20 s the first time and 5 s after that, so 20 + 8 × 5 = 60 s in
        // the worst case, the countdown's starting value. Each iteration also waits half a second.
        for (int i = 0; i < 9 && !app.getString(R.string.undecideddevice_acceptfailed).equals(host.toast()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(i == 0 ? 20 : 5));
            host.waitSeconds(0.5);
        }
        // Repeated after the loop because the loop can also end on its count without the toast.
        assertEquals(app.getString(R.string.undecideddevice_acceptfailed), host.toast());
        assertTrue(on(DeviceInfoActivity.class));
    }

    /** A request to the cloud as another phone would make it. */
    private void send(String endpoint, String form) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765/" + endpoint).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
            // getResponseCode is what sends the request and waits for the reply.
            assertEquals(200, c.getResponseCode());
            c.getInputStream().readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
