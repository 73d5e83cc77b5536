/*
 * Tests timers held on a device over MQTT. A StandInDevice per test holds the timer tables, the
 * app edits them through the add, edit, switch and delete screens, and each change is checked both
 * in the device's table and in the app's list rows. openDevice feeds the device frames before
 * login, so a test can start from an existing or full table. deviceHas then polls the device until
 * its table matches the expected records. Separate tests cover the plant sensor, the light, the
 * channel pump and its interval mode, each with its own activities and record layout.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.view.HSVColorWheel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.StandInDevice;

public class TimingTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The device opened by openDevice; deviceHas and the table checks read its timer lists.
     */
    private StandInDevice device;

    /** Logs in with one online device of the type, whose stand-in first gets these frames, and opens its details. */
    private void openDevice(String mobile, String type, byte[]... frames) {
        // Every device here gets the same id, and every user gets the password pw and the nick
        // Tom; only the phone number differs between tests.
        String userid = cloud.addUser(mobile, "pw", "Tom");
        device = devices().device(cloud.addDevice(userid, "AA-BB-CC-00-00-01", type, "wifi"));
        // Frames are handled before login, so the table is already filled when the app starts.
        for (byte[] f : frames) {
            device.handle(f);
        }
        startAndLogIn(mobile, "pw");
        // Ready when the user has exactly one device and linkMap holds 1 for its id; the wait
        // lasts up to 15 seconds.
        assertTrue(host.waitFor(15, () -> GlobalManager.ma.mDeviceVector.size() == 1
                && Integer.valueOf(1).equals(GlobalManager.ma.linkMap.get(device.deviceid))));
        host.item("lv_devices", 0, false);
    }

    /** A frame 37 record as the device keeps it: id, repeat, hour, minute, music, ledm, r, g, b, 0, opt, v, opttime, flag. */
    private static byte[] job(int id, int repeat, int hour, int minute, int music, int ledm, int opt, int v, int opttime, int flag) {
        // The header bytes 37 and 1 come before the record. r, g and b are fixed at -1, and
        // opttime is split high byte first, so 300 becomes 1 and 44 (1 × 256 + 44), and 30 becomes
        // 0 and 30.
        return new byte[] {37, 1, (byte) id, (byte) repeat, (byte) hour, (byte) minute, (byte) music, (byte) ledm, -1, -1, -1, 0,
                (byte) opt, (byte) v, (byte) (opttime >> 8), (byte) opttime, (byte) flag};
    }

    private int rows(String list) {
        // Counts the adapter's rows rather than the visible children, so rows off screen are
        // counted too.
        return ((ListView) host.view(list)).getAdapter().getCount();
    }

    private View row(String list, int n) {
        ListView lv = (ListView) host.view(list);
        // Builds a new row from the adapter with no view to recycle, so any position works whether
        // or not it is laid out on screen.
        return lv.getAdapter().getView(n, null, lv);
    }

    private String rowText(String list, int n, int id) {
        return ((TextView) row(list, n).findViewById(id)).getText().toString();
    }

    private boolean deviceHas(byte[]... records) {
        // Polls for up to 5 seconds. The size check comes first so t.get(i) never goes out of
        // range, and the records are compared index by index, so their order matters.
        return host.waitFor(5, () -> {
            List<byte[]> t = device.timers();
            if (t.size() != records.length) {
                return false;
            }
            for (int i = 0; i < records.length; i++) {
                if (!Arrays.equals(records[i], t.get(i))) {
                    return false;
                }
            }
            return true;
        });
    }

    private void setTime(int hour, int minute) {
        TimePicker picker = (TimePicker) host.view("timepicker");
        // Sets the picker directly through the API 23 setters instead of driving its own controls.
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    @Test
    public void addAPlantSensorTimerWithLightReminderAndWater() throws Exception {
        openDevice("13800000301", "1");
        // A CopyOnWriteArrayList is needed because the Paho callback adds frames on its own thread
        // while the test thread streams the list inside waitFor.
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        // A second MQTT client on the same broker listens on the device's control topic to catch
        // the frames the app publishes while a ringtone is previewed.
        MqttClient spy = new MqttClient(System.getProperty("telnetor.broker"), "spy-music", new MemoryPersistence());
        spy.connect();
        spy.subscribe("device:control:" + device.deviceid, (topic, m) -> sent.add(m.getPayload()));
        try {
            host.tap("ll_menu5");
            assertTrue(on(TimingActivity.class));
            assertEquals(0, rows("lv_timings"));
            host.tap("tvRight");
            assertTrue(on(AddTimingActivity.class));
            // Saving with no action chosen is refused with the addtiming_noaction toast.
            host.tap("btn_save");
            assertEquals(app.getString(R.string.addtiming_noaction), host.toast());

            host.tap("rl_action");
            host.tap("ll_one");
            host.tap("ll_two");
            host.tap("ll_three");
            host.tap("sure");
            assertEquals("Light Reminder Watering", text("tv_actionvalue"));
            host.tap("rl_light");   // light on

            host.tap("rl_remind");
            assertTrue(on(DialogTimingMusic.class));
            host.tap("ll_two");
            // Tapping the second ringtone publishes one frame to the device; choosing it with
            // tv_selecttwo publishes a different frame and fills in the remind value.
            assertTrue(host.waitFor(3, () -> sent.stream().anyMatch(f -> Arrays.equals(f, new byte[] {38, 1}))));
            host.tap("tv_selecttwo");
            assertEquals("Ringtone 2", text("tv_remindvalue"));
            assertTrue(host.waitFor(3, () -> sent.stream().anyMatch(f -> Arrays.equals(f, new byte[] {38, -1}))));

            host.tap("rl_repeat");
            host.tap("ll_four");
            assertTrue(on(DialogTimingRepeats.class));
            host.tap("ll_one");
            host.tap("ll_three");
            host.tap("sure");
            assertEquals("Mon Wed", text("tv_repeatvalue"));

            host.tap("rl_opttime");
            host.tap("ll_seven");
            assertEquals("1 min", text("tv_opttimevalue"));
            setTime(7, 30);
            host.tap("btn_save");
            assertTrue(on(TimingActivity.class));
            // the plant sensor's record has no run time; its flag sits at record byte 12
            assertTrue(deviceHas(new byte[] {1, 10, 7, 30, 1, 0, -1, -1, -1, 0, 1, 1, 1, 0, 0}));
            assertTrue(host.waitFor(3, () -> rows("lv_timings") == 1));
            assertEquals("07:30", rowText("lv_timings", 0, R.id.tv_time));
            // Row texts start with a space, so exact matches must include it.
            assertEquals(" Mon Wed", rowText("lv_timings", 0, R.id.tv_repeat));
            assertTrue(rowText("lv_timings", 0, R.id.tv_action).startsWith(" Light on Reminder Watering"));
        } finally {
            spy.disconnect();
            spy.close();
        }
    }

    @Test
    public void aFullTableIsRefreshedEditedSwitchedAndCleared() {
        byte[][] frames = new byte[32][];
        for (int i = 0; i < 32; i++) {   // the plant sensor's frame 37 is 15 bytes, its flag last
            // Ids run from 1 to 32 and minutes from 0 to 31 at hour 6, giving 32 timers, a full
            // table; each frame is 15 bytes, the plant sensor's length.
            frames[i] = new byte[] {37, 1, (byte) (i + 1), (byte) 254, 6, (byte) i, -1, -1, -1, -1, -1, 0, 1, 1, 1};
        }
        openDevice("13800000302", "1", frames);
        host.tap("ll_menu5");
        assertTrue(host.waitFor(5, () -> rows("lv_timings") == 32));
        assertEquals(" Watering", rowText("lv_timings", 0, R.id.tv_action).substring(0, 9));
        host.tap("tvRight");
        // A full table refuses a new timer with the lighttime_max20 toast and stays on the list.
        assertEquals(app.getString(R.string.lighttime_max20), host.toast());
        assertTrue(on(TimingActivity.class));

        // a timer cleared on the device itself shows after a pull to refresh
        device.handle(new byte[] {37, 1, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Zeroing id 32's record on the device changes the app's list only after the pull refresh,
        // leaving 31 rows.
        host.pull("prf_timing");
        assertTrue(host.waitFor(5, () -> rows("lv_timings") == 31));

        // edit the first: every day becomes weekdays
        host.item("lv_timings", 0, false);
        assertTrue(on(AddTimingActivity.class));
        assertEquals("Every day", text("tv_repeatvalue"));
        host.tap("rl_repeat");
        host.tap("ll_three");
        host.tap("btn_save");
        // The ll_three repeat choice changes the first record's repeat byte from 254, shown as
        // Every day, to 62; the rest of the record is unchanged.
        assertTrue(host.waitFor(5, () -> device.timers().get(0)[1] == 62));
        assertArrayEquals(new byte[] {1, 62, 6, 0, -1, -1, -1, -1, -1, 0, 1, 1, 1, 0, 0}, device.timers().get(0));

        // switch the second off from its row
        row("lv_timings", 1).findViewById(R.id.ll_state).performClick();
        // The row's switch area changes the record's flag, byte 12 in this layout, from 1 to 2.
        assertTrue(host.waitFor(5, () -> device.timers().get(1)[12] == 2));

        // delete the third with a long press; its id is free again for a new timer
        host.item("lv_timings", 2, true);
        assertTrue(on(DialogTimingDelete.class));
        host.tap("tv_delete");
        assertTrue(host.waitFor(5, () -> rows("lv_timings") == 30 && device.timers().size() == 30));
        assertFalse(device.timers().stream().anyMatch(r -> r[0] == 3));
        host.tap("tvRight");
        assertTrue(on(AddTimingActivity.class));
        // Deleting id 3 frees it, so the next new timer is handed id 3 as the "id" extra.
        assertEquals(3, host.top().getIntent().getIntExtra("id", 0));
    }

    @Test
    public void aLightTimerTakesItsModeAndColour() {
        openDevice("13800000303", "33");
        host.tap("ll_menu8");
        assertTrue(on(TimingActivity.class));
        host.tap("tvRight");
        assertTrue(on(AddTiming2Activity.class));
        // The colour row stays hidden until a mode with a fixed colour is chosen.
        assertFalse(host.view("rl_light_color").isShown());
        host.tap("rl_light_mode");
        assertTrue(on(DeviceLightActivity.class));
        host.item("gv_color", 7, false);   // "on" in a fixed colour
        assertTrue(on(AddTiming2Activity.class));
        assertEquals("Light on", text("tv_light_mode_value"));
        assertTrue(host.view("rl_light_color").isShown());
        host.tap("rl_light_color");
        // The wheel converts the red resource colour into the int the record stores. Its three low
        // bytes go out high first, so 0x123456 would become 0x12, 0x34 and 0x56.
        int red = ((HSVColorWheel) host.view("hsvwheel")).getColorHsv01(app.getColor(R.color.color_red));
        host.item("hlv_usually", 1, false);   // red
        host.tap("tvRight");
        assertTrue(on(AddTiming2Activity.class));
        host.tap("rl_repeat");
        host.tap("ll_two");
        setTime(19, 5);
        host.tap("btn_save");
        // (byte) 254 is -2 as a Java byte, the same repeat value the full-table test shows as
        // Every day.
        assertTrue(deviceHas(new byte[] {1, (byte) 254, 19, 5, -1, 0, (byte) (red >> 16), (byte) (red >> 8), (byte) red, 0, 0, 0, 0, 60, 1}));
        assertTrue(host.waitFor(3, () -> rows("lv_timings") == 1));
        assertEquals(" Light on", rowText("lv_timings", 0, R.id.tv_action));

        // a dynamic mode has no colour
        host.item("lv_timings", 0, false);
        host.tap("rl_light_mode");
        host.item("gv_color", 1, false);
        assertFalse(host.view("rl_light_color").isShown());
        host.tap("btn_save");
        // Picking a dynamic mode hides the colour row again and sets record byte 5 to 2, which the
        // list shows as Mode2.
        assertTrue(host.waitFor(5, () -> device.timers().get(0)[5] == 2));
        assertTrue(host.waitFor(3, () -> " Mode2".equals(rowText("lv_timings", 0, R.id.tv_action))));
    }

    @Test
    public void aChannelTimerKeepsItsWaterSwitch() {
        openDevice("13800000304", "139");
        host.tap("ll_menu5");
        assertTrue(on(Timing3Activity.class));
        host.tap("ll_k3");
        host.tap("tvRight");
        assertTrue(on(AddTiming3Activity.class));
        // One tap on iv_state1 turns the water switch off, which the list shows as Stop watering.
        host.tap("iv_state1");   // water off
        host.tap("rl_opttime");
        assertFalse(host.view("ll_eleven").isShown());   // at most 5 minutes here
        // ll_ten is 5 minutes, stored as 1 and 44 (300 seconds) in the record and shown as
        // Watering(5 min) once water is on.
        host.tap("ll_ten");
        setTime(21, 0);
        host.tap("btn_save");
        assertTrue(deviceHas(new byte[] {1, 1, 21, 0, -1, -1, -1, -1, -1, 0, 4, 0, 1, 44, 1}));
        assertTrue(host.waitFor(3, () -> rows("lv_times") == 1));
        assertEquals(" Stop watering", rowText("lv_times", 0, R.id.tv_action));
        host.tap("ll_k1");
        // The timer belongs only to channel K3, so K1's list is empty.
        assertEquals(0, rows("lv_times"));

        // edit it: water on
        host.tap("ll_k3");
        host.item("lv_times", 0, false);
        // The editor receives the stored water switch, 0 for off, as an intent extra.
        assertEquals(0, host.top().getIntent().getIntExtra("water", -1));
        host.tap("iv_state1");
        host.tap("btn_save");
        assertTrue(deviceHas(new byte[] {1, 1, 21, 0, -1, -1, -1, -1, -1, 0, 4, 4, 1, 44, 1}));
        assertTrue(host.waitFor(3, () -> " Watering(5 min)".equals(rowText("lv_times", 0, R.id.tv_action))));
    }

    @Test
    public void aTimerOnTwoChannelsShowsEachChannelsOwnWater() {
        // set on the device for K1 and K2, watering K2 only; the other 31 ids are K3's
        byte[][] frames = new byte[32][];
        for (int i = 0; i < 32; i++) {
            // Record 0 is id 5 with opt 3, the K1 and K2 timer, watering with v 2 for 30 s. The
            // rest use opt 4, and their ids skip 5: i = 4 gives id 4 and i = 5 gives id 6, so all
            // ids from 1 to 32 are used.
            frames[i] = i == 0 ? job(5, 1, 8, 0, 255, 255, 3, 2, 30, 1) : job(i < 5 ? i : i + 1, 1, 9, i, 255, 255, 4, 4, 30, 1);
        }
        openDevice("13800000305", "2", frames);
        host.tap("ll_menu5");
        assertTrue(host.waitFor(5, () -> rows("lv_times") == 1));
        // On K1 the shared timer shows Stop watering, and its editor gets water 0.
        assertEquals(" Stop watering", rowText("lv_times", 0, R.id.tv_action));
        host.tap("tvRight");
        assertEquals(app.getString(R.string.lighttime_max20), host.toast());
        host.item("lv_times", 0, false);
        assertEquals(0, host.top().getIntent().getIntExtra("water", -1));
        host.back();
        host.tap("ll_k2");
        // The same record on K2 shows watering for its opttime of 30 seconds.
        assertEquals(" Watering(30 sec)", rowText("lv_times", 0, R.id.tv_action));
    }

    @Test
    public void anIntervalTask() {
        // the pump is in interval mode (settings byte 8 = 1)
        openDevice("13800000306", "139", new byte[] {36, 0, 1, 0, 0, 1, 4, 10, 1, 100, 100, 100, 100, 0, 0, 0});
        // the device's answer (frame 4) tells Timing3Activity which editor to open
        assertTrue(host.waitFor(5, () -> "1".equals(GlobalManager.ma.mDeviceVector.get(0).mParams[DbManager.Device.mDeviceTaskType])));
        host.tap("ll_menu5");
        assertTrue(on(Timing3Activity.class));
        host.tap("tvRight");
        assertTrue(on(AddTimingMode2Activity.class));
        host.tap("rl_repeat1");
        assertTrue(on(DialogUpdateJianGe.class));
        host.type("et_k2", "24");
        host.tap("sure");
        // With only the hours field filled, as 24, the dialog answers input_number and stays open.
        assertEquals(app.getString(R.string.input_number), host.toast());
        host.type("et_k1", "0");
        host.type("et_k2", "0");
        host.type("et_k3", "0");
        host.type("et_k4", "4");
        host.tap("sure");
        // An interval of 4 seconds is refused as below the minimum.
        assertEquals(app.getString(R.string.min_interval), host.toast());
        host.type("et_k2", "1");
        host.type("et_k3", "30");
        host.type("et_k4", "");
        host.tap("sure");
        assertTrue(on(AddTimingMode2Activity.class));
        // The empty seconds field counts as 0 in the shown interval.
        assertEquals("Every  0d  1h  30m  0s", text("tv_repeatvalue1"));
        host.tap("rl_opttime");
        host.tap("ll_eight");
        host.tap("btn_save");
        // The interval record lands in the device's second table, timers2; 0, 1, 30, 0 mirror the
        // entered interval, and 0, 120 the 2 min run time chosen with ll_eight.
        assertTrue(host.waitFor(5, () -> device.timers2().size() == 1
                && Arrays.equals(new byte[] {1, 1, 0, 1, 30, 0, 0, 120, 1, 0, 0, 0, 0}, device.timers2().get(0))));
        assertTrue(host.waitFor(3, () -> rows("lv_times") == 1));
        assertEquals("Watering(2 min)", rowText("lv_times", 0, R.id.tv_action));
        host.tap("tvRight");
        // Adding another interval timer while one exists is refused with the lighttime_max8 toast.
        assertEquals(app.getString(R.string.lighttime_max8), host.toast());

        row("lv_times", 0).findViewById(R.id.ll_state).performClick();
        // Switching the timer off sets byte 8 of the interval record to 2, as byte 12 does in the
        // plant sensor's record.
        assertTrue(host.waitFor(5, () -> device.timers2().get(0)[8] == 2));
        host.item("lv_times", 0, true);
        host.tap("tv_delete");
        // The long press opens the delete dialog, and deleting empties both the device's table and
        // the list.
        assertTrue(host.waitFor(5, () -> device.timers2().isEmpty() && rows("lv_times") == 0));
    }
}
