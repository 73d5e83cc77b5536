/*
 * Edits one interval-type timer for a device and sends it to the device. onCreate reads the device
 * and the timer fields from the launching intent's extras and shows the repeat interval and the
 * action time. The row clicks open picker dialogs, whose results come back through
 * onActivityResult and overwrite the held fields. Save packs the current field values with
 * SendByteUtil.getSetTimingMode2 and hands the bytes to the shared control utility, addressed by
 * the device's id and class parameters. Nothing is stored locally; all state lives in the int
 * fields until save.
 */
package cn.com.telnetor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendByteUtil;
import cn.com.telnetor.util.TimeUtil;

public class AddTimingMode2Activity extends BaseActivity implements View.OnClickListener {

    private Button btnBack;//返回
    private TextView tvTitle;
    private TextView tv_repeatvalue, tv_repeatvalue1, tv_opttimevalue;
    private Button btn_save;
    private RelativeLayout rl_repeat, rl_repeat1, rl_opttime;

    /**
     * Timer values from the intent: timingId, timingV and timingflag go to save unchanged, while
     * the day, time and action-time fields can be replaced by dialog results.
     */
    private int timingId, timingV, timingday, timinghour, timingmiunte, timingsecond, timingopttime, timingflag;

    private DbManager.Device mDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = this.getIntent();
        Bundle extras = i.getExtras();
        // extras is used without a null check, so the launching intent must carry extras with a
        // "device" entry; any missing int key reads back as 0.
        mDevice = (DbManager.Device) extras.get("device");
        timingId = this.getIntent().getExtras().getInt("timingId");
        timingV = this.getIntent().getExtras().getInt("timingV");
        timingday = this.getIntent().getExtras().getInt("timingday");
        timinghour = this.getIntent().getExtras().getInt("timinghour");
        timingmiunte = this.getIntent().getExtras().getInt("timingmiunte");
        timingsecond = this.getIntent().getExtras().getInt("timingsecond");

        timingopttime = this.getIntent().getExtras().getInt("timingopttime");

        timingflag = this.getIntent().getExtras().getInt("timingflag");

        init();

        // Example: 1 day, 2 hours, 30 minutes, 0 seconds gives the "each" label, then 1 with the
        // day abbreviation, 2 with the hour abbreviation and so on, joined by two spaces. Both
        // repeat rows get the same text because only one of them is visible.
        String str = getString(R.string.each) + "  " + timingday + getString(R.string.abbr_day) + "  " + timinghour + getString(R.string.abbr_hour) + "  " + timingmiunte + getString(R.string.abbr_minute) + "  " + timingsecond + getString(R.string.abbr_second);
        tv_repeatvalue.setText(str);
        tv_repeatvalue1.setText(str);
        tv_opttimevalue.setText(TimeUtil.getOptShowTime(timingopttime, this));
    }

    private void init() {
        btnBack = (Button) findViewById(R.id.btnBack);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btn_save = (Button) findViewById(R.id.btn_save);

        tv_repeatvalue = (TextView) findViewById(R.id.tv_repeatvalue);
        tv_repeatvalue1 = (TextView) findViewById(R.id.tv_repeatvalue1);
        tv_opttimevalue = (TextView) findViewById(R.id.tv_opttimevalue);
        rl_repeat = (RelativeLayout) findViewById(R.id.rl_repeat);
        rl_repeat1 = (RelativeLayout) findViewById(R.id.rl_repeat1);
        rl_opttime = (RelativeLayout) findViewById(R.id.rl_opttime);

        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        rl_repeat.setOnClickListener(this);
        rl_repeat1.setOnClickListener(this);
        rl_opttime.setOnClickListener(this);

        tvTitle.setText(R.string.addtiming_title);

        // Two copies of the repeat row exist and the locale check hides one of them, so every
        // update must write both rows.
        if (GlobalManager.ma.isChineseLocale()) {
            rl_repeat1.setVisibility(View.GONE);
        } else {
            rl_repeat.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        Intent i1;
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
            case R.id.btn_save:
                // save runs before finish, so the command carries the values current at the click;
                // no reply is awaited.
                save();
                finish();
                break;
            case R.id.rl_repeat:
            case R.id.rl_repeat1:
                // Both repeat rows open the same interval dialog, seeded with the current values;
                // request code 3 routes its result back.
                i1 = new Intent(AddTimingMode2Activity.this, DialogUpdateJianGe.class);
                i1.putExtra("day", timingday);
                i1.putExtra("hour", timinghour);
                i1.putExtra("minute", timingmiunte);
                i1.putExtra("second", timingsecond);
                this.startActivityForResult(i1, 3);
                break;
            case R.id.rl_opttime:
                i1 = new Intent(AddTimingMode2Activity.this, DialogOptTime.class);
                i1.putExtra("opttime", timingopttime);
                // The "type" extra is 0 when the device's type parameter is in
                // GlobalManager.deviceShowType1 and 1 otherwise; request code 1 routes the chosen
                // time back.
                if (!GlobalManager.deviceShowType1.contains(mDevice.mParams[DbManager.Device.mDeviceType])) {
                    i1.putExtra("type", 1);
                } else {
                    i1.putExtra("type", 0);
                }
                this.startActivityForResult(i1, 1);
                break;
        }
    }


    private void save() {
        // The argument order must match getSetTimingMode2's parameter order.
        byte[] resultOut = SendByteUtil.getSetTimingMode2(timingId, timingV, timingday, timinghour, timingmiunte, timingsecond, timingopttime, timingflag);
        GlobalManager.ma.mControlUtil.sendByte(resultOut, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled dialog changes nothing, so the previous values stay.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Replacing the field means a later save sends the new value.
                    timingopttime = data.getExtras().getInt("opttime");
                    tv_opttimevalue.setText(TimeUtil.getOptShowTime(timingopttime, this));
                    break;
                case 3:
                    timingday = data.getExtras().getInt("day");
                    timinghour = data.getExtras().getInt("hour");
                    timingmiunte = data.getExtras().getInt("minute");
                    timingsecond = data.getExtras().getInt("second");
                    String str = getString(R.string.each) + "  " + timingday + getString(R.string.abbr_day) + "  " + timinghour + getString(R.string.abbr_hour) + "  " + timingmiunte + getString(R.string.abbr_minute) + "  " + timingsecond + getString(R.string.abbr_second);
                    tv_repeatvalue.setText(str);
                    tv_repeatvalue1.setText(str);
                    break;
            }
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.activity_addtimingmode;
    }
}
