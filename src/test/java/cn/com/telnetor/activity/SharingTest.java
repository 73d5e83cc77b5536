/*
 * Exercises device sharing between accounts: the owner's list of who has a device, sharing with
 * more friends, cancelling, accepting or refusing shares, asking a friend for a device, approving
 * such requests, and switching a shared device over MQTT. Each test creates users, devices and
 * friendships directly on the cloud server and acts as the other users through post() calls. The
 * app under test only ever acts as Tom, and the server-side effects are checked from the other
 * users' side. Waits of up to 11 seconds give the app time to pick up server changes on its next
 * poll.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.device.DeviceHub;

/** Sharing devices: who has it, share, stop, accept, ask for use, approve, use a shared device. */
public class SharingTest extends AppTestBase {
    /**
     * Two device ids used throughout; which user owns each depends on the test.
     */
    private static final String D1 = "AA-BB-CC-00-00-01", D2 = "AA-BB-CC-00-00-02";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tom's user id, set by loginAs in each test because Tom is the account signed into the app.
     */
    private String tom;


    /**
     * Shares a device as its owner through the server's deviceshare endpoint and returns the raw
     * response. The owner's id and password go in the form-style body, as in every post() call in
     * these tests.
     */
    private String share(String owner, String password, String target, String device) throws Exception {
        return post("deviceshare", "userid=" + owner + "&password=" + password + "&targetid=" + target + "&deviceid=" + device);
    }

    /** Opens Tom's device's sharing list (details, menu3). */
    private void openShareList() {
        // Exactly one device must be listed before row 0 is opened, so ll_menu3, the sharing entry
        // of the details screen, acts on Tom's single device.
        assertTrue(host.waitFor(11, () -> host.rows("lv_devices").size() == 1));
        host.item("lv_devices", 0, false);
        host.tap("ll_menu3");
        assertTrue(on(ShareFriendListActivity.class));
    }

    @Test
    public void seeWhoADeviceIsSharedWithAndShareItWithAnotherFriend() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        String bob = cloud.addUser("13800000003", "pb", "Bob");
        String carl = cloud.addUser("13800000004", "pc", "Carl");
        tom = loginAs("13800000001", "pt", "Tom");
        cloud.addDevice(tom, D1, "2", "wifi");
        for (String[] f : new String[][] {{ann, "pa"}, {bob, "pb"}, {carl, "pc"}}) {
            befriend(f[0], f[1], tom, "pt");
        }
        share(tom, "pt", bob, D1);
        // Four entries are expected: the three friends plus Tom's own. The friend list also holds
        // the signed-in user, as row 1 in askAFriendForUseOfTheirDevice shows.
        assertTrue(host.waitFor(11, () -> GlobalManager.ma.mFriendVector.size() == 4));
        openShareList();
        // Only Bob appears because only he was shared with before the list opened; host.screen()
        // supplies the current screen as the failure message.
        assertTrue(host.screen(), host.waitFor(5, () -> host.rows("lv_friend").equals(List.of("\"Bob\" \"Delete\""))));

        // the friends it is not shared with yet, without me
        host.tap("ivRightLeft");
        assertTrue(on(NoShareFriendListActivity.class));
        // Bob is left out because he already has the device, and Tom is left out as well; each row
        // shows the name's initial before the name.
        assertEquals(List.of("\"A\" \"Ann\"", "\"C\" \"Carl\""), host.rows("lv_friend"));
        host.item("lv_friend", 0, false);
        assertTrue(toasted(R.string.nosharefriendlist_sharesuccess));
        assertTrue(host.waitFor(2, () -> on(ShareFriendListActivity.class)));
        // The share reached the server: D1 is now among the devices waiting for Ann's decision.
        assertTrue(post("deviceundecided", "userid=" + ann + "&password=pa").contains(D1));

