/*
 * Collects the Wi-Fi name, password and time zone before a device is linked, keeping the chosen
 * values in fields of GlobalManager.ma. init sets up the views and sends the user to a permission
 * dialog or the location settings when location access is missing. onStart reads the connected
 * Wi-Fi network, or the hotspot configuration through reflection, and stores its SSID and BSSID.
 * After a password is typed, next stores it and opens either the BLE or the search linking screen
 * under request code 1002. A RESULT_OK for that code closes this screen.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

import cn.com.telnetor.R;
import cn.com.telnetor.util.ToastUtils;

public class LinkStartActivity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;
    private TextView tvTitle, tv_wifi, tv_timezone, tv_now;
    private ImageView iv_changewifi, iv_visibility;
    private Button btn_next;
    private EditText et_pwd;
    /**
     * Set to 1 for a 5 GHz network and 0 for a 2.4 GHz one in onStart; any other frequency leaves
     * the previous value.
     */
    private int wifitype = 0;

    private RelativeLayout rl_timezone;

    /**
     * The declaration order matters: getWifiApState uses the integer state as an index into
     * getEnumConstants, so position 3 must stay WIFI_AP_STATE_ENABLED.
     */
    public enum WIFI_AP_STATE {
        WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING, WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_linkstart;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        // A linkOrAdd of 0 shows the add-device title; any other value shows the Wi-Fi setting
        // title.
        if (GlobalManager.ma. linkOrAdd == 0) {
            tvTitle.setText(R.string.adddevice);
        } else {
            tvTitle.setText(R.string.devicesetting_setwifi);
        }

        btn_next = (Button) findViewById(R.id.btn_next);
        tv_wifi = (TextView) findViewById(R.id.tv_wifi);
        tv_timezone = (TextView) findViewById(R.id.tv_timezone);
        rl_timezone = (RelativeLayout) findViewById(R.id.rl_timezone);
        iv_changewifi = (ImageView) findViewById(R.id.iv_changewifi);
        iv_visibility = (ImageView) findViewById(R.id.iv_visibility);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        tv_now = (TextView) findViewById(R.id.tv_now);
        iv_changewifi.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        iv_visibility.setOnClickListener(this);
        rl_timezone.setOnClickListener(this);
        // The password starts out visible; the iv_visibility toggle compares against exactly this
        // input type.
        et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        tv_timezone.setText(GlobalManager.ma.nowTimeZone);
        // The permission checked depends on the app's target SDK, not the device's version: fine
        // location from Q onward, coarse location below it.
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        int hasLocationPermission = PackageManager.PERMISSION_GRANTED;
        if (targetSdkVersion >= Build.VERSION_CODES.Q) {
             hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            hasLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // The dialog is opened under request code 1002, so a RESULT_OK from it finishes this
        // activity in onActivityResult.
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            Intent intentt = new Intent(LinkStartActivity.this, DialogExitApp.class);
            intentt.putExtra("type", 144);
            startActivityForResult(intentt, 1002);
        }
        // This runs whatever the permission result; the settings screen opens when neither the GPS
        // nor the network provider is enabled.
        if (!checkGPSIsOpen(this)) {
            Intent intentt = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intentt);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_next:
                String passStr = et_pwd.getText().toString();
                // An empty password stops here with a toast, so next only ever runs with non-empty
                // text.
                if (passStr == null || passStr.equals("")) {
                    ToastUtils.showToast(this, R.string.wifi_pwd);
                    return;
                }
                next();

                break;
            case R.id.iv_changewifi:
                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiIntent);
                break;
            case R.id.iv_visibility:
                // The check is an exact match on the input type. The first tap after init hides
                // the password, because init set the visible variation.
                if (et_pwd.getInputType() != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    iv_visibility.setImageResource(R.drawable.yincang);
                } else {
                    et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    iv_visibility.setImageResource(R.drawable.xianshi);
                }
                // Changing the input type can move the cursor, so the caret is put back at the end
                // of the text.
                Editable etext = et_pwd.getText();
                Selection.setSelection(etext, etext.length());
                break;
            case R.id.rl_timezone:
                // The zone picked in the dialog comes back through request 1001 under the extra
                // key "type".
                Intent intentt = new Intent(LinkStartActivity.this, DialogTimeZone.class);
                intentt.putExtra("type", 0);
                intentt.putExtra("nowTimeZone", GlobalManager.ma.nowTimeZone);
                startActivityForResult(intentt, 1001);
                break;
        }
    }

    private void next(){
        // The password joins the SSID and BSSID that onStart wrote to the same shared object.
        GlobalManager.ma.wifiPwd = et_pwd.getText().toString();
        // A linkDeviceType of 4 chooses the BLE screen and any other value chooses the search
        // screen. Both use code 1002, so RESULT_OK from either closes this screen.
        if (GlobalManager.ma.linkDeviceType == 4) {
            Intent intentsearch = new Intent(this, LinkByBleActivity.class);
            startActivityForResult(intentsearch, 1002);
        } else {
            Intent intentsearch = new Intent(this, LinkSearchActivity.class);
            startActivityForResult(intentsearch, 1002);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the time zone label keeps its old text.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bundle extras;
        switch (requestCode) {
            case 1001:
                extras = data.getExtras();
                // Only the label is updated here; GlobalManager.ma.nowTimeZone is not written in
                // this method.
                String timezone = extras.getString("type");
                tv_timezone.setText(timezone);
                break;
            case 1002:
                // Code 1002 is shared by the permission dialog and both linking screens.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The first granted location result only clears this flag; later granted results also call
     * next.
     */
    private boolean isFirst = true;

    @Override
    protected void onStart() {
        // onStart runs each time the screen becomes visible, including on return from the Wi-Fi
        // settings, so the network is read again each time.
        super.onStart();
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean wifiEnabled = wifiManager.isWifiEnabled();
            if (wifiEnabled) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = "";
                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                    if (getAndroidSDKVersion() > Build.VERSION_CODES.JELLY_BEAN) {
                        // The SSID can be reported wrapped in quotes, and here they are stripped.
                        // For example "Home" with quotes becomes Home. Since the comparison is
                        // strictly greater than JELLY_BEAN, this applies from API 17 upward.
                        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                            ssid = ssid.substring(1, ssid.length() - 1);
                        }
                    }
                }
                // The frequency is in MHz. For example, 5180 gives the red 5 GHz label with
                // wifitype 1, and 2437 gives the green 2.4 GHz label with wifitype 0. Frequencies
                // outside both ranges leave the label unchanged.
                if (is5GHzWifi(wifiInfo.getFrequency())) {
                    tv_now.setText(R.string.add_device_wifi_5g);
                    wifitype = 1;
                    tv_now.setTextColor(getResources().getColor(R.color.common_red));
                } else if (is24GHzWifi(wifiInfo.getFrequency())) {
                    wifitype = 0;
                    tv_now.setText(getString(R.string.add_device_wifi_24g));
                    tv_now.setTextColor(getResources().getColor(R.color.common_green));
                }
                GlobalManager.ma.bssidStr = wifiInfo.getBSSID();
                GlobalManager.ma.wifiStr = ssid;
                tv_wifi.setText(ssid);
            } else if (isWifiApEnabled()) {
                WifiConfiguration wifiConfigu = getWifiApConfiguration();
                String wifiApSsid = "";
                if (wifiConfigu != null) wifiApSsid = wifiConfigu.SSID;
                GlobalManager.ma.bssidStr = wifiConfigu != null ? wifiConfigu.BSSID : "";
                GlobalManager.ma.wifiStr = wifiApSsid;
                tv_wifi.setText(wifiApSsid);
            } else {
                // When neither Wi-Fi nor the hotspot is on, the Wi-Fi settings screen opens;
                // coming back triggers onStart again.
                Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiIntent);
            }
        } catch (Exception e) {
            // Any exception is only logged, so the labels and shared fields keep their earlier
            // values.
            e.printStackTrace();
        }
    }

    private WifiConfiguration getWifiApConfiguration() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            // The method is looked up by name through reflection, and any lookup or invocation
            // failure makes this return null.
            Method getWifiApConfigurationMethod = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) getWifiApConfigurationMethod.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取Android系统SDK版本号
     *
     * @return int Android系统SDK版本号
     */
    private int getAndroidSDKVersion() {
        // Stays 0 only if the read below throws.
        int version = 0;
        try {
            version = Build.VERSION.SDK_INT;
        } catch (NumberFormatException e) {
            Log.e(e.toString(), e.getMessage());
        }
        return version;
    }

    public boolean isWifiApEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    private WIFI_AP_STATE getWifiApState() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            Method getWifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
            int tmp = ((Integer) getWifiApStateMethod.invoke(wifiManager)).intValue();
            // Map state values above 10 back onto the enum order
            if (tmp > 10) {
                tmp = tmp - 10;
            }
            // For example, a raw 13 becomes 3, which is WIFI_AP_STATE_ENABLED. Any exception,
            // including an index outside 0 to 4, yields WIFI_AP_STATE_FAILED.
            return WIFI_AP_STATE.class.getEnumConstants()[tmp];
        } catch (Exception e) {
            e.printStackTrace();
            return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        }
    }

    public boolean is24GHzWifi(int freq) {
        // The bounds are exclusive, so exactly 2400 or 2500 MHz returns false.
        return freq > 2400 && freq < 2500;
    }

    public boolean is5GHzWifi(int freq) {
        // The bounds are exclusive, so 4900 and 5900 MHz themselves return false.
        return freq > 4900 && freq < 5900;
    }


    //判断GPS或网络定位是否开启
    public static boolean checkGPSIsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider being on is enough to count location as open.
        if (gps || network) {
            return true;
        }
        return false;

    }


    private void mayRequestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // The results for request code 300 are handled in onRequestPermissionsResult.
            requestPermissions(permissions, 300);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 300) {   //请求位置权限
            if (grantResults != null && grantResults.length > 0) {
                // Both entries must be granted. Index 0 is coarse and index 1 is fine, following
                // the array order in mayRequestLocation.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (!isFirst) {
                        next();
                    }
                    isFirst = false;
                }
            }
        } else {
            // Request codes other than 300 go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
