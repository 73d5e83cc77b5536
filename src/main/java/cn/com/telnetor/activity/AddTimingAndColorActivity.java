/*
 * Edits one scheduled timing entry for a device, which can run a light action, a watering action
 * or both, and sends it as a byte command. onCreate copies the entry's fields from the intent
 * extras. init wires the views and, in update mode, works out which actions are selected and fills
 * the screen. Clicks open sub-screens under distinct request codes, and onActivityResult writes
 * their results back into the fields and refreshes the rows through changeRepeat and changeAction.
 * Saving reads the time picker, clears unselected actions and hands every field to
 * SendByteUtil.getSetTiming before sending.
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
import cn.com.telnetor.util.TimeUtil;
import cn.com.telnetor.util.ToastUtils;
import cn.com.telnetor.util.TypeFormatUtil;
import cn.com.telnetor.view.RoundedImageView;

public class AddTimingAndColorActivity extends BaseActivity implements
		View.OnClickListener {

	private RelativeLayout rl_repeat;
	private RelativeLayout rl_light_mode, rl_light_color, rl_action,
			rl_opttime;
	private RelativeLayout rl_light;
	private ImageView iv_state, iv_state1;
	private RoundedImageView iv_light_color_value;
	private TextView tv_repeatvalue,tv_light_mode_value,tv_opttimevalue,tv_actionvalue;
	private Button btn_save;
	private TimePicker timepicker;
	private Button btnBack;
	private TextView tvTitle;

	/**
	 * Entry fields passed to SendByteUtil.getSetTiming in save(); onCreate replaces all but flag
	 * from the intent extras.
	 */
	private int repeattype = 1;
	private int id = 0;
	private int hour = 0;
	private int minute = 0;
	private int ledm = 0xf4;
	private int flag = 1;
	private int type = 0;
	private int ledr = 255;
	private int ledg = 255;
	private int ledb = 255;
	private int k = 0;
	private int water = 0;
	private int opttime = 0;

	/**
	 * Selection flags, 0 or 1, for whether the entry includes the light action and the watering
	 * action; set in init from the stored values or from the action dialog result under request
	 * code 6.
	 */
	private int haslight = 0;
	private int haswater = 0;

	private DbManager.Device mDevice;

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_addtiming;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An extra "type" of 1 means an existing entry is being edited; any other value leaves the
		// screen in add mode with the add title.
		id = getIntent().getExtras().getInt("id");
		hour = getIntent().getExtras().getInt("hour");
		minute = getIntent().getExtras().getInt("minute");
		ledm = getIntent().getExtras().getInt("ledm");
		repeattype = getIntent().getExtras().getInt("repeat");
		ledr = getIntent().getExtras().getInt("ledr");
		ledg = getIntent().getExtras().getInt("ledg");
		ledb = getIntent().getExtras().getInt("ledb");
		type = getIntent().getExtras().getInt("type");
		k = getIntent().getExtras().getInt("k");

		water = getIntent().getExtras().getInt("water");
		opttime = getIntent().getExtras().getInt("opttime");

		// The device supplies the type passed into the command and the id and class used to route
		// it in save().
		mDevice = (DbManager.Device) getIntent().getExtras().get("device");

		init();
	}

	private void init() {

		btnBack = (Button) findViewById(R.id.btnBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		timepicker = (TimePicker) findViewById(R.id.timepicker);
		btn_save = (Button) findViewById(R.id.btn_save);
		rl_repeat = (RelativeLayout) findViewById(R.id.rl_repeat);
		rl_light = (RelativeLayout) findViewById(R.id.rl_light);
		rl_light_color = (RelativeLayout) findViewById(R.id.rl_light_color);
		rl_light_mode = (RelativeLayout) findViewById(R.id.rl_light_mode);
		rl_action = (RelativeLayout) findViewById(R.id.rl_action);
		rl_opttime = (RelativeLayout) findViewById(R.id.rl_opttime);

		tv_actionvalue = (TextView) findViewById(R.id.tv_actionvalue);
		tv_repeatvalue = (TextView) findViewById(R.id.tv_repeatvalue);
		tv_opttimevalue = (TextView) findViewById(R.id.tv_opttimevalue);
		iv_light_color_value = (RoundedImageView) findViewById(R.id.iv_light_color_value);
		tv_light_mode_value = (TextView) findViewById(R.id.tv_light_mode_value);
		iv_state = (ImageView) findViewById(R.id.iv_state);
		iv_state1 = (ImageView) findViewById(R.id.iv_state1);

		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		rl_light.setOnClickListener(this);
		rl_repeat.setOnClickListener(this);
		rl_action.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		iv_state.setOnClickListener(this);
		iv_state1.setOnClickListener(this);
		rl_opttime.setOnClickListener(this);
		rl_light_color.setOnClickListener(this);
		rl_light_mode.setOnClickListener(this);

		tvTitle.setText(R.string.addtiming_title);
		timepicker.setIs24HourView(true);

		// In update mode the light counts as selected when ledm is not 0xff, and watering counts
		// as selected when bit 0 of water is set. Because haslight is only 1 when ledm is not
		// 0xff, changeAction does not replace the stored mode here.
		if (type == 1) {
			tvTitle.setText(R.string.addtiming_title_update);
			if(ledm!=0xff){
				haslight=1;
			}
			
			if((water&0x01)!=0){
				haswater=1;
			}
			changeAction();
			changeRepeat();
			timepicker.setCurrentHour(hour);
			timepicker.setCurrentMinute(minute);

			if (haslight == 1) {
				// Only mode 0xf3 shows the open icon and the colour row; every other mode shows
				// the closed icon with the colour row left as laid out.
				if (ledm != 0xf3) {
					iv_state.setImageResource(R.drawable.device_close);
				} else {
					iv_state.setImageResource(R.drawable.device_open);
					rl_light_color.setVisibility(View.VISIBLE);
				}
				tv_light_mode_value.setText(TypeFormatUtil.getLightModeByKet(""
						+ ledm));
				iv_light_color_value.setBackgroundColor(Color.rgb(ledr, ledg, ledb));
			}
			
			if (haswater == 1) {
				if(water==0){
					iv_state1.setImageResource(R.drawable.device_close);
				}else{
					iv_state1.setImageResource(R.drawable.device_open);
				}
			}
			tv_opttimevalue.setText(TimeUtil.getOptShowTime(opttime, this));
		}

	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btn_save:
			// Unselected actions are reset to their empty values, ledm 0xff and water 0, so the
			// command carries only the chosen actions. With neither chosen, a toast is shown and
			// the screen stays open without sending.
			if (haslight == 0) {
				ledm = 0xff;
			}
			if (haswater == 0) {
				water = 0;
			}
			if (haslight == 0 && haswater == 0) {
				ToastUtils.showToast(this, R.string.addtiming_noaction);
				return;
			}
			save();
			finish();
			break;
		case R.id.rl_water:
		// Toggles water between 0 and 1 and swaps the icon to match; any nonzero value counts as
		// on and becomes 0.
		case R.id.iv_state1:
			if (water == 0) {
				water = 1;
				iv_state1.setImageResource(R.drawable.device_open);
			} else {
				water = 0;
				iv_state1.setImageResource(R.drawable.device_close);
			}
			break;
		case R.id.rl_action:
			// The action dialog receives the current selection, with "hasremind" fixed at 0, and
			// its answer returns under request code 6.
			intent = new Intent(AddTimingAndColorActivity.this,
					DialogTimingType.class);
			intent.putExtra("haslight", haslight);
			intent.putExtra("haswater", haswater);
			intent.putExtra("hasremind", 0);
			intent.putExtra("type", 1);
			startActivityForResult(intent, 6);
			break;
		case R.id.rl_opttime:
			intent = new Intent(AddTimingAndColorActivity.this,
					DialogOptTime.class);
			intent.putExtra("opttime", opttime);
			intent.putExtra("type", 0);
			startActivityForResult(intent, 5);
			break;
		case R.id.rl_repeat:
			// The repeat dialog returns under code 1. A returned type of 0 chains to the multi-day
			// dialog under code 2, as handled in onActivityResult.
			intent = new Intent(AddTimingAndColorActivity.this,
					DialogTimingRepeat.class);
			intent.putExtra("type", repeattype);
			startActivityForResult(intent, 1);
			break;
		case R.id.rl_light_color:
			// The colour screen opens with the current RGB values and returns new ones under code
			// 4; the mode screen under code 3 is opened without the current mode.
			intent = new Intent(AddTimingAndColorActivity.this,
					DeviceLightActivity.class);
			intent.putExtra("openType", 2);
			intent.putExtra("r", ledr);
			intent.putExtra("g", ledg);
			intent.putExtra("b", ledb);
			startActivityForResult(intent, 4);
			break;
		case R.id.rl_light_mode:
			intent = new Intent(AddTimingAndColorActivity.this,
					DeviceLightActivity.class);
			intent.putExtra("openType", 1);
			startActivityForResult(intent, 3);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled dialog, leave all fields and views
		// unchanged.
		if (resultCode == RESULT_OK) {
			Intent intent;
			switch (requestCode) {
			case 1:
				if (data.getExtras().getInt("type") == 0) {
					intent = new Intent(AddTimingAndColorActivity.this,
							DialogTimingRepeats.class);
					intent.putExtra("type", repeattype);
					startActivityForResult(intent, 2);
				} else {
					repeattype = data.getExtras().getInt("type");
					changeRepeat();
				}
				break;
			case 2:
				tv_repeatvalue.setText("");
				repeattype = data.getExtras().getInt("type");
				changeRepeat();
				break;
			case 3:
				// Switching to mode 0xf3 shows the colour row with the RGB already held, so an
				// earlier colour choice survives a change of mode; any other mode hides the row.
				ledm = data.getExtras().getInt("m");
				if (ledm == 0xf3) {
					rl_light_color.setVisibility(View.VISIBLE);
					iv_light_color_value.setBackgroundColor(Color.rgb(ledr,
							ledg, ledb));
				} else {
					rl_light_color.setVisibility(View.GONE);
				}
				tv_light_mode_value.setText(TypeFormatUtil
						.getLightModeByKet("" + ledm));
				break;
			case 4:
				ledr = data.getExtras().getInt("r");
				ledg = data.getExtras().getInt("g");
				ledb = data.getExtras().getInt("b");
				iv_light_color_value.setBackgroundColor(Color.rgb(ledr, ledg,
						ledb));
				break;
			case 5:
				opttime = data.getExtras().getInt("opttime");
				tv_opttimevalue.setText(TimeUtil.getOptShowTime(opttime, this));
				break;
			case 6:
				// changeAction then recomputes row visibility and may fill in a default light mode
				// or set the watering bit.
				haslight = data.getExtras().getInt("haslight");
				haswater = data.getExtras().getInt("haswater");
				changeAction();
				break;
			}
		}
	}

	private void save() {
		// The time is read from the picker only here, so the hour and minute extras only seed the
		// picker in update mode.
		hour = timepicker.getCurrentHour();
		minute = timepicker.getCurrentMinute();
		// opt is 1 exactly when watering is selected, whether or not the light is also on.
		int opt=0;
		if(haswater==1){
			opt=1;
		}
		byte[] sendByte = SendByteUtil.getSetTiming(id, repeattype, hour,
				minute, 0xff, ledr, ledg, ledb, ledm, flag, water,opt, opttime, mDevice.mParams[DbManager.Device.mDeviceType]);
		// Sends through the shared control utility held by GlobalManager.ma, addressed by the
		// device's id and class parameters.
		GlobalManager.ma.mControlUtil.sendByte(sendByte, mDevice.mParams[DbManager.Device.mDeviceId], mDevice.mParams[DbManager.Device.mDeviceClass]);
	}

	/**
	 * Turns the repeat bitmask into a label. Three values get fixed strings: 0xFE is all seven day
	 * bits, 0x3E is 0x02 through 0x20 (Monday to Friday), and 0x01 is one-time. Any other value
	 * lists the days whose bits are set, 0x02 for Monday up to 0x80 for Sunday. For example, 0x0A
	 * sets 0x02 and 0x08 and shows Monday then Wednesday. Every day after Monday is appended with
	 * a space before it.
	 */
	private void changeRepeat() {
		tv_repeatvalue.setText("");
		if (repeattype == 0xFE) {
			tv_repeatvalue.setText(R.string.timingrepeat_allday);
		} else if (repeattype == 0x01) {
			tv_repeatvalue.setText(R.string.timingrepeat_onetime);
		} else if (repeattype == 0x3E) {
			tv_repeatvalue.setText(R.string.timingrepeat_onetofive);
		} else {
			if ((repeattype & 0x02) == 0x02) {
				tv_repeatvalue.setText(tv_repeatvalue.getText()
						+ getString(R.string.timingrepeat_monday));
			}
			if ((repeattype & 0x04) == 0x04) {
				tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
						+ getString(R.string.timingrepeat_tuesday));
			}
			if ((repeattype & 0x08) == 0x08) {
				tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
						+ getString(R.string.timingrepeat_wednesday));
			}
			if ((repeattype & 0x10) == 0x10) {
				tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
						+ getString(R.string.timingrepeat_thursday));
			}
			if ((repeattype & 0x20) == 0x20) {
				tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
						+ getString(R.string.timingrepeat_friday));
			}
			if ((repeattype & 0x40) == 0x40) {
				tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
						+ getString(R.string.timingrepeat_saturday));
			}
			if ((repeattype & 0x80) == 0x80) {
				tv_repeatvalue.setText(tv_repeatvalue.getText() + " "
						+ getString(R.string.timingrepeat_sunday));
			}
		}
	}

	/**
	 * Syncs the rows and the action label with haslight and haswater. A selected light with mode
	 * 0xff is given mode 0xf4, and a selected watering action with bit 0 of water clear sets water
	 * to 1, so choosing an action always leaves it with a value that init would read as selected.
	 */
	private void changeAction() {
		if (haslight == 1) {
			rl_light_mode.setVisibility(View.VISIBLE);
			if(ledm==0xff){
				ledm=0xf4;
			}
			if (ledm == 0xf3) {
				rl_light_color.setVisibility(View.VISIBLE);
			} else {
				rl_light_color.setVisibility(View.GONE);
			}

			tv_light_mode_value.setText(TypeFormatUtil
					.getLightModeByKet(""+ ledm));

			// The run-time row is shown only while watering is selected, in both the light and the
			// no-light branches.
			if (haswater == 1) {
				rl_opttime.setVisibility(View.VISIBLE);
				if((water&0x01)==0){
					water=1;
				}
				tv_actionvalue.setText(getString(R.string.timingtype_opencloselight)
						+ " " + getString(R.string.timingtype_watering));
			} else {
				rl_opttime.setVisibility(View.GONE);
				tv_actionvalue.setText(getString(R.string.timingtype_opencloselight));
			}
		} else {
			rl_light_color.setVisibility(View.GONE);
			rl_light_mode.setVisibility(View.GONE);
			if (haswater == 1) {
				rl_opttime.setVisibility(View.VISIBLE);
				if((water&0x01)==0){
					water=1;
				}
				tv_actionvalue.setText(getString(R.string.timingtype_watering));
			} else {
				rl_opttime.setVisibility(View.GONE);
				tv_actionvalue.setText("");
			}
		}
	}
}
