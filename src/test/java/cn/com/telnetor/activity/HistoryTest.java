/*
 * Checks the history screens: sensor charts built from the cloud's sensor records, and the
 * watering history list. The watering list is read from the cloud's records for a Wi-Fi device,
 * and is asked over BLE for a device that is online. Each test adds a user and one device, logs
 * in, opens the device and goes to history through ll_menu9. The chart is read through its content
 * description, and the list through host.screen(). The BLE test registers a device that records
 * every write, and it is unregistered after each test.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.AppTestBase;

import cn.wandersnail.ble.StandInAir;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Sensor history charts and watering history, from the stand-in cloud's records or over BLE. */
public class HistoryTest extends AppTestBase {
    /**
     * Written in colon form for BLE, while the cloud knows the same device by its dash-separated
     * id.
     */
    private static final String BLE_ADDRESS = "AA:BB:CC:DD:EE:01";

    @After
    public void leaveTheAir() {
        // Without this, the registered BLE device would stay visible to later tests.
        StandInAir.unregister(BLE_ADDRESS);
    }

    /** Logs in and opens the details of the only device, once its row shows the text. */
    private void openDevice(String mobile, String rowText) {
        startAndLogIn(mobile, "pw");
        // The row text passed in is what shows that the device list has loaded; "[0]" just means a
        // first row exists.
        assertTrue(host.screen(), host.waitFor(5, () -> host.screen().contains(rowText)));
        host.item("lv_devices", 0, false);
    }

    private void openHistory(String mobile) {
        openDevice(mobile, "[0]");
        host.tap("ll_menu9");
    }

    private String chart() {
        // The chart's content description summarises what is plotted, such as a type name followed
        // by its values, or "No data".
        return String.valueOf(host.view("line").getContentDescription());
    }

