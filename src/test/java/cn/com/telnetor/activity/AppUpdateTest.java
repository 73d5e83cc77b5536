/*
 * Checks the app's update flow with the cloud reporting version 199. At launch an automatic check
 * offers the new version and lets it be skipped; from the About screen a manual check asks for
 * install permission, downloads the APK and hands it to the installer.
 */
package cn.com.telnetor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import cn.com.telnetor.AppTestBase;
import cn.com.telnetor.R;
import cn.com.telnetor.util.SP_Util;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppUpdateTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();


    @Test
    public void automaticCheckOffersTheNewVersionAndSkipsIt() {
        cloud.setAppVersion("199");
        // Stored before host.start so the value is in place when the app launches.
        SP_Util.setYSTitle(1, app);
        host.start();
        assertTrue(host.waitFor(5, () -> on(DialogExitApp.class)));
        assertEquals(4, host.top().getIntent().getIntExtra("type", -1));
        assertEquals(app.getString(R.string.version_update_title), text("title"));
        host.permissions(true);
        // Cancelling records 199 as skipped; the main screen's later check must then stay quiet,
        // which the two-second wait confirms.
        host.tap("cancel");
        assertEquals(199, SP_Util.getSkipVersion(app));
        assertTrue(on(LoginActivity.class));

        // the main screen checks again, and this version is skipped
        host.type("login_user", cloud.addUser("13800000021", "pw", "Amy"));
        host.type("login_pwd", "pw");
        host.tap("login");
        assertTrue(host.waitFor(5, () -> on(MainActivity.class)));
        host.waitSeconds(2);
        assertTrue(on(MainActivity.class));
    }

    @Test
    public void manualCheckDownloadsTheApkForTheInstaller() throws Exception {
        loginAs("13800000022", "pw", "Ben");
        host.tap("radio_me");
        host.tap("ll_about");
        host.tap("tv_version");
        // With no newer version on the cloud the first tap only toasts version_islast.
        assertTrue(host.waitFor(5, () -> app.getString(R.string.version_islast).equals(host.toast())));
        assertTrue(on(AboutActivity.class));

        cloud.setAppVersion("199");
        host.tap("tv_version");
        assertTrue(host.waitFor(5, () -> on(DialogExitApp.class)));
        assertEquals(5, host.top().getIntent().getIntExtra("type", -1));
        host.tap("sure");
        // first the app must be let install packages
        assertTrue(host.screen().contains("waiting for another app: " + Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        // Answers the settings screen as granted; tapping "sure" again then starts the download.
        host.result(true, null);
        host.tap("sure");
        assertTrue(host.waitFor(10, () -> !on(DialogExitApp.class)));
        assertTrue(on(AboutActivity.class));
        assertTrue(host.screen().contains("waiting for another app: " + Intent.ACTION_VIEW));   // the installer
        File apk = new File(app.getFilesDir(), "zhiwubao.apk");
        // Only the start of the downloaded file's content is compared.
        assertTrue(new String(Files.readAllBytes(apk.toPath())).startsWith("stand-in placeholder APK"));
    }
}
