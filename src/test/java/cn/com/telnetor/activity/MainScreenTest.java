/*
 * Checks the main screen's bottom tabs: each radio button shows its own fragment and hides the
 * device tab's header. Recreating the activity must leave exactly one fragment visible. Devices
 * added in the cloud must reach the device list both by the periodic refresh and by
 * pull-to-refresh.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.com.telnetor.AppTestBase;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {
    /**
     * isShown is true only if the view and every ancestor are visible, so views inside hidden tab
     * fragments count as not shown; a missing view also gives false.
     */
    private boolean shown(String id) {
        View v = host.view(id);
        return v != null && v.isShown();
    }

    @Test
    public void eachTabShowsItsFragment() {
        loginAs("13800000011", "pw", "Tom");
        // A fresh account may have no devices, so either the list or the empty placeholder
        // satisfies the check.
        assertTrue(shown("lv_devices") || shown("rl_nodevice"));
        assertEquals("Tom", text("tvUserName"));
        assertTrue(((ViewGroup) host.view("banner")).getChildCount() > 0);
        // Each pair is a tab button and a view that only that tab's fragment displays.
        String[][] tabs = {{"radio_list", "lv_friend"}, {"radio_found", "lv_mind"},
                {"radio_message", "lv_message"}, {"radio_me", "tv_nick_detail_value"}};
        for (String[] tab : tabs) {
            host.tap(tab[0]);
            // The screen dump in the message shows which views were visible when the check fails.
            assertTrue(tab[1] + "\n" + host.screen(), shown(tab[1]));
            assertTrue(!shown("tvUserName"));
            // Returning to the device tab each time starts every tab's check from the same state
            // and confirms the header comes back.
            host.tap("radio_device");
            assertTrue(shown("tvUserName"));
        }
    }

    @Test
    public void aRecreatedMainScreenShowsOnePage() {
        loginAs("13800000013", "pw", "Tom");
        host.tap("radio_me");
        host.top().recreate();
        host.settle();
        // Counting visible fragments after recreate catches restored tab fragments drawn on top of
        // each other; only one may be visible.
        long shown = ((MainActivity) host.top()).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isVisible()).count();
        assertEquals(1, shown);
    }

    @Test
    public void devicesComeInByThePollAndByPullingTheList() {
        String userid = loginAs("13800000012", "pw", "Tom");
        AdapterView<?> list = (AdapterView<?>) host.view("lv_devices");
        cloud.addDevice(userid, "AA-BB-CC-00-01-01", "2", "wifi");
        // No user action happens here, so up to 12 s is allowed for the app's own refresh to fetch
        // the new device.
        assertTrue(host.waitFor(12, () -> list.getAdapter().getCount() == 1));
        cloud.addDevice(userid, "AA-BB-CC-00-01-02", "2", "wifi");
        // The second device must arrive through pull-to-refresh, within a 3 s wait that is too
        // short to depend on the periodic refresh.
        host.pull("prf_devices");
        assertTrue(host.waitFor(3, () -> list.getAdapter().getCount() == 2));
    }
}
