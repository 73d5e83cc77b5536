package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import cn.com.telnetor.AppTestBase;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {
    private boolean shown(String id) {
        View v = host.view(id);
        return v != null && v.isShown();
    }

    @Test
    public void eachTabShowsItsFragment() {
        loginAs("13800000011", "pw", "Tom");
        assertTrue(shown("lv_devices") || shown("rl_nodevice"));
        assertEquals("Tom", ((TextView) host.view("tvUserName")).getText().toString());
        String[][] tabs = {{"radio_list", "lv_friend"}, {"radio_found", "lv_mind"},
                {"radio_message", "lv_message"}, {"radio_me", "tv_nick_detail_value"}};
        for (String[] tab : tabs) {
            host.tap(tab[0]);
            assertTrue(tab[1] + "\n" + host.screen(), shown(tab[1]));
            assertTrue(!shown("tvUserName"));
            host.tap("radio_device");
            assertTrue(shown("tvUserName"));
        }
    }
}
