/*
 * Shows and edits the settings of one device passed in the launching Intent, and pushes every
 * change to the device as a single byte packet. The device's string array mParams is the shared
 * state. Click handlers, the volume slider and dialog results write into it, change() and its
 * helpers paint it onto the views, and setSetting() serialises all of it through getSendByte(). A
 * broadcast receiver, registered in onCreate and removed in onDestroy, feeds UDP payloads for the
 * same device id back into mDevice and repaints. Deleting goes through a confirm dialog and then
 * an HTTP request whose success tells the caller to close; the Wi-Fi row hands the device to the
 * linking screen and finishes this one.
 */
package cn.com.telnetor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so one onClick switch on the view id handles every row, every
 * toggle icon and the back button.
 */
public class DeviceSettingActivity extends BaseActivity implements View.OnClickListener {
    private TextView tvTitle;
    private Button btnBack;
    private RelativeLayout rl_wifi;
    private RelativeLayout rl_waterloving;
    private RelativeLayout rl_autolight;
    private RelativeLayout rl_wateralarm;
    private RelativeLayout rl_autowatering;
    private RelativeLayout rl_fatiguewarning;
    private RelativeLayout rl_soilmoisture;
    private RelativeLayout rl_volume;
    private RelativeLayout rl_tasktype;
    private RelativeLayout rl_mdk1;
    private RelativeLayout rl_mdk2;
    private RelativeLayout rl_mdk3;
    private RelativeLayout rl_mdk4;
    private RelativeLayout rl_del;
    private RelativeLayout rl_device;
    private ImageView iv_autolight;
    private ImageView iv_wateralarm;
    private ImageView iv_autowatering;
    private ImageView iv_soilmoisture;
    private TextView tv_waterloving;
    private TextView tv_fatiguewarning;
    private TextView tv_volume;
    private TextView tv_mdk1;
    private TextView tv_mdk2;
    private TextView tv_mdk3;
    private TextView tv_mdk4;
    private TextView tv_tasktype;
    private TextView tv_mdk1_title;
    private SeekBar sb_volume;
    /**
     * Device being edited. Its mParams entries are decimal strings indexed by DbManager.Device
     * constants, and this activity changes them in place before each send.
     */
    private DbManager.Device mDevice;
    /**
     * Launch option read from the optional int "type" extra. A value of 1 hides every settings row
     * in init, the same way a non-"0" device state does; any other value leaves visibility to the
     * device type.
     */
    private int type = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy. Calling unregisterReceiver for a
     * receiver that was never registered throws IllegalArgumentException, so the two calls must
     * stay paired.
     */
    private BroadcastReceiver mReceiver;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // The caller must supply a "device" extra. Without any extras getExtras() returns null and
        // this line throws, and init() needs this field set before it reads any parameter.
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        // type stays 0 unless the caller passes an int "type" extra.
        if (getIntent().getExtras().containsKey("type"))
            type = getIntent().getExtras().getInt("type");

