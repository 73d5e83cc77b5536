/*
 * Shows one device's name, type label, serial, firmware version and time zone, lets the user
 * change the time zone through a picker, and runs a firmware update. A version check asks the
 * cloud about the device's firmware; if a newer version exists and no update is under way, a
 * confirmation dialog opens, and accepting it calls updateDevice. Once the cloud accepts the
 * update, a loading dialog counts down from 60 seconds while the handler repeats the version check
 * until the device reports no newer version or the tries run out. The fields isTask, check,
 * sendCount and waitSecond are shared between the HTTP callbacks and the handler and decide how
 * each check reply is treated.
 */
package cn.com.telnetor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.DialogUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.com.telnetor.util.TypeFormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener{

    private TextView tvTitle, tv_name, tv_type, tv_serial, tv_version, tv_timezone;
    private Button btnBack;
    private RelativeLayout rl_timezone;

    /**
     * Device record passed in by the caller; its mParams array, indexed by DbManager.Device
     * constants, supplies every shown value and is updated and handed back after a time zone
     * change.
     */
    private DbManager.Device mDevice;
    private LinearLayout ll_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The starting intent must carry extras holding a "device" entry, since the bundle is used
        // without a null check.
        mDevice = (DbManager.Device) bundle.get("device");

        // Created before init so the dialog exists before any update callback shows it or a
        // countdown tick reads it.
        process_dialog = DialogUtil.createLoadingTextDialog(this);// 加载框
        init();
    }

    private void init() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);

        tv_timezone = (TextView) findViewById(R.id.tv_timezone);
        rl_timezone = (RelativeLayout) findViewById(R.id.rl_timezone);
        rl_timezone.setOnClickListener(this);
        tv_timezone.setText(mDevice.mParams[DbManager.Device.mDeviceTimeZone]);

        tvTitle.setText(R.string.device_info);
        ll_version = (LinearLayout) findViewById(R.id.ll_version);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_serial = (TextView) findViewById(R.id.tv_serial);
        tv_version = (TextView) findViewById(R.id.tv_version);

        tv_name.setText(mDevice.mParams[DbManager.Device.mDeviceName]);
        tv_type.setText(TypeFormatUtil.getNameLimitByType(mDevice.mParams[DbManager.Device.mDeviceType]));
        tv_serial.setText(mDevice.mParams[DbManager.Device.mDeviceId]);
        ll_version.setOnClickListener(this);
        // Only device types listed in GlobalManager.hasCheckDevice whose state string is "0" get a
        // live version check, with the text left empty until the reply fills it; every other
        // device shows the fixed "1.1".
        if (GlobalManager.hasCheckDevice.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceState].equals("0")){
            checkFirmware();
            tv_version.setText("");
        }else{
            tv_version.setText("1.1");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.ll_version:
                // A tap reruns the check as a manual one: isTask false makes a found update open
                // the confirmation dialog instead of polling, and check true adds the "already
                // latest" toast.
                if (GlobalManager.hasCheckDevice.contains(mDevice.mParams[DbManager.Device.mDeviceType]) && mDevice.mParams[DbManager.Device.mDeviceState].equals("0")){
                    isTask = false;
                    check = true;
                    checkFirmware();
                }
                break;
            case R.id.rl_timezone:
                // The picker opens in mode 1 with the current zone, and its answer comes back
                // under request code 1001.
                Intent intent = new Intent(this, DialogTimeZone.class);
                intent.putExtra("type", 1);
                intent.putExtra("nowTimeZone", mDevice.mParams[DbManager.Device.mDeviceTimeZone]);
                startActivityForResult(intent, 1001);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A canceled result is ignored, so declining the update confirmation or leaving the picker
        // changes nothing.
        if (resultCode != RESULT_OK){
            return;
        }
        switch (requestCode){
            // Request 0 is the update confirmation opened by checkFirmware.
            case 0:
                updateDevice();
                break;
            case 1001:
                // The picker returns the chosen zone under the key "type"; it is shown at once,
                // but the device record only changes after the server confirms.
                Bundle b = data.getExtras();
                String str = b.getString("type");
                tv_timezone.setText(str);
                update();
                break;
        }
    }

    /**
     * Sends the shown time zone to the deviceinfomodify endpoint with the signed-in user's id,
     * token and encoded password.
     */
    private void update() {
        String url = "deviceinfomodify"
                + "?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&deviceid="
                + mDevice.mParams[DbManager.Device.mDeviceId] + "&token="
                + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&password="
                + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])
                + "&timezone=" + tv_timezone.getText().toString();
        SendHttpUtil http = new SendHttpUtil(this, "");
        http.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                try {
                    // Success means device_infomodify_response contains a "result" key; the record
                    // then takes the new zone, the starting intent is returned with it, and
                    // GlobalManager.ma.isRefershDevice is raised. An error_response shows a
                    // failure toast, and any other reply shape is silent.
                    if (new JSONObject(result).has("device_infomodify_response")) {
                        if (new JSONObject(result).getJSONObject(
                                "device_infomodify_response")
                                .has("result")) {// 修改成功
                            mDevice.mParams[DbManager.Device.mDeviceTimeZone] = tv_timezone.getText().toString();
                            Intent returnData = getIntent();
                            returnData.putExtra("device", mDevice);
                            setResult(RESULT_OK, returnData);
                            ToastUtils.showToast(DeviceInfoActivity.this,
                                    R.string.update_success);
                            GlobalManager.ma.isRefershDevice = true;
                        }
                    } else if (new JSONObject(result).has("error_response")) {
                        ToastUtils.showToast(DeviceInfoActivity.this,
                                R.string.update_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        String[] params = { url };
        http.execute(params);

    }

    /**
     * True while waiting for a pushed update to land; it turns check replies into polling steps
     * instead of prompts.
     */
    private boolean isTask = false;
    /**
     * Counts the rechecks the handler has run; pollAgain stops at 7.
     */
    private int sendCount = 0;
    private Dialog process_dialog;
    /**
     * Seconds shown in the loading dialog, lowered by one on each countdown tick.
     */
    private int waitSecond = 60;

    /**
     * Marks a check the user started by tapping the version row.
     */
    private boolean check = false;

    private void checkFirmware() {
        String url = "firmwarecheck" + "?userid="
                + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&deviceid="
                + mDevice.mParams[DbManager.Device.mDeviceId] + "&token="
                + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&password="
                + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]);
        SendHttpUtil http = new SendHttpUtil(this, "", !isTask);

        http.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try {
                    if (new JSONObject(result).has("code")) {
                        JSONObject jo = new JSONObject(result);
                        // A code of 0 means a usable reply; the version is built from verMajor_old
                        // and verMinor_old, so "2" and "5" show as "2.5", and without them "1.1"
                        // is shown.
                        if (jo.getInt("code") == 0){
                            if (jo.has("verMajor_old")) {
                                String verMajor_old = jo.getString("verMajor_old");
                                String verMinor_old = jo.getString("verMinor_old");
                                tv_version.setText(verMajor_old+"."+verMinor_old);
                            }else{
                                tv_version.setText("1.1");
                            }
                            // While polling, a newer version still being offered means the device
                            // has not switched yet, so it is another try; outside polling it
                            // offers the update through the confirmation dialog.
                            if (jo.getBoolean("hasNewVersion")) {
                                if (isTask) {
                                    pollAgain();
                                }else{
                                    Intent intent = new Intent(DeviceInfoActivity.this, DialogExitApp.class);
                                    intent.putExtra("type", 9);
                                    startActivityForResult(intent, 0);
                                }
                            } else {
                                // While polling, no newer version means the update landed: success
                                // toast, dialog dismissed and a dialog of type 12 opened.
                                if (isTask) {
                                    ToastUtils.showToast(DeviceInfoActivity.this,
                                            R.string.undecideddevice_acceptsuccess);
                                    process_dialog.dismiss();
                                    Intent intent = new Intent(DeviceInfoActivity.this, DialogExitApp.class);
                                    intent.putExtra("type", 12);
                                    startActivityForResult(intent,1501);
                                }
                                if (check){
                                    ToastUtils.showToast(DeviceInfoActivity.this,
                                            R.string.version_islast);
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
        http.setCallbackError(new SendHttpUtil.CallbackError() {
            @Override
            public void callbackError() {
                if (isTask) {
                    pollAgain();
                } else {
                    // Outside polling, a network failure only shows a toast.
                    ToastUtils.showToast(DeviceInfoActivity.this, R.string.net_error);
                }
            }
        });
        String[] params = {url};
        http.execute(params);
    }

    // After an update, a check that does not find the new version counts as a try; after 7 the update has failed
    private void pollAgain() {
        // Worked timing: the first recheck runs 20 s after the update starts with sendCount 1, and
        // each failure waits 5 s more, so the seventh check runs near 50 s; if that fails too,
        // sendCount is 7 and the loop ends.
        if (sendCount >= 7) {
            ToastUtils.showToast(DeviceInfoActivity.this,
                    R.string.undecideddevice_acceptfailed);
            process_dialog.dismiss();
        } else
            scheduleRecheck();
    }

    /**
     * Asks the cloud to push the firmware; only code 0 with the expected confirmation text in
     * "message" starts the wait, and any other reply does nothing.
     */
    private void updateDevice() {
        String url = "firmwareupdate" + "?userid="
                + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&deviceid="
                + mDevice.mParams[DbManager.Device.mDeviceId] + "&token="
                + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&password="
                + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]);
        SendHttpUtil http = new SendHttpUtil(this, "");
        http.setCallback(new SendHttpUtil.Callback() {

            @Override
            public void callback(String result) {
                try {
                    if (new JSONObject(result).has("code")) {
                        JSONObject jo = new JSONObject(result);
                        if (jo.getInt("code") == 0 && jo.getString("message").contains("已下发")){
                            isTask = true;
                            // Clearing check keeps a successful finish from also showing the
                            // "already latest" toast.
                            check = false;
                            process_dialog.show();
                            waitSecond = 60;
                            ((TextView)process_dialog.findViewById(R.id.title)).setText(waitSecond+"s\n"+getString(R.string.upload_text));
                            scheduleCountdownTick();

                            Message message = new Message();
                            message.what = 1;
                            // The first recheck waits 20 s to give the device time to install;
                            // later ones wait 5 s through scheduleRecheck, both using what 1.
                            handler.sendMessageDelayed(message, 20000);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        String[] params = {url};
        http.execute(params);

    }

    /**
     * Queues the next version check 5 s ahead; the handler counts it in sendCount.
     */
    private void scheduleRecheck() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessageDelayed(message, 5000);
    }

    /**
     * Queues one countdown step a second ahead; each step queues the next.
     */
    private void scheduleCountdownTick() {
        Message message = new Message();
        message.what = 2;
        handler.sendMessageDelayed(message,1000);
    }

    /**
     * Message 1 raises sendCount and then reruns the version check, so the count includes the
     * check in progress; message 2 is one countdown tick.
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    sendCount++;
                    checkFirmware();
                    break;
                case 2:
                    // Ticks continue only while the dialog is showing, so dismissing it on success
                    // or failure ends the countdown.
                    if (process_dialog.isShowing()){
                        waitSecond--;
                        ((TextView)process_dialog.findViewById(R.id.title)).setText(waitSecond+"s\n"+getString(R.string.upload_text));
                        scheduleCountdownTick();
                    }
                    break;
            }
        }
    };

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_deviceinfo;
    }

}