    @Test
    public void soilChartShowsTheReadingsOfTheTypePicked() {
        String uid = cloud.addUser("13800000091", "pw", "Tom");
        cloud.addDevice(uid, "S1", "65", "wifi");
        cloud.store().addSensorRecord("S1", 1, "35.5");
        cloud.store().addSensorRecord("S1", 3, "12");
        cloud.store().addSensorRecord("S1", 3, "150");
        cloud.store().addSensorRecord("S1", 1, "40");
        openHistory("13800000091");
        assertTrue(on(SensorHistoryActivity.class));
        // Only the type-1 readings are plotted, in the order they were added; the two type-3
        // readings wait for their own type.
        assertTrue(host.waitFor(3, () -> chart().equals("Soil moisture: 35.5, 40")));
        LineChart line = (LineChart) host.view("line");
        // X-axis labels use a month-day hour:minute layout, all in two-digit fields.
        assertTrue(line.getXAxis().getValueFormatter().getFormattedValue(1, line.getXAxis()).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(100, line.getAxisLeft().getAxisMaximum(), 0);

        host.tap("ll_search");
        assertTrue(on(DialogSensorType9.class));
        host.tap("ll_three");
        assertEquals("Soil conductivity", ((android.widget.TextView) host.view("tv_type")).getText().toString());
        host.tap("btn_search");
        assertTrue(host.waitFor(3, () -> chart().equals("Soil conductivity: 12, 150")));
        // The left axis grows past its 100 default to fit the 150 reading.
        assertTrue(line.getAxisLeft().getAxisMaximum() >= 150);
    }

    @Test
    public void airChartShowsNoDataUntilTheTypePickedHasReadings() {
        String uid = cloud.addUser("13800000092", "pw", "Tom");
        cloud.addDevice(uid, "A1", "66", "wifi");
        cloud.store().addSensorRecord("A1", 13, "3.5");
        openHistory("13800000092");
        host.waitSeconds(1);
        // The default type has no readings, so the chart starts with "No data".
        assertEquals("Air humidity", ((android.widget.TextView) host.view("tv_type")).getText().toString());
        assertEquals("No data", chart());
        host.tap("ll_search");
        assertTrue(on(DialogSensorType5.class));
        host.tap("ll_four");
        host.tap("btn_search");
        assertTrue(host.waitFor(3, () -> chart().equals("Ultraviolet: 3.5")));
        // a type without readings does not keep the last curve
        host.tap("ll_search");
        host.tap("ll_one");
        host.tap("btn_search");
        // Switching to a type without readings clears the earlier curve instead of keeping it.
        assertTrue(host.waitFor(3, () -> chart().equals("No data")));
    }

    @Test
    public void wateringHistoryListsTheSwitchChangesNewestFirst() {
        String uid = cloud.addUser("13800000093", "pw", "Tom");
        cloud.addDevice(uid, "P1", "5", "wifi");
        cloud.store().addWaterRecord("P1", "K2", "ON");
        cloud.store().addWaterRecord("P1", "K2", "OFF");
        openHistory("13800000093");
        assertTrue(on(WaterHistoryActivity.class));
        // One list row as printed by host.screen(): a timestamp to the second, the channel and its
        // state.
        String row = "\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\" \"K%s\" \"%s\"\n";
        // The newer OFF record is row 0 above the older ON record, so the list is newest first.
        assertTrue(host.waitFor(3, () -> host.screen().matches("(?s).*\\[0\\] " + String.format(row, 2, "OFF")
                + ".*\\[1\\] " + String.format(row, 2, "ON") + ".*")));
        cloud.store().addWaterRecord("P1", "K4", "ON");
        host.pull("prf_historys");
        // A pull to refresh loads the record added meanwhile into row 0, and the list now has at
        // least a third row.
        assertTrue(host.waitFor(3, () -> host.screen().matches("(?s).*\\[0\\] " + String.format(row, 4, "ON") + ".*\\[2\\].*")));
    }

    @Test
    public void wateringHistoryOfAnOnlineBleDeviceComesByFrame70() {
        // The location and Bluetooth permissions are granted up front so the app can scan for the
        // device and connect to it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        String uid = cloud.addUser("13800000094", "pw", "Tom");
        cloud.addDevice(uid, "AA-BB-CC-DD-EE-01", "91", "ble");
        cloud.store().addWaterRecord("AA-BB-CC-DD-EE-01", "K3", "ON");   // not asked for: the device is online
        List<String> written = new ArrayList<>();
        // Every value the app writes is recorded as text. A write starting with 70 is answered
        // with a notification after 300 ms, on a scheduler thread.
        StandInAir.register("yg-smart5b", BLE_ADDRESS, (address, service, characteristic, value) -> {
            written.add(Arrays.toString(value));
            if (value[0] == 70) {   // the device reads its records before it answers, as a real one does
                Executors.newSingleThreadScheduledExecutor().schedule(() -> StandInAir.notify(address,
                        new byte[] {'F', 24, 1, 2, 3, 4, 5, 1, 1, 24, 12, 31, 23, 59, 0, 0, 0}), 300, TimeUnit.MILLISECONDS);
            }
        });
        openDevice("13800000094", "\"Online\"");
        assertTrue(host.waitFor(15, () -> written.contains("[22, 0]")));   // connected, notifications on
        host.tap("ll_menu9");
        assertTrue(on(WaterHistoryActivity.class));
        // The two records in the notification appear as rows 0 and 1, in that order.
        assertTrue(host.waitFor(15, () -> host.screen().contains(
                "[0] \"2024-01-02 03:04:05\" \"K2\" \"ON\"\n")));
        assertTrue(host.screen(), host.screen().contains("[1] \"2024-12-31 23:59:00\" \"K1\" \"OFF\"\n"));
        // The history request that was written is recorded as [70, 0].
        assertTrue(written.contains("[70, 0]"));
        host.pull("prf_historys");   // asks the device again; its answer ends the refresh
        // The refresh ends only once the device's answer to the repeated request arrives.
        assertTrue(host.waitFor(5, () -> !((SwipeRefreshLayout) host.view("prf_historys")).isRefreshing()));

        // a reply of another device leaves the list as it is
        Intent other = new Intent("cn.com.telnetor.android.UDPreceive").putExtra("mac", "AA-BB-CC-DD-EE-02")
                .putExtra("bytes", new byte[] {'F', 24, 5, 5, 5, 5, 5, 0, 1});
        // The broadcast carries another device's mac, so its records must not be added to the
        // list.
        RuntimeEnvironment.getApplication().sendBroadcast(other);
        host.waitSeconds(0.5);
        assertTrue(host.screen().contains("[1] \"2024-12-31 23:59:00\" \"K1\" \"OFF\"\n"));
        assertTrue(!host.screen().contains("2024-05-05"));
    }
}
