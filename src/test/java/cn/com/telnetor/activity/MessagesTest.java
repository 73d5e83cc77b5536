/*
 * Other users create three pending items for Tom through the cloud's HTTP endpoints: a friend
 * request, a device share and a device access request. The messages tab must then list one row per
 * item after a poll, and each row must open the screen for its kind. When a request is withdrawn,
 * the next poll must drop its row while keeping the others.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.telnetor.AppTestBase;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The messages tab: what the 10 s polls find pending, one row each, and where a row leads. */
public class MessagesTest extends AppTestBase {

    @Test
    public void pendingRequestsSharesAndAsksShowAsRowsThatOpenTheirScreens() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        String bob = cloud.addUser("13800000003", "pb", "Bob");
        String carl = cloud.addUser("13800000004", "pc", "Carl");
        String tom = loginAs("13800000001", "pt", "Tom");
        host.tap("radio_message");
        // Waiting a second first ensures an empty list means nothing is pending, rather than
        // nothing loaded yet.
        host.waitSeconds(1);
        assertEquals(List.of(), host.rows("lv_message"));

        // Bob owns the device he shares, and Tom owns the device Carl asks for.
        cloud.addDevice(bob, "AA-BB-CC-00-00-01", "2", "wifi");
        cloud.addDevice(tom, "AA-BB-CC-00-00-02", "2", "wifi");
        post("imfriendadd", "userid=" + ann + "&password=pa&targetid=" + tom);
        // Bob becomes Tom's friend before sharing, so the share row is separate from any friend
        // request.
        befriend(bob, "pb", tom, "pt");
        post("deviceshare", "userid=" + bob + "&password=pb&targetid=" + tom + "&deviceid=AA-BB-CC-00-00-01");
        post("devicebeg", "userid=" + carl + "&password=pc&deviceid=AA-BB-CC-00-00-02");
        // 11 s covers at least one 10 s poll.
        assertTrue(host.waitFor(11, () -> host.rows("lv_message").size() == 3));
        // Compared as sets because the order of the rows is not asserted.
        assertEquals(Set.of("\"Friend request\" \"Ann wants to add you as a friend\"",
                "\"Device share\" \"Bob shared a device with you\"",
                "\"Device access request\" \"Carl requests access to your device\""), Set.copyOf(host.rows("lv_message")));

        Map<String, Class<?>> screens = Map.of("Friend request", UndecidedFriendActivity.class,
                "Device share", UndecidedDeviceActivity.class, "Device access request", BegDeviceActivity.class);
        for (int i = 0; i < 3; i++) {
            // A row reads "\"Title\" \"Text\"", so splitting on quotes puts the title at index 1,
            // which selects the expected screen.
            String name = host.rows("lv_message").get(i).split("\"")[1];
            host.item("lv_message", i, false);
            assertTrue(name, on(screens.get(name)));
            // Each detail screen lists the single pending item of its kind.
            assertTrue(host.waitFor(5, () -> host.rows("lv_result").size() == 1));
            host.back();
        }

        // Ann takes her request back: the next poll drops that row, the others stay
        post("imfrienddelete", "userid=" + ann + "&password=pa&targetid=" + tom);
        // Waiting for the count to drop to 2 shows a poll has run since the withdrawal.
        assertTrue(host.waitFor(11, () -> host.rows("lv_message").size() == 2));
        assertEquals(Set.of("\"Device share\" \"Bob shared a device with you\"",
                "\"Device access request\" \"Carl requests access to your device\""), Set.copyOf(host.rows("lv_message")));
    }
}
