/*
 * Drives the app's add-device flows end to end under Robolectric against a simulated cloud, a
 * provisioning endpoint and registered BLE devices, and checks both what the screens show and what
 * ends up stored. The helpers build on one another: wifi sets the phone's connection,
 * openCategories logs in and reaches CategoryActivity, pickAndSearch goes from a model to the
 * password step, and scanBle clears the Bluetooth dialog and waits for scan results. Dialog checks
 * read the "type" extra of the top activity. Device checks read either the cloud store or the
 * app's in-memory device vector.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.TypeFormatUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudStore;
import standin.device.BleDevice;

/** Adding devices and moving one to another Wi-Fi, against the stand-in devices. */
public class AddDeviceTest extends AppTestBase {
    /**
     * Used both to resolve string resources for assertions and to reach the WifiManager whose
     * shadow wifi() configures.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every BleDevice made by ble() is kept here so leaveTheAir can unregister it.
     */
    private final List<BleDevice> ble = new ArrayList<>();

    @After
    public void leaveTheAir() {
        // Runs after every test, failed ones included, so no registered device is still present to
        // be scanned by the next test.
        for (BleDevice d : ble) {
            d.unregister();
        }
    }

    /** The phone is on this Wi-Fi. */
    private void wifi(String ssid, int mhz) {
        // The BSSID is fixed, which is why every credentials assertion ends in 11:22:33:44:55:66.
        // The frequency chooses the band label: 2437 gives add_device_wifi_24g and 5180 gives
        // add_device_wifi_5g, as wifiScreenNeedsAPasswordAndOffersTheCloudsZones shows.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("11:22:33:44:55:66");
        shadowOf(info).setFrequency(mhz);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private int dialogType() {
        // Yields -1 when the top screen is not DialogExitApp or has no "type" extra, so
        // assertEquals against a real type fails cleanly instead of throwing.
        return on(DialogExitApp.class) ? host.top().getIntent().getIntExtra("type", -1) : -1;
    }

    /** Logs in with the phone on Wi-Fi "Home" (2.4 GHz) and opens CategoryActivity, allowing location on its explanation (type 14). */
    private void openCategories(String mobile) {
        // The Wi-Fi is set before login so that the SSID the link screens read later is already
        // "Home".
        wifi("Home", 2437);
        loginAs(mobile, "pw", "Tom");
        host.tap("btn_adddevice");
        assertEquals(14, dialogType());
        host.tap("sure");
        // Grants the pending permission request, after which CategoryActivity must be on top.
        // host.screen() is passed as the failure message so a dump of the screen appears if it is
        // not.
        host.permissions(true);
        assertTrue(host.screen(), on(CategoryActivity.class));
    }

    /** Picks model n of the first category, confirms pairing mode (type 10) and enters the password. */
    private void pickAndSearch(int n, String pwd) {
        // n is a position in gv_category, not a device type: position 0 is type "1", and positions
        // 8 and 9 are 91 and 92 per the tests' own comments.
        host.item("gv_category", n, false);
        host.tap("btn_next");
        assertEquals(10, dialogType());
        host.tap("sure");
        host.type("et_pwd", pwd);
        host.tap("btn_next");
    }

    /** On LinkByBleActivity: allows location and Bluetooth (type 1444) and waits for the scanned devices. */
    private void scanBle(int count) {
        assertEquals(1444, dialogType());
        host.tap("sure");
        host.permissions(true);
        assertTrue(on(LinkByBleActivity.class));
        // The count must match exactly. In bleOnlyDeviceIsAddedAndOwnedOnesAreRefused three
        // devices are registered but only the two of type 91 are expected, so a listed type-123
        // device would fail the wait.
        assertTrue(host.screen(), host.waitFor(5, () -> ((GridView) host.view("gv_device")).getCount() == count));
    }

    private BleDevice ble(String type, String address) {
        // Each device is bound to the test's cloud store and registered before any scan starts,
        // then recorded for teardown.
        BleDevice d = new BleDevice(type, address, cloud.store()).register();
        ble.add(d);
        return d;
    }

    private CloudStore.Device stored(String deviceid) {
        // A linear search by deviceid that returns null when absent, which
        // bleAndWifiDeviceThatCannotJoinTimesOut asserts. BLE addresses are looked up in
        // hyphenated form, e.g. AA:BB:CC:DD:EE:02 as AA-BB-CC-DD-EE-02.
        for (CloudStore.Device d : cloud.store().devices()) {
            if (d.deviceid.equals(deviceid)) {
                return d;
            }
        }
        return null;
    }

    /** The app's device, once its state has come over MQTT (frame 4 gives volume 10). */
    private boolean answers(String mac) {
        // Needs both the id and volume "10", so a device that is listed but has not yet received
        // state does not count. Writing "10".equals(...) tolerates a null volume.
        for (DbManager.Device d : GlobalManager.ma.mDeviceVector) {
            if (d.mParams[DbManager.Device.mDeviceId].equals(mac) && "10".equals(d.mParams[DbManager.Device.mDeviceVolume])) {
                return true;
            }
        }
        return false;
    }


    @Test
    public void categoriesListTheModelsAndRouteByHowTheyLink() {
        openCategories("13800000060");
        GridView grid = (GridView) host.view("gv_category");
        // The first category grid offers 14 models. Cell 0's name must match TypeFormatUtil's name
        // for type "1".
        assertEquals(14, grid.getCount());
        assertEquals(TypeFormatUtil.getNameByType("1"),
                ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_name)).getText().toString());
        host.item("gv_category", 9, false);   // 92, BLE + Wi-Fi: asks how (type 13)
        assertEquals(13, dialogType());
        host.tap("sure");
        assertTrue(on(LinkStartActivity.class));
        // Confirming the type-13 question links over Wi-Fi (onlyBle false). Cancelling it sets
        // onlyBle true and goes straight to the BLE permission dialog.
        assertFalse(GlobalManager.ma.onlyBle);
        host.back();
        host.item("gv_category", 9, false);
        host.tap("cancel");
        assertTrue(GlobalManager.ma.onlyBle);
        assertEquals(1444, dialogType());
        host.tap("cancel");                      // Bluetooth refused: the BLE screen closes
        assertTrue(on(CategoryActivity.class));
        host.item("gv_category", 8, false);   // 91, BLE only
        assertEquals(1444, dialogType());
    }

    @Test
    public void pairingModeNeedsLocationAndTheBlinkingLight() {
        // Login is done by hand so the location explanation can be dismissed. The app still opens
        // CategoryActivity and asks again (type 144) each time a model is picked.
        wifi("Home", 2437);
        loginAs("13800000062", "pw", "Tom");
        host.tap("btn_adddevice");
        host.tap("cancel");                      // location explanation dismissed
        assertTrue(on(CategoryActivity.class));
        host.item("gv_category", 0, false);
        assertEquals(144, dialogType());
        // Cancelling again also cancels the model pick, and the third attempt below finally grants
        // location.
        host.tap("cancel");                      // still no location: LinkBeforeActivity closes
        assertTrue(on(CategoryActivity.class));
        host.item("gv_category", 0, false);
        host.tap("sure");
        host.permissions(true);
        assertTrue(on(LinkBeforeActivity.class));
        host.tap("btn_next");
        assertEquals(10, dialogType());
        host.tap("cancel");
        assertTrue(on(LinkBeforeActivity.class));
        host.tap("btn_next");
        host.tap("sure");
        assertTrue(on(LinkStartActivity.class));
        // This title separates adding from relinking, where the same screen shows
        // devicesetting_setwifi.
        assertEquals(app.getString(R.string.adddevice), text("tvTitle"));
    }

    @Test
    public void wifiScreenNeedsAPasswordAndOffersTheCloudsZones() {
        openCategories("13800000063");
        host.item("gv_category", 0, false);
        host.tap("btn_next");
        host.tap("sure");
        assertEquals("Home", text("tv_wifi"));
        assertEquals(app.getString(R.string.add_device_wifi_24g), text("tv_now"));
        // With an empty password the next step is refused with a wifi_pwd toast and
        // LinkStartActivity stays on top.
        host.tap("btn_next");
        assertEquals(app.getString(R.string.wifi_pwd), host.toast());
        assertTrue(on(LinkStartActivity.class));
        host.tap("rl_timezone");
        assertTrue(on(DialogTimeZone.class));
        // The screen dump lists the time-zone rows, and row 5 must be Tokyo. Picking it updates
        // both the label and GlobalManager.ma.nowTimeZone.
        assertTrue(host.screen().contains("[5] \"Tokyo(GMT+09:00)\""));
        host.item("lv_timezone", 5, false);
        assertEquals("Tokyo", text("tv_timezone"));
        assertEquals("Tokyo", GlobalManager.ma.nowTimeZone);

        // The network is switched to 5180 MHz and the link screen is re-entered, so it reads the
        // connection again and shows the 5 GHz label.
        wifi("Office", 5180);
        host.back();
        host.tap("btn_next");
        host.tap("sure");
        assertEquals(app.getString(R.string.add_device_wifi_5g), text("tv_now"));
    }

    /** The phone's hotspot is on (state 13), its settings cannot be read. */
    @Implements(WifiManager.class)
    public static class HotspotOn extends ShadowWifiManager {
        @Implementation
        protected int getWifiApState() {
            return 13;
        }
    }

    @Test
    @Config(shadows = HotspotOn.class)
    public void onTheHotspotTheEarlierWifiIsNotKept() {
        openCategories("13800000071");
        host.item("gv_category", 0, false);
        host.tap("btn_next");
        host.tap("sure");
        // The first pass records "Home". After Wi-Fi is disabled with the hotspot on, re-entering
        // clears both wifiStr and the label instead of keeping "Home".
        assertEquals("Home", GlobalManager.ma.wifiStr);
        host.back();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        host.tap("btn_next");
        host.tap("sure");
        assertEquals("", GlobalManager.ma.wifiStr);
        assertEquals("", text("tv_wifi"));
    }

    @Test
    public void oneShotAddsTheDeviceThatAnnouncesItself() {
        openCategories("13800000061");
        // The provisioning endpoint is told that a type-"1" device with this id will answer,
        // before the search starts.
        devices().provision().device("1", "A0-76-4E-00-00-11");
        pickAndSearch(0, "secret");
        assertTrue(host.screen(), host.waitFor(10, () -> on(MainActivity.class)));
        assertEquals(app.getString(R.string.linkwifi_addsuccess), host.toast());
        // Credentials arrive as SSID, password and BSSID joined by newlines.
        assertEquals("Home\nsecret\n11:22:33:44:55:66", devices().provision().lastCredentials());
        CloudStore.Device d = stored("A0-76-4E-00-00-11");
        assertEquals("1", d.type);
        // The nickname assigned by the app ends with the last two groups of the device id.
        assertEquals("yg1-0011", d.nick);
        // Waits for the device's MQTT state before checking that the main list shows the nickname.
        assertTrue(host.waitFor(15, () -> answers("A0-76-4E-00-00-11")));
        assertTrue(host.screen().contains("\"yg1-0011\""));
    }

    @Test
    public void oneShotOn5GHzIsNotSupportedAndTheSearchTimesOut() {
        // The network is switched to 5 GHz after the categories open. The search screen still
        // opens, toasts not_supported_net within a second, and after up to 92 shows failure dialog
        // type 11. Its "sure" returns to LinkBeforeActivity.
        openCategories("13800000064");
        wifi("Office", 5180);
        pickAndSearch(1, "secret");
        assertTrue(on(LinkSearchActivity.class));
        host.waitSeconds(1);
        assertEquals(app.getString(R.string.not_supported_net), host.toast());
        assertTrue(host.waitFor(92, () -> dialogType() == 11));
        assertEquals(app.getString(R.string.add_device_failed), text("title"));
        host.tap("sure");
        assertTrue(on(LinkBeforeActivity.class));
    }

    @Test
    public void espTouchAddsTheNextDeviceWhenOneIsBoundElsewhere() {
        // The first announcing device is already bound to another user, so adding it toasts
        // add_failed while the search stays open. The next device, …32, is then added normally.
        String other = cloud.addUser("13800000066", "pw", "Ann");
        cloud.addDevice(other, "A0-76-4E-00-00-31", "86", "wifi");
        openCategories("13800000065");
        devices().provision().device("86", "A0-76-4E-00-00-31");
        pickAndSearch(3, "secret");
        assertTrue(host.waitFor(5, () -> app.getString(R.string.add_failed).equals(host.toast())));
        assertTrue(on(LinkSearchActivity.class));
        devices().provision().device("86", "A0-76-4E-00-00-32");
        assertTrue(host.waitFor(10, () -> on(MainActivity.class)));
        assertEquals("86", stored("A0-76-4E-00-00-32").type);
        assertEquals("Home\nsecret\n11:22:33:44:55:66", devices().provision().lastCredentials());
        assertTrue(host.waitFor(15, () -> answers("A0-76-4E-00-00-32")));
    }

    @Test
    public void bleOnlyDeviceIsAddedAndOwnedOnesAreRefused() {
        // Registers an owned type-91 device, a free type-91 device and a type-123 device. Only the
        // two type-91 devices are expected in the scan.
        ble("91", "AA:BB:CC:DD:EE:01").owned(true);
        BleDevice free = ble("91", "AA:BB:CC:DD:EE:02");
        ble("123", "AA:BB:CC:DD:EE:03");
        openCategories("13800000067");
        host.item("gv_category", 8, false);
        scanBle(2);
        host.item("gv_device", 0, false);
        // Tapping the owned device toasts has_owner_text and adds nothing.
        assertTrue(host.waitFor(5, () -> app.getString(R.string.has_owner_text).equals(host.toast())));
        host.item("gv_device", 1, false);
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals(app.getString(R.string.linkwifi_addsuccess), host.toast());
        CloudStore.Device d = stored("AA-BB-CC-DD-EE-02");
        assertEquals("ble", d.deviceclass);
        assertEquals("91", d.type);
        assertEquals("yg-smart5b", d.nick);
        // After the cloud stores the device as class "ble", the device itself must report being
        // owned within 2.
        assertTrue(host.waitFor(2, free::owned));
    }

    @Test
    public void bleAndWifiDeviceGetsTheWifiAndIsAddedTwice() {
        // A type-92 device receives the SSID and password over BLE and ends up stored twice. The
        // BLE entry uses its scanned address; the Wi-Fi entry uses AA-BB-CC-DD-EE-10, which then
        // also answers over MQTT.
        BleDevice dev = ble("92", "AA:BB:CC:DD:EE:12");
        openCategories("13800000068");
        // Called only for its effect before linking; its return value is unused.
        devices();
        host.item("gv_category", 9, false);
        host.tap("sure");                        // over Wi-Fi (type 13)
        host.type("et_pwd", "secret");
        host.tap("btn_next");
        scanBle(1);
        host.item("gv_device", 0, false);
        assertTrue(host.screen(), host.waitFor(8, () -> on(MainActivity.class)));
        assertEquals("Home", dev.ssid());
        assertEquals("secret", dev.password());
        assertEquals("ble", stored("AA-BB-CC-DD-EE-12").deviceclass);
        assertEquals("wifi", stored("AA-BB-CC-DD-EE-10").deviceclass);
        assertTrue(dev.owned());
        assertTrue(host.waitFor(15, () -> answers("AA-BB-CC-DD-EE-10")));
    }

    @Test
    public void bleAndWifiDeviceThatCannotJoinTimesOut() {
        // Neither device joins the Wi-Fi it is given, so each attempt must end in
        // add_device_failed within 62 while LinkByBleActivity stays on top.
        ble("140", "AA:BB:CC:DD:EE:22").joinsWifi(false);
        ble("140", "AA:BB:CC:DD:EE:26").joinsWifi(false);
        openCategories("13800000069");
        host.item("gv_category", 13, false);
        host.tap("sure");
        host.type("et_pwd", "secret");
        host.tap("btn_next");
        scanBle(2);
        host.item("gv_device", 0, false);
        assertTrue(host.waitFor(62, () -> app.getString(R.string.add_device_failed).equals(host.toast())));
        assertTrue(on(LinkByBleActivity.class));
        // Clears the first failure toast so the second wait cannot match the old one.
        ShadowToast.reset();
        host.item("gv_device", 1, false);        // a second try times out as well
        assertTrue(host.waitFor(62, () -> app.getString(R.string.add_device_failed).equals(host.toast())));
        // Neither failed device may reach the cloud store.
        assertEquals(null, stored("AA-BB-CC-DD-EE-22"));
        assertEquals(null, stored("AA-BB-CC-DD-EE-26"));
    }

    @Test
    public void onAndroid11TheBleScreenNeedsOnlyLocation() {
        ble("91", "AA:BB:CC:DD:EE:51");
        openCategories("13800000072");
        // SDK_INT is a static field shared by later tests in the same JVM. It is set to 30 only
        // around the category tap, which must open LinkByBleActivity with no 1444 dialog, and the
        // finally block restores 35 even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            host.item("gv_category", 8, false);
            assertTrue(host.screen(), on(LinkByBleActivity.class));
            assertTrue(host.waitFor(5, () -> ((GridView) host.view("gv_device")).getCount() == 1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void relinkingReturnsToTheDevicesSettings() {
        // The user and an already-bound device exist before the app starts, and the device
        // announces itself so it answers over MQTT after login.
        String me = cloud.addUser("13800000070", "pw", "Tom");
        cloud.addDevice(me, "A0-76-4E-00-00-41", "1", "wifi");
        devices().provision().device("1", "A0-76-4E-00-00-41");
        wifi("Home", 2437);
        startAndLogIn("13800000070", "pw");
        assertTrue(host.waitFor(15, () -> answers("A0-76-4E-00-00-41")));
        host.item("lv_devices", 0, false);
        host.tap("ll_menu6");
        assertTrue(on(DeviceSettingActivity.class));
        host.tap("rl_wifi");
        // Location was never granted in this test, so opening rl_wifi asks for it first.
        assertEquals(144, dialogType());         // location, asked for here the first time
        host.tap("sure");
        host.permissions(true);
        assertEquals(app.getString(R.string.devicesetting_setwifi), text("tvTitle"));
        host.type("et_pwd", "newsecret");
        host.tap("btn_next");
        // Relinking returns to DeviceSettingActivity with link_success instead of adding a device
        // and opening the main screen.
        assertTrue(host.screen(), host.waitFor(5, () -> on(DeviceSettingActivity.class)));
        assertEquals(app.getString(R.string.link_success), host.toast());
        // The extra wait ensures no later navigation replaces the settings screen.
        host.waitSeconds(3);                     // no deviceadd, no main screen on top
        assertTrue(on(DeviceSettingActivity.class));
        // The settings screen still carries the same device, and the provisioning endpoint
        // received the new password.
        DbManager.Device d = (DbManager.Device) host.top().getIntent().getSerializableExtra("device");
        assertEquals("A0-76-4E-00-00-41", d.mParams[DbManager.Device.mDeviceId]);
        assertEquals("Home\nnewsecret\n11:22:33:44:55:66", devices().provision().lastCredentials());
    }
}
