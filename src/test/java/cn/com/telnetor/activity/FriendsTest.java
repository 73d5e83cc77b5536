/*
 * Checks the friends features: the sorted friend list with letter headers, searching for a user
 * and sending a request, handling incoming requests, friend profiles and deleting a friend. Users
 * and friendships are created in the cloud first, with `addUser`, `befriend` and `post` from the
 * base class. The app is then driven through `host`, and results are read back either from the
 * list rows or from the cloud. Several waits allow 11 s so that one 10 s poll can refresh a list.
 * The list always includes the logged-in user's own row, so it has one more row than there are
 * friends.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Friends: the list tab, finding a user, requests, deleting, profiles. */
public class FriendsTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private String tom;

    /**
     * Logs in and keeps the user id in tom, so the tests can pass it as a target or compare it
     * with profile text.
     */
    private String login() {
        tom = loginAs("13800000001", "pt", "Tom");
        return tom;
    }

    /**
     * rows counts the user's own row too, so three friends give 4; the 11 s limit leaves room for
     * one poll.
     */
    private void friendsTab(int rows) {
        host.tap("radio_list");
        assertTrue(host.screen(), host.waitFor(11, () -> host.rows("lv_friend").size() == rows));
    }

    /** The list tab's "add" (ivRightLeft): the hidden device tab has a view with the same id, so it is found through the tab. */
    private void tapAddFriend() {
        ((MainActivity) host.top()).getSupportFragmentManager().findFragmentByTag("list").getView()
                .findViewById(R.id.ivRightLeft).performClick();
        // The click bypasses host.tap, so the host is settled here before anything is checked.
        host.settle();
    }



    /**
     * Checks only the view's own visibility flag, unlike isShown, which also requires every parent
     * to be visible.
     */
    private boolean shown(String id) {
        return host.view(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void friendListIsSortedByPinyinWithLetterHeadersAndRefreshesItself() throws Exception {
        String anna = cloud.addUser("13800000002", "pa", "安娜");
        String zhang = cloud.addUser("13800000003", "pz", "张三");
        String bob = cloud.addUser("13800000004", "pb", "Bob");
        String zoe = cloud.addUser("13800000005", "po", "Zoe");
        login();
        befriend(anna, "pa", tom, "pt");
        befriend(zhang, "pz", tom, "pt");
        befriend(bob, "pb", tom, "pt");
        friendsTab(4);
        // A letter header shows only on the first row of its group, and the user's own row is
        // sorted among the friends under its own letter.
        assertEquals(List.of("\"A\" \"安娜\"", "\"B\" \"Bob\"", "\"T\" \"Tom\"", "\"Z\" \"张三\""), host.rows("lv_friend"));

        // a new friend shows within the 10 s poll, under the header of its group
        befriend(zoe, "po", tom, "pt");
        assertTrue(host.waitFor(11, () -> host.rows("lv_friend").size() == 5));
        // The new friend lands at the end, in the Z group that already has a header, so its row
        // has no header.
        assertEquals("\"Zoe\"", host.rows("lv_friend").get(4));
    }

    @Test
    public void namesThatDifferAfterTheirLettersSortByThoseCharacters() throws Exception {
        String bob2 = cloud.addUser("13800000002", "p2", "Bob2");
        String bob1 = cloud.addUser("13800000003", "p1", "Bob1");
        login();
        befriend(bob2, "p2", tom, "pt");
        befriend(bob1, "p1", tom, "pt");
        friendsTab(3);
        // Both names fall under one B header, and Bob1 comes first even though it was befriended
        // second.
        assertEquals(List.of("\"B\" \"Bob1\"", "\"Bob2\"", "\"T\" \"Tom\""), host.rows("lv_friend"));
    }

    @Test
    public void profileShowsNickRemarkIdAndMaskedPhone() throws Exception {
        String ann = cloud.addUser("13812345678", "pa", "Ann");
        String bob = cloud.addUser("5551234", "pb", "Bob");
        post("imuserupdate", "userid=" + ann + "&password=pa&remark=Gardener");
        login();
        befriend(ann, "pa", tom, "pt");
        befriend(bob, "pb", tom, "pt");
        friendsTab(3);

        // Rows are sorted by name, so row 0 is the friend with a remark, row 1 the one with a
        // short number and row 2 the user's own row.
        host.item("lv_friend", 0, false);
        assertTrue(on(FriendDetailsActivity.class));
        assertEquals("Ann", text("tv_nick"));
        assertEquals("Gardener", text("tv_message"));
        assertEquals(ann, text("tv_user_value"));
        // An 11-digit number keeps its first three and last four digits, with the middle four
        // replaced by asterisks.
        assertEquals("138****5678", text("tv_email_value"));
        assertTrue(shown("btn_deletefriend"));
        assertFalse(shown("btn_addfriend"));
        host.back();

        // a number that is not 11 digits long is shown as it is
        host.item("lv_friend", 1, false);
        assertEquals("5551234", text("tv_email_value"));
        host.back();

        // my own row: no friend actions
        host.item("lv_friend", 2, false);
        assertEquals(tom, text("tv_user_value"));
        assertFalse(shown("btn_deletefriend"));
        assertFalse(shown("btn_addfriend"));
    }

    @Test
    public void findAUserAndSendAFriendRequest() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann Lee");
        String bob = cloud.addUser("13800000003", "pb", "Bob");
        login();
        friendsTab(1);
        tapAddFriend();
        assertTrue(on(FindFriendActivity.class));

        // an empty key is ignored
        String before = host.toast();
        host.tap("find");
        host.waitSeconds(1);
        assertTrue(on(FindFriendActivity.class));
        assertEquals(before, host.toast());

        host.type("find_user", "nobody");
        host.tap("find");
        assertTrue(toasted(R.string.findfriend_nofind));

        host.type("find_user", "Ann Lee");
        host.tap("find");
        assertTrue(host.screen(), host.waitFor(5, () -> on(FindResultActivity.class)));
        assertEquals(List.of("\"Ann Lee\""), host.rows("lv_result"));
        host.item("lv_result", 0, false);
        assertTrue(on(FriendDetailsActivity.class));
        // A profile opened from search results carries type 2 in its intent.
        assertEquals(2, host.top().getIntent().getIntExtra("type", -1));
        host.tap("btn_addfriend");
        assertTrue(toasted(R.string.frienddetails_addsuccess));
        assertTrue(host.waitFor(2, () -> on(FindResultActivity.class)));
        // Reading the target's pending requests from the cloud confirms that the request from tom
        // arrived.
        assertTrue(post("imfriendundecided", "userid=" + ann + "&password=pa").contains("\"userid\":\"" + tom + "\""));

        // a user who is gone by the time the request is sent
        host.back();
        host.type("find_user", "Bob");
        host.tap("find");
        assertTrue(host.waitFor(5, () -> on(FindResultActivity.class)));
        host.item("lv_result", 0, false);
        // The account is deleted after its profile is open, so the add request goes out for a user
        // who no longer exists.
        post("imuserdelete", "userid=" + bob + "&password=pb");
        host.tap("btn_addfriend");
        assertTrue(toasted(R.string.add_failed));
    }

    /** Ann and Bob ask Tom to be friends, and Tom's messages show the one request row; gives Ann's id. */
    private String requestsFromAnnAndBob() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        String bob = cloud.addUser("13800000003", "pb", "Bob");
        login();
        post("imfriendadd", "userid=" + ann + "&password=pa&targetid=" + tom);
        post("imfriendadd", "userid=" + bob + "&password=pb&targetid=" + tom);
        host.tap("radio_message");
        assertTrue(host.waitFor(11, () -> host.rows("lv_message").size() == 1));
        return ann;
    }

    @Test
    public void acceptOneFriendRequestAndRefuseAnother() throws Exception {
        requestsFromAnnAndBob();
        assertEquals("\"Friend request\" \"Ann wants to add you as a friend\"", host.rows("lv_message").get(0));
        host.item("lv_message", 0, false);
        assertTrue(on(UndecidedFriendActivity.class));
        assertEquals(List.of("\"Ann\"", "\"Bob\""), host.rows("lv_result"));

        host.item("lv_result", 0, false);
        // A profile opened from the pending list carries type 3.
        assertEquals(3, host.top().getIntent().getIntExtra("type", -1));
        assertEquals("Ann", text("tv_nick"));
        host.tap("btn_agreefriend");
        assertTrue(toasted(R.string.frienddetails_acceptuccess));
        assertTrue(host.waitFor(2, () -> on(UndecidedFriendActivity.class)));
        // Accepting removes that person from the pending list shown.
        assertEquals(List.of("\"Bob\""), host.rows("lv_result"));

        host.item("lv_result", 0, false);
        assertEquals("Bob", text("tv_nick"));
        host.tap("btn_unagreefriend");
        assertTrue(host.waitFor(5, () -> on(UndecidedFriendActivity.class)));
        // Refusing leaves the pending list empty.
        assertEquals(List.of(), host.rows("lv_result"));

        // Ann is a friend now, Bob is not; the message is gone
        host.back();
        assertTrue(host.waitFor(11, () -> host.rows("lv_message").isEmpty()));
        friendsTab(2);
        // Only the accepted user joins, so the tab has two rows counting the user's own.
        assertEquals(List.of("\"A\" \"Ann\"", "\"T\" \"Tom\""), host.rows("lv_friend"));
    }

    @Test
    public void aRequestRowOpensThePersonItShowsAfterThePollChangedTheList() throws Exception {
        String ann = requestsFromAnnAndBob();
        host.item("lv_message", 0, false);
        assertEquals(List.of("\"Ann\"", "\"Bob\""), host.rows("lv_result"));

        // Ann takes her request back; the next poll drops her from the pending list
        post("imfrienddelete", "userid=" + ann + "&password=pa&targetid=" + tom);
        // The pending vector shrinks to one while the open list still shows both rows.
        assertTrue(host.waitFor(11, () -> GlobalManager.ma.mUndecidedVector.size() == 1));
        // Row 1 must still open the person it shows, not whoever now sits at that index in the
        // shrunken vector, and row 0 likewise.
        host.item("lv_result", 1, false);
        assertEquals("Bob", text("tv_nick"));
        host.back();
        host.item("lv_result", 0, false);
        assertEquals("Ann", text("tv_nick"));
    }

    @Test
    public void deleteAFriendAfterConfirming() throws Exception {
        String ann = cloud.addUser("13800000002", "pa", "Ann");
        String bob = cloud.addUser("13800000003", "pb", "Bob");
        login();
        befriend(ann, "pa", tom, "pt");
        befriend(bob, "pb", tom, "pt");
        friendsTab(3);

        host.item("lv_friend", 0, false);
        host.tap("btn_deletefriend");
        assertTrue(on(DialogExitApp.class));
        assertEquals(app.getString(R.string.frienddetele_title), text("title"));
        // Cancel leaves the friend in place and returns to the profile.
        host.tap("cancel");
        assertTrue(on(FriendDetailsActivity.class));
        host.tap("btn_deletefriend");
        host.tap("sure");
        assertTrue(toasted(R.string.frienddetails_deletesuccess));
        assertTrue(host.waitFor(2, () -> on(MainActivity.class)));
        assertTrue(host.waitFor(5, () -> host.rows("lv_friend").equals(List.of("\"B\" \"Bob\"", "\"T\" \"Tom\""))));
        // The delete is checked from the other side too: the former friend's own friend list no
        // longer contains tom.
        assertFalse(post("imfriendget", "userid=" + ann + "&password=pa").contains(tom));

        // a friend whose account is gone cannot be deleted
        host.item("lv_friend", 0, false);
        post("imuserdelete", "userid=" + bob + "&password=pb");
        host.tap("btn_deletefriend");
        host.tap("sure");
        assertTrue(toasted(R.string.del_failed));
    }
}
