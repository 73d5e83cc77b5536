/*
 * Drives the sign-up and password-reset screens end to end against the cloud server inherited from
 * AppTestBase, checking each validation toast in the order the screens raise it before the correct
 * input is given. SMS codes are read back from the server with cloud.lastSmsCode, so no phone is
 * involved. Each successful flow is proved by logging in and reaching MainActivity. Users that
 * must already exist are created directly on the server before the app is opened.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RegisterTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registerWithSmsCodeThenLogIn() {
        toLogin();
        host.tap("tvRegist");
        assertTrue(on(RegistActivity.class));
        host.tap("btngetv");
        assertTrue(toasted(R.string.regist_nophone));

        // the area comes from the cloud's list
        host.waitSeconds(1);
        host.tap("ll_area");
        assertTrue(on(DialogPhoneArea.class));
        // Row 3 of the area list is the one whose code the next line expects, "1"; picking a row
        // also closes the dialog and returns to RegistActivity.
        host.item("lv_timezone", 3, false);
        assertTrue(on(RegistActivity.class));
        assertEquals("1", text("tv_area"));

        host.type("regist_user", "13900000001");
        host.tap("btngetv");
        assertTrue(toasted(R.string.message_send_success));
        // After a successful send, the button's text changes to something ending in the get_vcode
        // label; waiting up to 3 seconds for that suffix comes before the disabled state is
        // checked.
        assertTrue(host.waitFor(3, () -> text("btngetv").endsWith(app.getString(R.string.get_vcode))));
        assertFalse(host.view("btngetv").isEnabled());
        host.tap("ll_area");
        assertTrue("the area is fixed once the code is sent", on(RegistActivity.class));

        host.tap("regist");
        assertTrue(toasted(R.string.login_nopwd));
        // The space in the password checks that it reaches the server and returns to the login
        // form unchanged.
        host.type("regist_pwd", "pw 1");
        host.tap("regist");
        assertTrue(toasted(R.string.regist_nonick));
        host.type("regist_nick", "Li Lei");
        host.tap("regist");
        assertTrue(toasted(R.string.regist_novalidate));
        // Picks a code that cannot match the one sent: if the server sent 000000 the test types
        // 111111, otherwise 000000, so code_error is certain.
        host.type("regist_validate", "000000".equals(cloud.lastSmsCode("13900000001")) ? "111111" : "000000");
        host.tap("regist");
        assertTrue(toasted(R.string.code_error));
        host.type("regist_validate", cloud.lastSmsCode("13900000001"));
        host.tap("regist");
        assertTrue(toasted(R.string.regist_success));

        // back on Login with the new account filled in
        assertTrue(on(LoginActivity.class));
        assertEquals("13900000001", text("login_user"));
        assertEquals("pw 1", text("login_pwd"));
        host.tap("login");
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        // The nick and area chosen at sign-up are read back from the logged-in user's parameter
        // array.
        assertEquals("Li Lei", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mNick]);
        assertEquals("1", GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPhoneArea]);
    }

    @Test
    public void registeringAnExistingUserIsRefused() {
        // The phone number is registered on the server first, so the sign-up must be refused even
        // though the SMS code is correct.
        String userid = cloud.addUser("13900000002", "pw", "Old");
        toLogin();
        host.tap("tvRegist");
        host.type("regist_user", "13900000002");
        host.type("regist_pwd", "pw2");
        host.type("regist_nick", "New");
        host.tap("btngetv");
        assertTrue(toasted(R.string.message_send_success));
        host.type("regist_validate", cloud.lastSmsCode("13900000002"));
        host.tap("regist");
        assertTrue(toasted(R.string.regist_dataexist));
        assertTrue(on(RegistActivity.class));
        // The original password still works, so the refused sign-up left the existing account as
        // it was.
        assertTrue(cloud.store().checkPassword(userid, "pw"));
    }

    @Test
    public void resetAForgottenPasswordBySms() {
        String userid = cloud.addUser("13900000003", "old", "Ann");
        toLogin();
        host.tap("tvFindpwd");
        assertTrue(on(FindpwdActivity.class));
        host.tap("btngetv");
        assertTrue(toasted(R.string.regist_nophone));
        host.type("etFindpwdPhones", "13900000003");
        host.tap("btnFindpwd");
        assertTrue(toasted(R.string.regist_novalidate));
        host.tap("btngetv");
        assertTrue(toasted(R.string.message_send_success));
        assertTrue(host.waitFor(3, () -> !host.view("btngetv").isEnabled()));
        // Uses the same rule as at sign-up: a code that differs from the one sent, chosen by
        // comparing it with 000000.
        host.type("regist_validate", "000000".equals(cloud.lastSmsCode("13900000003")) ? "111111" : "000000");
        host.tap("btnFindpwd");
        assertTrue(toasted(R.string.code_error));
        host.type("regist_validate", cloud.lastSmsCode("13900000003"));
        host.tap("btnFindpwd");
        assertTrue(host.waitFor(5, () -> on(UpdatePwdByValidateActivity.class)));

        host.tap("updatepwd");
        assertTrue(toasted(R.string.updatepwd_nonewpwd));
        host.type("updatepwd_newpwd", "new");
        host.type("updatepwd_confirmpwd", "neu");
        host.tap("updatepwd");
        assertTrue(toasted(R.string.regist_pwdnosame));
        // An ampersand separates fields in the form-style bodies that post() builds, so this
        // checks that the new password is stored whole.
        host.type("updatepwd_newpwd", "n&w");
        host.type("updatepwd_confirmpwd", "n&w");
        host.tap("updatepwd");
        assertTrue(toasted(R.string.update_success));
        assertTrue(cloud.store().checkPassword(userid, "n&w"));
        assertTrue(on(LoginActivity.class));

        host.type("login_user", "13900000003");
        host.type("login_pwd", "n&w");
        host.tap("login");
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
    }
}
