/*
 * Lets the user set a timed LED action for one device (time of day, repeat days, light mode and
 * colour) and sends it to the device as one byte command. onCreate reads the timer slot and any
 * existing settings from the intent extras, and init binds the views and, when type is 1, fills
 * them from those values. Row taps open pickers with request codes 1 to 4, and onActivityResult
 * writes the returned values back into the fields and refreshes the labels. Saving reads the time
 * from the TimePicker, builds the command with SendByteUtil.getSetTiming and sends it through
 * GlobalManager.ma.mControlUtil before closing.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.graphics.Color;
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
import cn.com.telnetor.util.TypeFormatUtil;

public class AddTiming2Activity extends BaseActivity implements View.OnClickListener {
    private Button btnBack;
    private Button btn_save;
    private ImageView iv_light_color_value;
    private ImageView iv_state;
    private TimePicker timepicker;
    private TextView tvTitle;
    private TextView tv_light_mode_value;
    private TextView tv_repeatvalue;
    private RelativeLayout rl_repeat = null;
    private RelativeLayout rl_light = null;
    private RelativeLayout rl_light_color = null;
    private RelativeLayout rl_light_mode = null;
    private RelativeLayout rl_action = null;
    /**
     * Device the timer belongs to; its mParams supply the type, id and class that save passes on.
     */
    private DbManager.Device mDevice = null;
    /**
     * Bit mask of repeat days decoded by changeRepeat: 1 means once, and bits 2 to 128 stand for
     * Monday to Sunday.
     */
    private int repeattype = 1;
    private int id = 0;
    private int hour = 0;
    private int minute = 0;
    /**
     * Light mode code; 244 shows the closed state icon, any other value the open one, and 255 is
     * turned into 244 on save.
     */
    private int ledm = 244;
    private int flag = 1;
    private int type = 0;
    private int ledr = 255;
    private int ledg = 255;
    private int ledb = 255;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so each of these reads replaces the field's
        // initial value, e.g. an absent ledr gives 0 rather than 255.
        this.id = getIntent().getExtras().getInt("id");
        this.hour = getIntent().getExtras().getInt("hour");
        this.minute = getIntent().getExtras().getInt("minute");
        this.ledm = getIntent().getExtras().getInt("ledm");
        // Mode 243 arriving in the extras is stored as 0, so the mode label is looked up for "0"
        // and the colour row logic sees 0.
        if (this.ledm == 243) {
            this.ledm = 0;
        }
        this.repeattype = getIntent().getExtras().getInt("repeat");
        this.ledr = getIntent().getExtras().getInt("ledr");
        this.ledg = getIntent().getExtras().getInt("ledg");
        this.ledb = getIntent().getExtras().getInt("ledb");
        this.type = getIntent().getExtras().getInt("type");
        this.mDevice = (DbManager.Device) getIntent().getExtras().get("device");
        init();
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_addtiming;
    }

    private void init() {
        this.btnBack = (Button) findViewById(R.id.btnBack);
        this.tvTitle = (TextView) findViewById(R.id.tvTitle);
        this.timepicker = (TimePicker) findViewById(R.id.timepicker);
        this.btn_save = (Button) findViewById(R.id.btn_save);
        this.rl_repeat = (RelativeLayout) findViewById(R.id.rl_repeat);
        this.rl_light = (RelativeLayout) findViewById(R.id.rl_light);
        this.rl_light_color = (RelativeLayout) findViewById(R.id.rl_light_color);
        this.rl_light_mode = (RelativeLayout) findViewById(R.id.rl_light_mode);
        this.rl_action = (RelativeLayout) findViewById(R.id.rl_action);
        this.tv_repeatvalue = (TextView) findViewById(R.id.tv_repeatvalue);
        this.iv_light_color_value = (ImageView) findViewById(R.id.iv_light_color_value);
        this.tv_light_mode_value = (TextView) findViewById(R.id.tv_light_mode_value);
        this.iv_state = (ImageView) findViewById(R.id.iv_state);
        // Only the mode row starts visible; the colour row appears later, and only for modes 0
        // and 243.
        this.rl_action.setVisibility(View.GONE);
        this.rl_light.setVisibility(View.GONE);
        this.rl_light_color.setVisibility(View.GONE);
        this.rl_light_mode.setVisibility(View.VISIBLE);
        this.btnBack.setVisibility(View.VISIBLE);
        this.btnBack.setOnClickListener(this);
        this.rl_light.setOnClickListener(this);
        this.rl_repeat.setOnClickListener(this);
        this.rl_action.setOnClickListener(this);
        this.btn_save.setOnClickListener(this);
        this.iv_state.setOnClickListener(this);
        this.rl_light_color.setOnClickListener(this);
        this.rl_light_mode.setOnClickListener(this);
        this.tvTitle.setText(R.string.addtiming_title_led);
        this.timepicker.setIs24HourView(true);
        // The mode label is set for every type, while time, repeat text, colour and state icon are
        // filled only when type is 1; otherwise the picker keeps its own current time and the
        // repeat label stays as laid out.
        this.tv_light_mode_value.setText(TypeFormatUtil.getLightModeByKet(this.ledm + ""));
        if (this.type == 1) {
            this.tvTitle.setText(R.string.addtiming_title_led);
            changeRepeat();
            this.timepicker.setCurrentHour(this.hour);
            this.timepicker.setCurrentMinute(this.minute);
            this.iv_light_color_value.setBackgroundColor(Color.argb(255, this.ledr, this.ledg, this.ledb));
            if (this.ledm == 244) {
                this.iv_state.setImageResource(R.drawable.device_close);
            } else {
                this.iv_state.setImageResource(R.drawable.device_open);
            }
            if (this.ledm == 243 || this.ledm == 0) {
                this.rl_light_color.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                return;
            case R.id.rl_repeat:
                Intent intent2 = new Intent(this, DialogTimingRepeat.class);
                // The current mask is passed so the dialog can mark it; its reply comes back under
                // request code 1.
                intent2.putExtra("type", this.repeattype);
                startActivityForResult(intent2, 1);
                return;
            case R.id.rl_light_mode:
                Intent intent3 = new Intent(this, DeviceLightActivity.class);
                // openType 1 asks DeviceLightActivity for a mode, returned as extra "m" under
                // request 3; openType 2 below passes the current colour and expects r, g and b
                // back under request 4.
                intent3.putExtra("openType", 1);
                startActivityForResult(intent3, 3);
                return;
            case R.id.rl_light_color:
                Intent intent4 = new Intent(this, DeviceLightActivity.class);
                intent4.putExtra("openType", 2);
                intent4.putExtra("r", this.ledr);
                intent4.putExtra("g", this.ledg);
                intent4.putExtra("b", this.ledb);
                startActivityForResult(intent4, 4);
                return;
            case R.id.btn_save:
                // A mode of 255 is saved as 244.
                if (this.ledm == 255) {
                    this.ledm = 244;
                }
                save();
                // The screen closes right after sending; no reply from the device is awaited here.
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                // A returned type of 0 opens DialogTimingRepeats for a custom day set, passing the
                // current mask, and its answer arrives as request code 2; any other value is taken
                // directly as the new mask.
                if (data.getExtras().getInt("type") == 0) {
                    Intent intent = new Intent(this, DialogTimingRepeats.class);
                    intent.putExtra("type", this.repeattype);
                    startActivityForResult(intent, 2);
                    return;
                }
                this.repeattype = data.getExtras().getInt("type");
                changeRepeat();
                return;
            case 2:
                this.tv_repeatvalue.setText("");
                this.repeattype = data.getExtras().getInt("type");
                changeRepeat();
                return;
            case 3:
                this.ledm = data.getExtras().getInt("m");
                // Choosing a mode other than 0 or 243 hides the colour row, but ledr, ledg and
                // ledb keep their values and are still sent on save.
                if (this.ledm == 243 || this.ledm == 0) {
                    this.rl_light_color.setVisibility(View.VISIBLE);
                } else {
                    this.rl_light_color.setVisibility(View.GONE);
                }
                this.tv_light_mode_value.setText(TypeFormatUtil.getLightModeByKet(this.ledm + ""));
                this.iv_light_color_value.setBackgroundColor(Color.argb(255, this.ledr, this.ledg, this.ledb));
                return;
            case 4:
                this.ledr = data.getExtras().getInt("r");
                this.ledg = data.getExtras().getInt("g");
                this.ledb = data.getExtras().getInt("b");
                this.iv_light_color_value.setBackgroundColor(Color.argb(255, this.ledr, this.ledg, this.ledb));
                return;
            default:
                return;
        }
    }

    private void save() {
        this.hour = this.timepicker.getCurrentHour();
        this.minute = this.timepicker.getCurrentMinute();
        // The time is taken from the picker at save time, not from the extras. Besides the fields,
        // the command carries the fixed arguments 255, 0, 0 and 60 and the device type from
        // mParams.
        byte[] buffer = SendByteUtil.getSetTiming(this.id, this.repeattype, this.hour, this.minute, 255, this.ledr, this.ledg, this.ledb, this.ledm, this.flag, 0, 0, 60, this.mDevice.mParams[DbManager.Device.mDeviceType]);
        // The device id and class from mParams address the command.
        GlobalManager.ma.mControlUtil.sendByte(buffer, this.mDevice.mParams[DbManager.Device.mDeviceId], this.mDevice.mParams[DbManager.Device.mDeviceClass]);
    }

    private void changeRepeat() {
        this.tv_repeatvalue.setText("");
        // Whole masks are checked first: 254 is 2+4+8+16+32+64+128, every day, and 62 is
        // 2+4+8+16+32, Monday to Friday.
        if (this.repeattype == 254) {
            this.tv_repeatvalue.setText(R.string.timingrepeat_allday);
            return;
        }
        if (this.repeattype == 1) {
            this.tv_repeatvalue.setText(R.string.timingrepeat_onetime);
            return;
        }
        if (this.repeattype == 62) {
            this.tv_repeatvalue.setText(R.string.timingrepeat_onetofive);
            return;
        }
        // Other masks list each set day in week order, joined with spaces; only the Monday string
        // has no leading space, e.g. 66 (2+64) gives Monday then Saturday, while 20 (4+16) starts
        // with a space before Tuesday.
        if ((this.repeattype & 2) == 2) {
            this.tv_repeatvalue.setText(this.tv_repeatvalue.getText() + getString(R.string.timingrepeat_monday));
        }
        if ((this.repeattype & 4) == 4) {
            this.tv_repeatvalue.setText(this.tv_repeatvalue.getText() + " " + getString(R.string.timingrepeat_tuesday));
        }
        if ((this.repeattype & 8) == 8) {
            this.tv_repeatvalue.setText(this.tv_repeatvalue.getText() + " " + getString(R.string.timingrepeat_wednesday));
        }
        if ((this.repeattype & 16) == 16) {
            this.tv_repeatvalue.setText(this.tv_repeatvalue.getText() + " " + getString(R.string.timingrepeat_thursday));
        }
        if ((this.repeattype & 32) == 32) {
            this.tv_repeatvalue.setText(this.tv_repeatvalue.getText() + " " + getString(R.string.timingrepeat_friday));
        }
        if ((this.repeattype & 64) == 64) {
            this.tv_repeatvalue.setText(this.tv_repeatvalue.getText() + " " + getString(R.string.timingrepeat_saturday));
        }
        if ((this.repeattype & 128) == 128) {
            this.tv_repeatvalue.setText(this.tv_repeatvalue.getText() + " " + getString(R.string.timingrepeat_sunday));
        }
    }
}
