/*
 * Drives the app's start-up and login screens end to end through the host helper and the cloud
 * server, and checks which screen each path ends on. On a first run, the privacy dialog decides
 * between LoginActivity and exit, and SP_Util records the choice as 1 or 0. The login tests type
 * into the login fields, read toasts, and compare the user held by MainActivity's GlobalManager.ma
 * with the one the cloud created. After a restart they check that the saved user logs in by
 * itself, and that a refused or unusable login reply leads back to LoginActivity. The last two
 * tests replace the server on port 8765 and start a fresh CloudServer on that port before they
 * return.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SP_Util;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

public class WelcomeLoginTest extends AppTestBase {
    /**
     * Robolectric's application, used both for string resources and for reading what SP_Util
     * stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunShowsPrivacyAndAcceptingGoesToLogin() {
        host.start();
        assertTrue(host.screen(), host.waitFor(2, () -> on(DialogYSActivity.class)));
        // The dialog must be opened with the int extra "type" set to 0; a -1 here would mean the
        // extra was not set at all.
        assertEquals(0, host.top().getIntent().getIntExtra("type", -1));
        host.tap("sure");
        // The accepted choice is stored as 1 by the time the tap returns, before LoginActivity is
        // waited for.
        assertEquals(1, SP_Util.getYSTitle(app));
        assertTrue(host.waitFor(3, () -> on(LoginActivity.class)));
    }

    @Test
    public void decliningPrivacyExits() {
        host.start();
        assertTrue(host.waitFor(2, () -> on(DialogYSActivity.class)));
        host.tap("cancel");
        // A null top activity means declining closed every screen, and the stored value stays 0.
        assertNull(host.top());
        assertEquals(0, SP_Util.getYSTitle(app));
    }

    /**
     * Fills the user field, then the password field, then taps login; the test below calls it
     * several times on the same LoginActivity.
     */
    private void login(String user, String pwd) {
        host.type("login_user", user);
        host.type("login_pwd", pwd);
        host.tap("login");
    }

    @Test
    public void loginChecksItsInputAndTheAnswer() {
        cloud.addUser("13800000001", "pw1", "Tom");
        toLogin();
        login("", "pw1");
        // Empty input is refused with a toast that is read right after the tap, with no waitFor,
        // so it is checked before any request to the cloud.
        assertEquals(app.getString(R.string.login_nouser), host.toast());
        login("13800000001", "");
        assertEquals(app.getString(R.string.login_nopwd), host.toast());
        login("13800000001", "wrong");
        // A wrong password is answered by the cloud, so the failure toast is waited for up to 5
        // seconds, and the screen must stay on LoginActivity.
        assertTrue(host.waitFor(5, () -> app.getString(R.string.login_failed).equals(host.toast())));
        assertTrue(on(LoginActivity.class));
    }

    @Test
    public void loginSavesTheUserAndAutoLoginUsesIt() throws Exception {
        String userid = cloud.addUser("13800000002", "pw&2", "Ann");   // "&" is sent encoded
        toLogin();
        login("13800000002", "pw&2");
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        // The user id the app keeps in its info item must be the id the cloud returned from
        // addUser, so the login only passes if "pw&2" reached the server whole.
        assertEquals(userid, GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]);
        assertEquals("Ann", GlobalManager.ma.gDbManager.GetMasterData().mParams[DbManager.InfItem.mNick]);
        // the friend list (which rewrites the saved user) is in before this process ends
        assertTrue(host.waitFor(5, () -> !GlobalManager.ma.mFriendVector.isEmpty()));

        // the next start logs in by itself
        host.restart();
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals(userid, GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]);

        // a refused login goes to the login screen
        cloud.stop();
        // The new server is started without the user added above, which is what makes the next
        // automatic login fail.
        cloud = CloudServer.start(8765);
        host.restart();
        assertTrue(host.waitFor(5, () -> on(LoginActivity.class)));
    }

    @Test
    public void aLoginReplyWithoutTheUserGoesToLogin() throws Exception {
        cloud.addUser("13800000003", "pw3", "Bo");
        startAndLogIn("13800000003", "pw3");
        assertTrue(host.waitFor(5, () -> !GlobalManager.ma.mFriendVector.isEmpty()));
        cloud.stop();
        // no known key, no user, no JSON, and a redirect without a location (which the HTTP client throws on)
        int[] status = {200, 200, 200, 303};
        String[] body = {"{}", "{\"openim_users_login_response\":{}}", "busy", ""};
        for (int i = 0; i < status.length; i++) {
            int s = status[i];
            byte[] b = body[i].getBytes(StandardCharsets.UTF_8);
            // Binds the same port the cloud used, which is free because the cloud was stopped, so
            // the app's restart reaches this server.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            server.createContext("/", ex -> {
                // A length of -1 tells HttpServer that no body follows; it is used only for the
                // empty 303 reply.
                ex.sendResponseHeaders(s, b.length == 0 ? -1 : b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            server.start();
            try {
                host.restart();
                // The failure message names the status and body, so a failing case shows which
                // reply it was.
                assertTrue(s + " " + body[i], host.waitFor(5, () -> on(LoginActivity.class)));
            } finally {
                // Frees port 8765 for the next reply's server and for the CloudServer started
                // after the loop.
                server.stop(0);
            }
        }
        cloud = CloudServer.start(8765);
    }
}
