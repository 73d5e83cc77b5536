package cn.com.telnetor;

import cn.com.telnetor.activity.GlobalManager;
import cn.com.telnetor.activity.LoginActivity;
import cn.com.telnetor.activity.MainActivity;
import cn.com.telnetor.util.SP_Util;
import cn.com.telnetor.util.SendHttpUtil;

import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;
import standin.device.DeviceHub;

/**
 * Runs the app as its host does against the stand-in cloud on the port that R.string.url names.
 * Robolectric gives each test a new Application but keeps static state, so the app's singletons are
 * made again for this test's Application, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected CloudServer cloud;
    protected Host host = new Host();
    private DeviceHub hub;

    /** The stand-in devices of the cloud's devices, on the broker that the app uses. */
    protected DeviceHub devices() {
        if (hub == null) {
            hub = cloud.startDevices(System.getProperty("telnetor.broker"));
        }
        return hub;
    }

    @Before
    public void startCloudAndApp() throws Exception {
        cloud = CloudServer.start(8765);
        SendHttpUtil.version_url = "http://127.0.0.1:8765/download/ver.txt";
        Field paths = FileProvider.class.getDeclaredField("sCache");   // roots of the last test's files folder
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Host.newProcess();
    }

    /** The text of the shown view with this id. */
    protected String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Whether this string is toasted within 5 s. */
    protected boolean toasted(int string) {
        return host.waitFor(5, () -> RuntimeEnvironment.getApplication().getString(string).equals(host.toast()));
    }

    /** Whether the screen on top is the given one. */
    protected boolean on(Class<?> screen) {
        return host.top() != null && host.top().getClass() == screen;
    }

    /** Adds a user to the cloud, starts the app and logs in on LoginActivity, up to the main screen. */
    protected String loginAs(String mobile, String password, String nick) {
        String userid = cloud.addUser(mobile, password, nick);
        startAndLogIn(mobile, password);
        return userid;
    }

    /** Starts the app with the privacy text accepted, up to LoginActivity. */
    protected void toLogin() {
        SP_Util.setYSTitle(1, RuntimeEnvironment.getApplication());
        host.start();
        if (!host.waitFor(3, () -> on(LoginActivity.class))) {
            throw new AssertionError("not on the login screen:\n" + host.screen());
        }
    }

    /** Starts the app and logs in a user the cloud holds, up to the main screen. */
    protected void startAndLogIn(String mobile, String password) {
        toLogin();
        host.type("login_user", mobile);
        host.type("login_pwd", password);
        host.tap("login");
        if (!host.waitFor(5, () -> on(MainActivity.class))) {
            throw new AssertionError("login failed:\n" + host.screen());
        }
    }

    @After
    public void stopAll() throws InterruptedException {
        host.close();
        GlobalManager.getInstance().Stop();
        GlobalManager.getInstance().onRelease();
        // the next test's listener binds the same UDP port
        GlobalManager.getInstance().mUDPSocket.join(3000);
        if (hub != null) {
            hub.stop();
        }
        cloud.stop();
    }

    /** What another user's app would send: posts the form to the stand-in cloud's endpoint and returns its reply. */
    protected String post(String endpoint, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/" + endpoint).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Makes two users friends in the cloud: A asks, B agrees. */
    protected void befriend(String a, String passwordA, String b, String passwordB) throws Exception {
        post("imfriendadd", "userid=" + a + "&password=" + passwordA + "&targetid=" + b);
        post("imfriendadd", "userid=" + b + "&password=" + passwordB + "&targetid=" + a);
    }

    /** Adds a user owning one device of the type, with its stand-in online, and logs in until the list shows it online; returns the deviceid. */
    protected String loginWithDevice(String mobile, String type) {
        String id = cloud.addDevice(cloud.addUser(mobile, "pw", "Tom"), "AA-BB-CC-00-00-01", type, "wifi");
        devices().device(id);
        startAndLogIn(mobile, "pw");
        if (!host.waitFor(15, () -> Integer.valueOf(1).equals(GlobalManager.ma.linkMap.get(id))
                && GlobalManager.ma.mDeviceVector != null && GlobalManager.ma.mDeviceVector.size() == 1)) {
            throw new AssertionError("device not online:\n" + host.screen());
        }
        return id;
    }
}
