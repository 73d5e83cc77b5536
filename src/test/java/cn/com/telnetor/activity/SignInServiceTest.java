package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInServiceTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logInWithQq() {
        toLogin();
        host.tap("iv_qq");
        assertTrue(host.screen(), host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals("qq", GlobalManager.ma.mInfitem.mParams[26]);
        assertEquals("qq-" + MyApplication.QQAppId, GlobalManager.ma.mInfitem.mParams[30]);
        assertTrue(GlobalManager.ma.mInfitem.mParams[2].startsWith("QQ user"));
    }

    /** WeChat's answer to the SendAuth request, as the WeChat app delivers it to WXEntryActivity. */
    private static Intent weChatAnswer(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = "wechat_sdk_zwb";
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        return new Intent().putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 638067200)
                .putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 638067200, pkg));
    }

    @Test
    public void logInWithWeChat() {
        System.setProperty("telnetor.wechat_api", "http://127.0.0.1:8765/");
        toLogin();
        host.tap("iv_wechat");
        assertEquals(app.getString(R.string.no_wechat), host.toast());

        // WeChat answers with a code: the app trades it for a token and the profile, then signs in
        host.start(WXEntryActivity.class, weChatAnswer("c0de1"));
        assertTrue(host.screen(), host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals("wx", GlobalManager.ma.mInfitem.mParams[26]);
        assertEquals("wx-c0de1", GlobalManager.ma.mInfitem.mParams[30]);
        assertEquals("WeChat c0de1", GlobalManager.ma.mInfitem.mParams[2]);
    }
}
