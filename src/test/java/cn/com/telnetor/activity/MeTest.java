/*
 * Covers the "me" tab end to end: nickname, signature, avatar, bound phone, password, feedback,
 * privacy text and the about screen. Each edit is checked on screen, and where the cloud stores
 * it, also in the profile that cloudProfile reads back over HTTP. toMe logs in a fresh user and
 * opens the tab. Every test uses its own mobile number so accounts never collide.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.GridView;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SP_Util;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class MeTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path is relative to the working directory. The same PNG answers the album, camera and
     * crop requests.
     */
    private final File picture = new File("src/main/res/mipmap/nohead.png");

    /** The profile the cloud keeps, as imuserget answers it. */
    private JSONObject cloudProfile(String userid, String password) throws Exception {
        // A plain GET with the credentials in the query string; the answer nests the profile as
        // openim_users_get_response.userinfos.userinfos[0].
        String body = new String(new URL("http://127.0.0.1:8765/imuserget?userid=" + userid + "&password=" + password)
                .openStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(body).getJSONObject("openim_users_get_response").getJSONObject("userinfos")
                .getJSONArray("userinfos").getJSONObject(0);
    }

    private String toMe(String mobile, String pwd, String nick) {
        String userid = loginAs(mobile, pwd, nick);
        host.tap("radio_me");
        return userid;
    }

    @Test
    public void profileNicknameAndSignature() throws Exception {
        String userid = toMe("13800000011", "pw", "Tom");
        assertEquals("Tom", text("tv_nick"));
        assertEquals(userid, text("tv_username"));
        assertEquals("13800000011", text("tv_phone"));
        assertEquals("Version 1.9.8-cn", text("tv_about_detail_value"));

        host.tap("ll_nick");
        assertTrue(on(DialogUpdate.class));
        assertEquals("Tom", text("et_fhead"));
        // A nickname of only a space is rejected with no_username and the dialog stays open, so
        // the next type replaces the text in the same field.
        host.type("et_fhead", " ");
        host.tap("sure");
        assertTrue(toasted(R.string.no_username));
        host.type("et_fhead", "Tom Lee");
        host.tap("sure");
        assertTrue(toasted(R.string.update_success));
        // After the success toast the dialog closes asynchronously, so the main screen is awaited
        // before reading tv_nick.
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals("Tom Lee", text("tv_nick"));
        // The cloud keeps the nickname under "nick" and the signature under "remark".
        assertEquals("Tom Lee", cloudProfile(userid, "pw").getString("nick"));

        host.tap("ll_sign");
        host.type("et_fhead", "green fingers");
        host.tap("sure");
        assertTrue(toasted(R.string.update_success));
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        assertEquals("green fingers", text("tv_sign_detail_value"));
        assertEquals("green fingers", cloudProfile(userid, "pw").getString("remark"));
    }

    @Test
    public void avatarFromAlbumAndFromCamera() throws Exception {
        String userid = toMe("13800000012", "pw", "Ann");
        host.tap("iv_head");
        assertTrue(on(DialogImageType.class));
        host.tap("ll_one");
        // Two activity results are needed per avatar, the pick and then the crop; the upload
        // follows the crop.
        host.result(true, picture);   // the album
        host.result(true, picture);   // the crop
        assertTrue(toasted(R.string.update_success));
        String album = GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url];
        // The new avatar URL points at a file uploaded to the local HTTP server the tests run
        // against.
        assertTrue(album, album.startsWith("http://127.0.0.1:8765/files/"));
        assertEquals(album, cloudProfile(userid, "pw").getString("icon_url"));

        host.tap("iv_head");
        host.tap("ll_two");
        // The camera path asks for a permission first, so it is granted before the camera result
        // is delivered.
        host.permissions(true);       // the camera permission
        host.result(true, picture);   // the camera
        host.result(true, picture);   // the crop
        // The upload is asynchronous, so the test waits until the icon URL differs from the album
        // one captured above.
        assertTrue(host.waitFor(5, () -> !album.equals(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url])));
        assertEquals(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mIcon_url], cloudProfile(userid, "pw").getString("icon_url"));
        assertTrue(toasted(R.string.update_success));
    }

    @Test
    public void changeTheBoundPhone() throws Exception {
        String userid = toMe("13800000013", "pw", "Bob");
        host.tap("ll_phone");
        assertTrue(on(UpdateMobileActivity.class));
        // Requesting a code with no number toasts regist_nophone; submitting with a number but no
        // code toasts regist_novalidate.
        host.tap("btngetv");
        assertTrue(toasted(R.string.regist_nophone));
        host.type("regist_user", "13800000099");
        host.tap("regist");
        assertTrue(toasted(R.string.regist_novalidate));
        host.tap("btngetv");
        assertTrue(toasted(R.string.message_send_success));
        // After a successful send the code button is disabled.
        assertTrue(host.waitFor(3, () -> !host.view("btngetv").isEnabled()));
        // Always types a wrong code: "111111" when the last code sent was "000000", otherwise
        // "000000".
        host.type("regist_validate", "000000".equals(cloud.lastSmsCode("13800000099")) ? "111111" : "000000");
        host.tap("regist");
        assertTrue(toasted(R.string.code_error));
        host.type("regist_validate", cloud.lastSmsCode("13800000099"));
        host.tap("regist");
        assertTrue(toasted(R.string.update_success));
        assertTrue(on(MainActivity.class));
        assertEquals("13800000099", text("tv_phone"));
        assertEquals("13800000099", cloudProfile(userid, "pw").getString("mobile"));
    }

    @Test
    public void changeThePasswordAndStartAgain() throws Exception {
        String userid = toMe("13800000014", "old", "Cid");
        host.tap("ll_pwd");
        assertTrue(on(UpdatePwdActivity.class));
        // The password screen shows the user id, taken from the logged-in account.
        assertEquals(userid, text("updatepwd_userid"));
        host.tap("updatepwd");
        assertTrue(toasted(R.string.updatepwd_nonewpwd));
        host.type("updatepwd_newpwd", "new");
        // "new" and "nwe" differ, so the mismatch toast is expected.
        host.type("updatepwd_confirmpwd", "nwe");
        host.tap("updatepwd");
        assertTrue(toasted(R.string.regist_pwdnosame));
        // A password containing "&" must reach the cloud intact, which the checkPassword call
        // proves.
        host.type("updatepwd_newpwd", "n&w");
        host.type("updatepwd_confirmpwd", "n&w");
        host.tap("updatepwd");
        assertTrue(toasted(R.string.update_success));
        assertTrue(cloud.store().checkPassword(userid, "n&w"));
        // The saved login string must end with the mobile number and the new password, joined as
        // "&&&&&13800000014<--->n&w".
        assertTrue(SP_Util.getLoginUser(app).endsWith("&&&&&13800000014<--->n&w"));   // offered on the login screen

        // the next start logs in by itself with the new password
        host.restart();
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
    }

    /** Native graphics: the legacy ImageDecoder shadow cannot decode the picked file for the grid's ImageView. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendFeedback() throws Exception {
        toMe("13800000015", "pw", "Dan");
        host.tap("ll_feedback");
        assertTrue(on(FeedbackActivity.class));
        host.tap("btn_submit");
        assertTrue(toasted(R.string.feedback_submit_null));
        for (int i = 0; i < 4; i++) {
            // Clicking index i each time hits the "add" cell, because i pictures already come
            // before it.
            host.item("gv_image", i, false);   // the "add" cell is last
            assertTrue(on(DialogImageType.class));
            host.tap("ll_one");
            host.result(true, picture);
        }
        // After four picks the grid holds four cells.
        assertEquals(4, ((GridView) host.view("gv_image")).getAdapter().getCount());
        host.type("et_feedback", "The pump is loud");
        // "The pump is loud" is 16 characters, hence 16 of the 200 allowed.
        assertEquals("16/200", text("tv_text_count"));
        host.tap("btn_submit");
        assertTrue(toasted(R.string.feedback_submit_success));
        assertTrue(on(MainActivity.class));
    }

    @Test
    public void privacyTextAndAbout() {
        toMe("13800000016", "pw", "Eve");
        host.tap("ll_ys");
        assertTrue(on(DialogYSActivity.class));
        // The privacy dialog hides its cancel button and relabels sure as the close action.
        assertEquals(View.GONE, host.view("cancel").getVisibility());
        assertEquals(app.getString(R.string.ys_dlg_close), text("sure"));
        host.tap("sure");
        assertTrue(on(MainActivity.class));

        host.tap("ll_about");
        assertTrue(on(AboutActivity.class));
        assertEquals("Version 1.9.8-cn", text("tv_version"));
        host.tap("btnBack");
        // btnBack finishes the about screen, returning to whatever was beneath it.
        assertFalse(on(AboutActivity.class));
    }
}
