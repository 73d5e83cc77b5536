/*
 * Edits a single-channel timer for a device. onCreate reads the timer and the device from the
 * launching Intent's extras, and init presets the time picker, water switch and duration row.
 * Clicks open DialogTimingRepeat, DialogTimingRepeats and DialogOptTime, whose results come back
 * through onActivityResult under request codes 1, 2 and 3. The fields repeattype, water and
 * opttime are the shared state: the dialogs and the switch update them, and changeRepeat renders
 * repeattype. save packs them, with the picker's time and the channel, into a command sent to
 * mDevice, and the screen then closes.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.TimeUtil;

public class AddTiming3Activity extends BaseActivity implements View.OnClickListener
{

    private TimePicker timepicker;
    private Button     btnBack;
    private Button     btn_save;
    private TextView   tvTitle;
    /**
     * Repeat bitmask as changeRepeat reads it: exactly 1 means one time, and bits 0x02 through
     * 0x80 are Monday through Sunday. The initializer is overwritten in onCreate.
     */
    private int        repeattype = 1;
    private int        id         = 0;
    private int        hour       = 0;
    private int        minute     = 0;
    /**
     * Passed to getSetTiming as it is; nothing in this class changes it from 1.
     */
    private int        flag       = 1;
    private RelativeLayout rl_repeat, rl_action, rl_opttime;
    private TextView  tv_repeatvalue, tv_opttimevalue;
    private ImageView iv_state1;
    /**
     * Channel index from the "k" extra; save turns it into the single bit 1 << channel.
     */
    private int       channel  = 0;
    private int       type     = 0;
    /**
     * Water switch, 0 for off and 1 for on; tapping the state image flips it.
     */
    private int       water    = 0;
    /**
     * Duration value chosen in DialogOptTime, shown through TimeUtil.getOptShowTime and sent
     * unchanged by save.
     */
    private int       opttime  = 0;

    private DbManager.Device  mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getExtras must be non-null here. Bundle.getInt returns 0 for an absent key, so each
        // field read below falls back to 0, not to its initializer; for example repeattype becomes
        // 0 without a "repeat" extra.
        id = getIntent().getExtras().getInt("id");
        hour = getIntent().getExtras().getInt("hour");
        minute = getIntent().getExtras().getInt("minute");
        repeattype = getIntent().getExtras().getInt("repeat");
        type = getIntent().getExtras().getInt("type");
        channel = getIntent().getExtras().getInt("k");
        water = getIntent().getExtras().getInt("water");
        opttime = getIntent().getExtras().getInt("opttime");
        // The duration click and save both dereference mDevice, so the launcher must pass a
        // "device" extra.
        mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        init();
    }

    @Override
    protected int getRootLayoutId()
    {
        return R.layout.activity_addtiming;
    }

    private void init()
    {
        btnBack = (Button) this.findViewById(R.id.btnBack); // 按键初始化
        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        timepicker = (TimePicker) this.findViewById(R.id.timepicker);
        btn_save = (Button) this.findViewById(R.id.btn_save);
        rl_repeat = (RelativeLayout) this.findViewById(R.id.rl_repeat);
        rl_action = (RelativeLayout) this.findViewById(R.id.rl_action);
        rl_opttime = (RelativeLayout) this.findViewById(R.id.rl_opttime);
        tv_repeatvalue = (TextView) this.findViewById(R.id.tv_repeatvalue);
        tv_opttimevalue = (TextView) this.findViewById(R.id.tv_opttimevalue);
        iv_state1 = (ImageView) this.findViewById(R.id.iv_state1);

        // This screen has no action picker: the action row is hidden and the duration row is
        // always shown.
        rl_action.setVisibility(View.GONE);
        rl_opttime.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        rl_repeat.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        iv_state1.setOnClickListener(this);
        rl_opttime.setOnClickListener(this);

        tvTitle.setText(R.string.addtiming_title);

        timepicker.setIs24HourView(true);
        // type 1 means an existing timer is being edited, so the picker, repeat text, switch icon
        // and duration text are filled from the extras. Any other type leaves the layout's
        // defaults and a blank repeat text.
        if (type == 1)
        {
            tvTitle.setText(R.string.addtiming_title);
            changeRepeat();
            timepicker.setCurrentHour(hour);
            timepicker.setCurrentMinute(minute);

            if (water == 0)
            {
                iv_state1.setImageResource(R.drawable.device_close);
            } else
            {
                iv_state1.setImageResource(R.drawable.device_open);
            }
            tv_opttimevalue.setText(TimeUtil.getOptShowTime(opttime, this));
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_save:
                // Unlike AddTimingActivity there is no check before sending: any time and repeat
                // are sent, then the screen closes.
                save();
                finish();
                break;
            case R.id.rl_water:
            case R.id.iv_state1:
                // Each tap flips water between 0 and 1 and swaps the icon to match, so after a tap
                // the icon shows the value save will send.
                if (water == 0)
                {
                    water = 1;
                    iv_state1.setImageResource(R.drawable.device_open);
                } else
                {
                    water = 0;
                    iv_state1.setImageResource(R.drawable.device_close);
                }
                break;
            case R.id.rl_opttime:
                Intent ddttintent = new Intent(AddTiming3Activity.this, DialogOptTime.class);
                ddttintent.putExtra("opttime", opttime);
                // The device type picks the DialogOptTime mode. Type 0 is used when the type is
                // listed in deviceShowType1, otherwise type 1. mDevice must be non-null here.
                if(!GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType]))
                {
                    ddttintent.putExtra("type", 1);
                } else
                {
                    ddttintent.putExtra("type", 0);
                }
                // Request code 3 routes the chosen duration back to onActivityResult.
                startActivityForResult(ddttintent, 3);
                break;
            case R.id.rl_repeat:
                Intent dtintent = new Intent(AddTiming3Activity.this, DialogTimingRepeat.class);
                dtintent.putExtra("type", repeattype);
                // Request code 1; the reply may open a second dialog.
                startActivityForResult(dtintent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent _intent)
    {
        // A cancelled dialog leaves every field as it was.
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case 1:
                // DialogTimingRepeat returns 0 to ask for a custom set of days. That opens
                // DialogTimingRepeats under request code 2, seeded with the current mask. Any
                // other value is the final mask.
                if (_intent.getExtras().getInt("type") == 0)
                {
                    Intent intent = new Intent(AddTiming3Activity.this, DialogTimingRepeats.class);
                    intent.putExtra("type", repeattype);
                    startActivityForResult(intent, 2);
                } else
                {
                    repeattype = _intent.getExtras().getInt("type");
                    changeRepeat();
                }
                break;
            case 2:
                tv_repeatvalue.setText("");
                repeattype = _intent.getExtras().getInt("type");
                changeRepeat();
                break;
            case 3:
                opttime = _intent.getExtras().getInt("opttime");
                tv_opttimevalue.setText(TimeUtil.getOptShowTime(opttime, this));
                break;
        }
    }

    /**
     * 保存定时
     * 
     */
    private void save()
    {
        // The picker is read only at save time, so the hour and minute extras serve only to preset
        // it.
        hour = timepicker.getCurrentHour();
        minute = timepicker.getCurrentMinute();

        // The opt slot gets the channel's single-bit mask, 1 << channel, so channel 0 gives 1 and
        // channel 3 gives 8; the water (V) slot gets the same bit only when water is on. The music
        // and ledm slots and the three between them are sent as 255, so only time, repeat,
        // opttime, water and channel come from this screen.
        byte[] b = SendByteUtil.getSetTiming(id, repeattype, hour, minute, 255, 255,
            255, 255, 255, flag, water << channel, 1 << channel, opttime, mDevice.mParams[DbManager.Device.mDeviceType]);
        // The device's id and class address the command; the device type already went into the
        // payload above.
        GlobalManager.ma.mControlUtil.sendByte(b, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
    }

    /**
     * 计算重复
     * 
     */
    private void changeRepeat()
    {
        // Cleared first because the day branch below appends to the current text.
        tv_repeatvalue.setText("");
        // 254 has all seven day bits 0x02 to 0x80 set, and 62 has the five bits 0x02 to 0x20;
        // these, and the one-time value 1, get single labels.
        if (repeattype == 254)
        {
            tv_repeatvalue.setText(R.string.timingrepeat_allday);
        } else if (repeattype == 1)
        {
            tv_repeatvalue.setText(R.string.timingrepeat_onetime);
        } else if (repeattype == 62)
        {
            tv_repeatvalue.setText(R.string.timingrepeat_onetofive);
        } else
        {
            // Other masks list each set day in order; for example 0x0A (2 | 8) gives Monday, a
            // space, Wednesday. Only Monday is appended with no separator, so a mask without bit
            // 0x02 gives text that starts with a space: 0x50 gives " Thursday Saturday".
            if ((repeattype & 2) == 2)
            {
                tv_repeatvalue.setText(tv_repeatvalue.getText() + "" + getString(R.string.timingrepeat_monday));
            }
            if ((repeattype & 4) == 4)
            {
                tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
                    + getString(R.string.timingrepeat_tuesday));
            }
            if ((repeattype & 8) == 8)
            {
                tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
                    + getString(R.string.timingrepeat_wednesday));
            }
            if ((repeattype & 0x10) == 0x10)
            {
                tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
                    + getString(R.string.timingrepeat_thursday));
            }
            if ((repeattype & 0x20) == 0x20)
            {
                tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
                    + getString(R.string.timingrepeat_friday));
            }
            if ((repeattype & 0x40) == 0x40)
            {
                tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
                    + getString(R.string.timingrepeat_saturday));
            }
            if ((repeattype & 0x80) == 0x80)
            {
                tv_repeatvalue.setText(tv_repeatvalue.getText() + " " + getString(R.string.timingrepeat_sunday));
            }
        }
    }
}
