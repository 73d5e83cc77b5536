/*
 * Shows one linkage rule passed in as a DeviceMind extra: its sensor, trigger condition, triggered
 * device and which of that device's four keys are linked. Tapping the rule or the settings item
 * opens MindDetailsActivity as request 0, and the edited DeviceMind it returns is drawn again. The
 * history item opens MindHistoryActivity. Delete first confirms through a dialog as request 8,
 * then calls the server and finishes on success.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.telnetor.R;
import cn.com.telnetor.entity.DeviceMind;
import cn.com.telnetor.util.DbManager;
import cn.com.telnetor.util.SendHttpUtil;
import cn.com.telnetor.util.ToastUtils;

import org.json.JSONObject;

public class MindActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout ll_mind;
	private LinearLayout ll_menu_set;
	private LinearLayout ll_menu_history;
	
	private ImageView iv_sensor_image;
	private ImageView iv_device_image;
	private ImageView iv_sensor_condition;

	private TextView tv_sensor_name;
	private TextView tv_sensor_type;
	private TextView tv_device_name;
	private TextView tv_device_type;
	private TextView tv_sensor_condition;
	private TextView tv_name;
	
	private LinearLayout ll_k1;
	private LinearLayout ll_k2;
	private LinearLayout ll_k3;
	private LinearLayout ll_k4;
	private LinearLayout ll_k34;
	private LinearLayout ll_k12;
	
	private Button btnBack;
	private TextView tvTitle;
	private TextView tvRight;

	/**
	 * The only data source for the screen; it is replaced when the editor returns a result.
	 */
	private DeviceMind deviceMind;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent must carry extras with a "deviceMind" entry.
		deviceMind = (DeviceMind) getIntent().getExtras().get("deviceMind");
		initView();
	}

	private void initView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvRight = (TextView) findViewById(R.id.tvRight);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		tvTitle.setText(deviceMind.getMindName());
		tvRight.setOnClickListener(this);
		tvRight.setText(R.string.devicedetails_delete);
		tvRight.setTextColor(getResources().getColor(R.color.common_red));
		
		ll_menu_set = (LinearLayout) findViewById(R.id.ll_menu_set);
		ll_menu_history = (LinearLayout) findViewById(R.id.ll_menu_history);

		ll_mind = (LinearLayout) findViewById(R.id.ll_mind);
		ll_menu_set.setOnClickListener(this);
		ll_menu_history.setOnClickListener(this);
		ll_mind.setOnClickListener(this);

		iv_sensor_image = (ImageView) findViewById(R.id.iv_sensor_image);
		iv_device_image = (ImageView) findViewById(R.id.iv_device_image);
		iv_sensor_condition = (ImageView) findViewById(R.id.iv_sensor_condition);
		tv_sensor_name = (TextView) findViewById(R.id.tv_sensor_name);
		tv_sensor_type = (TextView) findViewById(R.id.tv_sensor_type);
		tv_device_name = (TextView) findViewById(R.id.tv_device_name);
		tv_device_type = (TextView) findViewById(R.id.tv_device_type);
		tv_sensor_condition = (TextView) findViewById(R.id.tv_sensor_condition);
		tv_name = (TextView) findViewById(R.id.tv_name);

		ll_k1 = (LinearLayout) findViewById(R.id.ll_k1);
		ll_k2 = (LinearLayout) findViewById(R.id.ll_k2);
		ll_k3 = (LinearLayout) findViewById(R.id.ll_k3);
		ll_k4 = (LinearLayout) findViewById(R.id.ll_k4);
		ll_k12 = (LinearLayout) findViewById(R.id.ll_k12);
		ll_k34 = (LinearLayout) findViewById(R.id.ll_k34);

		changeData();
	}
	/**
	 * Sets every data view from deviceMind, so it can run again after an edit without leftovers,
	 * except where a null or empty field skips a block.
	 */
	private void changeData(){
		tv_name.setText(deviceMind.getMindName());
		if (deviceMind.getSensorValueType() != null
				&& !deviceMind.getSensorValueType().equals("")) {
			// A number from 10 to 14 picks image type5 and category 5; any other number picks
			// type4, e.g. "12" gives type5 and "9" gives type4. A non-numeric string throws.
			int num = Integer.parseInt(deviceMind.getSensorValueType());
			if (num > 9 && num < 15){
				iv_sensor_image.setImageResource(R.mipmap.device_type5);
				tv_sensor_type.setText(R.string.cartegory5);
			}else {
				iv_sensor_image.setImageResource(R.mipmap.device_type4);
				tv_sensor_type.setText(R.string.cartegory4);
			}
		}
		tv_sensor_name.setText(deviceMind.getSensorDeviceName());
		tv_device_name.setText(deviceMind.getTriggerDeviceName());
		iv_device_image.setImageResource(deviceMind.getTriggerImage());
		// Built from type name, a separator string, the memo value and the unit.
		tv_sensor_condition.setText(deviceMind.getTypeName()
				+ getResources().getString(R.string.string_show)
				+ deviceMind.getMemo() + deviceMind.getUnit());
		iv_sensor_condition.setImageResource(deviceMind.getConditionImage());
		tv_device_type.setText(deviceMind.getTriggerTypeName());
		// 需要联动的控制按键
		if (deviceMind.getTriggerSwitch() != null
				&& !deviceMind.getTriggerSwitch().equals("")) {
			// A bitmask over four keys, with bit 0 for k1 up to bit 3 for k4. For "5" (0101), k1
			// and k3 are shown, k2 and k4 are hidden, and both row containers stay visible.
			int all = Integer.parseInt(deviceMind.getTriggerSwitch());
			int a = all & 0x01;
			int b = all & 0x02;
			int c = all & 0x04;
			int d = all & 0x08;
			if (a == 0x01){
				ll_k1.setVisibility(View.VISIBLE);
			} else {
				ll_k1.setVisibility(View.GONE);
			}
			if (b == 0x02) {
				ll_k2.setVisibility(View.VISIBLE);
			} else {
				ll_k2.setVisibility(View.GONE);
			}
			if (c == 0x04) {
				ll_k3.setVisibility(View.VISIBLE);
			} else {
				ll_k3.setVisibility(View.GONE);
			}
			if (d == 0x08) {
				ll_k4.setVisibility(View.VISIBLE);
			} else {
				ll_k4.setVisibility(View.GONE);
			}
			// Each row container is visible when either of its two keys is linked, so "0" hides
			// all keys and both rows.
			if (a == 1 || b == 2) {
				ll_k12.setVisibility(View.VISIBLE);
			} else {
				ll_k12.setVisibility(View.GONE);
			}
			if (c == 4 || d == 8) {
				ll_k34.setVisibility(View.VISIBLE);
			} else {
				ll_k34.setVisibility(View.GONE);
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// Request 0 returns the edited rule from MindDetailsActivity.
		case 0:
			deviceMind = (DeviceMind) data.getExtras().get("deviceMind");
			changeData();
			break;
		// Request 8 is the confirmed delete dialog.
		case 8:
			deleteConfig();
			break;
		default:
			break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.tvRight:
			// The confirmation dialog uses type 7; only an OK result reaches deleteConfig.
			Intent infoI = new Intent(this,DialogExitApp.class);
			infoI.putExtra("type", 7);
			startActivityForResult(infoI,8);
			break;
		case R.id.ll_menu_history:
			Intent historyIntent = new Intent(this, MindHistoryActivity.class);
			historyIntent.putExtra("deviceMind", deviceMind);
			startActivity(historyIntent);
			break;
		// Tapping the rule card and tapping the settings item both open the editor.
		case R.id.ll_mind:
		case R.id.ll_menu_set:
			Intent intent = new Intent(this, MindDetailsActivity.class);
			intent.putExtra("deviceMind", deviceMind);
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}

	@Override
	protected int getRootLayoutId() {
		return R.layout.activity_mind;
	}
	/**
	 * On a "code" of "0" it shows a success toast and finishes. An "error_response" key shows a
	 * failure toast, any other JSON shape shows nothing, and a parse error shows a failure toast.
	 */
	private void deleteConfig(){
		SendHttpUtil httpConfigUtil = new SendHttpUtil(this,"");
		httpConfigUtil.setCallback(new SendHttpUtil.Callback() {
			
			@Override
			public void callback(String json) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.has("code") && jo.getString("code").equals("0")) {
						ToastUtils.showToast(MindActivity.this, R.string.frienddetails_deletesuccess);
						finish();
					}else if(new JSONObject(json).has("error_response")){
						ToastUtils.showToast(MindActivity.this, R.string.del_failed);
					}
				} catch (Exception e) {
					ToastUtils.showToast(MindActivity.this, R.string.del_failed);
				}
			}
		});
		// The user id and token are sent as stored; only the password goes through
		// SendHttpUtil.encode.
		String params = "userid="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mUserId]+"&password="+SendHttpUtil.encode(GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mPassword])+"&token="+GlobalManager.ma.mInfitem.mParams[DbManager.InfItem.mToken];
		params +="&mindId="+deviceMind.getMindId();
		// The request path is relative; the response goes to the callback above.
		httpConfigUtil.execute("mind/delete?"+params);
	}
}
