/*
 * Exercises the three ways to leave the main screen: logging out, deleting the account, and
 * pressing back. Each test logs in a fresh mobile number through loginAs and taps views by id. It
 * then asserts which screen is on top and what the global GlobalManager.ma state holds afterwards.
 * All three confirmations share one DialogExitApp, and only its title string tells them apart.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LogoutTest extends AppTestBase {
    /**
     * Used only to resolve string resources, so on-screen text is compared with the localized
     * value rather than a literal.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    @Test
    public void logOutThenLogInAgain() {
        // The returned id is kept so the second login can be shown to restore the same account.
        String userid = loginAs("13800000031", "pw", "张三");
        assertEquals("Z", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mFirstName]);   // the nick's first letter, for sorting
        host.tap("radio_me");
        host.tap("btn_exit");
        assertTrue(on(DialogExitApp.class));
        assertEquals(app.getString(R.string.logout_title), text("title"));
        host.tap("sure");
        assertTrue(on(LoginActivity.class));
        // Logout clears both the stored master record and the in-memory user id, yet the login
        // fields below still hold the saved credentials.
        assertNull(GlobalManager.ma.gDbManager.GetMasterData());
        assertEquals("", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]);

        // the saved account is offered again
        assertEquals("13800000031", text("login_user"));
        assertEquals("pw", text("login_pwd"));
        host.tap("login");
        // Login completes asynchronously, so the main screen is polled for up to 5 s.
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals(userid, GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]);
    }

    @Test
    public void deleteMyAccount() {
        String userid = loginAs("13800000032", "pw", "Gus");
        host.tap("radio_me");
        // With ll_about tapped first, btn_exit opens the delete-account confirmation instead of
        // the logout one, as the title check shows.
        host.tap("ll_about");
        host.tap("btn_exit");
        assertTrue(on(DialogExitApp.class));
        assertEquals(app.getString(R.string.del_user_title), text("title"));
        host.tap("sure");
        assertTrue(host.waitFor(5, () -> on(LoginActivity.class)));
        // The cloud no longer accepts the password, so the credentials still offered on the login
        // screen produce the login_failed toast.
        assertFalse(cloud.store().checkPassword(userid, "pw"));
        host.tap("login");
        assertTrue(host.waitFor(5, () -> app.getString(R.string.login_failed).equals(host.toast())));
    }

    @Test
    public void backOnTheMainScreenAsksThenExits() {
        loginAs("13800000033", "pw", "Hal");
        // Back on the main screen asks first; cancel returns to MainActivity, and sure finishes it
        // so no activity is left on top.
        host.back();
        assertTrue(on(DialogExitApp.class));
        assertEquals(app.getString(R.string.exit_title), text("title"));
        host.tap("cancel");
        assertTrue(on(MainActivity.class));
        host.back();
        host.tap("sure");
        assertTrue(host.waitFor(2, () -> host.top() == null));
    }
}