        // 注册监听UDP设备返回
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Both a "mac" string and a "bytes" array must be present; broadcasts missing
                // either are dropped. Receivers registered this way run on the main thread, so
                // onUDPReceiveMac can update views directly.
                if (intent.getExtras().getString("mac") != null
                        && intent.getExtras().get("bytes") != null)
                    onUDPReceiveMac((byte[]) intent.getExtras().get("bytes"), intent.getExtras().getString("mac"));
            }
        };
        // Only broadcasts carrying exactly this action string reach the receiver.
        intentFilter = new IntentFilter(
                "cn.com.telnetor.android.UDPreceive");
        // From API 33 the export flag is passed so the receiver is not exposed to other apps;
        // older releases only have the two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(this.mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.mReceiver, intentFilter);
        }
        // init runs after registration. Broadcasts are delivered on the main thread, so none can
        // be handled before init has found the views and filled the defaults.
        init();
    }

    @Override
    protected int getRootLayoutId()
    {
        return R.layout.activity_devicesetting;
    }

    /**
     * Binds the views, wires the listeners, fills blank parameters with defaults and paints them
     * through change(). It then decides which rows are visible. The visibility steps run in order,
     * and the final state check can hide rows that the type checks showed.
     */
    private void init()
    {
        tvTitle = findViewById(R.id.tvTitle);
        rl_wifi = findViewById(R.id.rl_wifi);
        rl_del = findViewById(R.id.rl_del);
        btnBack = findViewById(R.id.btnBack);
        iv_autolight = findViewById(R.id.iv_autolight_state);
        iv_wateralarm = findViewById(R.id.iv_wateralarm_state);
        iv_autowatering = findViewById(R.id.iv_autowatering_state);
        iv_soilmoisture = findViewById(R.id.iv_soilmoisture_state);
        rl_waterloving = findViewById(R.id.rl_waterloving);
        rl_autolight = findViewById(R.id.rl_autolight);
        rl_wateralarm = findViewById(R.id.rl_wateralarm);
        rl_autowatering = findViewById(R.id.rl_autowatering);
        rl_fatiguewarning = findViewById(R.id.rl_fatiguewarning);
        rl_soilmoisture = findViewById(R.id.rl_soilmoisture);
        rl_volume = findViewById(R.id.rl_volume);
        rl_tasktype = findViewById(R.id.rl_tasktype);
        rl_mdk1 = findViewById(R.id.rl_mdk1);
        rl_mdk2 = findViewById(R.id.rl_mdk2);
        rl_mdk3 = findViewById(R.id.rl_mdk3);
        rl_mdk4 = findViewById(R.id.rl_mdk4);
        rl_device = findViewById(R.id.rl_device);
        tv_waterloving = findViewById(R.id.tv_waterloving);
        tv_fatiguewarning = findViewById(R.id.tv_fatiguewarning);
        tv_volume = findViewById(R.id.tv_volume);
        tv_mdk1 = findViewById(R.id.tv_mdk1);
        tv_mdk2 = findViewById(R.id.tv_mdk2);
        tv_mdk3 = findViewById(R.id.tv_mdk3);
        tv_mdk4 = findViewById(R.id.tv_mdk4);
        tv_tasktype = findViewById(R.id.tv_tasktype);
        tv_mdk1_title = findViewById(R.id.tv_mdk1_title);
        sb_volume = findViewById(R.id.sb_volume);

        btnBack.setOnClickListener(this);
        btnBack.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.devicesetting_title);

        // Each toggle icon and its row are both registered and land on the same switch case, so
        // tapping either one flips the setting.
        rl_wifi.setOnClickListener(this);
        rl_del.setOnClickListener(this);
        iv_autolight.setOnClickListener(this);
        iv_wateralarm.setOnClickListener(this);
        iv_autowatering.setOnClickListener(this);
        iv_soilmoisture.setOnClickListener(this);
        rl_waterloving.setOnClickListener(this);
        rl_autolight.setOnClickListener(this);
        rl_wateralarm.setOnClickListener(this);
        rl_autowatering.setOnClickListener(this);
        rl_fatiguewarning.setOnClickListener(this);
        rl_soilmoisture.setOnClickListener(this);
        rl_mdk1.setOnClickListener(this);
        rl_mdk2.setOnClickListener(this);
        rl_mdk3.setOnClickListener(this);
        rl_mdk4.setOnClickListener(this);
        rl_tasktype.setOnClickListener(this);
        rl_device.setOnClickListener(this);

        //设置默认值防止空
        if(mDevice.mParams[DbManager.Device.mDeviceAutoLight].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceAutoLight] = "0";
        // getSendByte parses each of these fields with Integer.parseInt, which throws on an empty
        // string, so blank fields get a default before anything can be sent. For example, a blank
        // volume becomes "10" and a blank fatigue level becomes "4".
        if(mDevice.mParams[DbManager.Device.mDeviceWaterAlarm].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceWaterAlarm] = "1";
        if(mDevice.mParams[DbManager.Device.mDeviceWaterLoving].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceWaterLoving] = "0";
        if(mDevice.mParams[DbManager.Device.mDeviceAutoWatering].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceAutoWatering] = "0";
        if(mDevice.mParams[DbManager.Device.mDeviceFatigueWarning].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceFatigueWarning] = "4";
        if(mDevice.mParams[DbManager.Device.mDeviceVolume].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceVolume] = "10";
        if(mDevice.mParams[DbManager.Device.mDeviceSoilMoistureAlarm].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceSoilMoistureAlarm] = "1";

        // The task type and the four K values get the same treatment. The K default of "100" is
        // the first value getMDKTitle recognises.
        if(mDevice.mParams[DbManager.Device.mDeviceTaskType].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceTaskType] = "0";
        if(mDevice.mParams[DbManager.Device.mDeviceK1DongLi].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceK1DongLi] = "100";
        if(mDevice.mParams[DbManager.Device.mDeviceK2DongLi].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceK2DongLi] = "100";
        if(mDevice.mParams[DbManager.Device.mDeviceK3DongLi].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceK3DongLi] = "100";
        if(mDevice.mParams[DbManager.Device.mDeviceK4DongLi].equals(""))
            mDevice.mParams[DbManager.Device.mDeviceK4DongLi] = "100";

        sb_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Maps the slider position to a volume as (progress + 6.65) / 6.66, truncated. This
            // inverts change(), which sets progress to volume * 6.66, truncated. For example,
            // volume 10 gives progress 66, and 66 maps back to 72.65 / 6.66 = 10.9, truncated to
            // 10. setProgress in change() also fires this callback, which is why it only stores
            // the value and label and never sends.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //滑动中不停修改音量值
                mDevice.mParams[DbManager.Device.mDeviceVolume] = "" + (int) ((progress + 6.65) / 6.66f);
                tv_volume.setText(mDevice.mParams[DbManager.Device.mDeviceVolume]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Sending only here means one packet per drag, carrying the last value the progress
            // callback stored.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //滑动完成只提交一次
                setSetting();
            }
        });

        // Paints every control from the parameters, which are no longer blank.
        change();

        // Device types listed in taskMode show only the task-type row among the settings. Types in
        // noOtherSet hide the same group and do not add the task-type row. Both lists are matched
        // against the device type string.
        if (GlobalManager.taskMode.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
        {
            rl_waterloving.setVisibility(View.GONE);
            rl_autolight.setVisibility(View.GONE);
            rl_wateralarm.setVisibility(View.GONE);
            rl_autowatering.setVisibility(View.GONE);
            rl_fatiguewarning.setVisibility(View.GONE);
            rl_soilmoisture.setVisibility(View.GONE);
            rl_volume.setVisibility(View.GONE);
            rl_tasktype.setVisibility(View.VISIBLE);//任务模式
        }
        else if (GlobalManager.noOtherSet.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
        {
            rl_waterloving.setVisibility(View.GONE);
            rl_autolight.setVisibility(View.GONE);
            rl_wateralarm.setVisibility(View.GONE);
            rl_autowatering.setVisibility(View.GONE);
            rl_fatiguewarning.setVisibility(View.GONE);
            rl_soilmoisture.setVisibility(View.GONE);
            rl_volume.setVisibility(View.GONE);
        }
        // The pump rows are decided separately from the branch above. Any type in hasPumpType
        // shows K1. Types "90", "91" and "92" relabel K1 as the water pump and keep K2 hidden; the
        // other types show K2. Types "139" and "140" also show K3 and K4.
        if (GlobalManager.hasPumpType.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
        {
            rl_mdk1.setVisibility(View.VISIBLE);
            if(mDevice.mParams[DbManager.Device.mDeviceType].equals("90") || mDevice.mParams[DbManager.Device.mDeviceType].equals("91") || mDevice.mParams[DbManager.Device.mDeviceType].equals("92"))
                tv_mdk1_title.setText(R.string.water_pump);
            else
                rl_mdk2.setVisibility(View.VISIBLE);
            if(mDevice.mParams[DbManager.Device.mDeviceType].equals("139") || mDevice.mParams[DbManager.Device.mDeviceType].equals("140")) {
                rl_mdk3.setVisibility(View.VISIBLE);
                rl_mdk4.setVisibility(View.VISIBLE);
            }
        }
        // Global flag on GlobalManager.ma, set every time this screen opens, whatever the device
        // type or state.
        GlobalManager.ma.linkDeviceAddOrUpdate = 1;
        // Runs last, so it overrides the type-based choices above. It hides all twelve setting
        // rows and does not touch the Wi-Fi, delete and device-info rows or the back button.
        if (!mDevice.mParams[DbManager.Device.mDeviceState].equals("0") || type == 1)//返回0不隐藏
        {
            rl_waterloving.setVisibility(View.GONE);
            rl_autolight.setVisibility(View.GONE);
            rl_wateralarm.setVisibility(View.GONE);
            rl_autowatering.setVisibility(View.GONE);
            rl_fatiguewarning.setVisibility(View.GONE);
            rl_soilmoisture.setVisibility(View.GONE);
            rl_volume.setVisibility(View.GONE);
            rl_tasktype.setVisibility(View.GONE);
            rl_mdk1.setVisibility(View.GONE);
            rl_mdk2.setVisibility(View.GONE);
            rl_mdk3.setVisibility(View.GONE);
            rl_mdk4.setVisibility(View.GONE);
        }
    }

    /**
     * Only opens the confirmation dialog with request code 3. The HTTP delete runs from
     * onActivityResult once the dialog returns RESULT_OK.
     */
    private void deleteDevice()
    {
        Intent mIntet = new Intent(this, DialogExitApp.class);
        mIntet.putExtra("type", 1);
        startActivityForResult(mIntet, 3);
    }

    /**
     * Toggles change mDevice and send at once. Pickers open dialogs whose results come back
     * through onActivityResult under the request code passed here.
     */
    @Override
    public void onClick(View v)
    {
        Intent mIntent;
        switch (v.getId())
        {
            case R.id.btnBack:
                finish();
                break;
            // Hands the device id and a link mode to the linking screen through GlobalManager.ma,
            // then finishes this screen. The mode is 0, 1 or 2, from the first of linkType1 to
            // linkType3 that contains the device type. If none contains it, linkDeviceType keeps
            // the value it already had.
            case R.id.rl_wifi:
                mIntent = new Intent(this, LinkStartActivity.class);
                GlobalManager.ma.linkDeviceMac = mDevice.mParams[DbManager.Device.mDeviceId];
                if(GlobalManager.linkType1.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
                    GlobalManager.ma.linkDeviceType = 0;
                else if(GlobalManager.linkType2.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
                    GlobalManager.ma.linkDeviceType = 1;
                else if(GlobalManager.linkType3.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
                    GlobalManager.ma.linkDeviceType = 2;
                GlobalManager.ma.linkOrAdd = 1;
                startActivity(mIntent);
                finish();
                break;
            case R.id.rl_del:
                deleteDevice();
                break;
            case R.id.iv_autolight_state:
            // Flips between "0" and "1"; any value other than "0" counts as on and becomes "0".
            // The icon is not redrawn here. Within this class it changes only when change() runs,
            // which is at init or after a matching UDP message.
            case R.id.rl_autolight:
                if(mDevice.mParams[DbManager.Device.mDeviceAutoLight].equals("0"))
                    mDevice.mParams[DbManager.Device.mDeviceAutoLight] = "1";
                else
                    mDevice.mParams[DbManager.Device.mDeviceAutoLight] = "0";
                setSetting();
                break;
            // The water alarm, auto-watering and soil-moisture cases below follow the same
            // flip-and-send pattern on their own fields.
            case R.id.iv_wateralarm_state:
            case R.id.rl_wateralarm:
                if(mDevice.mParams[DbManager.Device.mDeviceWaterAlarm].equals("0"))
                    mDevice.mParams[DbManager.Device.mDeviceWaterAlarm] = "1";
                else
                    mDevice.mParams[DbManager.Device.mDeviceWaterAlarm] = "0";
                setSetting();
                break;
            case R.id.iv_autowatering_state:
            case R.id.rl_autowatering:
                if(mDevice.mParams[DbManager.Device.mDeviceAutoWatering].equals("0"))
                    mDevice.mParams[DbManager.Device.mDeviceAutoWatering] = "1";
                else
                    mDevice.mParams[DbManager.Device.mDeviceAutoWatering] = "0";
                setSetting();
                break;
            case R.id.iv_soilmoisture_state:
            case R.id.rl_soilmoisture:
                if(mDevice.mParams[DbManager.Device.mDeviceSoilMoistureAlarm].equals("0"))
                    mDevice.mParams[DbManager.Device.mDeviceSoilMoistureAlarm] = "1";
                else
                    mDevice.mParams[DbManager.Device.mDeviceSoilMoistureAlarm] = "0";
                setSetting();
                break;
            // The dialog receives the current level string and returns an int under the same key,
            // with request code 1.
            case R.id.rl_waterloving:
                mIntent = new Intent(this, DialogWaterLoving.class);
                mIntent.putExtra("waterloving", mDevice.mParams[DbManager.Device.mDeviceWaterLoving]);
                startActivityForResult(mIntent,1);
                break;
            // Request code 0 routes the returned fatigue level back through onActivityResult.
            case R.id.rl_fatiguewarning:
                mIntent = new Intent(this, DialogFatigueWarning.class);
                mIntent.putExtra("fatiguewarning", mDevice.mParams[DbManager.Device.mDeviceFatigueWarning]);
                startActivityForResult(mIntent,0);
                break;
            // All four K rows share request code 6. The string "type" extra, expected back in the
            // result, is "1", "2", "4" or "5" for K1 to K4. For types "90", "91" and "92" it is
            // "3" for K1.
            case R.id.rl_mdk1:
                mIntent = new Intent(this, DialogMDK.class);
                mIntent.putExtra("mdk", mDevice.mParams[DbManager.Device.mDeviceK1DongLi]);
                if(mDevice.mParams[DbManager.Device.mDeviceType].equals("90") || mDevice.mParams[DbManager.Device.mDeviceType].equals("91") || mDevice.mParams[DbManager.Device.mDeviceType].equals("92"))
                    mIntent.putExtra("type", "3");
                else
                    mIntent.putExtra("type", "1");
                startActivityForResult(mIntent,6);
                break;
            case R.id.rl_mdk2:
                mIntent = new Intent(this, DialogMDK.class);
                mIntent.putExtra("mdk", mDevice.mParams[DbManager.Device.mDeviceK2DongLi]);
                mIntent.putExtra("type", "2");
                startActivityForResult(mIntent,6);
                break;
            case R.id.rl_mdk3:
                mIntent = new Intent(this, DialogMDK.class);
                mIntent.putExtra("mdk", mDevice.mParams[DbManager.Device.mDeviceK3DongLi]);
                mIntent.putExtra("type", "4");
                startActivityForResult(mIntent,6);
                break;
            case R.id.rl_mdk4:
                mIntent = new Intent(this, DialogMDK.class);
                mIntent.putExtra("mdk", mDevice.mParams[DbManager.Device.mDeviceK4DongLi]);
                mIntent.putExtra("type", "5");
                startActivityForResult(mIntent,6);
                break;
            case R.id.rl_tasktype:
                mIntent = new Intent(this, DialogTaskType.class);
                mIntent.putExtra("tasktype", mDevice.mParams[DbManager.Device.mDeviceTaskType]);
                startActivityForResult(mIntent,5);
                break;
            // Passes the whole device object. Request code 1001 brings back a device that replaces
            // mDevice.
            case R.id.rl_device:
                mIntent = new Intent(this, DeviceInfoActivity.class);
                mIntent.putExtra("device", mDevice);
                startActivityForResult(mIntent,1001);
                break;
        }
    }

    /**
     * Repaints every control from mDevice.mParams. Each switch icon shows closed for "0" and open
     * for anything else, the slider and volume label follow the volume, and the helpers below fill
     * the text rows. It only updates views and never sends, so running it after a UDP update does
     * not send a packet back.
     */
    private void change()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceAutoLight].equals("0"))
            iv_autolight.setImageResource(R.drawable.device_close);
        else
            iv_autolight.setImageResource(R.drawable.device_open);
        if(mDevice.mParams[DbManager.Device.mDeviceWaterAlarm].equals("0"))
            iv_wateralarm.setImageResource(R.drawable.device_close);
        else
            iv_wateralarm.setImageResource(R.drawable.device_open);
        if(mDevice.mParams[DbManager.Device.mDeviceSoilMoistureAlarm].equals("0"))
            iv_soilmoisture.setImageResource(R.drawable.device_close);
        else
            iv_soilmoisture.setImageResource(R.drawable.device_open);
        if(mDevice.mParams[DbManager.Device.mDeviceAutoWatering].equals("0"))
            iv_autowatering.setImageResource(R.drawable.device_close);
        else
            iv_autowatering.setImageResource(R.drawable.device_open);
        // Guarded because parseInt throws on an empty string. The label below is still set, even
        // to an empty string.
        if(!mDevice.mParams[DbManager.Device.mDeviceVolume].equals("")) {
            sb_volume.setProgress((int)(Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceVolume]) * 6.66));
        }
        tv_volume.setText(mDevice.mParams[DbManager.Device.mDeviceVolume]);
        changeWaterLoving();
        changeFatigueWarning();
        changeMDK1();
        changeMDK2();
        changeMDK3();
        changeMDK4();
        changeTaskType();
    }

    /**
     * Shows levels 0 to 4 with the wateralarm_one to wateralarm_five strings. A blank value
     * returns early, any other number leaves the previous text, and non-numeric text makes
     * parseInt throw.
     */
    private void changeWaterLoving()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceWaterLoving].equals(""))
            return;
        int level = Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceWaterLoving]);
        switch (level) {
            case 0:
                tv_waterloving.setText(R.string.wateralarm_one);
                break;
            case 1:
                tv_waterloving.setText(R.string.wateralarm_two);
                break;
            case 2:
                tv_waterloving.setText(R.string.wateralarm_three);
                break;
            case 3:
                tv_waterloving.setText(R.string.wateralarm_four);
                break;
            case 4:
                tv_waterloving.setText(R.string.wateralarm_five);
                break;
            default:
                break;
        }
    }

    /**
     * The local "type" shadows the launch-option field of the same name. Only task types 0 and 1
     * have labels; other numbers leave the text as it was.
     */
    private void changeTaskType()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceTaskType].equals(""))
            return;
        int type = Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceTaskType]);
        switch (type) {
            case 0:
                tv_tasktype.setText(R.string.tasktype_one);
                break;
            case 1:
                tv_tasktype.setText(R.string.tasktype_two);
                break;
        }
    }

    /**
     * Each changeMDK method leaves its text untouched when the field is blank, and otherwise shows
     * the label that getMDKTitle returns.
     */
    private void changeMDK1()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceK1DongLi].equals(""))
            return;
        tv_mdk1.setText(getMDKTitle(mDevice.mParams[DbManager.Device.mDeviceK1DongLi]));
    }

    private void changeMDK2()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceK2DongLi].equals(""))
            return;
        tv_mdk2.setText(getMDKTitle(mDevice.mParams[DbManager.Device.mDeviceK2DongLi]));
    }

    private void changeMDK3()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceK3DongLi].equals(""))
            return;
        tv_mdk3.setText(getMDKTitle(mDevice.mParams[DbManager.Device.mDeviceK3DongLi]));
    }

    private void changeMDK4()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceK4DongLi].equals(""))
            return;
        tv_mdk4.setText(getMDKTitle(mDevice.mParams[DbManager.Device.mDeviceK4DongLi]));
    }

    /**
     * Returns a string resource id for a K value in steps of 20. "100" down to "20" map to
     * mdk_5_show down to mdk_1_show, and any other string, such as "70", falls back to mdk_5.
     */
    private int getMDKTitle(String value)
    {
        int valueId = R.string.mdk_5;
        switch(value) {
            case "100":
                valueId = R.string.mdk_5_show;
                break;
            case "80":
                valueId = R.string.mdk_4_show;
                break;
            case "60":
                valueId = R.string.mdk_3_show;
                break;
            case "40":
                valueId = R.string.mdk_2_show;
                break;
            case "20":
                valueId = R.string.mdk_1_show;
                break;
        }
        return valueId;
    }

    /**
     * Same scheme as changeWaterLoving, with levels 0 to 4 mapped to the fatiguewarning strings.
     * The init default "4" shows fatiguewarning_five.
     */
    private void changeFatigueWarning()
    {
        if(mDevice.mParams[DbManager.Device.mDeviceFatigueWarning].equals(""))
            return;
        int level = Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceFatigueWarning]);
        switch (level) {
            case 0:
                tv_fatiguewarning.setText(R.string.fatiguewarning_one);
                break;
            case 1:
                tv_fatiguewarning.setText(R.string.fatiguewarning_two);
                break;
            case 2:
                tv_fatiguewarning.setText(R.string.fatiguewarning_three);
                break;
            case 3:
                tv_fatiguewarning.setText(R.string.fatiguewarning_four);
                break;
            case 4:
                tv_fatiguewarning.setText(R.string.fatiguewarning_five);
                break;
            default:
                break;
        }
    }

    /**
     * Canceled dialogs are ignored. data is read without a null check, so every dialog started for
     * a result must return extras when it reports RESULT_OK. Each picker result is stored as a
     * decimal string and sent at once with the whole configuration.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;
        int i;
        switch (requestCode) {
            case 0:
                i = data.getExtras().getInt("fatiguewarning");
                mDevice.mParams[DbManager.Device.mDeviceFatigueWarning] = "" + i;
                setSetting();
                break;
            case 1:
                i = data.getExtras().getInt("waterloving");
                mDevice.mParams[DbManager.Device.mDeviceWaterLoving] = "" + i;
                setSetting();
                break;
            case 3:
                deleteDeviceHttp();
                break;
            case 5:
                i = data.getExtras().getInt("tasktype");
                mDevice.mParams[DbManager.Device.mDeviceTaskType] = "" + i;
                setSetting();
                break;
            // The returned "type" string selects the K field: "1" for K1, "2" for K2, "4" for K3
            // and "5" for K4. setSetting runs after the chain.
            case 6:
                i = data.getExtras().getInt("mdk");
                String type = data.getExtras().getString("type");
                if(type.equals("1"))
                    mDevice.mParams[DbManager.Device.mDeviceK1DongLi] = "" + i;
                else if(type.equals("2"))
                    mDevice.mParams[DbManager.Device.mDeviceK2DongLi] = "" + i;
                else if(type.equals("4"))
                    mDevice.mParams[DbManager.Device.mDeviceK3DongLi] = "" + i;
                else if(type.equals("5"))
                    mDevice.mParams[DbManager.Device.mDeviceK4DongLi] = "" + i;
                setSetting();
                break;
            // Takes the device returned by the info screen and passes it to this screen's caller
            // with close=false. The launch Intent is reused as the result, so the caller also gets
            // back the extras it sent.
            case 1001:
                mDevice = (DbManager.Device) data.getExtras().get("device");
                Intent mIntent = getIntent();
                mIntent.putExtra("close", false);
                mIntent.putExtra("device", mDevice);
                setResult(RESULT_OK, mIntent);
                break;
        }
    }

    /**
     * Sends a devicedelete request with the stored user id, encoded password, token and device id.
     * Success is a device_delete_response whose result object has a "string" key. On success it
     * shows a toast, sets GlobalManager.ma.isRefershDevice, and gives the caller RESULT_OK with
     * close=true before finishing. An error_response only shows a failure toast, other shapes are
     * ignored, and unparsable text is only printed as a stack trace.
     */
    public void deleteDeviceHttp()
    {
        String[] sUrls = {"devicedelete?userid=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId] + "&password=" + SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword]) + "&token=" + GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken] + "&deviceid=" + mDevice.mParams[DbManager.Device.mDeviceId]};
        SendHttpUtil connectServerTask = new SendHttpUtil(this, "");
        connectServerTask.setCallback(new SendHttpUtil.Callback() {
            @Override
            public void callback(String result) {
                try {
                    if (new JSONObject(result).has("device_delete_response")) {
                        JSONObject jObjectResult = new JSONObject(result).getJSONObject("device_delete_response");
                        if (!jObjectResult.has("result"))
                            return;
                        JSONObject jObjectSuccess = jObjectResult.getJSONObject("result");
                        if (jObjectSuccess.has("string")) {
                            ToastUtils.showToast(DeviceSettingActivity.this, R.string.frienddetails_deletesuccess);
                            GlobalManager.ma.isRefershDevice = true;
                            Intent mIntet = getIntent();
                            mIntet.putExtra("close", true);
                            setResult(RESULT_OK, mIntet);
                            finish();
                        }
                    } else if (new JSONObject(result).has("error_response"))
                        ToastUtils.showToast(DeviceSettingActivity.this, R.string.del_failed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        connectServerTask.execute(sUrls);
    }

    /**
     * Every change sends the whole configuration, not just the field that changed. The packet is
     * addressed by device id and device class through the control utility on GlobalManager.ma.
     */
    private void setSetting()
    {
        GlobalManager.ma.mControlUtil.sendByte(getSendByte(), mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
    }

    /**
     * Packs the twelve parameters into the packet in this fixed order. Each must be a decimal
     * integer string, or parseInt throws NumberFormatException; the defaults in init cover fields
     * that were blank.
     */
    private byte[] getSendByte()
    {
        return SendByteUtil.getSetConfigs(Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceAutoLight]), Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceWaterAlarm]), Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceWaterLoving]), Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceAutoWatering]),
                Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceFatigueWarning]), Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceVolume]), Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceSoilMoistureAlarm])
                ,Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceTaskType]),Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceK1DongLi]),Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceK2DongLi])
                ,Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceK3DongLi]),Integer.parseInt(mDevice.mParams[DbManager.Device.mDeviceK4DongLi]));
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate, so no broadcast reaches the activity after it
        // is destroyed.
        unregisterReceiver(this.mReceiver);
        super.onDestroy();
    }

    /**
     * Public so the receiver can call it. Ignores an empty MAC and any MAC that differs from this
     * device's id. Otherwise it hands the payload and mDevice to SendByteUtil.notifyBytes and
     * repaints with change(), so the views show whatever mDevice holds afterwards.
     */
    public void onUDPReceiveMac(byte[] bytes, String mac)
    {
        if (!mac.equals("") && mDevice.mParams[DbManager.Device.mDeviceId].equals(mac))
        {
            SendByteUtil.notifyBytes(mDevice, bytes);
            change();
        }
    }
}
