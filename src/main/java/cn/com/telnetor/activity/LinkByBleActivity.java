/*
 * Lists Bluetooth devices found by a shared scanner, connects to the one the user taps, and
 * registers it with the server. Replies from the connected device arrive as broadcasts and go to
 * onReceiveMac, which reads the first byte: 'N' carries the ownership check, '@' carries a Wi-Fi
 * MAC as text, and 'A' means the Wi-Fi setup finished. addDevice sends a deviceadd request. On
 * success it either opens MainActivity or first chains a second add that uses the Wi-Fi MAC. Two
 * Timers run in the background, a one-shot 60 s timeout and a repeating rescan poll, and both post
 * to timeHandler so that view changes happen on the handler's thread.
 */
package cn.com.telnetor.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.com.telnetor.R;
import cn.com.telnetor.adapter.SearchDeviceGridAdapter;
import cn.com.telnetor.util.BleControlUtil;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.wandersnail.ble.Device;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both listener interfaces point back to this activity: onClick handles the back button and
 * onRefresh handles the pull-to-refresh gesture.
 */
public class LinkByBleActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView tvTitle;
    private Button btnBack;

    private SwipeRefreshLayout prf = null;
    private GridView mLv;
    private SearchDeviceGridAdapter mAdapter;
    private Dialog mDialog = null;
    /**
     * Holds the address of the tapped device as Device.getAddress returns it. onReceiveMac accepts
     * replies whose mac equals this value in either its ':' form or its '-' form, and addDevice
     * always receives the '-' form as the device id.
     */
    private String selectMac = "";
    /**
     * Set from an '@' reply and cleared on each new selection and on each 'N' reply. It becomes
     * the device id of the second, "wifi" add in addDevice.
     */
    private String wifiMac = "";
    /**
     * One-shot timeout that is armed after the Wi-Fi config is sent. An 'A' reply or handler case
     * 1 cancels it and sets it back to null, and the null check keeps a second 'N' reply from
     * arming two timeouts.
     */
    private Timer timer = null;
    private String deviceName = "";
    private String deviceType = "";
    private BroadcastReceiver mReceiver;
    private IntentFilter intentFilter;

    private RelativeLayout mainContent1 = null;
    private RelativeLayout mainContent2 = null;

    /**
     * Repeating rescan poll started in init; only onDestroy cancels it.
     */
    private Timer timerforBLE = null;

    /**
     * TimerTask code runs on the Timer's own thread, so it posts here instead of touching views.
     * Case 1 is the Wi-Fi setup timeout, case 2 ends the refresh spinner, and case 3 redraws the
     * device list.
     */
    Handler timeHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Clearing timer to null here lets a later selection arm a fresh timeout.
                case 1:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    mDialog.dismiss();
                    ToastUtils.showToast(LinkByBleActivity.this, R.string.add_device_failed);
                    break;
                case 2:
                    prf.setRefreshing(false);
                    break;
                case 3:
                    refreshBleResult();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ignores any broadcast whose extras lack a String "mac" or a byte[] "bytes".
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent data) {

                Bundle extras = data.getExtras();
                if (extras != null && (extras.getString("mac") != null) && (extras.get("bytes") instanceof byte[])) {
                    onReceiveMac((byte[]) extras.get("bytes"), extras.getString("mac"));
                }
            }
        };
        intentFilter = new IntentFilter(
                "cn.com.telnetor.android.UDPreceive");
        // From API 33, a receiver registered at runtime must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }

        // The dialog is created before init because the grid click handler and the reply handling
        // both show or dismiss it.
        mDialog = DialogUtil.createLoadingDialog(this);

        init();
    }

    /**
     * Drops empty payloads and replies from other devices. For example, when selectMac is
     * "AA:BB:CC:DD:EE:FF", a mac of either "AA:BB:CC:DD:EE:FF" or "AA-BB-CC-DD-EE-FF" passes, and
     * anything else is ignored.
     */
    public void onReceiveMac(byte[] bytesIn, String mac) {

        if (bytesIn == null || bytesIn.length == 0) {
            return;
        }
        if (selectMac.equals(mac) || selectMac.replace(":", "-").equals(mac)) {
            switch (bytesIn[0]) {
                // A second byte of 0x00 lets the add go ahead; any other value closes the dialog
                // and shows has_owner_text. An 'N' payload of length 1 is ignored.
                case 'N':
                    if (bytesIn.length < 2) {
                        break;
                    }
                    wifiMac = "";

                    if (bytesIn[1] == 0x00) {
                        // Values 91, 123 and 139, and any value not listed here, add straight away
                        // as a "ble" device with isClose true. Values 92, 124 and 140 do the same
                        // only when onlyBle is set; otherwise they ask the device for its Wi-Fi
                        // MAC, send the Wi-Fi config, and wait for an 'A' reply.
                        if (GlobalManager.ma.linkDeviceLight.equals("91")) {
                            addDevice(selectMac.replace(':', '-'), deviceType, deviceName, true, "ble");
                        } else if (GlobalManager.ma.linkDeviceLight.equals("92")) {
                            if(GlobalManager.ma.onlyBle)
                            {
                                addDevice(selectMac.replace(':','-'),deviceType,deviceName,true,"ble");
                            }
                            else
                            {
                                BleControlUtil.getInstance().sendGetWifiMac();
                                BleControlUtil.getInstance().sendWifiConfig();

                                // If no 'A' reply arrives within 60 000 ms, handler case 1 closes
                                // the dialog and shows add_device_failed.
                                if (timer == null) {
                                    timer = new Timer();
                                    timer.schedule(new TimerTask() {

                                        public void run() {
                                            Message message = new Message();
                                            message.what = 1;
                                            timeHandler.sendMessage(message);
                                        }
                                    }, 60 * 1000);
                                }
                            }
                        } else if (GlobalManager.ma.linkDeviceLight.equals("123")) {
                            addDevice(selectMac.replace(':', '-'), deviceType, deviceName, true, "ble");
                        }
                        else if (GlobalManager.ma.linkDeviceLight.equals("124")) {
                            if (GlobalManager.ma.onlyBle) {
                                addDevice(selectMac.replace(':','-'), deviceType, deviceName, true, "ble");
                            }
                            else {
                                BleControlUtil.getInstance().sendGetWifiMac();
                                BleControlUtil.getInstance().sendWifiConfig();

                                if (timer == null) {
                                    timer = new Timer();
                                    timer.schedule(new TimerTask() {

                                        public void run() {
                                            Message message = new Message();
                                            message.what = 1;
                                            timeHandler.sendMessage(message);
                                        }
                                    }, 60 * 1000);
                                }
                            }
                        }
                        else if (GlobalManager.ma.linkDeviceLight.equals("139")) {
                            addDevice(selectMac.replace(':','-'), deviceType, deviceName, true, "ble");
                        }
                        else if (GlobalManager.ma.linkDeviceLight.equals("140")) {
                            if (GlobalManager.ma.onlyBle) {
                                addDevice(selectMac.replace(':', '-'), deviceType, deviceName, true, "ble");
                            } else {
                                BleControlUtil.getInstance().sendGetWifiMac();
                                BleControlUtil.getInstance().sendWifiConfig();

                                if (timer == null) {
                                    timer = new Timer();
                                    timer.schedule(new TimerTask() {

                                        public void run() {
                                            Message message = new Message();
                                            message.what = 1;
                                            timeHandler.sendMessage(message);
                                        }
                                    }, 60 * 1000);
                                }
                            }
                        }
                        else {
                            addDevice(selectMac.replace(':', '-'), deviceType, deviceName, true, "ble");
                        }
                    } else {
                        mDialog.dismiss();
                        ToastUtils.showToast(LinkByBleActivity.this, R.string.has_owner_text);
                    }
                    break;
                // Everything after the marker byte is decoded with the platform default charset,
                // and only the first 17 characters are kept. For example, "@AA:BB:CC:DD:EE:FF"
                // sets wifiMac to "AA:BB:CC:DD:EE:FF". Text shorter than 17 characters leaves
                // wifiMac as it was.
                case '@':
                    byte[] data = new byte[bytesIn.length - 1];
                    for (int i = 1; i < bytesIn.length; i++) {
                        data[i - 1] = bytesIn[i];
                    }
                    String macText = new String(data);
                    if (macText.length() >= 17) {
                        wifiMac = macText.substring(0, 17);
                    }
                    break;
                // isClose false makes addDevice's success path chain a second add for wifiMac
                // instead of finishing.
                case 'A':
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    addDevice(selectMac.replace(':', '-'), deviceType, deviceName, false, "ble");
                    break;
            }
        }
    }

    /**
     * Maps linkDeviceLight to a scanDeviceMap key, with unlisted values mapping to "", and hands
     * that key's list to the adapter. content1 is shown while the list is empty and content2 once
     * it has entries.
     */
    private void refreshBleResult() {
        String type = "";
        if (GlobalManager.ma.linkDeviceLight.equals("91")) {
            type = "yg-smart5b";
        } else if (GlobalManager.ma.linkDeviceLight.equals("92")) {
            type = "yg-smart5c";
        } else if (GlobalManager.ma.linkDeviceLight.equals("123")) {
            type = "yg-smart7b";
        } else if (GlobalManager.ma.linkDeviceLight.equals("124")) {
            type = "yg-smart7c";
        }
        else if(GlobalManager.ma.linkDeviceLight.equals("139")){
            type = "yg-smart8b";
        }
        else if(GlobalManager.ma.linkDeviceLight.equals("140")){
            type = "yg-smart8c";
        }
        // Putting an empty list under a missing key keeps the get below from returning null.
        if (!BleControlUtil.getInstance().scanDeviceMap.containsKey(type)) {
            BleControlUtil.getInstance().scanDeviceMap.put(type, new ArrayList<Device>());
        }

        if (mAdapter != null) {
            mAdapter.setList(BleControlUtil.getInstance().scanDeviceMap.get(type));
        }
        if (mAdapter != null && mAdapter.getCount() <= 0 && mainContent1 != null && mainContent2 != null) {
            mainContent1.setVisibility(View.VISIBLE);
            mainContent2.setVisibility(View.INVISIBLE);
        } else {
            mainContent1.setVisibility(View.INVISIBLE);
            mainContent2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the views, checks permissions, binds the adapter to the scanner's list, and starts the
     * rescan poll. It runs once, from onCreate.
     */
    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        tvTitle.setText(R.string.adddevice);

        mLv = (GridView) findViewById(R.id.gv_device);
        prf = (SwipeRefreshLayout) findViewById(R.id.prf_devices);
        mainContent1 = (RelativeLayout) findViewById(R.id.content1);
        mainContent2 = (RelativeLayout) findViewById(R.id.content2);
        // Needs fine location when targetSdkVersion is Q (29) or higher and coarse location below
        // that, plus BLUETOOTH_SCAN on API 31 (S) and up. If either is missing, DialogExitApp
        // opens with type 1444 as request 1002 and onActivityResult checks again. The rest of init
        // runs either way.
        int locationPermission = 0;
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
            locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if(locationPermission!=PackageManager.PERMISSION_GRANTED){

            Intent intent = new Intent(LinkByBleActivity.this,
                    DialogExitApp.class);
            intent.putExtra("type", 1444);
            startActivityForResult(intent, 1002);
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this,android.Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent(LinkByBleActivity.this,
                    DialogExitApp.class);
            intent.putExtra("type", 1444);
            startActivityForResult(intent, 1002);
        }

        prf.setOnRefreshListener(LinkByBleActivity.this);
        String type = "";
        if (GlobalManager.ma.linkDeviceLight.equals("91")) {
            type = "yg-smart5b";
        } else if (GlobalManager.ma.linkDeviceLight.equals("92")) {
            type = "yg-smart5c";
        } else if (GlobalManager.ma.linkDeviceLight.equals("123")) {
            type = "yg-smart7b";
        } else if (GlobalManager.ma.linkDeviceLight.equals("124")) {
            type = "yg-smart7c";
        }
        else if(GlobalManager.ma.linkDeviceLight.equals("139")){
            type = "yg-smart8b";
        }
        else if(GlobalManager.ma.linkDeviceLight.equals("140")){
            type = "yg-smart8c";
        }
        if (!BleControlUtil.getInstance().scanDeviceMap.containsKey(type)) {
            BleControlUtil.getInstance().scanDeviceMap.put(type, new ArrayList<Device>());
        }
        mAdapter = new SearchDeviceGridAdapter(LinkByBleActivity.this, BleControlUtil.getInstance().scanDeviceMap.get(type));
        mLv.setCacheColorHint(0);
        mLv.setAdapter(mAdapter);

        // Works out the key and deviceType again from linkDeviceLight, takes the Device at the
        // tapped position from that key's list, and records its address and name. It then connects
        // and shows the dialog; the device's answer arrives later through the broadcast receiver.
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String type = "";

                if (GlobalManager.ma.linkDeviceLight.equals("91")) {
                    type = "yg-smart5b";
                    deviceType = "91";
                } else if (GlobalManager.ma.linkDeviceLight.equals("92")) {
                    type = "yg-smart5c";
                    deviceType = "92";
                } else if (GlobalManager.ma.linkDeviceLight.equals("123")) {
                    type = "yg-smart7b";
                    deviceType = "123";
                } else if (GlobalManager.ma.linkDeviceLight.equals("124")) {
                    type = "yg-smart7c";
                    deviceType = "124";
                } else if (GlobalManager.ma.linkDeviceLight.equals("139")) {
                    type = "yg-smart8b";
                    deviceType = "139";
                } else if (GlobalManager.ma.linkDeviceLight.equals("140")) {
                    type = "yg-smart8c";
                    deviceType = "140";
                }
                Device d = BleControlUtil.getInstance().scanDeviceMap.get(type).get(position);
                selectMac = d.getAddress();
                deviceName = d.getName();
                wifiMac = "";
                BleControlUtil.getInstance().connDevice(d);
                mDialog.show();
            }
        });
        // First run after 500 ms, then every 1000 ms. While the adapter is empty it rescans and
        // asks the handler to redraw one second later. Once the list has entries each run does
        // nothing, but the timer keeps running until onDestroy.
        if (timerforBLE == null) {
            timerforBLE = new Timer();
            timerforBLE.schedule(new TimerTask() {

                public void run() {
                    if (mAdapter != null && mAdapter.getCount() <= 0) {

                        BleControlUtil.getInstance().reScanDevice();
                        Message message = new Message();
                        message.what = 3;
                        timeHandler.sendMessageDelayed(message, 1000);
                    }
                }
            }, 500, 1000);
        }
        // Same visibility rule as refreshBleResult: content1 while the list is empty, content2
        // otherwise.
        if (mAdapter != null && mAdapter.getCount() <= 0 && mainContent1 != null && mainContent2 != null) {
            mainContent1.setVisibility(View.VISIBLE);
            mainContent2.setVisibility(View.INVISIBLE);
        } else {
            mainContent1.setVisibility(View.INVISIBLE);
            mainContent2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BleControlUtil.getInstance().disConnDevice();
        try {

            // An IllegalArgumentException, which unregisterReceiver throws for a receiver that is
            // not registered, is swallowed so the rest of the teardown still runs.
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
        if (timer != null) {
            timer.cancel();
        }
        if (timerforBLE != null) {
            timerforBLE.cancel();
        }
    }

    /**
     * Starts a rescan and keeps the spinner visible for about one second through handler case 2.
     * This method does not redraw the list; that happens through the poll's case 3.
     */
    public void onRefresh() {
        prf.setRefreshing(true);
        BleControlUtil.getInstance().reScanDevice();
        Message message = new Message();
        message.what = 2;
        timeHandler.sendMessageDelayed(message, 1000);
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_linkbyble;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    private void mayRequestLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 300 matches the code that onRequestPermissionsResult handles itself.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, 300);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for code 300 stay here and are not passed to the base class; every other code
        // goes to super.
        if (requestCode == 300) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //同意开启权限
            } else if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds the deviceadd query from the stored user id, token and timezone, with the password
     * and nickname passed through SendHttpUtil.encode. SendHttpUtil then runs the request and
     * hands the response text to the callback. A response counts as success only when
     * device_add_response.result contains a "string" member.
     */
    public void addDevice(String deviceId, String deviceType, String deviceNick, boolean isClose, String deviceClass) {
        String http = "deviceadd?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]
                + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
                + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken]
                + "&timezone=" + GlobalManager.ma.nowTimeZone + "&deviceid=" + deviceId
                + "&devicenick=" + SendHttpUtil.encode(deviceNick) + "&devicetype="
                + deviceType + "&deviceclass="
                + deviceClass;
        SendHttpUtil addHttp = new SendHttpUtil(LinkByBleActivity.this,
                "", false);
        addHttp.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                try {
                    if (new JSONObject(result).has("device_add_response")) {
                        JSONObject jb = new JSONObject(result)
                                .getJSONObject("device_add_response");
                        if (jb.has("result"))
                            if (jb.getJSONObject("result")
                                    .has("string")) {
                                // isSave is false for 91, 123 and 139, and for 92, 124 and 140
                                // when onlyBle is set; otherwise it is true. For example, with
                                // "92" and onlyBle false, an 'A' reply calls addDevice(..., false,
                                // "ble"). isSave is true and isClose is false, so the callback
                                // calls addDevice(wifiMac, ..., true, "wifi"), and that call's
                                // success finishes the flow.
                                boolean isSave = true;
                                if (GlobalManager.ma.linkDeviceLight.equals("91")) {
                                    isSave = false;
                                } else if (GlobalManager.ma.linkDeviceLight.equals("92")) {
                                    if(GlobalManager.ma.onlyBle) {
                                        isSave = false;
                                    }
                                } else if (GlobalManager.ma.linkDeviceLight.equals("123")) {
                                    isSave = false;
                                }
                                else if (GlobalManager.ma.linkDeviceLight.equals("124")) {
                                    if(GlobalManager.ma.onlyBle) {
                                        isSave = false;
                                    }
                                }
                                else if(GlobalManager.ma.linkDeviceLight.equals("139")){
                                    isSave = false;
                                }
                                else if(GlobalManager.ma.linkDeviceLight.equals("140")){
                                    if(GlobalManager.ma.onlyBle) {
                                        isSave = false;
                                    }
                                }

                                if (isClose || !isSave) {
                                    // After a successful add: sendSetOwner goes to the device,
                                    // GlobalManager is told to refresh and restart, and
                                    // MainActivity replaces this screen.
                                    BleControlUtil.getInstance().sendSetOwner();
                                    mDialog.dismiss();
                                    ToastUtils.showToast(LinkByBleActivity.this, R.string.linkwifi_addsuccess);

                                    GlobalManager.ma.isRefershDevice = true;
                                    GlobalManager.getInstance().Start();
                                    Intent intent = new Intent(LinkByBleActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    addDevice(wifiMac, deviceType, deviceNick, true, "wifi");
                                }
                            }
                    } else if (new JSONObject(result).has("error_response")) {

                        mDialog.dismiss();
                        ToastUtils.showToast(LinkByBleActivity.this, R.string.add_failed);
                    }
                } catch (JSONException e) {
                    // If the response is not valid JSON, the dialog closes without a toast.
                    mDialog.dismiss();
                    e.printStackTrace();
                }
            }
        });
        addHttp.execute(http);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after DialogExitApp returns. It applies the same permission rules as init and
        // closes this screen if either permission is still missing.
        if (requestCode == 1002) {
            int locationPermission = 0;
            if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) {
                locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                locationPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                finish();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }
}
