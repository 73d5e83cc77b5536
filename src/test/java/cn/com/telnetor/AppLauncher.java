package cn.com.telnetor;

import cn.com.telnetor.util.SendHttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Boots the app under Robolectric as its host does (MyApplication, then WelcomeActivity), prints
 * what the screen shows and takes commands from stdin. An example run by start.sh, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)   // pictures the user picks (feedback) are decoded and drawn as on a phone
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // The property overrides the URL when set; otherwise the current value stays.
        SendHttpUtil.version_url = System.getProperty("telnetor.version_url", SendHttpUtil.version_url);
        // the phone is on a 2.4 GHz Wi-Fi, and the stand-in BLE devices are in range
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        org.robolectric.Shadows.shadowOf(wifi).setSSID("Home");
        org.robolectric.Shadows.shadowOf(wifi).setBSSID("11:22:33:44:55:66");
        org.robolectric.Shadows.shadowOf(wifi).setFrequency(2437);
        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WIFI_SERVICE);
        org.robolectric.Shadows.shadowOf(wm).setConnectionInfo(wifi);
        standin.device.BleDevice.registerFromProperty();
        Host host = new Host();
        host.start();
        // One second passes so the first screen's startup work runs before the first print.
        host.waitSeconds(1);
        System.out.print(host.screen());
        System.out.println("commands: tap ID | type ID TEXT | item LISTID N | longitem LISTID N | rowtap LISTID N ID [M] | seek ID PROGRESS | pull ID"
                + " | back | wait SECONDS | restart | wechat CODE|cancel"
                + " | permissions allow|deny | result ok FILE | result cancel | screen | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        // A null top means every screen has closed, which ends the session.
        while ((line = in.readLine()) != null && host.top() != null) {
            // Splitting into at most three parts keeps spaces in the last argument: "type
            // login_pwd a b" types "a b" into login_pwd.
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "tap": host.tap(w[1]); break;
                    case "type": host.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "item": host.item(w[1], Integer.parseInt(w[2]), false); break;
                    case "longitem": host.item(w[1], Integer.parseInt(w[2]), true); break;
                    // The third part is split again: "rowtap list 2 name" taps view name in row 2,
                    // while "rowtap list 2 models 1" clicks item 1 of list models in row 2.
                    case "rowtap": {
                        String[] r = w[2].split(" ");
                        if (r.length > 2) {
                            host.itemInRow(w[1], Integer.parseInt(r[0]), r[1], Integer.parseInt(r[2]));
                        } else {
                            host.tapInRow(w[1], Integer.parseInt(r[0]), r[1]);
                        }
                        break;
                    }
                    case "seek": host.seek(w[1], Integer.parseInt(w[2])); break;
                    case "pull": host.pull(w[1]); break;
                    case "restart": host.restart(); break;
                    // The word cancel is passed as null, which Host turns into a user-cancelled
                    // response.
                    case "wechat": host.weChat("cancel".equals(w[1]) ? null : w[1]); break;
                    case "back": host.back(); break;
                    case "wait": host.waitSeconds(Double.parseDouble(w[1])); break;
                    case "permissions": host.permissions("allow".equals(w[1])); break;
                    case "result": host.result("ok".equals(w[1]), w.length > 2 ? new File(w[2]) : null); break;
                    // An empty line or "screen" only reprints the screen.
                    case "screen": case "": break;
                    case "quit": return;
                    // continue skips both the wait and the reprint.
                    default: System.out.println("unknown command: " + w[0]); continue;
                }
                host.waitSeconds(0.3);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.print(host.screen());
        }
    }
}
