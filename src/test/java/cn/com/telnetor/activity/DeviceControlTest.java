/*
 * Checks device control and sensor display against simulated devices reached through the cloud and
 * an MQTT broker. addAndOpen binds one device to a new user, logs in, waits until the app lists
 * and links it, and opens its detail screen; most tests start there. Each test then taps controls
 * and polls the device's outputs, readings or LED state, or the matching views, until they agree.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.StandInDevice;

public class DeviceControlTest extends AppTestBase {
    private StandInDevice addAndOpen(String id, String type) {
        // Every test that uses this helper reuses one mobile number, relying on a fresh cloud per
        // test.
        String userid = cloud.addUser("13800000021", "pw", "Tom");
        cloud.addDevice(userid, id, type, "wifi");
        StandInDevice device = devices().device(id);
        startAndLogIn("13800000021", "pw");
        // Waits for exactly one listed device and for linkMap to mark it 1.
        // Integer.valueOf(1).equals handles the id not yet being in the map.
        assertTrue(host.waitFor(15, () -> GlobalManager.ma.mDeviceVector.size() == 1
                && Integer.valueOf(1).equals(GlobalManager.ma.linkMap.get(id))));
        host.waitSeconds(1);
        host.item("lv_devices", 0, false);
        assertTrue(on(DeviceDetailsActivity.class));
        return device;
    }


    @Test
    public void switchingAChannelReachesTheDeviceAndItsStateComesBack() {
        StandInDevice device = addAndOpen("AA-BB-CC-0D-00-01", "2");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.online), text("tvRight"));
        assertEquals(View.VISIBLE, host.view("iv_water_off2").getVisibility());
        // Pauses before tapping, then polls until channel 2 is on and its "off" icon is gone,
        // while channel 1 stays off. A second tap reverses both.
        host.waitSeconds(3);
        host.tap("rl_k2");
        assertTrue(host.waitFor(15, () -> device.output(2)));
        assertTrue(host.waitFor(15, () -> host.view("iv_water_off2").getVisibility() == View.GONE));
        assertFalse(device.output(1));
        host.waitSeconds(1);
        host.tap("rl_k2");
        assertTrue(host.waitFor(15, () -> !device.output(2)));
        assertTrue(host.waitFor(15, () -> host.view("iv_water_off2").getVisibility() == View.VISIBLE));
    }

    @Test
    public void anOfflineDeviceIsNotControlled() throws Exception {
        addAndOpen("AA-BB-CC-0D-00-02", "2");
        // Takes the device offline and waits for the label. A separate MQTT client, connected to
        // the broker named by the telnetor.broker property, then records any control publish; none
        // may arrive within two seconds of the tap.
        devices().setOnline("AA-BB-CC-0D-00-02", false);
        assertTrue(host.waitFor(10, () -> RuntimeEnvironment.getApplication().getString(R.string.offline).equals(text("tvRight"))));
        List<String> sent = new ArrayList<>();
        MqttClient spy = new MqttClient(System.getProperty("telnetor.broker"), "spy", new MemoryPersistence());
        spy.connect();
        spy.subscribe("device:control:AA-BB-CC-00-00-02", (topic, message) -> sent.add(topic));
        host.tap("rl_k1");
        host.waitSeconds(2);
        spy.disconnect();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void aBleDeviceNeverSeenOpensOffline() {
        // A BLE-class device that never announces itself is listed but never linked, so the wait
        // checks only the vector size. It opens offline, yet its history menu still works.
        String userid = cloud.addUser("13800000022", "pw", "Tom");
        cloud.addDevice(userid, "AA-BB-CC-0D-00-08", "91", "ble");
        startAndLogIn("13800000022", "pw");
        assertTrue(host.waitFor(15, () -> GlobalManager.ma.mDeviceVector.size() == 1));
        host.item("lv_devices", 0, false);
        assertTrue(on(DeviceDetailsActivity.class));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offline), text("tvRight"));
        host.tap("ll_menu9");
        assertTrue(on(WaterHistoryActivity.class));
    }

    @Test
    public void plantDeviceShowsItsReadingsAndWaters() {
        StandInDevice device = addAndOpen("AA-BB-CC-0D-00-06", "1");
        // frame 1: p8 air temperature, p9 humidity
        assertTrue(host.waitFor(15, () -> text("tv_devicetemp_value").matches("[0-9.]+")));
        // Readings shown are parsed and compared with a tolerance of 1.
        assertEquals(device.reading(11), Double.parseDouble(text("tv_devicetemp_value")), 1);
        assertEquals(device.reading(10), Double.parseDouble(text("tv_devicehumidity_value")), 1);
        host.tap("btn_watering");
        assertTrue(host.waitFor(15, () -> device.output(1)));
    }

    @Test
    public void soilSensorShowsItsReadingsInTheirFields() {
        StandInDevice device = addAndOpen("AA-BB-CC-0D-00-07", "65");
        // frame 8: sub 2 soil temperature (p39), sub 1 soil moisture (p12), sub 5 N (p36)
        assertTrue(host.waitFor(15, () -> text("tv_temp_value").matches("[0-9.]+ ℃")));
        assertEquals(device.reading(2), Double.parseDouble(text("tv_temp_value").replace(" ℃", "")), 1);
        assertEquals(device.reading(1), Double.parseDouble(text("tv_waterline_value").replace(" %", "")), 1);
        assertEquals(device.reading(5), Double.parseDouble(text("tv_n_value").replace(" mg/L", "")), 1);
    }

    @Test
    public void airSensorShowsItsReadingsInTheirFields() {
        StandInDevice device = addAndOpen("AA-BB-CC-0D-00-03", "66");
        // frame 8: sub 12 is light (p11), sub 13 is UV (p14); the stand-in's light is far above its UV
        assertTrue(host.waitFor(15, () -> text("tv_light_value").matches("[0-9.]+ lx")));
        double light = Double.parseDouble(text("tv_light_value").replace(" lx", ""));
        double uv = Double.parseDouble(text("tv_ultraviolet_value"));
        assertEquals(device.reading(12), light, 1);
        assertEquals(device.reading(13), uv, 1);
    }

    @Test
    public void lightColourModeAndSwitchReachTheLight() {
        StandInDevice light = addAndOpen("AA-BB-CC-0D-00-04", "80");
        host.tap("ll_menu7");
        assertTrue(on(DeviceLightActivity.class));
        host.item("hlv_usually", 1, false);
        // Preset 1 must set led()[0] to 0 with led()[1] above led()[2], and the tv_colorr label
        // shows led()[1].
        assertTrue(host.waitFor(15, () -> light.led()[0] == 0 && light.led()[1] > light.led()[2]));
        assertEquals(text("tv_colorr"), "R: " + light.led()[1]);
        host.item("gv_color", 3, false);
        assertTrue(host.waitFor(15, () -> light.led()[0] == 5));
        // Each tap on iv_state toggles the first LED value between 244 and 243.
        host.tap("iv_state");
        assertTrue(host.waitFor(15, () -> light.led()[0] == 244));
        host.tap("iv_state");
        assertTrue(host.waitFor(15, () -> light.led()[0] == 243));
    }

    @Test
    public void favouriteColoursAreSavedOnceAndDeleted() {
        addAndOpen("AA-BB-CC-0D-00-05", "80");
        host.tap("ll_menu7");
        host.item("hlv_usually", 1, false);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The first save toasts collection_success; saving the same colour again toasts
        // has_collection, so duplicates are refused.
        host.tap("tvRight");
        assertEquals(app.getString(R.string.collection_success), host.toast());
        host.tap("tvRight");
        assertEquals(app.getString(R.string.has_collection), host.toast());
        host.back();
        assertFalse(cn.com.telnetor.util.SP_Util.getCollectionColor(app).isEmpty());
        host.tap("ll_menu7");
        // Reopening the light screen lists exactly one saved colour. Selecting entry 0 with true
        // and then false empties the list.
        assertEquals(1, ((android.widget.AdapterView<?>) host.view("hlv_collection")).getAdapter().getCount());
        host.item("hlv_collection", 0, true);
        host.item("hlv_collection", 0, false);
        assertEquals(0, ((android.widget.AdapterView<?>) host.view("hlv_collection")).getAdapter().getCount());
    }
}
