/*
 * Opens screens by explicit intent and checks what they send and show. The checks use an MQTT
 * broker named by the telnetor.broker system property, a UDP socket and the cloud. listen()
 * connects a test MQTT client that queues payloads from one topic, and closeMqtt disconnects it
 * after each test. Byte frames are compared whole against the expected arrays, and waits poll for
 * a bounded time.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DevicesControlUtil;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Screens from other versions that nothing starts, each opened by an explicit intent. */
public class OlderScreensTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by listen() and closed after each test by closeMqtt.
     */
    private MqttClient mqtt;

    @After
    public void closeMqtt() throws Exception {
        if (mqtt != null) {
            mqtt.disconnect();
            mqtt.close();
        }
    }

    /** A client of the broker that the runs point the app at, keeping what arrives on the topic. */
    private LinkedBlockingQueue<byte[]> listen(String topic) throws Exception {
        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        // The nanoTime suffix keeps the client id unique, since a broker drops an earlier
        // connection that uses the same id.
        mqtt = new MqttClient(System.getProperty("telnetor.broker"), "test-" + System.nanoTime(), new MemoryPersistence());
        mqtt.connect();
        // QoS 1. The callback runs on the client's thread, so payloads go into a blocking queue
        // that tests poll with timeouts.
        mqtt.subscribe(topic, 1, (t, m) -> got.add(m.getPayload()));
        return got;
    }

    private Intent intent(Class<?> screen) {
        return new Intent(app, screen);
    }

    @Test
    public void controlPanelPublishesOnOffAndShowsTheStatus() throws Exception {
        LinkedBlockingQueue<byte[]> control = listen("device:control:AA-BB-CC-00-00-01");
        host.start(ControlActivity.class, intent(ControlActivity.class).putExtra("mac", "AA-BB-CC-00-00-01"));
        assertEquals("AA-BB-CC-00-00-01", text("tvTitle"));
        // The connection toast is awaited before tapping, so the publishes below happen on a
        // connected client.
        assertTrue(host.waitFor(5, () -> "连接成功".equals(host.toast())));

        host.tap("tvOpen");
        // poll returns null after 3 s with no message, which fails the array comparison.
        assertArrayEquals(new byte[] {1, 1, 1, 1}, control.poll(3, TimeUnit.SECONDS));
        host.tap("tvClose");
        assertArrayEquals(new byte[] {0, 0, 0, 0}, control.poll(3, TimeUnit.SECONDS));

        mqtt.publish("device:status:AA-BB-CC-00-00-01", new byte[] {2, 1}, 1, false);
        // The status payload is shown in Arrays.toString form, so {2, 1} reads "[2, 1]".
        assertTrue(host.waitFor(3, () -> "[2, 1]".equals(text("tvStatus"))));
        host.tap("btnBack");
        // Back finishes the only activity started, leaving none on top.
        assertNull(host.top());
    }

    @Test
    public void twoControlPanelsStayConnectedSideBySide() throws Exception {
        host.start(ControlActivity.class, intent(ControlActivity.class).putExtra("mac", "AA-BB-CC-00-00-01"));
        // The first panel's view is kept because the second panel covers it; status for the first
        // MAC must still reach it.
        TextView firstStatus = (TextView) host.view("tvStatus");
        assertTrue(host.waitFor(5, () -> "连接成功".equals(host.toast())));
        host.start(ControlActivity.class, intent(ControlActivity.class).putExtra("mac", "AA-BB-CC-00-00-02"));
        host.waitSeconds(2);
        // Subscribing here also connects the mqtt client used to publish on the next line.
        listen("device:status:AA-BB-CC-00-00-02");
        mqtt.publish("device:status:AA-BB-CC-00-00-01", new byte[] {3}, 1, false);
        assertTrue(host.waitFor(3, () -> "[3]".equals(firstStatus.getText().toString())));
    }

    @Test
    public void deviceSetLinkSendsTheWifiAndClosesWhenThatDeviceAnnouncesItself() throws Exception {
        loginAs("13800000011", "pw", "Tom");
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // One scanned network plus matching connection info, so the screen pre-fills the SSID
        // "Home".
        shadowOf(wm).setScanResults(Collections.singletonList(home));
        shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid("Home".getBytes(StandardCharsets.UTF_8))
                .setBssid("02:00:00:00:00:01").build());
        // The port comes from a system property, defaulting to 18266. The socket is bound before
        // the screen starts, so no round is missed. The 5 s timeout makes receive throw instead of
        // hanging.
        try (DatagramSocket provision = new DatagramSocket(Integer.getInteger("standin.provision.port", 18266))) {
            provision.setSoTimeout(5000);
            host.start(DeviceSetLinkActivity.class, intent(DeviceSetLinkActivity.class).putExtra("devicemac", "AA-BB-CC-00-00-02"));
            assertEquals("Home", text("tv_ssid"));
            host.type("wifi_password", "secret");
            host.tap("startlink");
            assertEquals(app.getString(R.string.wifi_end), text("startlink"));

            String sent;
            do { // skipping rounds that another test's screen may still send
                DatagramPacket p = new DatagramPacket(new byte[256], 256);
                provision.receive(p);
                sent = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
            } while (!sent.startsWith("Home"));
            // The payload is the SSID, the password and the BSSID, separated by newlines.
            assertEquals("Home\nsecret\n02:00:00:00:00:01", sent);
        }
        // another device announcing itself leaves the screen open; this one closes it
        announce(0x01);
        // Gives the screen time to handle the 0x01 announcement, which must leave it open.
        host.waitSeconds(1);
        assertTrue(on(DeviceSetLinkActivity.class));
        announce(0x02);
        assertTrue(host.waitFor(3, () -> on(MainActivity.class)));
        assertEquals(app.getString(R.string.link_success), host.toast());
    }

    /** The frame a device sends on LAN UDP 65534 once it is on the Wi-Fi: MAC AA-BB-CC-00-00-last. */
    private void announce(int last) throws Exception {
        byte[] name = "Plug".getBytes(StandardCharsets.UTF_8);
        int count = 14 + name.length;
        byte[] f = new byte[count + 4];
        f[0] = 0x0b;
        f[2] = (byte) count;
        byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, 0, 0, (byte) last};
        System.arraycopy(mac, 0, f, 3, 6);
        f[9] = (byte) 0x81;
        f[10] = 127;
        f[13] = 1;
        f[14] = 2;
        System.arraycopy(name, 0, f, 15, name.length);
        f[count + 3] = 0x0e;
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(f, f.length, InetAddress.getLoopbackAddress(), 65534));
        }
    }

    @Test
    public void linkNextGuidesThroughTheResetStepsToTheSearch() {
        loginAs("13800000012", "pw", "Tom");
        // A null intent starts the screen with no extras.
        host.start(LinkNextActivity.class, null);
        TextView text = (TextView) host.view("tv_text");
        assertEquals(app.getString(R.string.resetdevicetext1), text.getText().toString());
        // The previous button is disabled on the first step; three next taps lead on to the search
        // screen.
        assertFalse(host.view("btn_prev").isEnabled());
        host.tap("btn_next");
        assertEquals(app.getString(R.string.resetdevicetext2), text.getText().toString());
        host.tap("btn_prev");
        assertEquals(app.getString(R.string.resetdevicetext1), text.getText().toString());
        host.tap("btn_next");
        host.tap("btn_next");
        assertEquals(app.getString(R.string.resetdevicetext3), text.getText().toString());
        host.tap("btn_next");
        assertTrue(on(LinkSearchActivity.class));
        // Tapping back here also keeps its provisioning from running into later tests.
        host.tap("btnBack"); // stops its provisioning
    }

    @Test
    public void settingLogsOutToTheLoginScreen() {
        loginAs("13800000013", "pw", "Tom");
        host.start(SettingActivity.class, null);
        host.tap("btn_exit");
        assertTrue(on(LoginActivity.class));
        // This logout path also drops the device control utility, besides clearing the user id and
        // master record.
        assertNull(GlobalManager.ma.mControlUtil);
        assertEquals("", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]);
        assertNull(GlobalManager.ma.gDbManager.GetMasterData());
    }

    @Test
    public void detailsUpdatesTheGenderThroughItsPicker() {
        loginAs("13800000014", "pw", "Tom");
        host.start(DetailsActivity.class, null);
        assertEquals("Tom", text("tv_nick_value"));
        host.tap("ll_sex");
        assertTrue(on(DialogUpdateGender.class));
        host.tap("ll_female");
        assertTrue(on(DetailsActivity.class));
        assertTrue(host.waitFor(5, () -> app.getString(R.string.update_success).equals(host.toast())));
        assertEquals(app.getString(R.string.updategender_female), text("tv_sex_value"));
        // The gender is stored as "F".
        assertEquals("F", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mGender]);
    }

    @Test
    public void addTimingAndColorSendsTheLightTimerOverMqtt() throws Exception {
        cloud.addDevice(loginAs("13800000015", "pw", "Tom"), "AA-BB-CC-00-00-05", "86", "wifi");
        String[] me = GlobalManager.ma.mInfitem.mParams;
        // Calls getDevice directly with the logged-in user's params instead of waiting for the
        // periodic refresh.
        GlobalManager.ma.getDevice(me[0], me[1], null, me[27], null); // as the 10 s poll does
        // Waits until the device is listed and the app's own MQTT client is connected, so the
        // timer publish is not lost.
        assertTrue(host.waitFor(10, () -> GlobalManager.ma.mDeviceVector.size() == 1 && appConnected()));
        LinkedBlockingQueue<byte[]> control = listen("device:control:AA-BB-CC-00-00-05");
        DbManager.Device device = GlobalManager.ma.mDeviceVector.get(0);
        host.start(AddTimingAndColorActivity.class, intent(AddTimingAndColorActivity.class).putExtra("device", device)
                .putExtra("id", 3).putExtra("repeat", 1).putExtra("ledm", 0xf4).putExtra("ledr", 255)
                .putExtra("ledg", 255).putExtra("ledb", 255));

        host.tap("btn_save");
        // Saving without an action toasts addtiming_noaction and keeps the screen open.
        assertEquals(app.getString(R.string.addtiming_noaction), host.toast());
        assertTrue(on(AddTimingAndColorActivity.class));

        host.tap("rl_action");
        assertTrue(on(DialogTimingType.class));
        host.tap("ll_one");
        host.tap("sure");
        assertEquals(app.getString(R.string.timingtype_opencloselight), text("tv_actionvalue"));
        TimePicker picker = (TimePicker) host.view("timepicker");
        picker.setHour(7);
        picker.setMinute(30);
        host.tap("btn_save");
        assertFalse(on(AddTimingAndColorActivity.class));

        byte[] frame;
        // Skips frames whose first byte is not 37. A null after 3 s of silence ends the loop and
        // fails the comparison.
        do {
            frame = control.poll(3, TimeUnit.SECONDS);
        } while (frame != null && frame[0] != 37);
        // The 17-byte frame carries the intent's id 3 and repeat 1, the picker's 7 and 30, ledm
        // 0xf4, and r, g, b 255.
        assertArrayEquals(new byte[] {37, 1, 3, 1, 7, 30, (byte) 0xff, (byte) 0xf4, (byte) 255, (byte) 255, (byte) 255,
                0, 0, 0, 0, 0, 1}, frame);
    }

    private boolean appConnected() {
        try {
            // client is private in DevicesControlUtil, so it is read by reflection. The method
            // returns false while mControlUtil is null, and any reflection failure is rethrown
            // unchecked so the test errors.
            Field f = DevicesControlUtil.class.getDeclaredField("client");
            f.setAccessible(true);
            return GlobalManager.ma.mControlUtil != null && ((MqttClient) f.get(GlobalManager.ma.mControlUtil)).isConnected();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
