/*
 * Shows one irrigation or sensor device's details and lets the user control it. The screen is
 * built from a DbManager.Device passed in the launching intent and laid out by the device's type
 * group. A local broadcast keeps it current by carrying link changes and raw device packets;
 * notifyBytes decodes each packet into the device's string parameter array, and updateDeviceState
 * then redraws the status, readings, outlet animations and menu entries. Outlet taps send bitmask
 * commands through the shared control utility, and background KThreads post animation frames to a
 * main-thread handler while an outlet is on. Other screens return through onActivityResult to
 * rename, delete, change the picture or start a firmware update, which updateHandler then polls
 * until it succeeds or runs out of tries.
 */
package cn.com.telnetor.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.com.telnetor.R;
import cn.com.telnetor.util.BitmapUtil;
import cn.com.telnetor.util.BleControlUtil;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.wandersnail.ble.Device;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

/**
 * 类功能描述:设备详情
 */

public class DeviceDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    //type=0：设备详情，type=1：分享设备详情
    private int type = 0;
    private Button btnBack;
    private TextView tvRight;
    /**
     * Watering button for devices in show group 1. It toggles output bit 0, the same bit as outlet
     * 1, and while that output is on its background cycles through the watering animation frames.
     */
    private Button btnWatering;
    /**
     * Online area: shown while the device is online, and hidden again for show groups 6 and 7
     * whatever the online state.
     */
    private LinearLayout ll_online;
    private LinearLayout ll_menu1;
    private LinearLayout ll_menu2;
    private LinearLayout ll_menu3;
    private LinearLayout ll_menu4;
    private LinearLayout ll_menu5;
    private LinearLayout ll_menu6;
    private LinearLayout ll_menu7;
    private LinearLayout ll_menu8;
    private LinearLayout ll_menu9;
    private LinearLayout ll_menu10;
    private TextView tv_menu5;
    private TextView tv_menu9;
    private ImageView ivmenu;
    private ImageView iv_bgimage_value;
    private ImageView iv_bgimage_right;
    private ImageView ivTitleState;
    private ImageView ivHealth1;
    private ImageView ivHealth2;
    private ImageView ivHealth3;
    private ImageView ivHealth4;
    private ImageView ivHealth5;

    /**
     * Device record from the launching intent. Its mParams string array is read and written in
     * place by updateDeviceState and notifyBytes. The whole object is replaced when the dialog
     * opened by the second menu entry returns with request 5.
     */
    private DbManager.Device mDevice;

    /**
     * Countdown dialog shown while a firmware update is being polled. Every countdown tick
     * rewrites its title view, and closing it ends the tick chain.
     */
    private Dialog process_dialog;
    /**
     * Carries the two firmware-polling messages: code 1 runs one more check and code 2 is one
     * countdown tick.
     */
    Handler updateHandler;
    /**
     * Number of post-update firmware checks made so far. It is incremented just before each check
     * and compared against 7 in pollAgain.
     */
    private int sendCount;
    /**
     * Seconds shown in the countdown. updateDevice resets it to 60, and each tick lowers it by one
     * while process_dialog is showing.
     */
    private int waitSecond = 60;

    private RelativeLayout ll_light;

    private LinearLayout ll_type1;
    private TextView tvUser;
    private TextView tvTemp;
    private TextView tvHumidity;
    private TextView tvLighting;
    private TextView tvWaterline;

    //分阀控制
    private RelativeLayout rl_k1;
    private RelativeLayout rl_k2;
    private RelativeLayout rl_k3;
    private RelativeLayout rl_k4;
    private LinearLayout ll_k34;
    private LinearLayout ll_type3;
    private TextView tv_k1;
    private TextView tv_k2;
    private TextView tv_k3;
    private TextView tv_k4;
    private ImageView aiv_water1;
    private ImageView aiv_water2;
    private ImageView aiv_water3;
    private ImageView aiv_water4;
    private ImageView iv_water_off1;
    private ImageView iv_water_off2;
    private ImageView iv_water_off3;
    private ImageView iv_water_off4;
    private LinearLayout ll_type6;
    private LinearLayout ll_type7;
    private TextView tv_temp_value;
    private TextView tv_waterline_value;
    private TextView tv_ph_value;
    private TextView tv_p_value;
    private TextView tv_k_value;
    private TextView tv_n_value;
    private TextView tv_dd_value;
    private TextView tv_tds_value;
    private TextView tv_yd_value;
    private TextView tv_air_waterline_value;
    private TextView tv_air_temp_value;
    private TextView tv_light_value;
    private TextView tv_co2_value;
    private TextView tv_ultraviolet_value;
    /**
     * Time of the last command sent for outlet 1, which the watering button shares. A tap within
     * 500 ms of it is dropped. notifyBytes resets it to 0 when the device reports that outlet, so
     * the next tap goes through at once.
     */
    private long k1SendTime = 0;
    private long k2SendTime = 0;
    private long k3SendTime = 0;
    private long k4SendTime = 0;

    /**
     * 5 * 60 = 300, passed as the last argument of every output command built by
     * SendByteUtil.getSetOutOpt.
     */
    private final int MAX_AUTO_STOP_TIMEOUT = 5 * 60;

    /**
     * The handler is created during construction, which happens on the main thread, so the
     * no-argument Handler binds to the main looper and its messages may touch views.
     */
    public DeviceDetailsActivity() {
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each code is scheduled again only by its own path: code 1 by pollAgain and code
                // 2 by the tick itself. Both chains therefore end when polling gives up or the
                // dialog closes.
                switch (msg.what) {
                    case 1:
                        sendCount++;
                        checkFirmware();
                        break;
                    case 2:
                        // Once the dialog has been dismissed the tick neither updates the text nor
                        // reschedules itself, which ends the countdown.
                        if (process_dialog.isShowing()) {
                            waitSecond--;
                            TextView tv = (TextView) process_dialog.findViewById(R.id.title);
                            // Example: the first tick after an update turns 60 into 59, so the
                            // title reads 59s with the upload text on a second line.
                            tv.setText(waitSecond + "s\n" + getString(R.string.upload_text));
                            scheduleCountdownTick();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Receives the app's UDP broadcast action; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mReceiver;
    private IntentFilter intentFilter;

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_devicedetails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras of each broadcast decide what happens. A link key refreshes the online state,
        // a linkBle key together with a mac hides the BLE connecting dialog, and a mac with a
        // bytes array feeds a device packet to onUDPReceiveMac. More than one of these may apply
        // to the same broadcast.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras().getString("link") != null) {
                    onLink();
                }
                if (intent.getExtras().getString("linkBle") != null && intent.getExtras().getString("mac") != null) {
                    mDialog.hide();
                }
                if (intent.getExtras().getString("mac") != null && intent.getExtras().get("bytes") != null) {
                    onUDPReceiveMac((byte[]) intent.getExtras().get("bytes"), intent.getExtras().getString("mac"));
                }
            }
        };
        intentFilter = new IntentFilter("cn.com.telnetor.android.UDPreceive");
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // inside this app reach it; older releases use the plain registration.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
        // Type 0 opens the owner's view and type 1 a shared device's view, which hides the picture
        // button and several menu entries.
        type = getIntent().getExtras().getInt("type");
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        process_dialog = DialogUtil.createLoadingTextDialog(this);
        init();
        // For a BLE device that the link map reports as linked, the type code picks which scan
        // group to search. The scanned device whose address, with colons turned into hyphens,
        // equals the stored device id is connected, and the loading dialog stays up until a
        // linkBle broadcast hides it. Example: address AA:BB:CC:DD:EE:FF matches the id
        // AA-BB-CC-DD-EE-FF.
        if (mDevice.mParams[DbManager.Device.mDeviceClass].equals("ble")) {
            // Comparing from Integer.valueOf(1) means a missing map entry, which yields null, is
            // never unboxed; the comparison is simply false.
            if (Integer.valueOf(1).equals(GlobalManager.ma.linkMap.get(mDevice.mParams[DbManager.Device.mDeviceId]))) {
                String key_name = "";
                if (mDevice.mParams[DbManager.Device.mDeviceType].equals("91")) {
                    key_name = "yg-smart5b";
                } else if (mDevice.mParams[DbManager.Device.mDeviceType].equals("92")) {
                    key_name = "yg-smart5c";
                } else if (mDevice.mParams[DbManager.Device.mDeviceType].equals("123")) {
                    key_name = "yg-smart7b";
                } else if (mDevice.mParams[DbManager.Device.mDeviceType].equals("124")) {
                    key_name = "yg-smart7c";
                } else if (mDevice.mParams[DbManager.Device.mDeviceType].equals("139")) {
                    key_name = "yg-smart8b";
                } else if (mDevice.mParams[DbManager.Device.mDeviceType].equals("140")) {
                    key_name = "yg-smart8c";
                }
                List<Device> DevList = BleControlUtil.getInstance().scanDeviceMap.get(key_name);
                // Every entry whose address matches starts a connection and shows the dialog, not
                // only the first match.
                for (int i = 0; i < DevList.size(); i++) {
                    Device dv = DevList.get(i);
                    if (dv.getAddress().replace(":", "-").equals(mDevice.mParams[DbManager.Device.mDeviceId])) {
                        BleControlUtil.getInstance().connDevice(dv);
                        mDialog.show();
                    }
                }

            }
        }
    }

    /**
     * Loading dialog created in init and shared by the BLE connection wait and the picture upload.
     */
    private Dialog mDialog = null;

    /**
     * Binds every view, wires the click listeners and fills the title, user and picture from the
     * device. It then draws the current state, starts the animation threads that match the
     * device's show group and may start a firmware check. updateDeviceState runs before the
     * threads start, but it only sets their flags, so each thread begins posting frames as soon as
     * it is started.
     */
    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvUser = (TextView) findViewById(R.id.tv_deviceuser_value);
        tvTemp = (TextView) findViewById(R.id.tv_devicetemp_value);
        tvHumidity = (TextView) findViewById(R.id.tv_devicehumidity_value);
        tvLighting = (TextView) findViewById(R.id.tv_devicelighting_value);
        tvWaterline = (TextView) findViewById(R.id.tv_devicewaterline_value);

        btnBack = (Button) findViewById(R.id.btnBack);
        btnWatering = (Button) findViewById(R.id.btn_watering);
        tvRight = (TextView) findViewById(R.id.tvRight);

        ll_online = (LinearLayout) findViewById(R.id.ll_online);
        ll_menu1 = (LinearLayout) findViewById(R.id.ll_menu1);
        ll_menu2 = (LinearLayout) findViewById(R.id.ll_menu2);
        ll_menu3 = (LinearLayout) findViewById(R.id.ll_menu3);
        ll_menu4 = (LinearLayout) findViewById(R.id.ll_menu4);
        ll_menu5 = (LinearLayout) findViewById(R.id.ll_menu5);
        ll_menu6 = (LinearLayout) findViewById(R.id.ll_menu6);
        ll_menu7 = (LinearLayout) findViewById(R.id.ll_menu7);
        ll_menu8 = (LinearLayout) findViewById(R.id.ll_menu8);
        ll_menu9 = (LinearLayout) findViewById(R.id.ll_menu9);
        ll_menu10 = (LinearLayout) findViewById(R.id.ll_menu10);
        tv_menu5 = (TextView) findViewById(R.id.tv_menu5);
        tv_menu9 = (TextView) findViewById(R.id.tv_menu9);

        ivmenu = (ImageView) findViewById(R.id.ivmenu);
        iv_bgimage_value = (ImageView) findViewById(R.id.iv_bgimage_value);
        iv_bgimage_right = (ImageView) findViewById(R.id.iv_bgimage_right);
        ivTitleState = (ImageView) findViewById(R.id.ivTitleState);
        ivHealth1 = (ImageView) findViewById(R.id.iv_health_value1);
        ivHealth2 = (ImageView) findViewById(R.id.iv_health_value2);
        ivHealth3 = (ImageView) findViewById(R.id.iv_health_value3);
        ivHealth4 = (ImageView) findViewById(R.id.iv_health_value4);
        ivHealth5 = (ImageView) findViewById(R.id.iv_health_value5);

        ll_light = (RelativeLayout) findViewById(R.id.ll_light);

        ll_type1 = (LinearLayout) findViewById(R.id.ll_type1);
        rl_k1 = (RelativeLayout) findViewById(R.id.rl_k1);
        rl_k2 = (RelativeLayout) findViewById(R.id.rl_k2);
        rl_k3 = (RelativeLayout) findViewById(R.id.rl_k3);
        rl_k4 = (RelativeLayout) findViewById(R.id.rl_k4);
        ll_k34 = (LinearLayout) findViewById(R.id.ll_k34);
        ll_type3 = (LinearLayout) findViewById(R.id.ll_type3);

        tv_k1 = (TextView) findViewById(R.id.tv_k1);
        tv_k2 = (TextView) findViewById(R.id.tv_k2);
        tv_k3 = (TextView) findViewById(R.id.tv_k3);
        tv_k4 = (TextView) findViewById(R.id.tv_k4);

        aiv_water1 = (ImageView) findViewById(R.id.iv_water1);
        aiv_water2 = (ImageView) findViewById(R.id.iv_water2);
        aiv_water3 = (ImageView) findViewById(R.id.iv_water3);
        aiv_water4 = (ImageView) findViewById(R.id.iv_water4);

        iv_water_off1 = (ImageView) findViewById(R.id.iv_water_off1);
        iv_water_off2 = (ImageView) findViewById(R.id.iv_water_off2);
        iv_water_off3 = (ImageView) findViewById(R.id.iv_water_off3);
        iv_water_off4 = (ImageView) findViewById(R.id.iv_water_off4);

        ll_type6 = (LinearLayout) findViewById(R.id.ll_type6);
        ll_type7 = (LinearLayout) findViewById(R.id.ll_type7);

        tv_temp_value = (TextView) findViewById(R.id.tv_temp_value);
        tv_waterline_value = (TextView) findViewById(R.id.tv_waterline_value);
        tv_ph_value = (TextView) findViewById(R.id.tv_ph_value);
        tv_p_value = (TextView) findViewById(R.id.tv_p_value);
        tv_k_value = (TextView) findViewById(R.id.tv_k_value);
        tv_n_value = (TextView) findViewById(R.id.tv_n_value);
        tv_dd_value = (TextView) findViewById(R.id.tv_dd_value);
        tv_tds_value = (TextView) findViewById(R.id.tv_tds_value);
        tv_yd_value = (TextView) findViewById(R.id.tv_yd_value);

        tv_air_waterline_value = (TextView) findViewById(R.id.tv_air_waterline_value);
        tv_air_temp_value = (TextView) findViewById(R.id.tv_air_temp_value);
        tv_light_value = (TextView) findViewById(R.id.tv_light_value);
        tv_co2_value = (TextView) findViewById(R.id.tv_co2_value);
        tv_ultraviolet_value = (TextView) findViewById(R.id.tv_ultraviolet_value);

        btnBack.setVisibility(View.VISIBLE);
        ivTitleState.setVisibility(View.GONE);
        ivmenu.setVisibility(View.GONE);
        btnBack.setOnClickListener(this);
        btnWatering.setOnClickListener(this);
        ll_light.setOnClickListener(this);
        rl_k1.setOnClickListener(this);
        rl_k2.setOnClickListener(this);
        rl_k3.setOnClickListener(this);
        rl_k4.setOnClickListener(this);
        ll_menu1.setOnClickListener(this);
        ll_menu2.setOnClickListener(this);
        ll_menu3.setOnClickListener(this);
        ll_menu4.setOnClickListener(this);
        ll_menu5.setOnClickListener(this);
        ll_menu6.setOnClickListener(this);
        ll_menu7.setOnClickListener(this);
        ll_menu8.setOnClickListener(this);
        ll_menu9.setOnClickListener(this);
        ll_menu10.setOnClickListener(this);
        // Only the owner's view (type 0) makes the picture button clickable, and the shared view
        // hides that button a few steps below.
        if (type == 0) {
            iv_bgimage_right.setOnClickListener(this);
        }

        tvTitle.setText(mDevice.mParams[DbManager.Device.mDeviceName]);
        tvUser.setText(mDevice.mParams[DbManager.Device.mDeviceUserNick]);

        // The placeholder drawable shows while the picture loads and also when its URL fails;
        // decoded images are kept in the memory cache.
        org.xutils.image.ImageOptions imageOptions = new org.xutils.image.ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.devicedetails_image1)
                .setUseMemCache(true).setFailureDrawableId(R.drawable.devicedetails_image1).build();
        x.image().bind(iv_bgimage_value, mDevice.mParams[DbManager.Device.mDevice_url], imageOptions);
        if (type == 1) {
            iv_bgimage_right.setVisibility(View.GONE);
        } else {
            iv_bgimage_right.setVisibility(View.VISIBLE);
        }
        mDialog = DialogUtil.createLoadingDialog(this);

        updateDeviceState();

        // con must be true before the threads start, because each thread's run loop exits as soon
        // as it reads false.
        con = true;
        // The first matching show group chooses the threads: the watering thread for group 1,
        // outlets 1 to 4 for group 2, outlets 1 and 2 for group 3 and outlet 1 for group 4. A
        // Thread can be started only once, so every later change goes through startThread and
        // stopThread.
        if (GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            wateringthread.start();
        } else if (GlobalManager.deviceShowType2.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            k1thread.start();
            k2thread.start();
            k3thread.start();
            k4thread.start();
        } else if (GlobalManager.deviceShowType3.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            k1thread.start();
            k2thread.start();
        } else if (GlobalManager.deviceShowType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            k1thread.start();
        }
        checkDeviceInfo();
    }

    /**
     * True until the first firmware check has been built; while it is true, that first automatic
     * check gets false as the third SendHttpUtil argument.
     */
    private boolean isFirst = true;
    /**
     * Set once an update has been issued. From then on, a check that still finds a new version,
     * fails, or cannot be parsed schedules another try instead of offering the update again.
     */
    private boolean isTask = false;

    /**
     * Runs the automatic firmware check only for types listed in hasCheckDevice, and only while
     * the device state is "0", the value updateDeviceState writes for an online device.
     */
    private void checkDeviceInfo() {
        if (GlobalManager.hasCheckDevice.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                checkFirmware();
            }
        }
    }

    /**
     * Asks the server whether the device has newer firmware. Outside polling, a positive answer
     * opens the confirmation dialog (request 500). During polling the answer chooses between
     * success and another try through pollAgain.
     */
    private void checkFirmware() {
        // The stored password goes through SendHttpUtil.encode, while the user id, device id and
        // token are appended as they are.
        String url = "firmwarecheck?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] +
                "&deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId] + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] +
                "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]);
        // The third argument is true only for checks after the first one that are not part of
        // post-update polling.
        SendHttpUtil checkTask = new SendHttpUtil(DeviceDetailsActivity.this, "", !isTask && !isFirst);
        isFirst = false;
        checkTask.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    if (new JSONObject(jsonStr).has("code")) {
                        JSONObject jsonobject = new JSONObject(jsonStr);
                        if (jsonobject.getInt("code") == 0) {
                            if (jsonobject.has("verMajor_old")) {
                                jsonobject.getString("verMajor_old");
                                jsonobject.getString("verMinor_old");
                            }
                            // getBoolean throws JSONException when hasNewVersion is absent, which
                            // leads to the catch branch below.
                            if (jsonobject.getBoolean("hasNewVersion")) {
                                if (isTask) {
                                    pollAgain();
                                } else {
                                    Intent mIntent = new Intent(DeviceDetailsActivity.this, DialogExitApp.class);
                                    mIntent.putExtra("type", 9);
                                    startActivityForResult(mIntent, 500);
                                }
                            } else {
                                // During polling, a check that finds no new version means the
                                // update has taken. The countdown dialog is dismissed, which also
                                // stops its tick chain, and a result dialog of type 12 is opened.
                                if (isTask) {
                                    ToastUtils.showToast(DeviceDetailsActivity.this, R.string.undecideddevice_acceptsuccess);
                                    process_dialog.dismiss();
                                    Intent mIntent = new Intent(DeviceDetailsActivity.this, DialogExitApp.class);
                                    mIntent.putExtra("type", 12);
                                    startActivityForResult(mIntent, 1501);
                                }
                            }
                        } else if (isTask) {
                            pollAgain();
                        }
                    } else if (isTask) {
                        pollAgain();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (isTask) {
                        pollAgain();
                    }
                }
            }
        });
        // a check after the update that cannot reach the cloud counts as a try too
        checkTask.setCallbackError(new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {
                // Outside polling, a network failure only shows the network error toast and
                // nothing is retried.
                if (isTask) {
                    pollAgain();
                } else {
                    ToastUtils.showToast(DeviceDetailsActivity.this, R.string.net_error);
                }
            }
        });
        checkTask.execute(url);
    }

    // After an update, a check that does not find the new version counts as a try; after 7 the update has failed
    private void pollAgain() {
        // Worked timeline: the first check runs 20 s after the update is issued with sendCount 1,
        // and each retry comes 5 s after a failed answer. The seventh check therefore starts at
        // about 50 s plus response times. If it also fails, 7 >= 7 ends polling, shows the failure
        // toast and closes the countdown dialog.
        if (sendCount >= 7) {
            ToastUtils.showToast(DeviceDetailsActivity.this, R.string.undecideddevice_acceptfailed);
            process_dialog.dismiss();
        } else {
            scheduleRecheck();
        }
    }

    //5秒后再次查询
    private void scheduleRecheck() {
        // updateHandler handles message 1 by incrementing sendCount before it calls checkFirmware
        // again.
        Message msg = new Message();
        msg.what = 1;
        updateHandler.sendMessageDelayed(msg, 5 * 1000);
    }

    //1秒后刷新倒计时
    private void scheduleCountdownTick() {
        // Message 2 is the countdown tick, and it keeps rescheduling itself only while
        // process_dialog is showing.
        Message msg = new Message();
        msg.what = 2;
        updateHandler.sendMessageDelayed(msg, 1 * 1000);
    }

    @Override
    public void onClick(View view) {
        // Every output tap first requires state "0" (online) and drops taps within 500 ms of the
        // last send for that outlet. It then sends a command in which the mask selects a single
        // bit and the value has that bit set to switch the output on, or zero to switch it off.
        // Nothing changes on screen until the device reports the new state through notifyBytes.
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_watering:
                // The watering button drives outlet 1: it shares k1SendTime, reads Vcc1control and
                // sends the mask 1 << 0 = 1.
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    if (System.currentTimeMillis() - k1SendTime < 500) {
                        return;
                    }
                    // A control value of "0" is drawn as off, so the tap asks for on (1); any
                    // other value, including an empty one, asks for off (0).
                    int value = (mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("0") ? 1 : 0);
                    byte[] bytes = SendByteUtil.getSetOutOpt(value, 1 << 0, MAX_AUTO_STOP_TIMEOUT);
                    GlobalManager.ma.mControlUtil.sendByte(bytes, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                    k1SendTime = System.currentTimeMillis();
                }
                break;
            // Reachable only in the owner's view, where the picture button gets a listener; the
            // chosen picture source comes back as request 1001.
            case R.id.iv_bgimage_right:
                Intent mIntent = new Intent(DeviceDetailsActivity.this, DialogImageType.class);
                mIntent.putExtra("type", 1);
                startActivityForResult(mIntent, 1001);
                break;
            case R.id.ll_menu1:
                //更新设备昵称
                mIntent = new Intent(DeviceDetailsActivity.this, DialogUpdateDeviceNick.class);
                mIntent.putExtra("deivcenick", mDevice.mParams[DbManager.Device.mDeviceName]);
                mIntent.putExtra("deivceid", mDevice.mParams[DbManager.Device.mDeviceId]);
                startActivityForResult(mIntent, 4);
                break;
            case R.id.ll_menu2:
                //更新k值
                mIntent = new Intent(DeviceDetailsActivity.this, DialogUpdateK.class);
                mIntent.putExtra("device", mDevice);
                startActivityForResult(mIntent, 5);
                break;
            case R.id.ll_menu3:
                //分享给好友
                Intent intent = new Intent(DeviceDetailsActivity.this, ShareFriendListActivity.class);
                intent.putExtra("device", mDevice);
                startActivity(intent);
                break;
            case R.id.ll_menu4:
                //删除设备
                deleteDevice();
                break;
            // The task-job group decides the timing screen: group 1 opens TimingActivity, and
            // groups 2 and 3 open Timing3Activity. An offline device or any other type does
            // nothing.
            case R.id.ll_menu5:
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    if (GlobalManager.taskJobType1.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                        Intent tintent = new Intent(DeviceDetailsActivity.this, TimingActivity.class);
                        tintent.putExtra("device", mDevice);
                        startActivity(tintent);
                    } else if (GlobalManager.taskJobType2.contains(mDevice.mParams[DbManager.Device.mDeviceType])
                            || GlobalManager.taskJobType3.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                        Intent tintent = new Intent(DeviceDetailsActivity.this, Timing3Activity.class);
                        tintent.putExtra("device", mDevice);
                        startActivity(tintent);
                    }
                }
                break;
            case R.id.ll_menu6:
                //设置
                mIntent = new Intent(DeviceDetailsActivity.this, DeviceSettingActivity.class);
                mIntent.putExtra("device", mDevice);
                mIntent.putExtra("type", type);
                startActivityForResult(mIntent, 201);
                break;
            case R.id.ll_menu7:
                //灯光
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    intent = new Intent(DeviceDetailsActivity.this, DeviceLightActivity.class);
                    intent.putExtra("device", mDevice);
                    startActivity(intent);
                }
                break;
            case R.id.ll_menu8:
                //定时
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    intent = new Intent(DeviceDetailsActivity.this, TimingActivity.class);
                    intent.putExtra("device", mDevice);
                    startActivity(intent);
                }
                break;
            // Sensor types (show groups 6 and 7) open the sensor history and outlet types (groups
            // 1 to 4) open the watering history; any other type does nothing.
            case R.id.ll_menu9:
                //历史记录
                if (GlobalManager.deviceShowType6.contains(mDevice.mParams[DbManager.Device.mDeviceType]) ||
                        GlobalManager.deviceShowType7.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                    intent = new Intent(DeviceDetailsActivity.this, SensorHistoryActivity.class);
                    intent.putExtra("device", mDevice);
                    startActivity(intent);
                } else if (GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType]) ||
                        GlobalManager.deviceShowType2.contains(mDevice.mParams[DbManager.Device.mDeviceType]) ||
                        GlobalManager.deviceShowType3.contains(mDevice.mParams[DbManager.Device.mDeviceType]) ||
                        GlobalManager.deviceShowType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                    intent = new Intent(DeviceDetailsActivity.this, WaterHistoryActivity.class);
                    intent.putExtra("device", mDevice);
                    startActivity(intent);
                }
                break;
            case R.id.rl_k1:
                //分路1
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    if (System.currentTimeMillis() - k1SendTime < 500) {
                        return;
                    }
                    int value = (mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("0") ? 1 : 0);
                    byte[] bytes = SendByteUtil.getSetOutOpt(value, 1 << 0, MAX_AUTO_STOP_TIMEOUT);
                    // Only the bytes, the device id and the device class are handed to the shared
                    // control utility; the local control value stays as it was until a report
                    // arrives.
                    GlobalManager.ma.mControlUtil.sendByte(bytes, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                    k1SendTime = System.currentTimeMillis();
                }
                break;
            case R.id.rl_k2:
                //分路2
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    if (System.currentTimeMillis() - k2SendTime < 500) {
                        return;
                    }
                    // Outlet 2 uses bit 1. When Vcc2control is "0" the value is 2 and the mask is
                    // 1 << 1 = 2, so only bit 1 is set; otherwise the value 0 with the same mask
                    // clears it.
                    int value = (mDevice.mParams[DbManager.Device.mDeviceVcc2control].equals("0") ? 2 : 0);
                    byte[] bytes = SendByteUtil.getSetOutOpt(value, 1 << 1, MAX_AUTO_STOP_TIMEOUT);
                    GlobalManager.ma.mControlUtil.sendByte(bytes, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                    k2SendTime = System.currentTimeMillis();
                }
                break;
            case R.id.rl_k3:
                //分路3
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    if (System.currentTimeMillis() - k3SendTime < 500) {
                        return;
                    }
                    // Outlet 3 uses bit 2: the value is 4 or 0 with mask 4.
                    int value = (mDevice.mParams[DbManager.Device.mDeviceVcc3control].equals("0") ? 4 : 0);
                    byte[] bytes = SendByteUtil.getSetOutOpt(value, 1 << 2, MAX_AUTO_STOP_TIMEOUT);
                    GlobalManager.ma.mControlUtil.sendByte(bytes, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                    k3SendTime = System.currentTimeMillis();
                }
                break;
            case R.id.rl_k4:
                //分路4
                if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
                    if (System.currentTimeMillis() - k4SendTime < 500) {
                        return;
                    }
                    // Outlet 4 uses bit 3: the value is 8 or 0 with mask 8.
                    int value = (mDevice.mParams[DbManager.Device.mDeviceVcc4control].equals("0") ? 8 : 0);
                    byte[] bytes = SendByteUtil.getSetOutOpt(value, 1 << 3, MAX_AUTO_STOP_TIMEOUT);
                    GlobalManager.ma.mControlUtil.sendByte(bytes, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
                    k4SendTime = System.currentTimeMillis();
                }
                break;
        }

    }

    //删除设备
    private void deleteDevice() {
        // Deletion is confirmed through a dialog, and only an OK result for request 3 calls
        // deleteDeviceHttp.
        Intent mIntent = new Intent(DeviceDetailsActivity.this, DialogExitApp.class);
        mIntent.putExtra("type", 1);
        startActivityForResult(mIntent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request below acts only on RESULT_OK, so a cancelled picker, camera, crop or
        // dialog changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 0:
                // Request 0 is the gallery pick, and its returned URI goes to the cropper.
                startActionCrop(data.getData());// 选图后裁剪
                break;
            case 1:
                // Request 1 is the camera; the photo was written to origUri, the output URI given
                // to the capture intent.
                startActionCrop(origUri);// 拍照后裁剪数据
                break;
            case 2:
                // Request 2 is the crop result. From API 23 the bitmap in the data extra is saved
                // as camera.jpg in the app's pictures folder and uploaded. Below that, the crop
                // output file held in protraitFile is uploaded if it exists.
                if (Build.VERSION.SDK_INT >= 23) {
                    //此方法返回的图片只能是小图片
                    Bitmap mBitmap = data.getExtras().getParcelable("data");
                    //保存图片到应用图片目录
                    String filename = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + "/camera.jpg";
                    File file = BitmapUtil.saveBitmap(mBitmap, filename);
                    UploadFile(file);
                } else {
                    if (protraitFile.exists())
                        UploadFile(protraitFile);// 上传图片
                }
                break;
            case 3:
                //删除设备
                deleteDeviceHttp();
                break;
            case 4:
                //更新设备昵称
                mDevice.mParams[DbManager.Device.mDeviceName] = data.getExtras().getString("updatenick");
                tvTitle.setText(mDevice.mParams[DbManager.Device.mDeviceName]);
                break;
            case 5:
                //更新设备k值
                mDevice = (DbManager.Device) data.getExtras().get("device");
                updateDeviceState();
                break;
            case 201:
                //设置
                if (data.getExtras().getBoolean("close")) {
                    finish();
                } else {
                    DbManager.Device mdevice = (DbManager.Device) data.getExtras().get("device");
                    mDevice.mParams[DbManager.Device.mDeviceTimeZone] = mdevice.mParams[DbManager.Device.mDeviceTimeZone];
                }
                break;
            case 500:
                //确认更新固件
                updateDevice();
                break;
            case 1001:
                //上传设备图片
                if (data.getExtras().getInt("type") == 0) {
                    startImagePick();
                } else {
                    // When camera permission is already granted but the camera cannot be opened, a
                    // notice dialog (type 15) is shown first. An OK result for it (request 2002)
                    // still launches the camera.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && !isCameraUseable()) {
                        Intent mIntent = new Intent(this, DialogExitApp.class);
                        mIntent.putExtra("type", 15);
                        startActivityForResult(mIntent, 2002);
                        return;
                    }
                    // From API 23, camera permission is requested at run time with code 301, and
                    // onRequestPermissionsResult answers it.
                    if (Build.VERSION.SDK_INT >= 23) {
                        int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 301);
                        } else {
                            startActionCamera();
                        }
                    } else {
                        startActionCamera();
                    }
                }
                break;
            case 2002:
                startActionCamera();
                break;
        }
    }

    //用户自己手动更新的时候
    private void updateDevice() {
        // Asks the server to push the firmware update. Polling starts only when the code is 0 and
        // the message contains the issued marker: isTask turns on, the 60 s countdown starts and
        // the first check is scheduled 20 s later. Any other reply leaves the screen as it is.
        String url = "firmwareupdate?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId] +
                "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]);
        SendHttpUtil mSendHttpUtil = new SendHttpUtil(DeviceDetailsActivity.this, "");
        mSendHttpUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    if (new JSONObject(jsonStr).has("code")) {
                        JSONObject jsonobject = new JSONObject(jsonStr);
                        if (jsonobject.getInt("code") == 0) {
                            if (jsonobject.getString("message").contains("已下发")) {
                                //固件已下发，显示倒计时对话框，20秒后查询更新结果
                                isTask = true;
                                process_dialog.show();
                                // Reset before the first tick so that a second update restarts the
                                // countdown from 60.
                                waitSecond = 60;
                                TextView tv = (TextView) process_dialog.findViewById(R.id.title);
                                tv.setText(waitSecond + "s\n" + getString(R.string.upload_text));
                                scheduleCountdownTick();
                                Message msg = new Message();
                                msg.what = 1;
                                updateHandler.sendMessageDelayed(msg, 20 * 1000);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mSendHttpUtil.execute(url);
    }

    /**
     * Redraws everything from mDevice. It first derives the online state from the link map, then
     * shows at most one of the four type layouts, then fills the sensor text and finally sets the
     * menu entries. The shared-device rule runs last so that it overrides the others.
     */
    public void updateDeviceState() {
        // containsKey is checked first because == unboxes the map value, which would fail for a
        // missing key. A missing entry, or any value other than 1, means offline (state "1").
        if (GlobalManager.ma.linkMap.containsKey(mDevice.mParams[DbManager.Device.mDeviceId])) {
            if (GlobalManager.ma.linkMap.get(mDevice.mParams[DbManager.Device.mDeviceId]) == 1) {
                //在线
                mDevice.mParams[DbManager.Device.mDeviceState] = "0";
            } else {
                //不在线
                mDevice.mParams[DbManager.Device.mDeviceState] = "1";
            }
        } else {
            //不在线
            mDevice.mParams[DbManager.Device.mDeviceState] = "1";
        }
        //设备状态
        if (mDevice.mParams[DbManager.Device.mDeviceState].equals("0")) {
            ivTitleState.setImageResource(R.drawable.device_online);
            tvRight.setText(R.string.online);
            tvRight.setTextColor(getResources().getColor(R.color.common_green));
            ll_online.setVisibility(View.VISIBLE);
        } else {
            ivTitleState.setImageResource(R.drawable.device_offline);
            tvRight.setText(R.string.offline);
            tvRight.setTextColor(getResources().getColor(R.color.common_red));
            ll_online.setVisibility(View.GONE);
        }

        // All type layouts are hidden first, so a device whose type changes after request 5 never
        // keeps an old layout; a type in no group shows none of them.
        ll_type1.setVisibility(View.GONE);
        ll_type3.setVisibility(View.GONE);
        ll_type6.setVisibility(View.GONE);
        ll_type7.setVisibility(View.GONE);
        if (GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            //设置类型
            ll_type1.setVisibility(View.VISIBLE);
            tvTemp.setText(mDevice.mParams[DbManager.Device.mDeviceTemp]);
            tvHumidity.setText(mDevice.mParams[DbManager.Device.mDeviceHumidity]);
            tvWaterline.setText(mDevice.mParams[DbManager.Device.mDeviceWaterLine]);
            tvLighting.setText(mDevice.mParams[DbManager.Device.mDeviceLighting]);
            // A control value of "0" stops the animation and restores the still button. An empty
            // value leaves the animation as it was, and any other value starts it.
            if (mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("0")) {
                wateringthread.stopThread();
                btnWatering.setBackgroundResource(R.drawable.devicedetails_watering);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("")) {
                    wateringthread.startThread();
                }
            }
            // An empty health value is stored back as "0" before parsing. A non-numeric value
            // throws NumberFormatException, and numbers outside 0 to 5 leave the five icons as
            // they were.
            if (mDevice.mParams[DbManager.Device.mDeviceHealth].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceHealth] = "0";
            }
            int health = Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceHealth]);
            // Health n lights the first n of the five icons; for example, 3 gives on, on, on, off,
            // off.
            switch (health) {
                case 0:
                    ivHealth1.setImageResource(R.drawable.device_health_off);
                    ivHealth2.setImageResource(R.drawable.device_health_off);
                    ivHealth3.setImageResource(R.drawable.device_health_off);
                    ivHealth4.setImageResource(R.drawable.device_health_off);
                    ivHealth5.setImageResource(R.drawable.device_health_off);
                    break;
                case 1:
                    ivHealth1.setImageResource(R.drawable.device_health_on);
                    ivHealth2.setImageResource(R.drawable.device_health_off);
                    ivHealth3.setImageResource(R.drawable.device_health_off);
                    ivHealth4.setImageResource(R.drawable.device_health_off);
                    ivHealth5.setImageResource(R.drawable.device_health_off);
                    break;
                case 2:
                    ivHealth1.setImageResource(R.drawable.device_health_on);
                    ivHealth2.setImageResource(R.drawable.device_health_on);
                    ivHealth3.setImageResource(R.drawable.device_health_off);
                    ivHealth4.setImageResource(R.drawable.device_health_off);
                    ivHealth5.setImageResource(R.drawable.device_health_off);
                    break;
                case 3:
                    ivHealth1.setImageResource(R.drawable.device_health_on);
                    ivHealth2.setImageResource(R.drawable.device_health_on);
                    ivHealth3.setImageResource(R.drawable.device_health_on);
                    ivHealth4.setImageResource(R.drawable.device_health_off);
                    ivHealth5.setImageResource(R.drawable.device_health_off);
                    break;
                case 4:
                    ivHealth1.setImageResource(R.drawable.device_health_on);
                    ivHealth2.setImageResource(R.drawable.device_health_on);
                    ivHealth3.setImageResource(R.drawable.device_health_on);
                    ivHealth4.setImageResource(R.drawable.device_health_on);
                    ivHealth5.setImageResource(R.drawable.device_health_off);
                    break;
                case 5:
                    ivHealth1.setImageResource(R.drawable.device_health_on);
                    ivHealth2.setImageResource(R.drawable.device_health_on);
                    ivHealth3.setImageResource(R.drawable.device_health_on);
                    ivHealth4.setImageResource(R.drawable.device_health_on);
                    ivHealth5.setImageResource(R.drawable.device_health_on);
                    break;
            }
        } else if (GlobalManager.deviceShowType2.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            // Group 2 shows all four outlets. Each label is hidden when its name is empty, and
            // each outlet shows its off icon for "0" or the animated icon for any other non-empty
            // value.
            ll_type3.setVisibility(View.VISIBLE);
            if (!mDevice.mParams[DbManager.Device.mDeviceVcc1name].equals("")) {
                tv_k1.setVisibility(View.VISIBLE);
                tv_k1.setText(mDevice.mParams[DbManager.Device.mDeviceVcc1name]);
            } else {
                tv_k1.setVisibility(View.GONE);
            }
            if (!mDevice.mParams[DbManager.Device.mDeviceVcc2name].equals("")) {
                tv_k2.setVisibility(View.VISIBLE);
                tv_k2.setText(mDevice.mParams[DbManager.Device.mDeviceVcc2name]);
            } else {
                tv_k2.setVisibility(View.GONE);
            }
            if (!mDevice.mParams[DbManager.Device.mDeviceVcc3name].equals("")) {
                tv_k3.setVisibility(View.VISIBLE);
                tv_k3.setText(mDevice.mParams[DbManager.Device.mDeviceVcc3name]);
            } else {
                tv_k3.setVisibility(View.GONE);
            }
            if (!mDevice.mParams[DbManager.Device.mDeviceVcc4name].equals("")) {
                tv_k4.setVisibility(View.VISIBLE);
                tv_k4.setText(mDevice.mParams[DbManager.Device.mDeviceVcc4name]);
            } else {
                tv_k4.setVisibility(View.GONE);
            }
            if (mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("0")) {
                k1thread.stopThread();
                iv_water_off1.setVisibility(View.VISIBLE);
                aiv_water1.setVisibility(View.GONE);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("")) {
                    iv_water_off1.setVisibility(View.GONE);
                    // The icon is reset to the first frame, and the thread then resumes posting
                    // from index 0.
                    aiv_water1.setImageResource(R.mipmap.device_details_water1);
                    aiv_water1.setVisibility(View.VISIBLE);
                    k1thread.startThread();
                }
            }
            if (mDevice.mParams[DbManager.Device.mDeviceVcc2control].equals("0")) {
                k2thread.stopThread();
                iv_water_off2.setVisibility(View.VISIBLE);
                aiv_water2.setVisibility(View.GONE);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc2control].equals("")) {
                    iv_water_off2.setVisibility(View.GONE);
                    aiv_water2.setImageResource(R.mipmap.device_details_water1);
                    aiv_water2.setVisibility(View.VISIBLE);
                    k2thread.startThread();
                }
            }
            if (mDevice.mParams[DbManager.Device.mDeviceVcc3control].equals("0")) {
                k3thread.stopThread();
                iv_water_off3.setVisibility(View.VISIBLE);
                aiv_water3.setVisibility(View.GONE);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc3control].equals("")) {
                    iv_water_off3.setVisibility(View.GONE);
                    aiv_water3.setImageResource(R.mipmap.device_details_water1);
                    aiv_water3.setVisibility(View.VISIBLE);
                    k3thread.startThread();
                }
            }
            if (mDevice.mParams[DbManager.Device.mDeviceVcc4control].equals("0")) {
                k4thread.stopThread();
                iv_water_off4.setVisibility(View.VISIBLE);
                aiv_water4.setVisibility(View.GONE);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc4control].equals("")) {
                    iv_water_off4.setVisibility(View.GONE);
                    aiv_water4.setImageResource(R.mipmap.device_details_water1);
                    aiv_water4.setVisibility(View.VISIBLE);
                    k4thread.startThread();
                }
            }
        } else if (GlobalManager.deviceShowType3.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            // Group 3 keeps only outlets 1 and 2 by hiding the row that holds outlets 3 and 4.
            ll_type3.setVisibility(View.VISIBLE);
            if (!mDevice.mParams[DbManager.Device.mDeviceVcc1name].equals("")) {
                tv_k1.setVisibility(View.VISIBLE);
                tv_k1.setText(mDevice.mParams[DbManager.Device.mDeviceVcc1name]);
            } else {
                tv_k1.setVisibility(View.GONE);
            }
            if (!mDevice.mParams[DbManager.Device.mDeviceVcc2name].equals("")) {
                tv_k2.setVisibility(View.VISIBLE);
                tv_k2.setText(mDevice.mParams[DbManager.Device.mDeviceVcc2name]);
            } else {
                tv_k2.setVisibility(View.GONE);
            }
            ll_k34.setVisibility(View.GONE);
            if (mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("0")) {
                k1thread.stopThread();
                iv_water_off1.setVisibility(View.VISIBLE);
                aiv_water1.setVisibility(View.GONE);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("")) {
                    k1thread.startThread();
                    iv_water_off1.setVisibility(View.GONE);
                    aiv_water1.setImageResource(R.mipmap.device_details_water1);
                    aiv_water1.setVisibility(View.VISIBLE);
                }
            }
            if (mDevice.mParams[DbManager.Device.mDeviceVcc2control].equals("0")) {
                k2thread.stopThread();
                iv_water_off2.setVisibility(View.VISIBLE);
                aiv_water2.setVisibility(View.GONE);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc2control].equals("")) {
                    k2thread.startThread();
                    iv_water_off2.setVisibility(View.GONE);
                    aiv_water2.setImageResource(R.mipmap.device_details_water1);
                    aiv_water2.setVisibility(View.VISIBLE);
                }
            }
        } else if (GlobalManager.deviceShowType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            // Group 4 keeps only outlet 1, hiding outlet 2 and the row of outlets 3 and 4.
            ll_type3.setVisibility(View.VISIBLE);
            if (!mDevice.mParams[DbManager.Device.mDeviceVcc1name].equals("")) {
                tv_k1.setVisibility(View.VISIBLE);
                tv_k1.setText(mDevice.mParams[DbManager.Device.mDeviceVcc1name]);
            } else {
                tv_k1.setVisibility(View.GONE);
            }
            rl_k2.setVisibility(View.GONE);
            ll_k34.setVisibility(View.GONE);
            if (mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("0")) {
                k1thread.stopThread();
                iv_water_off1.setVisibility(View.VISIBLE);
                aiv_water1.setVisibility(View.GONE);
            } else {
                if (!mDevice.mParams[DbManager.Device.mDeviceVcc1control].equals("")) {
                    k1thread.startThread();
                    iv_water_off1.setVisibility(View.GONE);
                    aiv_water1.setImageResource(R.mipmap.device_details_water1);
                    aiv_water1.setVisibility(View.VISIBLE);
                }
            }
        } else if (GlobalManager.deviceShowType6.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_type6.setVisibility(View.VISIBLE);
        } else if (GlobalManager.deviceShowType7.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_type7.setVisibility(View.VISIBLE);
        }

        // Empty soil readings are replaced by "-" in mDevice itself, so the dash stays until a
        // packet supplies a number. Each text then gets its unit: "-" becomes "- ℃" and 27.1
        // becomes "27.1 ℃".
        if (GlobalManager.deviceShowType6.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            if (mDevice.mParams[DbManager.Device.mDeviceSoilTemp].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceSoilTemp] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceSoilmoisture].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceSoilmoisture] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceDianDao].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceDianDao] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDevicePH].equals("")) {
                mDevice.mParams[DbManager.Device.mDevicePH] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceD].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceD] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceL].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceL] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceJ].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceJ] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceYanDu].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceYanDu] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceTDS].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceTDS] = "-";
            }
            tv_temp_value.setText(mDevice.mParams[DbManager.Device.mDeviceSoilTemp] + " ℃");
            tv_waterline_value.setText(mDevice.mParams[DbManager.Device.mDeviceSoilmoisture] + " %");
            tv_n_value.setText(mDevice.mParams[DbManager.Device.mDeviceD] + " mg/L");
            tv_p_value.setText(mDevice.mParams[DbManager.Device.mDeviceL] + " mg/L");
            tv_k_value.setText(mDevice.mParams[DbManager.Device.mDeviceJ] + " mg/L");
            tv_ph_value.setText(mDevice.mParams[DbManager.Device.mDevicePH]);
            tv_dd_value.setText(mDevice.mParams[DbManager.Device.mDeviceDianDao] + " %");
            tv_yd_value.setText(mDevice.mParams[DbManager.Device.mDeviceYanDu] + " %");
            tv_tds_value.setText(mDevice.mParams[DbManager.Device.mDeviceTDS]);
        } else if (GlobalManager.deviceShowType7.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            // Air readings follow the same dash rule, and ultraviolet is shown without a unit.
            if (mDevice.mParams[DbManager.Device.mDeviceTemp].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceTemp] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceHumidity].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceHumidity] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceUltraviolet].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceUltraviolet] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceCO2].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceCO2] = "-";
            }
            if (mDevice.mParams[DbManager.Device.mDeviceLighting].equals("")) {
                mDevice.mParams[DbManager.Device.mDeviceLighting] = "-";
            }
            tv_air_temp_value.setText(mDevice.mParams[DbManager.Device.mDeviceTemp] + " ℃");
            tv_air_waterline_value.setText(mDevice.mParams[DbManager.Device.mDeviceHumidity] + " %");
            tv_light_value.setText(mDevice.mParams[DbManager.Device.mDeviceLighting] + " lx");
            tv_co2_value.setText(mDevice.mParams[DbManager.Device.mDeviceCO2] + " ppm");
            tv_ultraviolet_value.setText(mDevice.mParams[DbManager.Device.mDeviceUltraviolet]);
        }
        // Entries not set here keep whatever visibility they already had. Group 1 hides the K
        // entry and shows the light and watering-history entries. Groups 6 and 7 also hide the
        // task entry and the online area, and group 5 shows the light and timing entries. Groups 3
        // and 4 show the history entry, plus light, timing and the watering-task label for
        // task-job group 4. Any other type in task-job group 2 gets that full set.
        if (GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_menu2.setVisibility(View.GONE);
            ll_menu7.setVisibility(View.VISIBLE);
            ll_menu9.setVisibility(View.VISIBLE);
            tv_menu9.setText(R.string.devicedetails_waterhistory);
        } else if (GlobalManager.deviceShowType6.contains(mDevice.mParams[DbManager.Device.mDeviceType]) ||
                GlobalManager.deviceShowType7.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_menu2.setVisibility(View.GONE);
            ll_menu5.setVisibility(View.GONE);
            ll_menu9.setVisibility(View.VISIBLE);
            ll_online.setVisibility(View.GONE);
        } else if (GlobalManager.deviceShowType5.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            //灯控
            ll_menu2.setVisibility(View.GONE);
            ll_menu5.setVisibility(View.GONE);
            ll_menu7.setVisibility(View.VISIBLE);
            ll_menu8.setVisibility(View.VISIBLE);
        } else if (GlobalManager.deviceShowType3.contains(mDevice.mParams[DbManager.Device.mDeviceType])
                || GlobalManager.deviceShowType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_menu9.setVisibility(View.VISIBLE);
            tv_menu9.setText(R.string.devicedetails_waterhistory);
            if (GlobalManager.taskJobType4.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                ll_menu7.setVisibility(View.VISIBLE);
                tv_menu5.setText(R.string.devicedetails_watertask_btn);
                ll_menu8.setVisibility(View.VISIBLE);
            }
        } else if (GlobalManager.taskJobType2.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
            ll_menu7.setVisibility(View.VISIBLE);
            ll_menu8.setVisibility(View.VISIBLE);
            tv_menu5.setText(R.string.devicedetails_watertask_btn);
            ll_menu9.setVisibility(View.VISIBLE);
            tv_menu9.setText(R.string.devicedetails_waterhistory);
        }
        // Any type other than 0 hides the rename, K value, task, share and timing entries,
        // overriding whatever the group rules showed.
        if (type != 0) {
            ll_menu1.setVisibility(View.GONE);
            ll_menu2.setVisibility(View.GONE);
            ll_menu5.setVisibility(View.GONE);
            ll_menu3.setVisibility(View.GONE);
            ll_menu8.setVisibility(View.GONE);
        }
    }

    //出水动画帧
    private int[] wateringImage = new int[]{R.drawable.watering1, R.drawable.watering2, R.drawable.watering3,
            R.drawable.watering4, R.drawable.watering5, R.drawable.watering6, R.drawable.watering7, R.drawable.watering8
    };
    /**
     * Outlet frames cycle water1, water2, water3 twice. At 400 ms a frame, the six-frame arrays
     * repeat every 2.4 s and the eight watering frames every 3.2 s.
     */
    private int[] k1Image = new int[]{R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3,
            R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3
    };
    private int[] k2Image = new int[]{R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3,
            R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3
    };
    private int[] k3Image = new int[]{R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3,
            R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3
    };
    private int[] k4Image = new int[]{R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3,
            R.mipmap.device_details_water1, R.mipmap.device_details_water2, R.mipmap.device_details_water3
    };
    //出水动画线程
    KThread wateringthread = new KThread(wateringImage, 1);
    /**
     * Each thread's second argument is the message code the frame handler uses to pick its view: 1
     * is the watering button and 2 to 5 are outlets 1 to 4.
     */
    KThread k1thread = new KThread(k1Image, 2);
    KThread k2thread = new KThread(k2Image, 3);
    KThread k3thread = new KThread(k3Image, 4);
    KThread k4thread = new KThread(k4Image, 5);
    /**
     * Shared run flag for all five threads; onDestroy sets it false so their loops end.
     */
    private boolean con = true;

    /**
     * Per-view flags that startThread sets and stopThread clears. The frame handler drops frames
     * whose flag is false, so a frame still queued when an output turns off cannot overwrite the
     * off image.
     */
    boolean isWatering = false;
    boolean isK1 = false;
    boolean isK2 = false;
    boolean isK3 = false;
    boolean isK4 = false;

    /**
     * Created along with the activity, so it runs on the main thread. msg.obj carries a boxed
     * drawable id that is turned back into an int through its string form.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (isWatering) {
                    btnWatering.setBackgroundResource(Integer.parseInt(msg.obj.toString()));
                }
            } else if (msg.what == 2) {
                if (isK1) {
                    aiv_water1.setImageResource(Integer.parseInt(msg.obj.toString()));
                }
            } else if (msg.what == 3) {
                if (isK2) {
                    aiv_water2.setImageResource(Integer.parseInt(msg.obj.toString()));
                }
            } else if (msg.what == 4) {
                if (isK3) {
                    aiv_water3.setImageResource(Integer.parseInt(msg.obj.toString()));
                }
            } else if (msg.what == 5) {
                if (isK4) {
                    aiv_water4.setImageResource(Integer.parseInt(msg.obj.toString()));
                }
            }
        }
    };

    /**
     * Animation loop for one view: while con holds it waits for kbool, and while kbool holds it
     * posts the next frame of images every 400 ms.
     */
    class KThread extends Thread {
        int msgwhat;
        //要轮播的图片数组
        int[] images;

        public KThread(int[] images, int msgwhat) {
            this.images = images;
            this.msgwhat = msgwhat;
        }

        /**
         * Switches frame posting on and off; run reads it, and startThread and stopThread write
         * it.
         */
        boolean kbool = false;
        /**
         * Index of the last posted frame; -1 makes the next post show frame 0.
         */
        public int kindex = -1;

        @Override
        public void run() {
            while (con) {
                while (kbool) {
                    try {
                        // Example with six frames: kindex runs 0, 1, 2, 3, 4, 5 and then wraps
                        // back to 0 through the modulo.
                        kindex++;
                        kindex = kindex % images.length;
                        Message msg = new Message();
                        msg.what = msgwhat;
                        msg.obj = images[kindex];
                        handler.sendMessage(msg);
                        sleep(400);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts that sleep short and prints its trace; the loop
                        // carries on.
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Does nothing while already running, so repeated redraws while an output stays on keep
         * the animation going instead of restarting it at frame 0.
         */
        public void startThread() {
            if (!kbool) {
                kindex = -1;
                kbool = true;
                switch (msgwhat) {
                    case 1:
                        isWatering = true;
                        break;
                    case 2:
                        isK1 = true;
                        break;
                    case 3:
                        isK2 = true;
                        break;
                    case 4:
                        isK3 = true;
                        break;
                    case 5:
                        isK4 = true;
                        break;
                }
            }
        }

        /**
         * Clears the flags every time, even when already stopped. The run loop leaves its inner
         * loop after the sleep it is in.
         */
        public void stopThread() {
            kbool = false;
            kindex = -1;
            switch (msgwhat) {
                case 1:
                    isWatering = false;
                    break;
                case 2:
                    isK1 = false;
                    break;
                case 3:
                    isK2 = false;
                    break;
                case 4:
                    isK3 = false;
                    break;
                case 5:
                    isK4 = false;
                    break;
            }
        }
    }

    //删除设备
    public void deleteDeviceHttp() {
        // Success needs result.string inside device_delete_response. The device list is then
        // flagged for refresh and this screen closes. An error_response shows the failure toast,
        // and any other reply does nothing.
        String url = "devicedelete?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] +
                "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) +
                "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] +
                "&deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId];
        SendHttpUtil mSendHttpUtil = new SendHttpUtil(DeviceDetailsActivity.this, "");
        mSendHttpUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String jsonStr) {
                try {
                    if (new JSONObject(jsonStr).has("device_delete_response")) {
                        JSONObject jsonobject = new JSONObject(jsonStr).getJSONObject("device_delete_response");
                        if (jsonobject.has("result")) {
                            if (jsonobject.getJSONObject("result").has("string")) {
                                ToastUtils.showToast(DeviceDetailsActivity.this, R.string.frienddetails_deletesuccess);
                                GlobalManager.ma.isRefershDevice = true;
                                finish();
                            }
                        }
                    } else if (new JSONObject(jsonStr).has("error_response")) {
                        ToastUtils.showToast(DeviceDetailsActivity.this, R.string.del_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mSendHttpUtil.execute(url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial returns without starting the camera, and other request codes go to the base
        // class.
        if (requestCode == 301) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActionCamera();
            } else if (grantResults != null && grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    // 选择图片
    private void startImagePick() {
        // Opens a chooser for any openable image; the result returns as request 0 and is passed to
        // the cropper.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 0);
    }

    /**
     * The most recent temp file, created first for the camera photo and then for the crop output;
     * request 2 uploads it below API 23.
     */
    private File protraitFile;
    /**
     * Camera output URI, read back when the camera result (request 1) arrives.
     */
    private Uri origUri;
    private Uri cropUri;

    // 调用相机拍照
    private void startActionCamera() {
        // The photo is written to the URI from getCameraTempFile, and the result returns as
        // request 1.
        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getCameraTempFile());
        startActivityForResult(cameraIntent, 1);
    }

    /**
     * createTempFile puts a random part between prefix and suffix, so the name is the device id,
     * gortal_camera.jpg, a number and then .jpg. Above API 23 the URI comes from the app's
     * FileProvider, because Android 7 and later reject file URIs handed to other apps; otherwise a
     * file URI is used.
     */
    private Uri getCameraTempFile() {
        String filename = mDevice.mParams[DbManager.Device.mDeviceId] + "gortal_camera.jpg";
        File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            protraitFile = File.createTempFile(filename, ".jpg", path);
        } catch (Exception e) {
        }
        if (Build.VERSION.SDK_INT > 23) {
            cropUri = FileProvider.getUriForFile(this, "cn.com.telnetor.provider", protraitFile);
        } else {
            cropUri = Uri.fromFile(protraitFile);
        }
        origUri = cropUri;
        return cropUri;
    }

    // 裁剪图片
    private void startActionCrop(Uri data) {
        // Requests the system crop activity with a 720:350 aspect ratio and a 720 x 350 output.
        // The result is written to a new upload temp file and also returned in the data extra, and
        // it comes back as request 2.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // Below API 23 the incoming URI is turned into a file path and then a file URI. From API
        // 23 the crop activity is granted read access to the URI as given.
        if (Build.VERSION.SDK_INT < 23) {
            String path = BitmapUtil.getPath(this, data);
            data = Uri.parse("file://" + path);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(data, "image/*");
        }
        intent.setDataAndType(data, "image/*");
        intent.putExtra("output", getUploadTempFile(data));
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 720);// 输出是X方向的比例
        intent.putExtra("aspectY", 350);
        intent.putExtra("outputX", 720);// 输出X方向的像素
        intent.putExtra("outputY", 350);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }

    /**
     * Creates a new temp file named from the device id and returns it as a file URI, replacing
     * both protraitFile and cropUri.
     */
    private Uri getUploadTempFile(Uri uri) {
        String filename = mDevice.mParams[DbManager.Device.mDeviceId] + "osc_crop.jpg";
        File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            protraitFile = File.createTempFile(filename, ".jpg", path);
        } catch (Exception e) {
        }
        cropUri = Uri.fromFile(protraitFile);
        return cropUri;
    }

    // 判断字符串
    public boolean isEmpty(String input) {
        // Null, empty, or made only of spaces, tabs, carriage returns and line feeds counts as
        // empty. For example, " \n" is empty while " a" is not, and other whitespace such as a
        // form feed counts as content.
        if (input == null || "".equals(input))
            return true;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return false;
            }
        }
        return true;
    }

    // 上传文件
    public void UploadFile(File f) {
        // Shows the loading dialog, uploads the file to uploadfile and hands the whole response
        // string to UpdateImage as the image name; UpdateImage's callback dismisses the dialog.
        mDialog.show();
        SendHttpUtil mSendhttUtil = new SendHttpUtil(DeviceDetailsActivity.this, f, false);
        mSendhttUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String jsonStr) {
                UpdateImage(jsonStr);
            }
        });
        mSendhttUtil.execute("uploadfile");
    }


    // 更新图片
    public void UpdateImage(String imageName) {
        // Shows the new picture at once, then saves it on the server with the device's current
        // nickname and the trimmed image name. The nickname and password go through
        // SendHttpUtil.encode. A result flags the device list for refresh.
        org.xutils.image.ImageOptions imageOptions = new org.xutils.image.ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.devicedetails_image1)
                .setUseMemCache(true).setFailureDrawableId(R.drawable.devicedetails_image1).build();
        x.image().bind(iv_bgimage_value, imageName, imageOptions);
        String url = "deviceinfomodify?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] +
                "&deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId] + "&devicenick=" + SendHttpUtil.encode(mDevice.mParams[DbManager.Device.mDeviceName]) + "&deviceimage=" + imageName.trim() +
                "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]);
        SendHttpUtil mSendHttpUtil = new SendHttpUtil(DeviceDetailsActivity.this, "", false);
        mSendHttpUtil.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String jsonStr) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                try {
                    if (new JSONObject(jsonStr).has("device_infomodify_response")) {
                        if (new JSONObject(jsonStr).getJSONObject("device_infomodify_response").has("result")) {
                            ToastUtils.showToast(DeviceDetailsActivity.this, R.string.update_success);
                            GlobalManager.ma.isRefershDevice = true;
                        }
                    } else if (new JSONObject(jsonStr).has("error_response")) {
                        ToastUtils.showToast(DeviceDetailsActivity.this, R.string.update_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        mSendHttpUtil.execute(url);
    }

    //网络状态变化，设备是否在线
    public void onLink() {
        // A link-state broadcast only needs a redraw, because updateDeviceState reads the online
        // state from the link map each time.
        updateDeviceState();
    }

    //设备数据变化
    public void onUDPReceiveMac(byte[] bytes, String mac) {
        // An empty mac returns at once. Only a mac equal to this device's id updates mDevice and
        // redraws; packets for other devices are ignored.
        if (mac.equals("")) {
            return;
        }
        if (mDevice.mParams[DbManager.Device.mDeviceId].equals(mac)) {
            notifyBytes(mDevice, bytes);
            updateDeviceState();
        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is ignored.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
        }
        BleControlUtil.getInstance().disConnDevice();
        // Each animation is stopped before con is cleared, so every thread leaves its inner loop
        // first and con = false then ends its outer loop.
        wateringthread.stopThread();
        k1thread.stopThread();
        k2thread.stopThread();
        k3thread.stopThread();
        k4thread.stopThread();
        con = false;
        super.onDestroy();
    }

    /**
     * Decodes one packet into the device's string fields. Byte 0 selects the packet kind, and
     * unknown kinds change nothing. Reads are positional, so a packet must be long enough for its
     * kind.
     */
    public void notifyBytes(DbManager.Device device, byte[] bytes) {
        switch (bytes[0]) {
            case 0x01:
                // Byte 1 is a presence mask and bytes 2 to 7 are unsigned values, from bit 0x01
                // for temperature in byte 2 to bit 0x20 for the water line in byte 7. Example:
                // mask 0x03 with 25 and 60 in bytes 2 and 3 sets temperature 25 and humidity 60
                // and leaves the rest.
                if ((bytes[1] & 0x01) == 0x01) {
                    device.mParams[DbManager.Device.mDeviceTemp] = "" + (bytes[2] & 0xff);
                }
                if ((bytes[1] & 0x02) == 0x02) {
                    device.mParams[DbManager.Device.mDeviceHumidity] = "" + (bytes[3] & 0xff);
                }
                if ((bytes[1] & 0x04) == 0x04) {
                    device.mParams[DbManager.Device.mDeviceSoilmoisture] = "" + (bytes[4] & 0xff);
                }
                if ((bytes[1] & 0x08) == 0x08) {
                    device.mParams[DbManager.Device.mDeviceLighting] = "" + (bytes[5] & 0xff);
                }
                if ((bytes[1] & 0x10) == 0x10) {
                    device.mParams[DbManager.Device.mDeviceUltraviolet] = "" + (bytes[6] & 0xff);
                }
                if ((bytes[1] & 0x20) == 0x20) {
                    device.mParams[DbManager.Device.mDeviceWaterLine] = "" + (bytes[7] & 0xff);
                }

                break;
            case 0x02:
                // Byte 1 is the model, and bytes 2 to 4 are red, green and blue packed under an
                // alpha of 255. Example: 0x10, 0x20, 0x30 gives 0xFF102030, stored as the signed
                // string -15720400.
                device.mParams[DbManager.Device.mDeviceModel] = "" + (bytes[1] & 0xff);
                int rgbwvalue = (255 << 24) |
                        ((bytes[2] & 0xff) << 16) |
                        ((bytes[3] & 0xff) << 8) |
                        ((bytes[4] & 0xff));
                device.mParams[DbManager.Device.mDeviceColor] = "" + rgbwvalue;
                break;
            case 0x03:
                // Byte 1 says which outputs are reported and byte 2 holds their states, one bit
                // each. Example: 0x05 with 0x04 sets outlet 1 to 0 and outlet 3 to 1 and leaves
                // outlets 2 and 4. Each reported output's send time is cleared, so the 500 ms
                // guard no longer holds back the next tap.
                if ((bytes[1] & 0x01) == 0x01) {
                    device.mParams[DbManager.Device.mDeviceVcc1control] = "" + (bytes[2] & 0x01);
                    k1SendTime = 0;
                }
                if ((bytes[1] & 0x02) == 0x02) {
                    device.mParams[DbManager.Device.mDeviceVcc2control] = "" + ((bytes[2] >> 1) & 0x01);
                    k2SendTime = 0;
                }
                if ((bytes[1] & 0x04) == 0x04) {
                    device.mParams[DbManager.Device.mDeviceVcc3control] = "" + ((bytes[2] >> 2) & 0x01);
                    k3SendTime = 0;
                }
                if ((bytes[1] & 0x08) == 0x08) {
                    device.mParams[DbManager.Device.mDeviceVcc4control] = "" + ((bytes[2] >> 3) & 0x01);
                    k4SendTime = 0;
                }
                break;
            case 0x04:
                // These bytes are stored as signed values, so a byte of 0xFF becomes "-1".
                device.mParams[DbManager.Device.mDeviceAutoLight] = "" + bytes[1];
                device.mParams[DbManager.Device.mDeviceSoilMoistureAlarm] = "" + bytes[2];
                device.mParams[DbManager.Device.mDeviceWaterLoving] = "" + bytes[3];
                device.mParams[DbManager.Device.mDeviceAutoWatering] = "" + bytes[4];
                device.mParams[DbManager.Device.mDeviceWaterAlarm] = "" + bytes[5];
                device.mParams[DbManager.Device.mDeviceFatigueWarning] = "" + bytes[6];
                device.mParams[DbManager.Device.mDeviceVolume] = "" + bytes[7];
                device.mParams[DbManager.Device.mDeviceTaskType] = "" + bytes[8];
                device.mParams[DbManager.Device.mDeviceK1DongLi] = "" + bytes[9];
                device.mParams[DbManager.Device.mDeviceK2DongLi] = "" + bytes[10];
                device.mParams[DbManager.Device.mDeviceK3DongLi] = "" + bytes[11];
                device.mParams[DbManager.Device.mDeviceK4DongLi] = "" + bytes[12];
                break;
            case 0x05:
                // The whole packet, header byte included, is kept as raw bytes.
                device.mJobs = bytes;
                break;
            case 0x07:
                //任务推送
                device.mJobs2 = bytes;
                break;
            case 0x08: {
                // Bytes 2 to 5 form a big-endian 32-bit value and byte 1 picks the reading; a top
                // byte of 0x80 or more makes the value negative. Example: 00 00 01 0F is 271,
                // stored as 27.1 for readings divided by ten and as 271 for the others.
                int data32 = ((((bytes[2] & 0xFF) << 24) & (0xFF << 24))
                        | (((bytes[3] & 0xFF) << 16) & (0xFF << 16))
                        | (((bytes[4] & 0xFF) << 8) & (0xFF << 8))
                        | ((bytes[5] & 0xFF) & 0xFF));
                switch (bytes[1]) {
                    case 1:
                        //土壤水分
                        device.mParams[DbManager.Device.mDeviceSoilmoisture] = data32 / 10.0 + "";
                        break;
                    case 2:
                        //土壤温度
                        device.mParams[DbManager.Device.mDeviceSoilTemp] = data32 / 10.0 + "";
                        break;
                    case 3:
                        //导电度（电导率）
                        device.mParams[DbManager.Device.mDeviceDianDao] = data32 + "";
                        break;
                    case 4:
                        //土壤PH。
                        device.mParams[DbManager.Device.mDevicePH] = (data32 / 10.0) + "";
                        break;
                    case 5:
                        //土壤N(氮)。
                        device.mParams[DbManager.Device.mDeviceD] = data32 + "";
                        break;
                    case 6:
                        //土壤P(磷)。
                        device.mParams[DbManager.Device.mDeviceL] = data32 + "";
                        break;
                    case 7:
                        //土壤K(钾)。
                        device.mParams[DbManager.Device.mDeviceJ] = data32 + "";
                        break;
                    case 8:
                        //盐度
                        device.mParams[DbManager.Device.mDeviceYanDu] = data32 + "";
                        break;
                    case 9:
                        //tds（总溶解固体）
                        device.mParams[DbManager.Device.mDeviceTDS] = data32 + "";
                        break;
                    case 0x0A:
                        //气湿
                        device.mParams[DbManager.Device.mDeviceHumidity] = data32 / 10.0 + "";
                        break;
                    case 0x0B:
                        //气温
                        device.mParams[DbManager.Device.mDeviceTemp] = data32 / 10.0 + "";
                        break;
                    case 0x0C:
                        //光照度
                        device.mParams[DbManager.Device.mDeviceLighting] = data32 / 10.0 + "";
                        break;
                    case 0x0D:
                        //紫外线
                        device.mParams[DbManager.Device.mDeviceUltraviolet] = data32 / 10.0 + "";
                        break;
                    case 0x0E:
                        //CO2
                        device.mParams[DbManager.Device.mDeviceCO2] = data32 + "";
                        break;
                }
            }
            break;
        }
    }

    // 是否具有拍照功能
    public boolean isCameraUseable() {
        // Opens the default camera and writes its own parameters back, and any exception counts as
        // unusable. The camera is released in both cases so that the capture app can open it
        // afterwards.
        boolean canUse = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }
        if (mCamera != null) {
            mCamera.release();
        }
        return canUse;
    }
}
