/*
 * Tests smart rules that switch a controller's channels when a sensor reading passes a value:
 * list, create, view, edit, delete and the trigger history. user() creates an account with two
 * sensors and two controllers in the cloud. rule() stores rules straight through the HTTP API, and
 * toRules logs in and opens the rules tab once it has loaded. The list is read through
 * host.screen(), the rule's detail card through card(), and the editor's fields through editor().
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Smart rules: list, create, view, edit, delete and the trigger history, against the stand-in cloud. */
public class MindTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by user() and read by rule(), so user() must run before any rule() in a test.
     */
    private String uid;

    /** A user with a soil sensor S1, an air sensor A1, a 4-channel controller P1 and a 2-channel one P2. */
    private void user(String mobile) {
        uid = cloud.addUser(mobile, "pw", "Tom");
        cloud.addDevice(uid, "S1", "65", "wifi");
        cloud.addDevice(uid, "A1", "66", "wifi");
        cloud.addDevice(uid, "P1", "5", "wifi");
        cloud.addDevice(uid, "P2", "7", "wifi");
    }

    /** Stores a rule in the cloud as another client of the user would. */
    private void rule(String name, String sensor, int type, String than, String value, int k, int seconds) throws Exception {
        // Only the name is URL-encoded. The controller is always P1, and the comparison letter
        // becomes part of the key, e.g. than "L" with value "30" gives "&sensorValueLthan=30".
        String body = "userid=" + uid + "&password=pw&mindName=" + URLEncoder.encode(name, "UTF-8") + "&sensorDeviceId=" + sensor
                + "&sensorValueType=" + type + "&triggerDeviceId=P1&triggerSwitch=" + k + "&triggerDuration=" + seconds
                + "&sensorValue" + than + "than=" + value;
        // POST through HttpURLConnection: setDoOutput switches it to send the form body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/mind/add").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Success is detected by the substring "code":0 in the response; any other answer fails
        // the test at fixture time.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":0"));
    }

    private void toRules(String mobile) {
        // startAndLogIn is used instead of loginAs because user() has already created the account
        // in the cloud.
        startAndLogIn(mobile, "pw");
        host.tap("radio_found");
        // Waits until at least one rule is listed, so callers must store a rule first; every test
        // using toRules does.
        assertTrue(host.waitFor(3, () -> ((android.widget.ListView) host.view("lv_mind")).getCount() > 0));
    }

    /** The shown view with this id (the main screen's hidden tabs hold views with the same ids). */
    private View shown(View v, int id) {
        // An invisible view hides its whole subtree, so the search stops there and returns null.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        // The instanceof check in the loop condition ends the loop at once for leaf views. The
        // first visible match in depth-first order wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = shown(((ViewGroup) v).getChildAt(i), id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /**
     * Six visibility flags for the channel views, in the order k1, k2, k3, k4, k12, k34; for
     * example "001101" shows k3, k4 and k12.
     */
    private String card() {
        String channels = "";
        for (String k : new String[] {"ll_k1", "ll_k2", "ll_k3", "ll_k4", "ll_k12", "ll_k34"}) {
            channels += host.view(k).isShown() ? "1" : "0";
        }
        return text("tv_sensor_name") + "|" + text("tv_sensor_type") + "|" + text("tv_sensor_condition") + "|"
                + text("tv_device_name") + "|" + text("tv_device_type") + "|" + channels;
    }


    /** The rule editor's fields: name, sensor, reading, condition, value, device (channels), time. */
    private String editor() {
        return text("tv_mind_name_value") + "|" + text("tv_mind_sensor_value") + "|" + text("tv_mind_sensor_type_value")
                + "|" + text("tv_mind_sensor_con_value") + "|" + text("tv_mind_sensor_value_value") + "|"
                + text("tv_mind_device_value") + "|" + text("tv_mind_device_time_value");
    }

    private boolean toastIs(int res) {
        return app.getString(res).equals(host.toast());
    }

    @Test
    public void listShowsEachRuleWithItsSensorConditionDeviceAndChannels() throws Exception {
        user("13800000081");
        rule("Dry soil", "S1", 1, "L", "30", 5, 60);
        rule("Hot air", "A1", 11, "G", "35", 2, 300);
        rule("Bright", "A1", 12, "G", "500", 1, 60);
        toRules("13800000081");
        String screen = host.screen();
        assertTrue(screen, screen.contains("[0] \"Dry soil\" \"S1\" \"Soil sensor\" \"Soil moisture below 30%\" \"P1\" \"YG-05\" \"Channel 1\" \"Channel 3\"\n"));
        assertTrue(screen, screen.contains("[1] \"Hot air\" \"A1\" \"Air sensor\" \"Air temperature above 35℃\" \"P1\" \"YG-05\" \"Channel 2\"\n"));
        assertTrue(screen, screen.contains("[2] \"Bright\" \"A1\" \"Air sensor\" \"Light intensity above 500lx\" \"P1\" \"YG-05\" \"Channel 1\"\n"));
    }

    @Test
    public void createRuleChecksEachFieldInTurnThenAddsIt() {
        user("13800000082");
        startAndLogIn("13800000082", "pw");
        host.tap("radio_found");
        // ivRightLeft exists in several tab fragments, so the visible one is found by searching
        // and clicked directly, then the main thread is settled.
        shown(host.top().getWindow().getDecorView(), R.id.ivRightLeft).performClick();
        host.settle();
        assertEquals(app.getString(R.string.mind_add), text("tvTitle"));
        // Each press of accept toasts the first missing field, in the order name, sensor, reading,
        // condition, value, device, time. Opening a field before its prerequisite also toasts.
        host.tap("btn_accept");
        assertTrue(toastIs(R.string.mind_no_name));
        host.tap("ll_mind_name");
        host.type("et_fhead", "Dry soil & pot");
        host.tap("sure");
        host.tap("ll_mind_sensor_type");
        assertTrue(toastIs(R.string.mind_fisrt_sensor));
        host.tap("btn_accept");
        assertTrue(toastIs(R.string.mind_fisrt_sensor));
        host.tap("ll_mind_sensor");
        // The sensor picker lists only S1 and A1, not the controllers.
        assertEquals(2, ((android.widget.ListView) host.view("lv_result")).getCount());
        assertTrue(host.screen().contains("[1] \"A1\" \"Tom\"\n"));
        host.item("lv_result", 0, false);
        host.tap("btn_accept");
        assertTrue(toastIs(R.string.mind_no_sensor_type));
        host.tap("ll_mind_sensor_type");
        // Choosing S1 opens DialogSensorType9; in the edit test, choosing A1 opens
        // DialogSensorType5.
        assertTrue(on(DialogSensorType9.class));
        host.tap("ll_one");
        host.tap("ll_mind_sensor_value");
        assertTrue(toastIs(R.string.mind_fisrt_con));
        host.tap("btn_accept");
        assertTrue(toastIs(R.string.mind_fisrt_con));
        host.tap("ll_mind_sensor_con");
        // ll_female gives "Less than", as the editor check shows; ll_male gives "above" in the
        // edit test.
        host.tap("ll_female");
        host.tap("btn_accept");
        assertTrue(toastIs(R.string.mind_no_sensor_value));
        host.tap("ll_mind_sensor_value");
        host.type("et_fhead", "30");
        host.tap("sure");
        host.tap("btn_accept");
        assertTrue(toastIs(R.string.mind_no_device));
        host.tap("ll_mind_device");
        host.item("lv_result", 0, false);
        // Picking a controller opens the channel dialog, where ll_one and ll_three select K1 and
        // K3.
        assertTrue(on(DialogTriggerK.class));
        host.tap("ll_one");
        host.tap("ll_three");
        host.tap("sure");
        host.tap("btn_accept");
        assertTrue(toastIs(R.string.mind_no_time));
        host.tap("ll_mind_device_time");
        // ll_seven gives the "1 min" duration.
        host.tap("ll_seven");
        assertEquals("Dry soil & pot|S1|Soil moisture|Less than|30|P1 (K1,K3)|1 min", editor());
        host.tap("btn_accept");
        assertTrue(host.waitFor(3, () -> on(MainActivity.class)));
        // Creation reuses the linkwifi_addsuccess string for its success toast.
        assertTrue(toastIs(R.string.linkwifi_addsuccess));
        assertTrue(host.waitFor(3, () -> host.screen().contains(
                "[0] \"Dry soil & pot\" \"S1\" \"Soil sensor\" \"Soil moisture below 30%\" \"P1\" \"YG-05\" \"Channel 1\" \"Channel 3\"\n")));
    }

    @Test
    public void viewRuleShowsItsSensorConditionDeviceAndChannels() throws Exception {
        user("13800000083");
        // triggerSwitch 12 and 300 seconds; the card shows the channel flags as "001101".
        rule("Hot air", "A1", 11, "G", "35", 12, 300);
        toRules("13800000083");
        host.item("lv_mind", 0, false);
        assertTrue(on(MindActivity.class));
        assertEquals("Hot air", text("tvTitle"));
        assertEquals("A1|Air sensor|Air temperature above 35℃|P1|YG-05|001101", card());
    }

    @Test
    public void editRuleSendsTheChangesAndShowsThem() throws Exception {
        user("13800000084");
        rule("Dry soil", "S1", 1, "L", "30", 1, 60);
        toRules("13800000084");
        host.item("lv_mind", 0, false);
        host.tap("ll_menu_set");
        assertEquals(app.getString(R.string.mind_update), text("tvTitle"));
        // The editor opens pre-filled from the stored rule.
        assertEquals("Dry soil|S1|Soil moisture|Less than|30|P1 (K1)|1 min", editor());
        host.tap("ll_mind_sensor");
        host.item("lv_result", 1, false);
        host.tap("ll_mind_sensor_type");
        assertTrue(on(DialogSensorType5.class));
        host.tap("ll_two");
        host.tap("ll_mind_sensor_con");
        host.tap("ll_male");
        host.tap("ll_mind_sensor_value");
        host.type("et_fhead", "25");
        host.tap("sure");
        host.tap("ll_mind_device");
        host.item("lv_result", 1, false);
        // P2, the 2-channel controller, does not show the third channel option.
        assertTrue(!host.view("ll_three").isShown());
        host.tap("ll_two");
        host.tap("sure");
        host.tap("btn_accept");
        assertTrue(host.waitFor(3, () -> on(MindActivity.class)));
        assertTrue(toastIs(R.string.update_success));
        // Every field except the name changed, and the card reflects the new sensor, value,
        // controller and channel.
        assertEquals("A1|Air sensor|Air temperature above 25℃|P2|YG-07|010010", card());
        host.tap("btnBack");
        // The name stays "Dry soil" in the list while everything else shows the edit.
        assertTrue(host.waitFor(3, () -> host.screen().contains(
                "[0] \"Dry soil\" \"A1\" \"Air sensor\" \"Air temperature above 25℃\" \"P2\" \"YG-07\" \"Channel 2\"\n")));
    }

    @Test
    public void changingOnlyTheConditionKeepsTheValue() throws Exception {
        user("13800000087");
        rule("Wet soil", "S1", 1, "G", "15", 1, 60);
        toRules("13800000087");
        host.item("lv_mind", 0, false);
        host.tap("ll_menu_set");
        host.tap("ll_mind_sensor_con");
        host.tap("ll_female");
        host.tap("btn_accept");
        assertTrue(host.waitFor(3, () -> toastIs(R.string.update_success)));
        // Only the comparison changed from G to L, yet the value 15 is still sent and shown.
        assertEquals("S1|Soil sensor|Soil moisture below 15%|P1|YG-05|100010", card());
    }

    @Test
    public void deleteRuleAsksFirstThenRemovesIt() throws Exception {
        user("13800000085");
        rule("Dry soil", "S1", 1, "L", "30", 1, 60);
        toRules("13800000085");
        host.item("lv_mind", 0, false);
        host.tap("tvRight");
        assertTrue(on(DialogExitApp.class));
        assertEquals(app.getString(R.string.mind_delete_title), text("title"));
        host.tap("cancel");
        assertTrue(on(MindActivity.class));
        host.tap("tvRight");
        host.tap("sure");
        assertTrue(host.waitFor(3, () -> on(MainActivity.class)));
        // Deletion reuses the frienddetails_deletesuccess string for its toast.
        assertTrue(toastIs(R.string.frienddetails_deletesuccess));
        assertTrue(host.waitFor(3, () -> ((android.widget.ListView) host.view("lv_mind")).getCount() == 0));
    }

    @Test
    public void triggerHistoryListsEachFiringOfTheRule() throws Exception {
        user("13800000086");
        rule("Dry soil", "S1", 1, "L", "30", 6, 300);
        // Two readings are recorded before the history opens; the 27.5 reading appears as a firing
        // with 300 seconds shown as 5 min.
        cloud.store().addSensorRecord("S1", 1, "27.5");
        cloud.store().addSensorRecord("S1", 1, "31");
        toRules("13800000086");
        host.item("lv_mind", 0, false);
        host.tap("ll_menu_history");
        assertTrue(on(MindHistoryActivity.class));
        assertTrue(host.waitFor(3, () -> host.screen().contains(
                "\"Sensor: S1\" \"Soil moisture: 27.5%\" \"Device: P1 K2 K3\" \"Duration: 5 min\"\n")));
        cloud.store().addSensorRecord("S1", 1, "12");
        // After a third reading, pull-to-refresh must put it at [0] with a timestamp and the 27.5
        // firing at [1], newest first.
        host.pull("prf_historys");
        assertTrue(host.waitFor(3, () -> host.screen().matches(
                "(?s).*\\[0\\] \"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\" \"Sensor: S1\" \"Soil moisture: 12%\".*\\[1\\].*27\\.5%.*")));
    }
}