        // Carl is no friend any more by the time he is picked
        host.tap("ivRightLeft");
        // The friendship is removed on the server while the list still shows Carl, so picking him
        // is refused and the screen stays.
        post("imfrienddelete", "userid=" + carl + "&password=pc&targetid=" + tom);
        host.item("lv_friend", 1, false);
        assertTrue(toasted(R.string.nosharefriendlist_sharefailed));
        assertTrue(on(NoShareFriendListActivity.class));
    }

    @Test
    public void stopSharingWithAFriend() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        String bob = cloud.addUser("13800000003", "pb", "Bob");
        tom = loginAs("13800000001", "pt", "Tom");
        cloud.addDevice(tom, D1, "2", "wifi");
        befriend(ann, "pa", tom, "pt");
        befriend(bob, "pb", tom, "pt");
        share(tom, "pt", ann, D1);
        share(tom, "pt", bob, D1);
        openShareList();
        assertTrue(host.waitFor(5, () -> host.rows("lv_friend").size() == 2));

        // Deleting row 0, Ann's, cancels her share both in the list and on the server, so her
        // undecided list no longer has D1.
        host.tapInRow("lv_friend", 0, "btn_delete");
        assertTrue(toasted(R.string.sharefriendlist_cancelsharesuccess));
        assertEquals(List.of("\"Bob\" \"Delete\""), host.rows("lv_friend"));
        assertFalse(post("deviceundecided", "userid=" + ann + "&password=pa").contains(D1));

        // Bob refused the share in the meantime: nothing left to cancel
        post("deviceacceptshare", "userid=" + bob + "&password=pb&deviceid=" + D1 + "&accept=0");
        // The cancel fails because Bob's refusal already ended the share, and his row stays in the
        // list.
        host.tapInRow("lv_friend", 0, "btn_delete");
        assertTrue(toasted(R.string.del_failed));
        assertEquals(1, host.rows("lv_friend").size());
    }

    @Test
    public void acceptOneSharedDeviceAndRefuseAnother() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        tom = loginAs("13800000001", "pt", "Tom");
        cloud.addDevice(ann, D1, "2", "wifi");
        cloud.addDevice(ann, D2, "2", "wifi");
        befriend(ann, "pa", tom, "pt");
        share(ann, "pa", tom, D1);
        share(ann, "pa", tom, D2);
        host.tap("radio_message");
        // Two shares from the same person arrive as a single message row.
        assertTrue(host.waitFor(11, () -> host.rows("lv_message").size() == 1));
        assertEquals("\"Device share\" \"Ann shared a device with you\"", host.rows("lv_message").get(0));
        host.item("lv_message", 0, false);
        assertTrue(on(UndecidedDeviceActivity.class));
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").size() == 2));
        assertEquals("\"" + D1 + "\" \"Ann\" \"Accept\" \"Refuse\"", host.rows("lv_result").get(0));

        // Accepting drops D1 from the pending list and leaves only D2's row, which is refused
        // next.
        host.tapInRow("lv_result", 0, "btn_accept");
        assertTrue(toasted(R.string.undecideddevice_acceptsuccess));
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").size() == 1));
        assertTrue(host.rows("lv_result").get(0).contains(D2));
        host.tapInRow("lv_result", 0, "btn_unaccept");
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").isEmpty()));

        // the accepted device is in my list, the refused one is not
        host.back();
        host.tap("radio_device");
        assertTrue(host.waitFor(5, () -> host.rows("lv_devices").size() == 1));
        assertTrue(host.rows("lv_devices").get(0).contains(D1));
    }

    @Test
    public void askAFriendForUseOfTheirDevice() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        tom = loginAs("13800000001", "pt", "Tom");
        cloud.addDevice(ann, D1, "2", "wifi");
        cloud.addDevice(ann, D2, "2", "wifi");
        // Tom owns a device too, so the last step can show his own profile listing it without a
        // Request button.
        cloud.addDevice(tom, "AA-BB-CC-00-00-03", "2", "wifi");
        befriend(ann, "pa", tom, "pt");
        host.tap("radio_list");
        assertTrue(host.waitFor(11, () -> host.rows("lv_friend").size() == 2));
        host.item("lv_friend", 0, false);
        host.tap("ll_device");
        assertTrue(on(DeviceListActivity.class));
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").size() == 2));
        // A friend's device row ends with a Request button, whose view id is btn_accept.
        assertEquals("\"" + D1 + "\" \"Ann\" \"Request\"", host.rows("lv_result").get(0));

        host.tapInRow("lv_result", 0, "btn_accept");
        assertTrue(toasted(R.string.frienddetails_addsuccess));
        // The request reached Ann: her beg list names Tom as the one asking.
        assertTrue(post("devicebeglist", "userid=" + ann + "&password=pa").contains("\"begger\":\"" + tom + "\""));

        // Ann removed the other device meanwhile
        post("devicedelete", "userid=" + ann + "&password=pa&deviceid=" + D2);
        // Row 1 is D2, which was deleted on the server just before the tap, so the request is
        // refused.
        host.tapInRow("lv_result", 1, "btn_accept");
        assertTrue(toasted(R.string.undecideddevice_acceptfailed));

        // my own devices, from my own profile: nothing to ask for
        host.back();
        host.back();
        // Row 1 of the friend list is Tom's own profile.
        host.item("lv_friend", 1, false);
        host.tap("ll_device");
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").size() == 1));
        assertEquals("\"AA-BB-CC-00-00-03\" \"Tom\"", host.rows("lv_result").get(0));
    }

    @Test
    public void approveOneRequestToUseMyDeviceAndRefuseAnother() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        String bob = cloud.addUser("13800000003", "pb", "Bob");
        tom = loginAs("13800000001", "pt", "Tom");
        cloud.addDevice(tom, D1, "2", "wifi");
        cloud.addDevice(tom, D2, "2", "wifi");
        // Both requests are made directly on the server, with no friendship set up first.
        post("devicebeg", "userid=" + ann + "&password=pa&deviceid=" + D1);
        post("devicebeg", "userid=" + bob + "&password=pb&deviceid=" + D2);
        host.tap("radio_message");
        // The two requests show as one message row, like the two shares in the accept test.
        assertTrue(host.waitFor(11, () -> host.rows("lv_message").size() == 1));
        assertEquals("\"Device access request\" \"Ann requests access to your device\"", host.rows("lv_message").get(0));
        host.item("lv_message", 0, false);
        assertTrue(on(BegDeviceActivity.class));
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").size() == 2));
        assertEquals("\"" + D1 + "\" \"Ann\" \"Accept\" \"Refuse\"", host.rows("lv_result").get(0));

        host.tapInRow("lv_result", 0, "btn_accept");
        assertTrue(toasted(R.string.begdevice_agreesuccess));
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").size() == 1));
        host.tapInRow("lv_result", 0, "btn_unaccept");
        assertTrue(host.waitFor(5, () -> host.rows("lv_result").isEmpty()));
        // Approving gave Ann D1; refusing Bob kept D2 out of his devices.
        assertTrue(post("deviceget", "userid=" + ann + "&password=pa").contains(D1));
        assertFalse(post("deviceget", "userid=" + bob + "&password=pb").contains(D2));
    }

    @Test
    public void aSharedDeviceAppearsInTheOtherUsersListAndSwitchesThere() throws Exception {
        // Connects devices to the MQTT broker named by the telnetor.broker property so the shared
        // device can be online and switched. The finally block stops them even when an assertion
        // fails.
        DeviceHub hub = cloud.startDevices(System.getProperty("telnetor.broker"));
        try {
            String ann = cloud.addUser("13800000002", "pa", "Ann");
            tom = loginAs("13800000001", "pt", "Tom");
            cloud.addDevice(ann, D1, "2", "wifi");
            befriend(ann, "pa", tom, "pt");
            share(ann, "pa", tom, D1);
            // Tom's acceptance is posted to the server rather than tapped, so the device reaches
            // his list only through the app's own refresh.
            post("deviceacceptshare", "userid=" + tom + "&password=pt&deviceid=" + D1 + "&accept=1");
            assertTrue(host.screen(), host.waitFor(11, () -> host.rows("lv_devices").size() == 1
                    && host.rows("lv_devices").get(0).contains("Online")));
            host.item("lv_devices", 0, false);
            assertTrue(on(DeviceDetailsActivity.class));
            assertEquals("Ann", text("tv_deviceuser_value"));
            // The sharing menu is hidden because Tom is not the device's owner.
            assertFalse(host.view("ll_menu3").isShown());

            host.tap("rl_k1");
            // Tapping the first output switches it on at the device, which is checked through the
            // hub, and the screen then shows the watering icon.
            assertTrue(host.waitFor(5, () -> hub.device(D1).output(1)));
            assertTrue(host.waitFor(5, () -> host.view("iv_water1") != null && host.view("iv_water1").isShown()));

            // Ann stops sharing: it leaves my list with the next poll
            host.back();
            post("devicesharecancel", "userid=" + ann + "&password=pa&targetid=" + tom + "&deviceid=" + D1);
            assertTrue(host.waitFor(11, () -> host.rows("lv_devices").isEmpty()));
        } finally {
            hub.stop();
        }
    }
}
