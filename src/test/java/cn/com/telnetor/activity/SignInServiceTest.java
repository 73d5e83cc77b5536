/*
 * Covers signing in through QQ and WeChat instead of phone and password. Each test checks either
 * the login type, open id and nick stored in the user's parameters, or that a network failure is
 * reported and leaves no dialog open. The WeChat token exchange goes to the address in the
 * telnetor.wechat_api property.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

public class SignInServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logInWithQq() {
        toLogin();
        host.tap("iv_qq");
        assertTrue(host.screen(), host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals("qq", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginType]);
        assertEquals("qq-" + MyApplication.QQAppId, GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mOpenid]);
        assertTrue(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick].startsWith("QQ user"));
    }

    @Test
    public void logInWithWeChat() {
        // Port 8765 is where qqAgainAfterAFailedSignIn starts the cloud server, so the token and
        // profile exchange has a server to answer it.
        System.setProperty("telnetor.wechat_api", "http://127.0.0.1:8765/");
        toLogin();
        host.tap("iv_wechat");
        // The tap only raises the no_wechat toast; host.weChat then delivers the code as WeChat
        // would.
        assertEquals(app.getString(R.string.no_wechat), host.toast());

        // WeChat answers with a code: the app trades it for a token and the profile, then signs in
        host.weChat("c0de1");
        assertTrue(host.screen(), host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals("wx", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mLoginType]);
        assertEquals("wx-c0de1", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mOpenid]);
        assertEquals("WeChat c0de1", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick]);
    }

    @Test
    public void qqAgainAfterAFailedSignIn() {
        toLogin();
        cloud.stop();
        host.tap("iv_qq");
        assertTrue(toasted(R.string.net_error));
        // The field is replaced with a server on the same port, so the second tap reaches a
        // running server.
        cloud = CloudServer.start(8765);
        host.tap("iv_qq");   // QQ's session is still valid
        assertTrue(host.screen(), host.waitFor(5, () -> on(MainActivity.class)));
    }

    @Test
    public void aFailedWeChatTokenExchangeEndsTheWait() {
        System.setProperty("telnetor.wechat_api", "http://127.0.0.1:1/");   // nothing answers there
        toLogin();
        host.weChat("c0de2");
        assertTrue(toasted(R.string.net_error));
        // The waiting dialog must be gone within 2 seconds, so the failed exchange does not leave
        // the screen blocked.
        assertTrue(host.screen(), host.waitFor(2, () -> host.dialog() == null));
    }
}
