/*
 * Edits a timer whose actions can be any mix of light, reminder sound and watering. onCreate reads
 * the timer and device from the Intent extras and init presets the views. onClick either toggles
 * the light directly or opens a dialog whose result returns through onActivityResult under request
 * codes 0 to 4. The flags haslight, hasremind and haswater decide which rows changeAction shows
 * and which values are kept; music, ledm, actionFlags, repeattype and opttime hold the values
 * themselves. On save the values of disabled actions are replaced by their off values, the choice
 * is checked, and getSetTiming packs everything into a command sent to mDevice.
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
import cn.com.telnetor.util.ToastUtils;

public class AddTimingActivity extends BaseActivity implements View.OnClickListener
{

    private TimePicker timepicker;
    private Button     btnBack;
    private Button     btn_save;
    private TextView   tvTitle;
    /**
     * Action flags, each 0 or 1, set by init from the extras and by DialogTimingType. Keeping them
     * apart from the values lets a disabled action keep its value until save.
     */
    private int        hasremind  = 0;
    private int        haslight   = 0;
    private int        haswater   = 0;
    private int        repeattype = 1;
    private int        id         = 0;
    private int        hour       = 0;
    private int        minute     = 0;
    /**
     * Sound index; changeMusic labels 0 to 4, and 255 (0xff) marks no reminder.
     */
    private int        music      = 255;
    /**
     * Light value: 255 marks no light action, 244 is shown with the closed icon and 0 with the
     * open icon.
     */
    private int        ledm       = 0x00ff;
    /**
     * Bit 0 is the watering flag, read from the "v" extra and set by changeAction; other bits pass
     * through to save untouched.
     */
    private int        actionFlags = 0;

    /**
     * Sent unchanged by save; nothing in this class changes it.
     */
    private int        flag       = 1;
    private RelativeLayout rl_remind, rl_light, rl_repeat, rl_action, rl_opttime;
    private TextView  tv_remindvalue, tv_repeatvalue, tv_actionvalue, tv_opttimevalue;
    private ImageView iv_state, iv_state1;
    private DbManager.Device  mDevice;
    private int        type     = 0;
    private int        opttime  = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Bundle.getInt gives 0 for an absent key, so the 255 defaults of music and ledm are lost
        // unless the caller sends them. When editing, music 0 or ledm 0 then counts as an enabled
        // action in init.
        id = getIntent().getExtras().getInt("id");
        hour = getIntent().getExtras().getInt("hour");
        minute = getIntent().getExtras().getInt("minute");
        music = getIntent().getExtras().getInt("music");
        ledm = getIntent().getExtras().getInt("ledm");
        repeattype = getIntent().getExtras().getInt("repeat");
        type = getIntent().getExtras().getInt("type");
        actionFlags = getIntent().getExtras().getInt("v");
        opttime = getIntent().getExtras().getInt("opttime");
        // save and the reminder dialog both use mDevice, so the launcher must supply it.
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
        rl_remind = (RelativeLayout) this.findViewById(R.id.rl_remind);
        rl_repeat = (RelativeLayout) this.findViewById(R.id.rl_repeat);
        rl_light = (RelativeLayout) this.findViewById(R.id.rl_light);
        rl_action = (RelativeLayout) this.findViewById(R.id.rl_action);
        rl_opttime = (RelativeLayout) this.findViewById(R.id.rl_opttime);
        tv_actionvalue = (TextView) this.findViewById(R.id.tv_actionvalue);
        tv_remindvalue = (TextView) this.findViewById(R.id.tv_remindvalue);
        tv_repeatvalue = (TextView) this.findViewById(R.id.tv_repeatvalue);
        tv_opttimevalue = (TextView) this.findViewById(R.id.tv_opttimevalue);
        iv_state = (ImageView) this.findViewById(R.id.iv_state);
        iv_state1 = (ImageView) this.findViewById(R.id.iv_state1);

        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_repeat.setOnClickListener(this);
        rl_remind.setOnClickListener(this);
        rl_action.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        iv_state.setOnClickListener(this);
        iv_state1.setOnClickListener(this);
        rl_opttime.setOnClickListener(this);

        tvTitle.setText(R.string.addtiming_title);

        timepicker.setIs24HourView(true);

        // The duration text is set for new and edited timers alike, unlike the presets below.
        tv_opttimevalue.setText(TimeUtil.getOptShowTime(opttime, this));
        // Editing (type 1): an action counts as enabled when its value differs from the off marker
        // 255 (music, ledm), or for watering when bit 0 of actionFlags is set.
        if (type == 1)
        {
            tvTitle.setText(R.string.addtiming_title);
            if (music != 255)
            {
                hasremind = 1;
            }
            if (ledm != 255)
            {
                haslight = 1;
            }
            if ((actionFlags & 1) != 0)
            {
                haswater = 1;
            }
            // changeAction shows only the rows of enabled actions and builds the action summary;
            // changeMusic and changeRepeat then fill in their own texts.
            changeAction();
            changeMusic();
            changeRepeat();
            timepicker.setCurrentHour(hour);
            timepicker.setCurrentMinute(minute);
            // With no light action the light icon keeps the layout's default; likewise the water
            // icon changes only when watering is on.
            if (haslight == 1)
            {
                if (ledm == 244)
                {
                    iv_state.setImageResource(R.drawable.device_close);
                } else
                {
                    iv_state.setImageResource(R.drawable.device_open);
                }
            }
            if (haswater == 1)
            {
                iv_state1.setImageResource(R.drawable.device_open);
            }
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
                // Disabled actions get their off values before the checks: 0xff for music and
                // ledm, 0 for actionFlags. These stay in the fields even when a check below stops
                // the save.
                if (hasremind == 0)
                {
                    music = 0xff;
                }
                if (haslight == 0)
                {
                    ledm = 0xff;
                }
                if (haswater == 0)
                {
                	actionFlags = 0;
                }
                // With no action enabled a toast is shown and the screen stays open; break skips
                // both save and finish.
                if (hasremind == 0 && haslight == 0 && haswater == 0)
                {
                    ToastUtils.showToast(this, R.string.addtiming_noaction);
                    break;
                }
                // A reminder is saved only with a chosen sound, not the 255 marker.
                if (hasremind == 1 && music == 255)
                {
                    ToastUtils.showToast(this, R.string.addtiming_noremind);
                    break;
                }
                save();
                finish();
                break;
            case R.id.rl_opttime:
                Intent ddttintent = new Intent(AddTimingActivity.this, DialogOptTime.class);
                ddttintent.putExtra("opttime", opttime);
                // Unlike AddTiming3Activity, the duration dialog always gets type 0 here, whatever
                // the device type.
                ddttintent.putExtra("type", 0);
                startActivityForResult(ddttintent, 4);
                break;
            case R.id.rl_action:
                // DialogTimingType gets the three flags to preset its choices and returns them
                // under request code 0.
                Intent atintent = new Intent(AddTimingActivity.this, DialogTimingType.class);
                atintent.putExtra("haslight", haslight);
                atintent.putExtra("hasremind", hasremind);
                atintent.putExtra("haswater", haswater);
                atintent.putExtra("type", 0);
                startActivityForResult(atintent, 0);
                break;
            case R.id.iv_state:
            case R.id.rl_light:
                // Any value other than 244, including the 255 marker, becomes 244, and 244 becomes
                // 0. For example, 255 becomes 244 (closed icon) and a second tap gives 0 (open
                // icon).
                if (ledm != 244)
                {
                    ledm = 244;
                    iv_state.setImageResource(R.drawable.device_close);
                } else
                {
                    ledm = 0x00;
                    iv_state.setImageResource(R.drawable.device_open);
                }
                break;
            case R.id.rl_remind:
                Intent mintent = new Intent(AddTimingActivity.this, DialogTimingMusic.class);
                // The dialog receives the device and the current sound; its result comes back
                // under code 3.
                mintent.putExtra("device", mDevice);
                mintent.putExtra("music", music);
                startActivityForResult(mintent, 3);
                break;
            case R.id.rl_repeat:
                Intent dtintent = new Intent(AddTimingActivity.this, DialogTimingRepeat.class);
                dtintent.putExtra("type", repeattype);
                startActivityForResult(dtintent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent _intent)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case 4:
                opttime = _intent.getExtras().getInt("opttime");
                tv_opttimevalue.setText(TimeUtil.getOptShowTime(opttime, this));
                break;
            case 3:
                // The sound index arrives under the key "type", not "music".
                music = _intent.getExtras().getInt("type");
                changeMusic();
                break;
            case 2:
                tv_repeatvalue.setText("");
                repeattype = _intent.getExtras().getInt("type");
                changeRepeat();
                break;
            case 1:
                // 0 asks for a custom set of days, opened as DialogTimingRepeats under code 2;
                // otherwise the value is the final mask.
                if (_intent.getExtras().getInt("type") == 0)
                {
                    Intent intent = new Intent(AddTimingActivity.this, DialogTimingRepeats.class);
                    intent.putExtra("type", repeattype);
                    startActivityForResult(intent, 2);
                } else
                {
                    repeattype = _intent.getExtras().getInt("type");
                    changeRepeat();
                }
                break;
            case 0:
                // The three flags are replaced together; changeAction then adjusts the rows and
                // fills defaults for newly enabled actions.
                haslight = _intent.getExtras().getInt("haslight");
                hasremind = _intent.getExtras().getInt("hasremind");
                haswater = _intent.getExtras().getInt("haswater");
                changeAction();
                break;

        }
    }

    /**
     * 保存定时
     * 
     */
    private void save()
    {
        // hour and minute come from the picker at save time; the extras only preset it.
        hour = timepicker.getCurrentHour();
        minute = timepicker.getCurrentMinute();
        // opt is 1 only when watering is on. It fills the slot that AddTiming3Activity fills
        // with the channel mask.
        int opt = 0;
        if (haswater == 1)
        {
            opt = 1;
        }

        // Slot order matches AddTiming3Activity's call: music, three fixed 255s, ledm, flag,
        // actionFlags, opt, opttime and the device type. The command is then addressed by the
        // device id and class.
        byte[] b = SendByteUtil.getSetTiming(id, repeattype, hour, minute, music, 255, 255,
            255, ledm, flag, actionFlags, opt, opttime, mDevice.mParams[DbManager.Device.mDeviceType]);
        GlobalManager.ma.mControlUtil.sendByte(b, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
    }

    /**
     * 计算重复
     * 
     */
    private void changeRepeat()
    {
        // Cleared first because the day branch appends to the current text.
        tv_repeatvalue.setText("");
        // Single labels for 254 (day bits 0x02 to 0x80 all set), 1 (one time) and 62 (bits 0x02 to
        // 0x20); any other mask is spelled out day by day.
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
            // Each set bit appends its day; for example 0x82 gives Monday then Sunday. Monday is
            // appended with no separator, so masks lacking 0x02 start with a space.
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

    /**
     * 计算铃声
     * 
     */
    private void changeMusic()
    {
        // Values 0 to 4 map to five sound labels; any other value, such as 255, leaves the text as
        // it was.
        switch (music)
        {
            case 0:
                tv_remindvalue.setText(R.string.timingmusic_one);
                break;
            case 1:
                tv_remindvalue.setText(R.string.timingmusic_two);
                break;
            case 2:
                tv_remindvalue.setText(R.string.timingmusic_three);
                break;
            case 3:
                tv_remindvalue.setText(R.string.timingmusic_four);
                break;
            case 4:
                tv_remindvalue.setText(R.string.timingmusic_five);
                break;
        }
    }

    /**
     * Walks the eight combinations of haslight, hasremind and haswater: each enabled action shows
     * its row and each disabled one hides it, with the duration row following watering. Newly
     * enabled actions get defaults in place of the off marker (ledm 255 becomes 244, music 255
     * becomes 0), and watering sets bit 0 of actionFlags. Disabling clears nothing here; the save
     * click does that. Example: light and watering on, ledm 255, actionFlags 0 gives ledm 244,
     * actionFlags 1 and the light label, a space, then the watering label.
     */
    private void changeAction()
    {
        if (haslight == 1)
        {
            rl_light.setVisibility(View.VISIBLE);
            if (ledm == 255)
            {
                ledm = 244;
            }
            if (hasremind == 1)
            {
                rl_remind.setVisibility(View.VISIBLE);
                if (music == 255)
                {
                    music = 0;
                }
                if (haswater == 1)
                {
                    rl_opttime.setVisibility(View.VISIBLE);
                    if ((actionFlags & 1) == 0)
                    {
                    	actionFlags |= 1;
                    }
                    // Labels join in the order light, reminder, watering, separated by single
                    // spaces.
                    tv_actionvalue.setText(getString(R.string.timingtype_opencloselight) + " "
                        + getString(R.string.timingtype_remind) + " " + getString(R.string.timingtype_watering));
                } else
                {
                    rl_opttime.setVisibility(View.GONE);
                    tv_actionvalue.setText(getString(R.string.timingtype_opencloselight) + " "
                        + getString(R.string.timingtype_remind));
                }
            } else
            {
                rl_remind.setVisibility(View.GONE);
                if (haswater == 1)
                {
                    rl_opttime.setVisibility(View.VISIBLE);
                    if ((actionFlags & 1) == 0)
                    {
                    	actionFlags |= 1;
                    }
                    tv_actionvalue.setText(getString(R.string.timingtype_opencloselight) + " "
                        + getString(R.string.timingtype_watering));
                } else
                {
                    rl_opttime.setVisibility(View.GONE);
                    tv_actionvalue.setText(getString(R.string.timingtype_opencloselight));
                }
            }
        } else
        {
            rl_light.setVisibility(View.GONE);
            if (hasremind == 1)
            {
                rl_remind.setVisibility(View.VISIBLE);
                if (haswater == 1)
                {
                    rl_opttime.setVisibility(View.VISIBLE);
                    if ((actionFlags & 1) == 0)
                    {
                    	actionFlags |= 1;
                    }
                    tv_actionvalue.setText(getString(R.string.timingtype_remind) + " "
                        + getString(R.string.timingtype_watering));
                } else
                {
                    rl_opttime.setVisibility(View.GONE);
                    tv_actionvalue.setText(getString(R.string.timingtype_remind));
                }
                // The sound default is applied after the summary text, which does not name the
                // sound, so this order changes nothing shown.
                if (music == 255)
                {
                    music = 0;
                }
            } else
            {
                rl_remind.setVisibility(View.GONE);
                if (haswater == 1)
                {
                    rl_opttime.setVisibility(View.VISIBLE);
                    if ((actionFlags & 1) == 0)
                    {
                    	actionFlags |= 1;
                    }
                    tv_actionvalue.setText(getString(R.string.timingtype_watering));
                } else
                {
                    rl_opttime.setVisibility(View.GONE);
                    // No action is enabled, so the summary is left empty; the save click then
                    // stops with a toast.
                    tv_actionvalue.setText("");
                }
            }
        }
    }

}
